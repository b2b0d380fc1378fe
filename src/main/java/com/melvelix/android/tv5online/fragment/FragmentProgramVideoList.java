/*
 * Shows a paged list of program videos for the channel named in the "selected_channel" argument,
 * with the list grouped by categories that come from the server. On creation it fixes the screen
 * orientation, picks the channel logo and runs LoadingJSONCetagory; getJsonCategory parses that
 * response, and updateCategory then runs LoadingJSONData for the stored category index and page 0.
 * getJsonData appends the parsed programs to mArrModelProgramList, and updateInterface then either
 * builds a new adapter or notifies the existing one, depending on mIsPullRefress. Pulling at the
 * list end runs GetDataFromEndTask, which loads the next page, and choosing a category in the
 * dialog resets the page and reloads. Tapping a row opens FragmentProgramVideo on the back stack.
 */
package com.melvelix.android.tv5online.fragment;

import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvelix.android.tv5online.ActivityFragmentParent;
import com.melvelix.android.tv5online.FragmentParent;
import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.adapter.AdapterProgramVideoList;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelCategory;
import com.melvelix.android.tv5online.model.ModelProgramList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProgramVideoList extends FragmentParent implements OnClickListener, OnRefreshListener<ListView> {

	private ImageView mIMVChannelLogo;
	private LinearLayout mLLInterface;
	private LinearLayout mLLSpinnerType;
	private TextView mTVProgramType;
	private PullToRefreshListView mListView;
	private AdapterProgramVideoList mListAdapter;
	private TextView mTVNoList;

	/**
	 * Index into both mArrModelCategory and mArrCategory. It is copied from
	 * Constants.mIndexCategory on creation and written back there when the user picks a category,
	 * so the choice survives a new instance of this fragment.
	 */
	private int mIndexCategory;
	/**
	 * Categories parsed from the server. It stays null until getJsonCategory succeeds, and
	 * requestProgramList and the end-of-list task check for null before they build a request.
	 */
	private ArrayList<ModelCategory> mArrModelCategory;
	/**
	 * Names shown in the category dialog. It holds the server names on success, or the
	 * arr_program_category resource when the category status check fails.
	 */
	private String[] mArrCategory;
	/**
	 * Programs collected across pages. Pages loaded by pulling are appended, and
	 * requestProgramList sets it to null so the next response starts a new list.
	 */
	private ArrayList<ModelProgramList> mArrModelProgramList;
	/**
	 * True while a next-page load is in progress. It makes updateInterface reuse the adapter and
	 * makes the empty-result branch keep the shown list visible. The completion paths set it back
	 * to false.
	 */
	private boolean mIsPullRefress = false;
	/**
	 * Zero-based page number sent to the server as text. Each pull increments it before the
	 * request, and a category change resets it to 0, so after two pulls the request sends "2".
	 */
	private int mPage = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Tablets are held in landscape and phones in portrait while this fragment is shown.
		if (isTablet(mContext)) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		View view = inflater.inflate(R.layout.fragment_program_video_list, container, false);

		mLLInterface = (LinearLayout) view.findViewById(R.id.layout_interface);
		mLLSpinnerType = (LinearLayout) view.findViewById(R.id.layout_spinner_program_type);

		mIMVChannelLogo = (ImageView) view.findViewById(R.id.image_channel_logo);

		TextView textProgramVideo = (TextView) view.findViewById(R.id.text_program_video);

		mTVProgramType = (TextView) view.findViewById(R.id.spinner_program_type);

		TextView textUpdate = (TextView) view.findViewById(R.id.text_update);

		mListView = (PullToRefreshListView) view.findViewById(R.id.listview_program_list);
		mTVNoList = (TextView) view.findViewById(R.id.text_no_list);

		// Only a pull at the bottom triggers a refresh, and onRefresh turns that into loading the
		// next page.
		mListView.setMode(Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(this);

		mLLSpinnerType.setOnClickListener(this);

		// The logo is chosen by exact match against three string resources. Any other channel
		// value leaves the image set in the layout.
		String channel = getArguments().getString("selected_channel");
		if (channel.compareTo(mContext.getResources().getString(R.string.text_tv5_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_tv5);
		} else if (channel.compareTo(mContext.getResources().getString(R.string.text_tgn_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_tgn);
		} else if (channel.compareTo(mContext.getResources().getString(R.string.text_web_cam_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_web_cam);
		}

		// Paging starts again at page 0, and the category comes from the shared Constants value so
		// it matches the last choice.
		mIndexCategory = Constants.mIndexCategory;
		mPage = 0;

		if (((ActivityFragmentParent) getActivity()).isConnection) {
			new LoadingJSONCetagory().execute();
		} else {
			// Offline, the dialog's OK button dismisses the dialog and starts the category load
			// anyway.
			showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					new LoadingJSONCetagory().execute();
				}
			});
		}
		return view;
	}

	@Override
	public void onResume() {
		// When Constants.mIsBackStack is set, the flag is cleared, the adapter and both lists are
		// dropped and a progress dialog is shown.
		if (Constants.mIsBackStack) {
			Constants.mIsBackStack = false;
			mProgress.showProgressDialog(mContext);
			mListAdapter = null;
			mArrModelCategory.clear();
			mArrModelCategory = null;
			mArrModelProgramList.clear();
			mArrModelProgramList = null;
		}
		// Any entry on the back stack is popped each time this fragment resumes.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		super.onResume();
	}

	/**
	 * Expects status.status and status.message, plus result.category holding objects under the
	 * keys "0", "1" and so on. The loop stops at the first missing key, so with keys "0", "1" and
	 * "3" only two categories are read.
	 */
	private void getJsonCategory(JSONObject jsonObj) throws JSONException {

		JSONObject objStatus = jsonObj.getJSONObject("status");
		String status = objStatus.getString("status");
		// Any status other than STATUS_000 loads the fallback names, shows the server message and
		// requests no program list.
		if (status.compareTo(Constants.STATUS_000) == 0) {
			JSONObject objResult = jsonObj.getJSONObject("result");

			mArrModelCategory = new ArrayList<ModelCategory>();
			ModelCategory objCategory;
			JSONObject objResultCategory = objResult.getJSONObject("category");
			int i = 0;
			String count;
			while (true) {
				count = String.format("%d", i);
				if (objResultCategory.has(count)) {
					objCategory = new ModelCategory();
					JSONObject obj = objResultCategory.getJSONObject(count);

					objCategory.setCategoryId(obj.getString("categoryID"));
					objCategory.setCategoryName(obj.getString("categoryName"));

					mArrModelCategory.add(objCategory);

					i++;
				} else {
					break;
				}
			}

			// This call starts the first program-list request.
			updateCategory();

		} else {
			mArrCategory = mContext.getResources().getStringArray(R.array.arr_program_category);
			mTVNoList.setText(objStatus.getString("message"));
			mTVNoList.setVisibility(View.VISIBLE);
			mLLInterface.setVisibility(View.VISIBLE);
			mProgress.stopProgressDialog();
		}

	}

	private void getJsonData(JSONObject jsonObj) throws JSONException {
		if (mListView != null) {
			// The pull spinner is ended first so that it stops on every outcome, including a
			// JSONException thrown further down.
			mListView.onRefreshComplete();
		}

		JSONObject objStatus = jsonObj.getJSONObject("status");
		String status = objStatus.getString("status");
		if (status.compareTo(Constants.STATUS_000) == 0) {
			JSONObject objResult = jsonObj.getJSONObject("result");
			// A result counts as data only when the result object is not empty and the message is
			// empty. An empty result or any message is shown as the no-list text.
			if ((objResult.length() != 0) && (objStatus.getString("message").compareTo("") == 0)) {
				// The list is created only when it is null, so a page loaded by pulling appends to
				// the items already held.
				if (mArrModelProgramList == null) {
					mArrModelProgramList = new ArrayList<ModelProgramList>();
				}

				ModelProgramList objProgram;
				int i = 0;
				String count;
				// Program items use the same walk over numbered keys, starting at "0" and stopping
				// at the first gap.
				while (true) {
					count = String.format("%d", i);
					if (objResult.has(count)) {
						objProgram = new ModelProgramList();
						JSONObject obj = objResult.getJSONObject(count);
						objProgram.setDetail(obj.getString("detail"));
						objProgram.setDuration(obj.getString("duration"));
						objProgram.setUrlThumbnail(obj.getString("thumbnail_img"));
						objProgram.setTitle(obj.getString("title"));
						objProgram.setVideoId(obj.getString("video_id"));
						objProgram.setViewCount(obj.getString("watch_view_count"));
						objProgram.setRating(obj.getString("rating"));
						mArrModelProgramList.add(objProgram);
						i++;
					} else {
						break;
					}
				}
				updateInterface();
			} else {
				mTVNoList.setText(objStatus.getString("message"));
				// a page pulled past the end keeps the list already shown
				if (!mIsPullRefress) {
					mListView.setVisibility(View.GONE);
				}
				mIsPullRefress = false;
				mTVNoList.setVisibility(View.VISIBLE);
				mLLInterface.setVisibility(View.VISIBLE);
				mProgress.stopProgressDialog();
			}
		} else {
			// A failure status hides the list, even during a pull load.
			mTVNoList.setText(objStatus.getString("message"));
			mListView.setVisibility(View.GONE);
			mTVNoList.setVisibility(View.VISIBLE);
			mLLInterface.setVisibility(View.VISIBLE);
			mProgress.stopProgressDialog();
		}
	}

	/**
	 * Does nothing when there are no categories. The label uses Constants.mIndexCategory and the
	 * request uses mIndexCategory, and both must be smaller than the number of categories.
	 */
	private void updateCategory() {
		if (mArrModelCategory != null) {
			if (mArrModelCategory.size() > 0) {
				mArrCategory = new String[mArrModelCategory.size()];
				mTVProgramType.setText(mArrModelCategory.get(Constants.mIndexCategory).getCategoryName());
				for (int i = 0; i < mArrModelCategory.size(); i++) {
					mArrCategory[i] = mArrModelCategory.get(i).getCategoryName();
				}
				String channel = getArguments().getString("selected_channel");
				String[] args = { channel, mArrModelCategory.get(mIndexCategory).getCategoryId(), mPage + "" };
				new LoadingJSONData().execute(args);
			}
		}
	}

	private void updateInterface() {
		// A fresh load wraps mArrModelProgramList in a new adapter. A pull load only calls
		// notifyDataSetChanged on the existing adapter after the new items have been appended.
		if (!mIsPullRefress) {
			mListAdapter = new AdapterProgramVideoList(mContext, mArrModelProgramList);
			mListView.setAdapter(mListAdapter);
		} else {
			mListAdapter.notifyDataSetChanged();
		}
		mListView.setVisibility(View.VISIBLE);
		mTVNoList.setVisibility(View.GONE);
		mProgress.stopProgressDialog();

		// The listener is set on every update. It reads mArrModelProgramList when a row is tapped,
		// so it always uses the current list.
		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				FragmentProgramVideo fragment = new FragmentProgramVideo();
				Bundle arg = new Bundle();
				arg.putString("selected_channel", getArguments().getString("selected_channel"));
				// the pull-to-refresh list adds a header row, so positions start at 1
				arg.putString("video_id", mArrModelProgramList.get(position - 1).getVideoId());
				fragment.setArguments(arg);
				ft.replace(R.id.layout_fragment, fragment);
				ft.addToBackStack(null);
				// The commit goes ahead even after the activity state has been saved, at the risk
				// that the transaction is lost on restore.
				ft.commitAllowingStateLoss();
			}
		});

		// The flag is cleared so a later load counts as fresh unless another pull sets it again.
		mIsPullRefress = false;

		mLLInterface.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Only the category row is registered with this listener.
		if (v.equals(mLLSpinnerType)) {
			Builder dlg = new Builder(mContext);
			dlg.setTitle(R.string.text_program_category);
			dlg.setCancelable(false);
			// The current index is preselected, and the items may be the fallback names when
			// categories failed to load.
			dlg.setSingleChoiceItems(mArrCategory, mIndexCategory, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The choice is stored both locally and in Constants, and loading restarts at
					// page 0.
					mIndexCategory = which;
					mPage = 0;
					Constants.mIndexCategory = which;

					mTVProgramType.setText(mArrCategory[mIndexCategory]);
					dialog.dismiss();
					requestProgramList();
				}
			});
			dlg.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dlg.show();
		}
	}

	@Override
	public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		// Mode is set to PULL_FROM_END in onCreateView, so this check passes for every pull made
		// through that mode.
		if (refreshView.getCurrentMode() == Mode.PULL_FROM_END) {
			new GetDataFromEndTask().execute();
		}
	}

	/**
	 * Clears the held list and empties the adapter before the request, so getJsonData creates a
	 * new list and updateInterface builds a new adapter because mIsPullRefress is false.
	 */
	private void requestProgramList() {
		// the fallback category names have no ids to load a list with
		if (mArrModelCategory == null) {
			return;
		}
		String channel = getArguments().getString("selected_channel");
		String[] args = { channel, mArrModelCategory.get(mIndexCategory).getCategoryId(), mPage + "" };
		mIsPullRefress = false;
		if (mArrModelProgramList != null) {
			mArrModelProgramList.clear();
			mArrModelProgramList = null;
		}
		if (mListAdapter != null) {
			mListAdapter.setListData(null);
			mListAdapter.notifyDataSetChanged();
		}
		new LoadingJSONData().execute(args);
	}

	private class GetDataFromEndTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {

			try {
				// A one-second pause is the only background work, and the result is always null.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The fragment may have been detached during the pause.
			if (getActivity() == null) {
				return;
			}

			// onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable at
			// once.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mArrModelCategory != null) {
						// The page is advanced before the request, and the flag makes the response
						// append to the shown list rather than replace it.
						mIsPullRefress = true;
						mPage++;
						String channel = getArguments().getString("selected_channel");
						String[] args = { channel, mArrModelCategory.get(mIndexCategory).getCategoryId(), mPage + "" };
						new LoadingJSONData().execute(args);
					}
				}
			});
			super.onPostExecute(result);
		}
	}

	private class LoadingJSONCetagory extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The background step only queues a Volley request, so onPostExecute runs before any
			// response and the listeners below do the real work.
			final HttpConnectionHelper helper = new HttpConnectionHelper();

			Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						String tmp = encodeStringToUTF8(response);
						JSONObject jsonObj = new JSONObject(tmp);
						getJsonCategory(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
						mTVNoList.setText(R.string.text_error_reply);
						mTVNoList.setVisibility(View.VISIBLE);
						mLLInterface.setVisibility(View.VISIBLE);
						mProgress.stopProgressDialog();
					}
				}
			};
			ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Nothing is done if the fragment is detached. The message is a time-out when
					// the activity reports a connection and no-connection otherwise, and OK
					// retries the whole category load.
					if (getActivity() == null) {
						return;
					}
					mProgress.stopProgressDialog();
					int id = R.string.text_error_no_connection;
					if (((ActivityFragmentParent) getActivity()).isConnection) {
						id = R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, id);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							new LoadingJSONCetagory().execute();
						}
					});
				}
			};
			// POST to the main service; the form body carries only the method field.
			StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, listener, errorListener) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("method", helper.URL_PROGRAM_VIDEO_CATEGORY);
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				}

			};
			// Each attempt waits 20 seconds, with Volley's default retry count and backoff.
			objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			SingletonHelper.VOLLEYQUEUE.add(objRequest);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown before the request is queued; the response and error paths stop
			// it.
			mProgress.showProgressDialog(mContext);
			super.onPreExecute();
		}
	}

	private class LoadingJSONData extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// The parameter order is channel, category id and page text, as built by
			// updateCategory, requestProgramList and the pull task.
			final String channelId = params[0];
			final String categoryId = params[1];
			final String page = params[2];

			final HttpConnectionHelper helper = new HttpConnectionHelper();

			Listener<String> listener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						String tmp = encodeStringToUTF8(response);
						JSONObject jsonObj = new JSONObject(tmp);
						getJsonData(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure clears the pull flag as well, so the next load builds a
						// new adapter.
						mListView.onRefreshComplete();
						mIsPullRefress = false;
						mTVNoList.setText(R.string.text_error_reply);
						mTVNoList.setVisibility(View.VISIBLE);
						mLLInterface.setVisibility(View.VISIBLE);
						mProgress.stopProgressDialog();
					}
				}
			};
			ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if (getActivity() == null) {
						return;
					}
					if (mListView != null) {
						mListView.onRefreshComplete();
					}
					mProgress.stopProgressDialog();
					int id = R.string.text_error_no_connection;
					if (((ActivityFragmentParent) getActivity()).isConnection) {
						id = R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, id);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							// The retry reuses the current category and mPage and clears the pull
							// flag, so its response builds a new adapter.
							mIsPullRefress = false;
							String channel = getArguments().getString("selected_channel");
							String[] args = { channel, mArrModelCategory.get(mIndexCategory).getCategoryId(), mPage + "" };
							new LoadingJSONData().execute(args);
						}
					});
				}
			};

			StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, listener, errorListener) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("method", helper.URL_PROGRAM_VIDEO_LIST_2);
					// Token and account ids are read from Constants when Volley builds the request
					// body.
					params.put("token_id", Constants.mStrTokenId);
					params.put("account_id", Constants.mStrAccountId);
					params.put("channel_id", channelId);
					params.put("listBackwards_id", categoryId);
					params.put("page", page);
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				}
			};
			objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			SingletonHelper.VOLLEYQUEUE.add(objRequest);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// A dialog is shown only when starting a new list and when none is showing already.
			// Pull loads therefore rely on the list's own indicator, and dialogs do not stack.
			if ((mArrModelProgramList == null) && !mProgress.isShowing()) {
				mProgress.showProgressDialog(mContext);
			}
			super.onPreExecute();
		}
	}
}
