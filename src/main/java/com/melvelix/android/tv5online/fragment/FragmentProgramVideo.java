/*
 * Shows one recorded program video with its details, rating control and related program lists. On
 * creation it locks or frees the screen orientation and binds the views. If the host activity
 * reports a connection, it queues a Volley POST for the video's details; otherwise it shows a
 * retry dialog. The response is parsed into a ModelProgramVideo and a list of program groups.
 * These fill the text views, create a FragmentMediaPlayer with stream, advertisement and rating
 * arguments, and bind the list adapter. That player is held in the shared
 * Constants.mFMMediaPlayer, which the lifecycle and rotation callbacks drive.
 */
package com.melvelix.android.tv5online.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvelix.android.tv5online.ActivityFragmentParent;
import com.melvelix.android.tv5online.FragmentParent;
import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.adapter.AdapterProgramList;
import com.melvelix.android.tv5online.adapter.AdapterTypeProgramList;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.PlayerCallBack;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelProgramList;
import com.melvelix.android.tv5online.model.ModelProgramVideo;
import com.melvelix.android.tv5online.model.ModelTypeProgramList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlayerCallBack so the player fragment it creates can report rating changes back
 * through ratingValue.
 */
public class FragmentProgramVideo extends FragmentParent implements OnClickListener, PlayerCallBack {

	/**
	 * Parsed details of the current video. Stays null until a response with the success status has
	 * been parsed, and is replaced on every successful load.
	 */
	private ModelProgramVideo mModelProgramVideo;
	private LinearLayout mLLInterface, mLLRatingBar, mLLMoreDetail, mLLMoreTitle, mLLTitleHeader;
	private RelativeLayout mLLMediaPlayer;
	private TextView mTVDate, mTVTimeAndProgram, mTVViewCount, mTVVideoTitle, mTVVideoDate, mTVVideoDetail, mTVTitle, mTVNoList;
	private RatingBar mRatingBar;
	private ImageButton mIMBArrowMore;
	/**
	 * Whether the extra detail panel is expanded. It starts collapsed and is flipped only by the
	 * more-title click listener.
	 */
	private boolean mIsShowMore =false;
	private ListView mLVTypeProgram;
	/**
	 * Program groups rebuilt on each successful parse, in the order of their numeric keys in
	 * "channel_list".
	 */
	private ArrayList<ModelTypeProgramList> mArrModelTypeProgram;
	/**
	 * The user's own rating. It is seeded from the server's "rating_Me", changed by the rating
	 * dialog's OK button and by ratingValue, preset into the dialog, and passed to the player as
	 * "double_rating".
	 */
	private double mDBRating;
	/**
	 * String form of the last rating chosen in the dialog. It is kept so a failed rating request
	 * can be resent with the same value.
	 */
	private String mStrRatingMe;

	// ====== Create View ==============
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tablets are held in landscape; phones follow the sensor, so rotation reaches
		// onConfigurationChanged.
		if(isTablet(mContext))
			this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		View view = inflater.inflate(R.layout.fragment_program_video, container, false);
		mLLInterface = (LinearLayout)view.findViewById(R.id.layout_interface);
		mLLTitleHeader = (LinearLayout)view.findViewById(R.id.layout_title_header);
		mLLMediaPlayer = (RelativeLayout)view.findViewById(R.id.layout_media_fragment);
		mLLMoreTitle = (LinearLayout)view.findViewById(R.id.layout_more_title);
		mLLMoreDetail = (LinearLayout)view.findViewById(R.id.layout_more_detail);
		mLLRatingBar = (LinearLayout)view.findViewById(R.id.layout_rating_bar);
		mIMBArrowMore = (ImageButton)view.findViewById(R.id.arrow_more);
		mTVDate = (TextView)view.findViewById(R.id.text_date);
		mTVTimeAndProgram = (TextView)view.findViewById(R.id.text_time_program);
		mTVViewCount = (TextView)view.findViewById(R.id.text_view_count);
		mTVVideoTitle = (TextView)view.findViewById(R.id.text_video_title);
		mTVVideoDate = (TextView)view.findViewById(R.id.text_video_date);
		mTVVideoDetail = (TextView)view.findViewById(R.id.text_video_detail);
		mRatingBar = (RatingBar)view.findViewById(R.id.rating_bar);
		mLVTypeProgram = (ListView)view.findViewById(R.id.listview_type_program);
		
		//set Rating View
		mLLRatingBar.setOnClickListener(this);

		// Only the tablet layout has the slide menu, the type title and the empty-list text. On
		// phones mTVTitle and mTVNoList stay null, so updateInterface uses them only inside its
		// tablet branch.
		if(isTablet(mContext)) {
			// Hands the player container and slide menu to fields that are not declared in this
			// class.
			mLLSMediaPlayer = mLLMediaPlayer;
			mLLSSlideMenu = (LinearLayout)view.findViewById(R.id.layout_slide_menu);
			mTVTitle = (TextView)view.findViewById(R.id.text_type_title);
			mTVNoList = (TextView)view.findViewById(R.id.text_no_list);
		}

		// Event More Info
		mLLMoreTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Collapses the panel when it is open and expands it when it is closed, swapping
				// the arrow image and flipping the flag to match.
				if(mIsShowMore) {
					mLLMoreDetail.setVisibility(View.GONE);
					mIMBArrowMore.setImageResource(R.drawable.image_menu_dropdown_up);
					mIsShowMore = false;
				} else {
					mLLMoreDetail.setVisibility(View.VISIBLE);
					mIMBArrowMore.setImageResource(R.drawable.image_menu_dropdown_down);
					mIsShowMore = true;
				}
			}
		});

		// Without a connection no request is sent until the user presses OK. That OK listener
		// depends on showConfirmDialogForExit having assigned mOk and mDialog first.
		if(((ActivityFragmentParent)this.getActivity()).isConnection) {
			// The "video_id" argument must be present; it is passed to the background task as its
			// only parameter.
			new LoadingJSONData().execute(getArguments().getString("video_id"));
		} else {
			showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					new LoadingJSONData().execute(getArguments().getString("video_id"));
				}
			});
		}
		
		return view;
	}

	/**
	 *  Stop Media Player
	 */
	@Override
	public void onDestroy() {
		// Stops whichever player is currently stored in the shared reference, not only one created
		// by this fragment.
		if(Constants.mFMMediaPlayer != null) 
			Constants.mFMMediaPlayer.stopMediaPlayer();
		super.onDestroy();
	}
	
	/**
	 *  Pause Media Player
	 */
	@Override
	public void onPause() {
		// Pauses the shared player before the base class pauses, and does nothing if no player has
		// been created yet.
		if(Constants.mFMMediaPlayer != null) 
			Constants.mFMMediaPlayer.pauseMediaPlayer();
		super.onPause();
	}
	
	/**
	 *  On Resume Media Player
	 */
	@Override
	public void onResume() {
		// Restarts the shared player, passing false, each time the fragment resumes.
		if(Constants.mFMMediaPlayer != null)
			Constants.mFMMediaPlayer.playMediaPlayer(false);
		super.onResume();
	}
	
	/**
	 *  onConfigurationChanged Activity
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the host's navigation and advertisement views and the title header, and
		// stretches the player to fill its parent.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Hides navigation, advertise and title header in landscape mode
			ActivityFragmentParent act = (ActivityFragmentParent) getActivity();
			act.mViewNavigation.setVisibility(View.GONE);
			act.mViewAdvertise.setVisibility(View.GONE);
			mLLTitleHeader.setVisibility(View.GONE);
			mLLMediaPlayer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Clear slide direction flag 2 while in landscape
			int mode = Constants.mSlideMenu.getSlideDirection();
	        mode &= ~2;
	        Constants.mSlideMenu.setSlideDirection(mode);
	        if(Constants.mFMMediaPlayer != null) 
				Constants.mFMMediaPlayer.mIMBFullScreen.setSelected(true);
	        
	        // After 3000 ms (the 1000 ms ticks do nothing), phones return to sensor orientation,
	        // so a fixed orientation requested elsewhere only lasts that long. Tablets keep
	        // landscape. The catch swallows any exception, such as getActivity() returning null
	        // once the fragment is detached.
	        CountDownTimer timerAutoRotation = new CountDownTimer(3000, 1000) {
				public void onTick(long millisUntilFinished) {
					
				}

				public void onFinish() {
					try {
						if(!isTablet(mContext))
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					} catch(Exception e) {}
				}
			}.start();
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Shows navigation, advertise and title header in portrait mode
			ActivityFragmentParent act = (ActivityFragmentParent) getActivity();
			// Portrait restores the navigation, advertisement and header, and gives the player
			// back its fixed height from the video_view_height dimension.
			act.mViewNavigation.setVisibility(View.VISIBLE);
			act.mViewAdvertise.setVisibility(View.VISIBLE);
			mLLTitleHeader.setVisibility(View.VISIBLE);
			mLLMediaPlayer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 
					(int)getResources().getDimension(R.dimen.video_view_height)));
			// Restore slide direction flag 2 in portrait
			int mode = Constants.mSlideMenu.getSlideDirection();
	        mode |= 2;
	        Constants.mSlideMenu.setSlideDirection(mode);
			// Deselects the player's full-screen button to match portrait, but only when a player
			// exists.
			if(Constants.mFMMediaPlayer != null)
				Constants.mFMMediaPlayer.mIMBFullScreen.setSelected(false);
			
			CountDownTimer timerAutoRotation = new CountDownTimer(3000, 1000) {
				public void onTick(long millisUntilFinished) {
					
				}

				public void onFinish() {
					try {
						if(!isTablet(mContext))
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					} catch(Exception e) {}
				}
			}.start();
		}
	}
	  
	/**
	 *  onClick
	 */
	@Override
	public void onClick(View v) { 
		// This listener is registered only on the rating layout, so other views never reach this
		// branch.
		if(v.equals(mLLRatingBar)) {
			// Rating needs a logged-in account: the account id must be neither empty nor "0".
			// Otherwise a warning dialog is shown instead.
			if(Constants.mStrAccountId.compareTo("") != 0 && Constants.mStrAccountId.compareTo("0") != 0) { // Ratingbar
				// This local dialog shadows the inherited mDialog field. The OK and Cancel
				// listeners below close only this rating dialog.
				final Dialog mDialog = new Dialog(mContext);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.dialog_rating_bar);
				// The dialog cannot be dismissed by touching outside it or by pressing back; only
				// OK or Cancel closes it.
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(false);
				TextView view = (TextView)mDialog.findViewById(R.id.text_rating);
				final RatingBar mRating = (RatingBar)mDialog.findViewById(R.id.rating_bar);
				Button mOk = (Button)mDialog.findViewById(R.id.button_ok);
				Button mCancel = (Button)mDialog.findViewById(R.id.button_cancel);
				// Opens the dialog showing the rating currently held, so an earlier choice stays
				// visible.
				mRating.setRating((float)mDBRating);
				
				mOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Keeps the new value, pushes it into the shared player, then posts it.
						// The player must already exist, which means the details must have loaded.
						mDBRating = mRating.getRating();
						mStrRatingMe = String.valueOf(mDBRating);
						Constants.mFMMediaPlayer.setRatingMe(mDBRating);
						mDialog.dismiss();
						new LoadingJSONRating().execute(new String[]{getArguments().getString("video_id"), mStrRatingMe});
					}
				});
				
				mCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
				
				mDialog.show();					
			} else {
				// Warn that login is required for rating
				showWarningDialog(mContext, 
						R.string.text_warning, 
						R.string.text_warning_login_for_rating);
				// For a user who is not logged in, OK only closes the warning; nothing is sent.
				mOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			}
		}	
	}

	// ================= Thread of Json Data ======================= 
	/**
	 *  Http Connection For Loading Program Video Data
	 */
	private class LoadingJSONData extends AsyncTask<String, Void, Void> {  
		/**
		 *  Show Progress
		 */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog stays up until a response,
			// an error or a failed parse stops it.
			mProgress.showProgressDialog(mContext);
			super.onPreExecute();
		}

		/** 
		 *  Http connection 
		 */
		@Override
		protected Void doInBackground(String... params) {
			// parameters url
			final String videoId = params[0];
			// doInBackground only builds and queues a Volley request. The network call happens on
			// Volley's threads and the listeners are delivered on the main thread, so
			// onPostExecute runs before any response arrives.
			final HttpConnectionHelper helper = new HttpConnectionHelper();

			// request response from the server
			Listener<String> responseListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// Ignores responses that arrive after the fragment has left its activity.
					if(getActivity() == null)
						return;
					try {
						// The view-count request is sent before parsing begins, so a view is
						// reported even when the reply later fails to parse.
						new setViewData().execute(videoId);
						String tmp = encodeStringToUTF8(response);
	                	JSONObject objApi = new JSONObject(tmp); 
	                	getJsonData(objApi);
					} catch (JSONException e) {
						e.printStackTrace();
						mProgress.stopProgressDialog();
						showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_reply);
						mOk.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
								new LoadingJSONData().execute(getArguments().getString("video_id"));
							}
						});
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(getActivity() == null)
						return;
					mProgress.stopProgressDialog();
					// Picks the message: "no connection" when the host reports no connection,
					// otherwise "time out".
					int id = R.string.text_error_no_connection;
					if(((ActivityFragmentParent)FragmentProgramVideo.this.getActivity()).isConnection)
						id = R.string.text_error_connection_time_out;
					showConfirmDialogForExit(getActivity(), R.string.text_error, id);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							new LoadingJSONData().execute(getArguments().getString("video_id"));
						}
					});
				} 
			};

			// Set http post request parameters 
			StringRequest objRequest = new StringRequest(Method.POST, 
					helper.URL_MAIN_SERVICE, 
					responseListener, errorListener) {
				/**
				 * Passing Parameters
				 */
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// Sent as form fields. "method" selects the program-video service at the
					// shared endpoint, and the token and account come from the shared Constants.
					Map<String, String> params = new HashMap<String, String>();
					params.put("method", 
							helper.URL_PROGRAM_VIDEO);
					params.put("token_id", 
							Constants.mStrTokenId);
					params.put("account_id", 
							Constants.mStrAccountId);
					params.put("video_id", 
							videoId);
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				}
			};

 			// Each attempt waits 20000 ms and one retry is allowed. Volley's backoff adds timeout
 			// × 1.0, so the retry waits 40000 ms, about 60 s in the worst case before the error
 			// listener runs.
 			objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
			// send data to the server
			SingletonHelper.VOLLEYQUEUE.add(objRequest);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 *  get All data of Json Object
	 * @param json
	 * @throws JSONException
	 */
	private void getJsonData(JSONObject json) throws JSONException {
		// Only a status equal to Constants.STATUS_000 is treated as success. Any other status
		// shows the server's message and leaves the screen.
		JSONObject objStatus = json.getJSONObject("status");
		String status = objStatus.getString("status");
		if(status.compareTo(Constants.STATUS_000) == 0) {
			// Received Data
			JSONObject objResult = json.getJSONObject("result");
			JSONObject objResultProgramVideo = objResult.getJSONObject("videoPlayer");
			mModelProgramVideo = new ModelProgramVideo();
			mModelProgramVideo.setUrlAdvertise(objResultProgramVideo.getString("advertise_url"));
			mModelProgramVideo.setDate(objResultProgramVideo.getString("dateTVProgrammes"));
			mModelProgramVideo.setDetail(objResultProgramVideo.getString("detail"));
			mModelProgramVideo.setRating(objResultProgramVideo.getString("rating"));
			mModelProgramVideo.setRatingMe(objResultProgramVideo.getString("rating_Me"));
			mModelProgramVideo.setSkipEnable(objResultProgramVideo.getString("skip_enable"));
			mModelProgramVideo.setUrlStream(objResultProgramVideo.getString("stream_url"));
			mModelProgramVideo.setUrlHDStream(objResultProgramVideo.getString("streamHD_url"));
			mModelProgramVideo.setUrlThumbnail(objResultProgramVideo.getString("thumbnail_logo"));
			mModelProgramVideo.setTimeAndProgram(objResultProgramVideo.getString("timeTVProgrammes"));
			mModelProgramVideo.setTitle(objResultProgramVideo.getString("title"));
			mModelProgramVideo.setViewCount(objResultProgramVideo.getString("watch_view_count"));
			mModelProgramVideo.setSkipCount(objResultProgramVideo.getString("skip_count"));
			mModelProgramVideo.setUrlShare(objResultProgramVideo.getString("url_share"));
			

			// Seeds the user's rating from the model's converted "rating_Me" before the player is
			// created, so the player receives it.
			mDBRating = mModelProgramVideo.getRatingMe();
			
			// get Program List
			JSONObject objResultProgramList = objResult.getJSONObject("channel_list");
			mArrModelTypeProgram = new ArrayList<ModelTypeProgramList>();
			// Groups are read under the keys "0", "1", … until the first key that is missing. For
			// example, keys 0, 1 and 3 give two groups, and "3" is never read.
			for (int i = 0; ;i++) {
				String strKey = String.format("%d", i);
				if(objResultProgramList.has(strKey)) {
					ModelTypeProgramList mModelTypeProgram = new ModelTypeProgramList(); 
					
					JSONObject objProgram = objResultProgramList.getJSONObject(strKey);
					mModelTypeProgram.setTitle(objProgram.getString("title"));
					
					JSONObject object = objProgram.getJSONObject("result");
					// Programs inside a group's "result" object follow the same rule: read under
					// consecutive numeric keys, stopping at the first gap.
					for(int j = 0; ; j++) {
						strKey = String.format("%d", j);
						if(object.has(strKey)) {
							ModelProgramList mModelProgramList = new ModelProgramList();
							JSONObject obj = object.getJSONObject(strKey);
							mModelProgramList.setDetail(obj.getString("detail"));
							mModelProgramList.setDuration(obj.getString("duration"));
							mModelProgramList.setUrlThumbnail(obj.getString("thumbnail_img"));
							mModelProgramList.setTitle(obj.getString("title"));
							mModelProgramList.setVideoId(obj.getString("video_id"));
							mModelProgramList.setViewCount(obj.getString("watch_view_count"));
							
							// Each parsed program is handed to the group with setProgramList, in
							// key order.
							mModelTypeProgram.setProgramList(mModelProgramList);
						} else { break; }
					}
					mArrModelTypeProgram.add(mModelTypeProgram);
				} else { break; }
			}
			
			// Reached only on success; updateInterface is the one that finally stops the progress
			// dialog.
			updateInterface();
		} else {
			// Stop Progress
			mProgress.stopProgressDialog();
			
			// Show Error Message
			showWarningDialog(mContext, 
					R.string.text_error, 
					objStatus.getString("message"));
			// On an error status, OK pops the back stack and sets the shared mIsBackStack flag,
			// leaving this screen.
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();

					FragmentManager manager = getActivity().getSupportFragmentManager();
					manager.popBackStack();
					Constants.mIsBackStack = true;
				}
			});
		}
	}

	/**
	 *  updateInterface
	 */
	private void updateInterface() {
		if(mModelProgramVideo != null) {
			// The date fills both the header date view and the video date view.
			mTVDate.setText(mModelProgramVideo.getDate());
			mTVTimeAndProgram.setText(mModelProgramVideo.getTimeAndProgram());
			mTVViewCount.setText(mModelProgramVideo.getViewCount());
			mTVVideoTitle.setText(mModelProgramVideo.getTitle());
			mTVVideoDate.setText(mModelProgramVideo.getDate());
			mTVVideoDetail.setText(mModelProgramVideo.getDetail());
			mRatingBar.setRating((float)mModelProgramVideo.getRating());
		}

		// Start Media player
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// Each successful load creates a new player and overwrites the shared reference.
		// Registering this fragment as listener routes rating changes to ratingValue.
		Constants.mFMMediaPlayer = new FragmentMediaPlayer();
		Constants.mFMMediaPlayer.setPlayerListener(this);
		Bundle arg = new Bundle();
		// "selected_channel" is passed through from this fragment's own arguments. The is_* flags
		// mark a recorded, non-HD, non-special video that can be shared and rated.
		arg.putString("selected_channel", getArguments().getString("selected_channel"));
		arg.putBoolean("is_live", false);
		arg.putBoolean("is_hd", false);
		arg.putBoolean("is_special", false);
		arg.putBoolean("is_share_rating", true);
		arg.putString("url_stream", mModelProgramVideo.getUrlStream());
		arg.putString("url_hd_stream", mModelProgramVideo.getUrlHDStream());
		arg.putString("url_share", mModelProgramVideo.getUrlShare());
		arg.putDouble("double_rating", mDBRating);
		
		// Advertisement Setup
		arg.putBoolean("is_advertise", true);
		// The advertisement settings for the player come from the parsed model: skip permission,
		// skip count and advertisement URL.
		arg.putBoolean("is_skip", mModelProgramVideo.isSkipEnable());
		arg.putString("skip_count", mModelProgramVideo.getSkipCount());
		arg.putString("url_advertise", mModelProgramVideo.getUrlAdvertise());
		
		// Report Param
		arg.putString("video_id", getArguments().getString("video_id"));
		
		Constants.mFMMediaPlayer.setArguments(arg);
		// Added through the activity's fragment manager into the media container that is part of
		// this fragment's layout.
		ft.add(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
		// The response can arrive after the activity has saved its state. commitAllowingStateLoss
		// lets the transaction go through then instead of throwing.
		ft.commitAllowingStateLoss();
		
		// Tablets list only the first group's programs under its title. When there is no group, or
		// the first group is empty, the "no video list" text is shown instead.
		if(isTablet(mContext)) {
			mTVTitle.setText(mArrModelTypeProgram.isEmpty() ? "" : mArrModelTypeProgram.get(0).getTitle());
			if(mArrModelTypeProgram.isEmpty() || mArrModelTypeProgram.get(0).getArrayProgramList().size() == 0) {
				mTVNoList.setVisibility(View.VISIBLE);
				mLVTypeProgram.setVisibility(View.GONE);
				mTVNoList.setText(R.string.text_no_video_list);
			}else {
				mTVNoList.setVisibility(View.GONE);
				mLVTypeProgram.setVisibility(View.VISIBLE);
				AdapterProgramList mAdapter = new AdapterProgramList(mContext, mArrModelTypeProgram.get(0).getArrayProgramList(), getArguments().getString("selected_channel"));
				mLVTypeProgram.setAdapter(mAdapter);
			}
		} else {
			// Phones show every group. The adapter gets the player so that items can act on
			// playback.
			AdapterTypeProgramList adapter = new AdapterTypeProgramList(mContext, mArrModelTypeProgram, getArguments().getString("selected_channel"));
			adapter.setMediaPlayerControl(Constants.mFMMediaPlayer);
			mLVTypeProgram.setAdapter(adapter);
		}

		// show Interface
		mProgress.stopProgressDialog();
		mLLInterface.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 *  Http Set Rating
	 */
	private class LoadingJSONRating extends AsyncTask<String, Void, Void> {  
		/**
		 *  Show Progress
		 */
		@Override
		protected void onPreExecute() {
			// Blocks the screen with progress until the rating reply or error arrives;
			// getJsonRating stops it on a reply.
			mProgress.showProgressDialog(mContext);
			super.onPreExecute();
		}

		/** 
		 *  Http connection 
		 */
		@Override
		protected Void doInBackground(String... params) {
			// parameters url
			final String videoId = params[0];
			// params[1] is the rating as a string, as built from mStrRatingMe.
			final String rating = params[1];
			final HttpConnectionHelper helper = new HttpConnectionHelper();

			// request response from the server
			Listener<String> responseListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						String tmp = encodeStringToUTF8(response);
	                	JSONObject objApi = new JSONObject(tmp); 
						getJsonRating(objApi);
					} catch (JSONException e) {
						e.printStackTrace();
						showUnreadableReply();
					}
				}
			};

			// Same error handling as the detail request, but the retry resends the rating.
			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(getActivity() == null)
						return;
					mProgress.stopProgressDialog();
					int id = R.string.text_error_no_connection;
					if(((ActivityFragmentParent)FragmentProgramVideo.this.getActivity()).isConnection)
						id = R.string.text_error_connection_time_out;
					showConfirmDialogForExit(getActivity(), R.string.text_error, id);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							// The retry resends mStrRatingMe, the last value chosen in the dialog,
							// for the same video id.
							new LoadingJSONRating().execute(getArguments().getString("video_id"), mStrRatingMe);
						}
					});
				} 
			};

			// Set http post request parameters 
			StringRequest objRequest = new StringRequest(Method.POST, 
					helper.URL_MAIN_SERVICE, 
					responseListener, errorListener) {
				/**
				 * Passing Parameters
				 */
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("method", 
							helper.URL_SET_RATING);
					params.put("token_id", 
							Constants.mStrTokenId);
					params.put("account_id", 
							Constants.mStrAccountId.compareTo("") == 0 ? ("0") : Constants.mStrAccountId);
					// The video id goes under "type_id" for this service.
					params.put("type_id", 
							videoId);
					params.put("rating", 
							rating);
					
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				}
			};

 			// Same timing as the detail request: 20000 ms first attempt, one retry of 40000 ms.
 			objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
			// send data to the server
			SingletonHelper.VOLLEYQUEUE.add(objRequest);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 *  Handle the rating response
	 * @param json
	 * @throws JSONException
	 */
	private void getJsonRating(JSONObject json) throws JSONException {
		// Stop Progress
		mProgress.stopProgressDialog();
		
		JSONObject objStatus = json.getJSONObject("status");
		String status = objStatus.getString("status");
		// Only Constants.STATUS_300 shows the server's message as a warning. Every other status
		// finishes silently, and the rating already stored locally is kept.
		if(status.compareTo(Constants.STATUS_300) == 0) {
			// Show Error Message
			showWarningDialog(mContext, 
					R.string.text_warning, 
					objStatus.getString("message"));
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		} 
	}

	@Override
	public boolean playerToFinish() { return false; }

	/**
	 *  this is value rating
	 */
	@Override
	public void ratingValue(double value) {
		// Called by the player when its rating changes, so the next dialog opens on the same
		// value.
		mDBRating = value;
	}
	
	/**
	 *  Http Set Count Views
	 */
	private class setViewData extends AsyncTask<String, Void, Void> {  
		/**
		 * Counts a view. It shows no progress and ignores both the response and any error, so a
		 * failed count never affects the screen.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/** 
		 *  Http connection 
		 */
		@Override
		protected Void doInBackground(String... params) {
			// parameters url
			final String videoId = params[0];
			final HttpConnectionHelper helper = new HttpConnectionHelper();

			// request response from the server
			Listener<String> responseListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {} 
			};

			// Set http post request parameters 
			StringRequest objRequest = new StringRequest(Method.POST, 
					helper.URL_MAIN_SERVICE, 
					responseListener, errorListener) {
				/**
				 * Passing Parameters
				 */
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					// Only the method and video id are sent: no token or account. No retry policy
					// is set, so Volley's default applies.
					Map<String, String> params = new HashMap<String, String>();
					params.put("method", 
							helper.URL_SET_VIEW);
					params.put("type_id", 
							videoId);
					
					return params;
				}

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				}
			};

			// send data to the server
			SingletonHelper.VOLLEYQUEUE.add(objRequest);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
