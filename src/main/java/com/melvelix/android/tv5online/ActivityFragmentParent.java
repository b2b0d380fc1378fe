/*
 * Hosts the app's main screen: it locks orientation by screen size, builds a slide menu from two
 * layouts, shows the TV fragment and runs a search bar with delayed autocomplete. Typing arms a
 * one-second CountDownTimer whose finish starts LoadingJSONData, which queues a Volley request;
 * the response is re-decoded as UTF-8, parsed by getJsonData and handed to setStringAutoComplete
 * as dropdown entries. Submitting a search replaces the fragment container with
 * FragmentSearchList. A connectivity receiver registered in initialFragmentParent toggles a
 * no-internet banner and isConnection until finish or onDestroy unregisters it. Back restores
 * portrait on phones first, then pops fragments, then asks before exiting.
 */
package com.melvelix.android.tv5online;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvelix.android.tv5online.fragment.FragmentSearchList;
import com.melvelix.android.tv5online.fragment.FragmentTVOnline;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.SingletonHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFragmentParent extends ActivityParentSlideMenu implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Last orientation passed to onConfigurationChanged; it stays 0 (undefined) until that runs,
	 * so the landscape branch in onKeyDown cannot match before then.
	 */
	private int mOrientation;

	public View mViewAdvertise, mViewNavigation;
	public ImageView mIMVBanner;
	private ImageButton mIMBClose, mIMBTitleMenu;
	public ImageButton mIMBTitleSearch;
	private LinearLayout mLLFragment, mLLBlurBackground, mLLSearchBar;
	private RelativeLayout mLLNavigationBar;
	public LinearLayout mLLMember;
	public TextView mTVUserName, mTVUserEmail;
	public AutoCompleteTextView mETSearch;
	/**
	 * Autocomplete delay timer; null until the first single-character edit creates it in
	 * CountDownTimer().
	 */
	private CountDownTimer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Static flag reset on every create and set to true by onKeyDown when Back pops a
		// fragment.
		Constants.mIsBackStack = false;
		initialFragmentParent();
	}

	private void initialFragmentParent() {

		// Repeats the parent's orientation lock: large and extra-large screens get landscape, all
		// others portrait.
		if (isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The receiver is unregistered in finish(), or in onDestroy() for a destroy that never
		// goes through finish().
		IntentFilter intent = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(receiver, intent);
		// Both layouts are inflated into the SlideMenu that the parent cached in onContentChanged;
		// if none was found, setSlideRole inflates nothing.
		setSlideRole(R.layout.activity_parent_fragment);
		setSlideRole(R.layout.layout_slide_menu);
		Constants.mSlideMenu = getSlideMenu();
		mLLFragment = (LinearLayout) findViewById(R.id.layout_fragment);
		mViewAdvertise = findViewById(R.id.advertise_bar);
		mIMVBanner = (ImageView) mViewAdvertise.findViewById(R.id.image_advertise);
		mIMBClose = (ImageButton) mViewAdvertise.findViewById(R.id.image_close);
		mViewNavigation = findViewById(R.id.navigation_bar);
		mIMBTitleMenu = (ImageButton) mViewNavigation.findViewById(R.id.image_title_menu);
		mIMBTitleSearch = (ImageButton) mViewNavigation.findViewById(R.id.image_title_search);
		mLLNavigationBar = (RelativeLayout) mViewNavigation.findViewById(R.id.layout_navigation_bar);
		mLLSearchBar = (LinearLayout) mViewNavigation.findViewById(R.id.layout_search_bar);
		mLLBlurBackground = (LinearLayout) findViewById(R.id.layout_blur_background);
		mETSearch = (AutoCompleteTextView) mViewNavigation.findViewById(R.id.edit_search);
		mLLMember = (LinearLayout) mViewNavigation.findViewById(R.id.layout_member);
		mTVUserName = (TextView) mViewNavigation.findViewById(R.id.text_name);
		mTVUserEmail = (TextView) mViewNavigation.findViewById(R.id.text_email);
		mETSearch.setText("");
		// On the search key, empty text only shows a warning and returns false; otherwise the
		// keyboard is hidden, the normal bar returns, and the container is replaced by
		// FragmentSearchList carrying the text under string_search.
		mETSearch.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (v.getText().toString().compareTo("") == 0) {
						Toast.makeText(mContext, R.string.text_warning_search_input, Toast.LENGTH_LONG).show();
					} else {
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(mETSearch.getWindowToken(), 0);
						mLLNavigationBar.setVisibility(View.VISIBLE);
						mLLSearchBar.setVisibility(View.GONE);
						mLLBlurBackground.setVisibility(View.INVISIBLE);
						FragmentManager fragmentManager = getSupportFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						final FragmentSearchList fsl = new FragmentSearchList();

						Bundle arg = new Bundle();
						arg.putString("string_search", v.getText().toString());
						fsl.setArguments(arg);
						fragmentTransaction.replace(R.id.layout_fragment, fsl);
						// commitAllowingStateLoss lets the replace run even after the activity
						// state was saved, at the cost that it may be lost if that state is
						// restored.
						fragmentTransaction.commitAllowingStateLoss();
						// Cleared only after the text has been copied into the fragment arguments.
						mETSearch.setText("");
						return true;
					}
				}
				return false;
			}
		});

		mETSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any change restarts a running timer, and a single inserted character (count 1)
				// also creates and starts a new one; pastes and deletions only restart. Example:
				// typing "t" at 0 ms schedules a lookup near 1000 ms that sends whatever text the
				// field holds then.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer.start();
				}
				if (count == 1) {
					CountDownTimer();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mIMBTitleMenu.setOnClickListener(this);
		mIMBTitleSearch.setOnClickListener(this);
		// Touching the blur overlay closes the search bar; touching the fragment area hides the
		// keyboard.
		mLLBlurBackground.setOnTouchListener(this);
		mLLFragment.setOnTouchListener(this);

		Constants.mSlideMenu.setEdgeSlideEnable(true);
		Constants.mSlideMenu.setEdgetSlideWidth(200);
		mIMBClose.setOnClickListener(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		final FragmentTVOnline mFgTVOnline = new FragmentTVOnline();

		Bundle arg = new Bundle();
		arg.putString("selected_channel", getString(R.string.text_tv5_channel));
		mFgTVOnline.setArguments(arg);
		// Added without addToBackStack, as is the search fragment later, so neither counts as a
		// back stack entry and Back on them goes to the exit dialog.
		fragmentTransaction.add(R.id.layout_fragment, mFgTVOnline);
		fragmentTransaction.commitAllowingStateLoss();
	}

	/**
	 * Created at field initialization, before onCreate, so it is non-null when registered.
	 */
	private BroadcastReceiver receiver = new CheckConnectivity();

	@Override
	public void finish() {
		// Any exception from unregistering, for example when it is no longer registered, is
		// swallowed so finish always proceeds.
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// After finish() the receiver is no longer registered, and unregistering throws.
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Close hides the advert bar, the menu button opens the slide menu, and the search button
		// forces the keyboard, swaps the navigation bar for the search bar, shows the blur overlay
		// and focuses the field.
		if (v.equals(mIMBClose)) {
			mViewAdvertise.setVisibility(View.GONE);
		} else if (v.equals(mIMBTitleMenu)) {
			Constants.mSlideMenu.open(false, true);
		} else if (v.equals(mIMBTitleSearch)) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.toggleSoftInputFromWindow(mETSearch.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			mLLNavigationBar.setVisibility(View.GONE);
			mLLSearchBar.setVisibility(View.VISIBLE);
			mLLBlurBackground.setVisibility(View.VISIBLE);
			mETSearch.requestFocus();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v.equals(mLLBlurBackground)) {
			mETSearch.setText("");
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mETSearch.getWindowToken(), 0);
			mLLNavigationBar.setVisibility(View.VISIBLE);
			mLLSearchBar.setVisibility(View.GONE);
			mLLBlurBackground.setVisibility(View.INVISIBLE);
		} else if (v.equals(mLLFragment)) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// check if no view has focus:
			View view = ((FragmentActivity) mContext).getCurrentFocus();
			if (view != null) {
				inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		// Returning true consumes the touch on both views, so it is not passed on.
		return true;
	}

	/**
	 * On each connectivity broadcast, reads the no-connectivity extra, where a missing extra
	 * counts as connected, shows or hides text_no_internet, and mirrors the state in the public
	 * isConnection flag.
	 */
	private class CheckConnectivity extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean NoInternet = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			TextView text = (TextView) findViewById(R.id.text_no_internet);
			if (NoInternet) {
				text.setVisibility(View.VISIBLE);
				isConnection = false;
			} else {
				text.setVisibility(View.GONE);
				isConnection = true;
			}
		}

	}

	/**
	 * Builds a one-second timer whose tick interval equals its length and whose onTick is empty;
	 * its finish starts a lookup for the field's text at that moment.
	 */
	private void CountDownTimer() {
		mTimer = new CountDownTimer(1000, 1000) {

			public void onTick(long millisUntilFinished) {

			}

			public void onFinish() {
				new LoadingJSONData().execute(mETSearch.getText().toString());
				mTimer.cancel();
			}
		};
		mTimer.start();
	}

	private boolean isTablet(Context context) {
		// Masks the size bits of screenLayout; SIZE_LARGE and SIZE_XLARGE both compare greater or
		// equal, so both count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The background thread only builds and queues the request; Volley performs it and, by
	 * default, calls the listeners on the main thread, where setStringAutoComplete updates the
	 * view.
	 */
	private class LoadingJSONData extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
			// Final so the request's getParams can read it when Volley builds the form body.
			final String searchText = params[0];
			HttpConnectionHelper helper = new HttpConnectionHelper();
			Response.Listener<String> responseListener = new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					try {
						// When the request fails nothing happens, and a JSON error is only
						// printed; either way the previous suggestions stay.
						response = encodeStringToUTF8(response);
						JSONObject json = new JSONObject(response);
						getJsonData(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			Response.ErrorListener errResponseListener = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {

				}
			};
			// Posted as a form with fields method and strSearch; getParams supplies the body and
			// getHeaders the content type.
			StringRequest objRequest = new StringRequest(StringRequest.Method.POST, helper.URL_MAIN_SERVICE, responseListener, errResponseListener) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("method", helper.URL_SEARCH_AUTO_COMPLETE);
					params.put("strSearch", searchText);
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				}
			};
			// 20000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits 20000
			// ms.
			objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
			SingletonHelper.VOLLEYQUEUE.add(objRequest);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Only a status.status equal to Constants.STATUS_000 is used. List entries are read by
	 * consecutive string keys from "0" until the first missing one:
	 * {"0":{"text":"a"},"1":{"text":"b"},"3":{...}} yields ["a","b"], and a list without "0"
	 * yields an empty list that still replaces the adapter.
	 */
	private void getJsonData(JSONObject json) throws JSONException {
		int i;
		JSONObject objResult;
		if (json.getJSONObject("status").getString("status").compareTo(Constants.STATUS_000) == 0) {
			objResult = json.getJSONObject("list");
			ArrayList<String> arr = new ArrayList<String>();
			for (i = 0; objResult.has(String.format("%d", i)); i++) {
				arr.add(objResult.getJSONObject(String.format("%d", i)).getString("text"));
			}
			setStringAutoComplete(arr);
		} else {
			return;
		}
	}

	/**
	 * StringRequest decodes with the response charset, ISO-8859-1 when none is given; encoding
	 * back to ISO-8859-1 restores the raw bytes one for one, which are then decoded as UTF-8. If
	 * an encoding is unsupported the input is returned unchanged.
	 */
	private String encodeStringToUTF8(String str) {
		String value = str;
		try {
			value = new String(str.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Each response installs a new adapter; getView sets every row's text to gray_text_color.
	 */
	private void setStringAutoComplete(ArrayList<String> arr) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, arr) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView tv = ((TextView) view.findViewById(android.R.id.text1));
				tv.setTextColor(getContext().getResources().getColor(R.color.gray_text_color));
				return view;
			}
		};
		mETSearch.setAdapter(adapter);
	}

	/**
	 * Public connectivity flag, true until the receiver reports no connection.
	 */
	public boolean isConnection = true;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on a phone in landscape switches to portrait; otherwise it pops a fragment if the
		// back stack has any, or else shows a non-cancelable exit dialog. Returning isHandle,
		// which is false, without calling super means Back does nothing further in the first two
		// cases.
		boolean isHandle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isTablet(this) && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				return isHandle;
			} else {

				if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getSupportFragmentManager().popBackStack();
					Constants.mIsBackStack = true;

					return isHandle;
				} else {
					final Dialog mDialog = new Dialog(this);
					mDialog.setContentView(R.layout.dialog_question);
					mDialog.setTitle(R.string.text_question);
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setCancelable(false);
					TextView message = (TextView) mDialog.findViewById(R.id.text_message);
					Button mOk = (Button) mDialog.findViewById(R.id.button_ok);
					Button mCancel = (Button) mDialog.findViewById(R.id.button_cancel);
					// On tablets the dialog title size is set in pixels from fontsize_15.
					if (isTablet(this)) {
						TextView title = (TextView) mDialog.findViewById(android.R.id.title);
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize_15));
					}
					mOk.setText(R.string.text_ok);
					mCancel.setText(R.string.text_cancel);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// OK clears keep-screen-on, stops the shared media player if one
							// exists, and calls finish, which also unregisters the receiver.
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							if (Constants.mFMMediaPlayer != null) {
								Constants.mFMMediaPlayer.stopMediaPlayer();
							}
							mDialog.dismiss();
							finish();
						}
					});
					mCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});
					message.setText(R.string.text_question_exit_user);
					mDialog.show();
					// Handled: the default handler would track the key and finish on its key up.
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
