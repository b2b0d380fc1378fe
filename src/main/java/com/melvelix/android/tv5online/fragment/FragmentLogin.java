/*
 * Login screen that checks the username and password, then posts them through a Volley request to
 * the main service. On a success status with a non-empty result, it saves the account id,
 * username, email and token to shared preferences. When OK is tapped, it updates the member panels
 * and swaps in FragmentTVOnline. A forgotten-password dialog posts an email the same way. Each
 * AsyncTask only queues a request; the listeners handle the reply, stop the progress dialog, and
 * attach the per-outcome action to the inherited mOk button right after showing a dialog. While
 * the fragment exists, the activity's search control is hidden, and onDestroy shows it again.
 */
package com.melvelix.android.tv5online.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvelix.android.tv5online.ActivityFragmentParent;
import com.melvelix.android.tv5online.FragmentParent;
import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.SharedPreference;
import com.melvelix.android.tv5online.helper.SingletonHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLogin extends FragmentParent implements OnClickListener {
	private EditText mETUserName;
	private EditText mETPassword;
	private Button mBTLogin;
	private TextView mTVRegister;
	private TextView mTVForgottenPassword;
	/**For dialog*/
	private EditText mETEmail;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Tablets are locked to landscape and phones to portrait while this screen is shown.
		if (isTablet(mContext)) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		View view = inflater.inflate(R.layout.fragment_login, container, false);
		
		// Which search control is hidden depends on the device type; onDestroy makes the same
		// choice when showing it again.
		if (isTablet(mContext)) {
			((ActivityFragmentParent)getActivity()).mETSearch.setVisibility(View.GONE);
		} else {
			((ActivityFragmentParent)getActivity()).mIMBTitleSearch.setVisibility(View.GONE);
		}
		
		TextView tvRegisterTitle = (TextView) view.findViewById(R.id.text_register_title);
		mETUserName = (EditText) view.findViewById(R.id.edit_username);
		mETPassword = (EditText) view.findViewById(R.id.edit_password);
		mBTLogin = (Button) view.findViewById(R.id.button_login);
		mTVRegister = (TextView) view.findViewById(R.id.text_register);
		mTVForgottenPassword = (TextView) view.findViewById(R.id.text_forgotten_password);
		
		mBTLogin.setOnClickListener(this);
		mTVRegister.setOnClickListener(this);
		mTVForgottenPassword.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onResume() {
		// On every resume, one back stack entry is popped if any exist.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		if (isTablet(mContext)) {
			((ActivityFragmentParent)getActivity()).mETSearch.setVisibility(View.VISIBLE);
		} else {
			((ActivityFragmentParent)getActivity()).mIMBTitleSearch.setVisibility(View.VISIBLE);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handles the login reply. Any missing key throws JSONException, which the response listener
	 * catches, printing it and showing an error.
	 */
	private void getJsonData(JSONObject json) throws JSONException {
		JSONObject objStatus = json.getJSONObject("status");
		String status = objStatus.getString("status");
		// Only an exact match with STATUS_100 counts as success; any other status shows the server
		// message as a warning.
		if (status.compareTo(Constants.STATUS_100) == 0) {
			JSONObject objResult = json.getJSONObject("result");
			// A success status with an empty result object is still treated as a failure and only
			// shows the message.
			if (objResult.length() > 0) {
				final String mUserName = objResult.getString("username");
				final String mEmail = objResult.getString("email");
				
				Resources resource = mContext.getResources();
				
				// The four preferences are written before the dialog appears, so they persist even
				// if OK is never tapped.
				SharedPreference.commitStringSharedPreference(mContext, resource.getString(R.string.text_account_preference), objResult.getString("account_id"));
				SharedPreference.commitStringSharedPreference(mContext, resource.getString(R.string.text_username_preference), mUserName);
				SharedPreference.commitStringSharedPreference(mContext, resource.getString(R.string.text_email_preference), mEmail);
				SharedPreference.commitStringSharedPreference(mContext, resource.getString(R.string.text_token_preference), objResult.getString("token_id"));
				
				mProgress.stopProgressDialog();
				showWarningDialog(mContext, R.string.text_information, objStatus.getString("message"));
				mOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mTVUserName.setText(mUserName);
						mTVUserEmail.setText(mEmail);
						mBTLogout.setVisibility(View.VISIBLE);
						mLLNoMember.setVisibility(View.GONE);
						mLLMember.setVisibility(View.VISIBLE);
						
						// The global token and account id are read back from preferences rather
						// than taken from the reply values.
						Constants.mStrTokenId = SharedPreference.getStringSharedPreference(mContext, getString(R.string.text_token_preference));
						Constants.mStrAccountId = SharedPreference.getStringSharedPreference(mContext, getString(R.string.text_account_preference));
						
						// On tablets, the activity's header panel also shows the logged-in user.
						if (isTablet(mContext)) {
							((ActivityFragmentParent)getActivity()).mTVUserName.setText(mUserName);
							((ActivityFragmentParent)getActivity()).mTVUserEmail.setText(mEmail);
							((ActivityFragmentParent)getActivity()).mLLMember.setVisibility(View.VISIBLE);
						}
						
						mDialog.dismiss();
						
						FragmentManager manager = getActivity().getSupportFragmentManager();
						FragmentTransaction ft = manager.beginTransaction();
						
						FragmentTVOnline fragment = new FragmentTVOnline();
						Bundle arg = new Bundle();
						arg.putString("selected_channel", mContext.getResources().getString(R.string.text_tv5_channel));
						fragment.setArguments(arg);
						ft.replace(R.id.layout_fragment, fragment);
						// Allowing state loss lets the swap go through even after the activity
						// saved its state, but the transaction may then be lost on restore.
						ft.commitAllowingStateLoss();						
					}
				});
			} else {
				mProgress.stopProgressDialog();
				showWarningDialog(mContext, R.string.text_warning, objStatus.getString("message"));
				mOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			}
		} else {

			mProgress.stopProgressDialog();
			showWarningDialog(mContext, R.string.text_warning, objStatus.getString("message"));
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			
		}
	}
	
	private void getJsonEmail(JSONObject json) throws JSONException {
		JSONObject objStatus = json.getJSONObject("status");
		String status = objStatus.getString("status");
		// Both status codes show the server message as information; any other status shows it
		// as a warning.
		if (status.compareTo(Constants.STATUS_100) == 0 || status.compareTo(Constants.STATUS_300) == 0) {
			mProgress.stopProgressDialog();
			showWarningDialog(mContext, R.string.text_information, objStatus.getString("message"));
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		} else {
			mProgress.stopProgressDialog();
			showWarningDialog(mContext, R.string.text_warning, objStatus.getString("message"));
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}
	}
	
	private class LoadingJSONData extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(final String... params) {
			// The order matches the array built in onClick: username first, then password.
			final String username = params[0];
			final String password = params[1];
			
			HttpConnectionHelper helper = new HttpConnectionHelper();
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					
					// Both malformed JSON and any missing key end in the catch.
					try {
						getJsonData(new JSONObject(response));
					} catch (JSONException e) {
						e.printStackTrace();
						// The progress dialog is left to showUnreadableReply here, unlike the
						// other branches, which stop it themselves.
						showUnreadableReply();
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mProgress.stopProgressDialog();
					// If the activity reports a connection, a failure is shown as a timeout;
					// otherwise it is shown as no connection.
					int errorMessageResId = R.string.text_error_no_connection;
					if (((ActivityFragmentParent)getActivity()).isConnection) {
						errorMessageResId = R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, errorMessageResId);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							// The retry reads the current field text rather than the original
							// values, so any edits since then are sent without running the
							// empty-field checks again.
							String[] params = new String[2];
							params[0] = mETUserName.getText().toString();
							params[1] = mETPassword.getText().toString();
							new LoadingJSONData().execute(params);
						}
					});
				}
			};
			// Volley form-encodes the map from getParams as the POST body.
			StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, listener, error) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("method", helper.URL_LOGIN);
					params.put("username", username);
					params.put("password", password);
					params.put("platform", mContext.getResources().getString(R.string.text_android));
					return params;
				}
				
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				}
			};
			// Volley's default policy here allows one retry: the first attempt waits 20000 ms, and
			// with multiplier 1.0 the retry waits 20000 + 20000 × 1.0 = 40000 ms.
			objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
			// Queuing returns at once, so doInBackground and onPostExecute finish before any reply
			// arrives; the listeners run later, when Volley delivers the result.
			SingletonHelper.VOLLEYQUEUE.add(objRequest);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown on the UI thread before queuing and is stopped only by
			// the reply or error listeners.
			mProgress.showProgressDialog(mContext);
			super.onPreExecute();
		}
	}
	
	private class SendingJSONEmail extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(final String... params) {
			final String email = params[0];
			
			HttpConnectionHelper helper = new HttpConnectionHelper();
			Response.Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						getJsonEmail(new JSONObject(response));
					} catch (JSONException e) {
						e.printStackTrace();
						showUnreadableReply();
					}
				}
			};
			Response.ErrorListener error = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mProgress.stopProgressDialog();
					int errorMessageResId = R.string.text_error_no_connection;
					if (((ActivityFragmentParent)getActivity()).isConnection) {
						errorMessageResId = R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, errorMessageResId);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							String[] params = new String[1];
							// The retry reads mETEmail, which holds the field from the most
							// recently opened forgotten-password dialog.
							params[0] = mETEmail.getText().toString();
							new SendingJSONEmail().execute(params);
						}
					});
				}
			};
			StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, listener, error) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					// This request sends only the method and the email, without the platform value
					// sent at login.
					params.put("method", helper.URL_FORGOT_PASSWORD);
					params.put("email", email);
					return params;
				}
				
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				}
			};
			objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
			SingletonHelper.VOLLEYQUEUE.add(objRequest);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			mProgress.showProgressDialog(mContext);
			super.onPreExecute();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(mBTLogin)) {
			final String[] params = new String[2];
			params[0] = mETUserName.getText().toString();
			params[1] = mETPassword.getText().toString();
			
			// Only fully empty fields are rejected; a whitespace-only entry passes both checks.
			if (params[0].compareTo("") == 0) {
				Toast.makeText(mContext, R.string.text_warning_username_input, Toast.LENGTH_LONG).show();
				mETUserName.requestFocus();
			} else if (params[1].compareTo("") == 0) {
				Toast.makeText(mContext, R.string.text_warning_password_input, Toast.LENGTH_LONG).show();
				mETPassword.requestFocus();
			} else {
				// With no connection, an error dialog appears instead, and its OK still starts the
				// request with the captured values.
				if (((ActivityFragmentParent)getActivity()).isConnection) {
					new LoadingJSONData().execute(params);
				} else {
					showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							new LoadingJSONData().execute(params);
						}
					});
				}
			}
		} else if (v.equals(mTVRegister)) {
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			FragmentRegister fragment = new FragmentRegister();
			// No addToBackStack call is made, so the register screen replaces the login screen
			// outright.
			ft.replace(R.id.layout_fragment, fragment);
			ft.commitAllowingStateLoss();
		} else if (v.equals(mTVForgottenPassword)) {
			// This local dialog shadows the inherited mDialog, so the confirm and cancel handlers
			// close this dialog, while the reply handlers close the inherited one.
			final Dialog mDialog = new Dialog(mContext);
			mDialog.setContentView(R.layout.dialog_forgotten_password);
			mDialog.setTitle(R.string.text_forgotten_password);
			// Touching outside or pressing back cannot close it; only the two buttons do.
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(false);
			
			TextView view = (TextView) mDialog.findViewById(R.id.text_message);
			Button mBTConfirm = (Button) mDialog.findViewById(R.id.button_confirm);
			Button mBTCancel = (Button) mDialog.findViewById(R.id.button_cancel);
			mETEmail = (EditText) mDialog.findViewById(R.id.edit_message);
			if (isTablet(mContext)) {
				TextView title = (TextView) mDialog.findViewById(android.R.id.title);
				// On tablets, the window title uses a dimension resource given in pixels.
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize_15));
			}
			
			
			mBTConfirm.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String email = mETEmail.getText().toString();
					if (email.compareTo("") == 0) {
						mETEmail.requestFocus();
						Toast.makeText(mContext, R.string.text_message_email_input, Toast.LENGTH_SHORT).show();
					} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
						mETEmail.setText("");
						mETEmail.requestFocus();
						Toast.makeText(mContext, R.string.text_warning_email_input, Toast.LENGTH_SHORT).show();
					} else {
						mDialog.dismiss();
						mDialog.dismiss();
						mDialog.dismiss();
						String[] params = new String[1];
						params[0] = mETEmail.getText().toString();
						// The request uses the field text, which at this point has passed both
						// checks.
						new SendingJSONEmail().execute(params);
					}
				}
			});
			mBTCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.show();
		}
		
		
	}

}
