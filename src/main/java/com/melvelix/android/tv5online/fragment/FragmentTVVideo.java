/*
 * Shows the recorded broadcasts of one channel for a chosen day and plays them in an embedded
 * player. The channel id comes from the "selected_channel" argument, and the date starts as the
 * current time until FragmentDatePicker sends a new one back through mHandler. Each load posts the
 * channel and the day, as Unix seconds, through Volley. getJsonData parses the reply into
 * time-slot streams and program groups, then updateInterface puts a new FragmentMediaPlayer into
 * layout_media_fragment for the selected slot. The player is held in the static
 * Constants.mFMMediaPlayer, so lifecycle, orientation and list-click code all act on whichever
 * instance was created last.
 */
package com.melvelix.android.tv5online.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvelix.android.tv5online.ActivityFragmentParent;
import com.melvelix.android.tv5online.FragmentParent;
import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.adapter.AdapterProgramTimeSchedule;
import com.melvelix.android.tv5online.adapter.AdapterTypeProgramListForTablet;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.PlayerCallBack;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelProgramList;
import com.melvelix.android.tv5online.model.ModelTVVideo;
import com.melvelix.android.tv5online.model.ModelTVVideoList;
import com.melvelix.android.tv5online.model.ModelTypeProgramList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the player's PlayerCallBack, so the end of one slot can move playback on to
 * the next slot.
 */
public class FragmentTVVideo extends FragmentParent implements OnClickListener, PlayerCallBack {
	/**
	 * True until the first player fragment is added; after that, updateInterface replaces the
	 * fragment in layout_media_fragment instead of adding a second one.
	 */
	private boolean mIsFirstTime = true;
	
	private TextView mTVDate, mTVNoList;
	private ImageButton mIMBCalendar;
	private ListView mLVTVVideo, mLVTypeProgram;
	private LinearLayout mLLInterface, mLLCalendar, mLLTitleHeader;
	private RelativeLayout mLLMediaPlayer;
	
	private ModelTVVideo mModelTVVideo;
	/**
	 * Index into mModelTVVideo's slot list of the slot that is playing or about to play; it is
	 * reset to 0 on each new load.
	 */
	private int mSelectedChild;
	private AdapterProgramTimeSchedule mListAdapter;
	private AdapterTypeProgramListForTablet mListForTabletAdapter;
	/**
	 * Program groups read from "channel_list"; rebuilt on every reply and shown only on tablets.
	 */
	private ArrayList<ModelTypeProgramList> mArrModelTypeProgram;
	
	private Calendar mCalendar;
	/**
	 * The last chosen date, kept in step with mCalendar and handed to the date picker as its
	 * starting value.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Month names indexed by Calendar.MONTH, which starts at 0, so the array needs at least twelve
	 * entries.
	 */
	private String[] mArrMonth;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Tablets are locked to landscape; phones follow the sensor, and onConfigurationChanged
		// rearranges the layout whenever the orientation changes.
		if(isTablet(mContext)) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		View view = inflater.inflate(R.layout.fragment_tv_video, container, false);
		
		mLLInterface = (LinearLayout) view.findViewById(R.id.layout_interface);
		mLLTitleHeader = (LinearLayout) view.findViewById(R.id.layout_title_header);
		mLLCalendar = (LinearLayout) view.findViewById(R.id.layout_calendar);
		mLLMediaPlayer = (RelativeLayout) view.findViewById(R.id.layout_media_fragment);
		
		TextView mTVTVLive = (TextView) view.findViewById(R.id.text_tv_video);
		mTVDate = (TextView) view.findViewById(R.id.text_date);
		mIMBCalendar = (ImageButton) view.findViewById(R.id.button_calendar);
		TextView mTVTimePeriod = (TextView) view.findViewById(R.id.text_time_schedule);
		
		mLVTVVideo = (ListView) view.findViewById(R.id.listview_tv_list);
		mTVNoList = (TextView) view.findViewById(R.id.text_no_list);
		
		// Only the tablet layout has the slide menu and the program list; on a phone
		// mLVTypeProgram stays null, and updateTypeProgramInterface checks isTablet before using
		// it.
		if(isTablet(mContext)) {
			this.mLLSMediaPlayer = mLLMediaPlayer;
			mLLSSlideMenu = (LinearLayout) view.findViewById(R.id.layout_slide_menu);
			
			mLVTypeProgram = (ListView) view.findViewById(R.id.listview_type_program);
		}
		
		mIMBCalendar.setOnClickListener(this);
		mLLCalendar.setOnClickListener(this);
		
		mCalendar = Calendar.getInstance();
		Date mDate = mCalendar.getTime();// get current date time with Date()
		mCalendar.setTime(mDate);
		
		String strChannel = getArguments().getString("selected_channel");
		// Unix time in seconds, sent as the service's dateRetrospect parameter; the division drops
		// the milliseconds, so 1500 ms becomes 1.
		String strTimestamps = String.valueOf((int)(mCalendar.getTimeInMillis()/1000));
		
		// Declared final so the retry listener below can send the same request again.
		final String[] parameter = new String[2];
		parameter[0] = strChannel;
		parameter[1] = strTimestamps;
		
		Resources resources = mContext.getResources();
		mArrMonth = resources.getStringArray(R.array.arr_thai_month);
		mSelectedChild = 0;
		
		
		setCalendar();
		
		// Without a connection an error dialog is shown, and its OK button still starts the load
		// with the same channel and time.
		if(((ActivityFragmentParent)getActivity()).isConnection) {
			new LoadingJSONData().execute(parameter);
		}else{
			showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
			mOk.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					new LoadingJSONData().execute(parameter);
				}
			});
		}
		
		return view;
	}

	
	@Override
	public void onDestroy() {
		// Stops whichever player Constants.mFMMediaPlayer holds, which is the last one this
		// fragment created.
		if(Constants.mFMMediaPlayer!=null) {
			Constants.mFMMediaPlayer.stopMediaPlayer();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if(Constants.mFMMediaPlayer!=null) {
			Constants.mFMMediaPlayer.pauseMediaPlayer();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Resumes the player that onPause paused.
		if(Constants.mFMMediaPlayer!=null) {
			Constants.mFMMediaPlayer.playMediaPlayer(true);
		}
		
		// Pops the top back-stack entry on every resume, whenever one exists.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the navigation, the advert and the header and lets the player fill the
		// screen; portrait undoes each of these. For the slide flag, a direction of 3 becomes 1 in
		// landscape and is set back to 3 in portrait. Portrait sets the bit even when it was clear
		// beforehand.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
			ActivityFragmentParent act = ((ActivityFragmentParent)getActivity());
			act.mViewNavigation.setVisibility(View.GONE);
			act.mViewAdvertise.setVisibility(View.GONE);
			mLLTitleHeader.setVisibility(View.GONE);
			mLLMediaPlayer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			int flag = Constants.mSlideMenu.getSlideDirection();
			// clear slide direction bit 2 while in landscape
			flag = flag&~2;
			Constants.mSlideMenu.setSlideDirection(flag);
			if(Constants.mFMMediaPlayer!=null) {
				Constants.mFMMediaPlayer.mIMBFullScreen.setSelected(true);
			}	
			
			// On phones, three seconds after each change the requested orientation goes back to
			// SENSOR, so any fixed orientation requested in the meantime is released.
			new CountDownTimer(3000, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					
				}
				
				@Override
				public void onFinish() {
					// getActivity() returns null if the fragment is detached within the three
					// seconds; the empty catch absorbs the resulting exception.
					try {
						if(!isTablet(mContext)){
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					} catch (Exception e) {
						
					}
				}
			}.start();
		}else if(newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
			ActivityFragmentParent act = ((ActivityFragmentParent)getActivity());
			act.mViewNavigation.setVisibility(View.VISIBLE);
			act.mViewAdvertise.setVisibility(View.VISIBLE);
			mLLTitleHeader.setVisibility(View.VISIBLE);
			mLLMediaPlayer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.video_view_height)));
			int flag = Constants.mSlideMenu.getSlideDirection();
			flag = flag|2;
			Constants.mSlideMenu.setSlideDirection(flag);
			if(Constants.mFMMediaPlayer!=null) {
				Constants.mFMMediaPlayer.mIMBFullScreen.setSelected(false);
			}	
			
			new CountDownTimer(3000, 1000) {
				
				@Override
				public void onTick(long millisUntilFinished) {
					
				}
				
				@Override
				public void onFinish() {
					try {
						if(!isTablet(mContext)) {
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					} catch (Exception e) {
						
					}
				}
			}.start();
		}
	}
	
	private class LoadingJSONData extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the channel id and params[1] is the timestamp in seconds, in the order
			// built by onCreateView and requestProgramList.
			final String strChannelId = params[0];
			final String strTimestamps = params[1];
			
			final HttpConnectionHelper helper = new HttpConnectionHelper();
			// The request posts to the main service URL and names the actual operation in the
			// "method" form field.
			String METHOD_URL = helper.URL_MAIN_SERVICE;
			
			Response.Listener<String> listener = new Response.Listener<String>() {
	
				@Override
				public void onResponse(final String response) {
					// A reply that arrives after the fragment has been detached is dropped.
					if (getActivity() == null) return;
					try {
						// A JSONException stops the progress dialog and offers to send the request again.
						String json = encodeStringToUTF8(response);
				 		JSONObject jsonObj = new JSONObject(json);
				 		// getString and getJSONObject throw JSONException for a missing key, so a
				 		// reply that lacks any expected field also ends up in the retry path
				 		// below.
				 		getJsonData(jsonObj);
				 	} catch (JSONException e) {
						e.printStackTrace();
						mProgress.stopProgressDialog();
						showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_reply);
						mOk.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
								// Retries with the same channel and timestamp as the request that
								// failed.
								new LoadingJSONData().execute(strChannelId, strTimestamps);
							}
						});
					}
				}
			};
	
			Response.ErrorListener errorListener = new Response.ErrorListener() {
	
				@Override
				public void onErrorResponse(VolleyError error) {
					// The progress dialog is stopped even when the fragment is detached, because
					// the detach check comes after it.
					mProgress.stopProgressDialog();
					if (getActivity() == null) return;
					int message = R.string.text_error_no_connection;
					// When the activity still reports a connection, the failure is shown as a
					// timeout; otherwise it is shown as no connection.
					if(((ActivityFragmentParent)getActivity()).isConnection) {
						message = R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, message);
					mOk.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							// This retry rebuilds the timestamp from mCalendar, so it uses the
							// most recently chosen date rather than the one in the failed request.
							String strChannel = getArguments().getString("selected_channel");
							String strTimestamps = String.valueOf((int)(mCalendar.getTimeInMillis()/1000));
							final String[] parameter = new String[2];
							parameter[0] = strChannel;
							parameter[1] = strTimestamps;
							new LoadingJSONData().execute(parameter);
						}
					});
				}
			};
			
			// Volley form-encodes the map returned by getParams into the POST body.
			StringRequest objRequest = new StringRequest(Request.Method.POST, METHOD_URL, listener, errorListener){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					
					params.put("method", helper.URL_TV_VIDEO);
					params.put("token_id", Constants.mStrTokenId);
					params.put("account_id", Constants.mStrAccountId);
					params.put("channel_id", strChannelId);
					params.put("dateRetrospect", strTimestamps);
					
					return params;
				}
				
				public java.util.Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Content-Type", "application/x-www-form-urlencoded");
					return params;
				};
			};
			// A 20-second timeout, one retry and a backoff multiplier of 1.0 give at most two
			// attempts, each allowed 20 seconds.
			objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
			// doInBackground only queues the request; the network work runs inside Volley, so the
			// progress dialog is closed by the reply handling and not in onPostExecute.
			SingletonHelper.VOLLEYQUEUE.add(objRequest);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			// Shown before the request is queued; the listeners and the methods that getJsonData
			// calls stop it when a reply or an error arrives.
			mProgress.showProgressDialog(mContext);
			super.onPreExecute();
		}
		
	}
	
	/**
	 * A status other than STATUS_000 shows the server message in place of the list. Lists in the
	 * reply are objects keyed "0", "1", ... and are read until the first missing key, so a gap in
	 * the keys ends the list early.
	 */
	private void getJsonData(JSONObject jsonObj) throws JSONException {
		final JSONObject objStatus = jsonObj.getJSONObject("status");
		final String strStatus = objStatus.getString("status");
		if(strStatus.compareTo(Constants.STATUS_000)==0) {
			JSONObject objResult = jsonObj.getJSONObject("result");
			JSONObject objResultList = objResult.getJSONObject("retrospect_list"); 
			// A non-empty status message counts as "no list" even when retrospect_list has
			// entries; when the message is empty, the default no-program text is shown instead.
			if(objStatus.getString("message").compareTo("")!=0 || objResultList.length()==0) {
				String strMessage = objStatus.getString("message");
				mTVNoList.setText(strMessage.compareTo("")!=0?strMessage:mContext.getResources().getString(R.string.text_no_program_list));
				mLVTVVideo.setVisibility(View.GONE);
				mTVNoList.setVisibility(View.VISIBLE);
				mLLInterface.setVisibility(View.VISIBLE);
				// The previous day's player is stopped and taken out of the layout, so nothing
				// plays for a day that has no recordings.
				if(Constants.mFMMediaPlayer!=null) {
					Constants.mFMMediaPlayer.stopMediaPlayer();
					FragmentManager manager = getActivity().getSupportFragmentManager();
					FragmentTransaction ft = manager.beginTransaction();
					ft.remove(Constants.mFMMediaPlayer);
					ft.commitAllowingStateLoss();
				}
				
				// The program groups are still read and shown, so a tablet keeps its side list.
				JSONObject objResultProgramList = objResult.getJSONObject("channel_list");
				mArrModelTypeProgram = new ArrayList<ModelTypeProgramList>();
				for (int i=0; ; i++) {
					String key = String.format("%d", i);
					if(objResultProgramList.has(key)) {
						final ModelTypeProgramList model = new ModelTypeProgramList();
						JSONObject objProgram = objResultProgramList.getJSONObject(key);
						
						model.setTitle(objProgram.getString("title"));
						
						JSONObject object = objProgram.getJSONObject("result"); 
						// Each item is handed to setProgramList one at a time, in key order.
						for (int j=0; ; j++) {
							String key2 = String.format("%d", j);
							if(object.has(key2)) {
								ModelProgramList models = new ModelProgramList();
								JSONObject obj = object.getJSONObject(key2);
								models.setDetail(obj.getString("detail"));
								models.setDuration(obj.getString("duration"));
								models.setUrlThumbnail(obj.getString("thumbnail_img"));
								models.setTitle(obj.getString("title"));
								models.setVideoId(obj.getString("video_id"));
								models.setViewCount(obj.getString("watch_view_count"));
								model.setProgramList(models);
							}else{
								break;
							}
						}
						
						mArrModelTypeProgram.add(model);
					}else{
						break;
					}
				}
				updateTypeProgramInterface();
				
				return;
			}
			
			// Reached only when the status is OK, the message is empty and retrospect_list has at
			// least one entry.
			mModelTVVideo = new ModelTVVideo();
			
			mModelTVVideo.setDate(objResult.getString("dateRetrospect"));
			for (int i=0; ; i++) {
				String key = String.format("%d", i);
				if(objResultList.has(key)) {
					ModelTVVideoList mTVList = new ModelTVVideoList();
					JSONObject obj = objResultList.getJSONObject(key);
					
					// Each slot keeps its title as the label for the list row, plus a normal
					// stream URL and an HD stream URL.
					mTVList.setTimePrerious(obj.getString("title"));
					mTVList.setUrlStream(obj.getString("stream_url"));
					mTVList.setUrlHDStream(obj.getString("streamHD_url"));
					
					mModelTVVideo.setTVVideoList(mTVList);
				}else{
					break;
				}
			}
			// Same parsing as in the no-list branch above.
			JSONObject objResultProgramList = objResult.getJSONObject("channel_list");
			mArrModelTypeProgram = new ArrayList<ModelTypeProgramList>();
			for (int i=0; ; i++) {
				String key = String.format("%d", i);
				if(objResultProgramList.has(key)) {
					final ModelTypeProgramList model = new ModelTypeProgramList();
					JSONObject objProgram = objResultProgramList.getJSONObject(key);
					
					model.setTitle(objProgram.getString("title"));
					
					JSONObject object = objProgram.getJSONObject("result"); 
					for (int j=0; ; j++) {
						String key2 = String.format("%d", j);
						if(object.has(key2)) {
							ModelProgramList models = new ModelProgramList();
							JSONObject obj = object.getJSONObject(key2);
							models.setDetail(obj.getString("detail"));
							models.setDuration(obj.getString("duration"));
							models.setUrlThumbnail(obj.getString("thumbnail_img"));
							models.setTitle(obj.getString("title"));
							models.setVideoId(obj.getString("video_id"));
							models.setViewCount(obj.getString("watch_view_count"));
							model.setProgramList(models);
						}else{
							break;
						}
					}
					
					mArrModelTypeProgram.add(model);
				}else{
					break;
				}
			}
			
			updateInterface();
		}else{
			// For a failing status, the server's message replaces the list and the player is left
			// as it was.
			mTVNoList.setText(objStatus.getString("message"));
			mLVTVVideo.setVisibility(View.GONE);
			mTVNoList.setVisibility(View.VISIBLE);
			mLLInterface.setVisibility(View.VISIBLE);
			mProgress.stopProgressDialog();
		}
	}

	private void setCalendar() {
		mYear = mCalendar.get(Calendar.YEAR);
		mMonth = mCalendar.get(Calendar.MONTH);
		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		
		// Formats the date as day, month name and a two-digit year. 543 is added to the Gregorian
		// year, the Buddhist-era offset, and only the last two digits are kept. Day 7 with month
		// index 2 prints 7, then mArrMonth[2], then that two-digit year.
		mTVDate.setText(String.format("%d %s %d", mCalendar.get(Calendar.DAY_OF_MONTH), mArrMonth[mCalendar.get(Calendar.MONTH)], (mCalendar.get(Calendar.YEAR)+543)%100));
	}
	
	private void updateInterface() {
		
		if(mModelTVVideo!=null) {
			// With an empty slot list no player is created, the list keeps its previous
			// visibility, and updateTypeProgramInterface stops the progress dialog.
			if(mModelTVVideo.getArrayTVVideoList().size()>0) {
				FragmentManager manager = getActivity().getSupportFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				// A fresh player instance is made each time and published through the static
				// field, so the tablet adapter and the lifecycle methods reach this same instance.
				Constants.mFMMediaPlayer = new FragmentMediaPlayer();
				Constants.mFMMediaPlayer.setPlayerListener(this);
				Bundle arg = new Bundle();
				
				arg.putString("selected_channel", getArguments().getString("selected_channel"));
				arg.putBoolean("is_live", false);
				arg.putBoolean("is_hd", false);
				arg.putBoolean("is_special", false);
				arg.putBoolean("is_share_rating", false);
				// mSelectedChild is 0 after every load, so the first slot starts playing.
				arg.putString("url_stream", mModelTVVideo.getArrayTVVideoList().get(mSelectedChild).getUrlStream());
				arg.putString("url_hd_stream", mModelTVVideo.getArrayTVVideoList().get(mSelectedChild).getUrlHDStream());
				arg.putString("url_share", "");
				arg.putDouble("double_rating", 0);
				arg.putBoolean("is_advertise", false);
				arg.putString("video_id", "0");
	
				Constants.mFMMediaPlayer.setArguments(arg);
				// The first load adds the player to the empty container; later loads replace the
				// one already there.
				if(mIsFirstTime) {
					ft.add(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
				}else{
					ft.replace(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
				}
				ft.commitAllowingStateLoss();
				
				mIsFirstTime = false;
				
				// The last argument marks row 0 as selected, which matches mSelectedChild.
				mListAdapter = new AdapterProgramTimeSchedule(mContext, mModelTVVideo.getArrayTVVideoList(), 0);
				mLVTVVideo.setAdapter(mListAdapter);
				mLVTVVideo.setVisibility(View.VISIBLE);
				mTVNoList.setVisibility(View.GONE);
				mProgress.stopProgressDialog();
			}
		}

		// Called after the player is created, so the tablet adapter receives the new instance.
		updateTypeProgramInterface();
		
		// Tapping the row that is already playing does nothing; any other row restarts the player
		// on that slot.
		mLVTVVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mSelectedChild!=position) {
					mSelectedChild = position;
					callPlayerList(mSelectedChild);
				}
			}
		});
		mLLInterface.setVisibility(View.VISIBLE);
	}
	
	private void updateTypeProgramInterface(){
		// On a tablet the adapter is built again on each call, with the list just read.
		if(isTablet(mContext)) {
			mListForTabletAdapter = new AdapterTypeProgramListForTablet(mContext, mArrModelTypeProgram, getArguments().getString("selected_channel"));
			mListForTabletAdapter.setMediaPlayerControl(Constants.mFMMediaPlayer);
			mLVTypeProgram.setAdapter(mListForTabletAdapter);
		}
		mProgress.stopProgressDialog();
	}

	@Override
	public void onClick(View v) {
		// Opens the date picker starting at the last chosen date; "set_max" is passed as true.
		if(v.equals(mLLCalendar)||v.equals(mIMBCalendar)) {
			Bundle arg = new Bundle();
			arg.putInt("calendar_year", mYear);
			arg.putInt("calendar_month", mMonth);
			arg.putInt("calendar_day", mDay);
			arg.putBoolean("set_max", true);
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			// The picker reports the chosen date back through mHandler.
			FragmentDatePicker fragment = new FragmentDatePicker(mHandler);
			fragment.setArguments(arg);
			ft.add(fragment, "date_picker");
			ft.commitAllowingStateLoss();
		}
	}
	
	Handler mHandler = new Handler() {
		// Runs when the picker sends a date: it stops the current player, stores the new year,
		// month and day, and reloads for that day.
		public void handleMessage(Message msg) {
			if(Constants.mFMMediaPlayer!=null) {
				Constants.mFMMediaPlayer.stopMediaPlayer();
			}
			Bundle arg = msg.getData();
			mYear = arg.getInt("calendar_set_year");
			mMonth = arg.getInt("calendar_set_month");
			mDay = arg.getInt("calendar_set_day");
			requestProgramList();
		};
	};
	
	private void requestProgramList() {
		// Calendar.set(year, month, day) keeps the hour, minute and second already in mCalendar,
		// so the timestamp sent is the chosen day at the time of day the fragment was first
		// opened.
		mCalendar.set(mYear, mMonth, mDay);
		String strChannel = getArguments().getString("selected_channel");
		String strTimestamps = String.valueOf((int)(mCalendar.getTimeInMillis()/1000));
		
		String[] parameter = new String[2];
		parameter[0] = strChannel;
		parameter[1] = strTimestamps;
		
		// Clears the old day's rows before the new reply arrives.
		if(mListAdapter!=null) {
			mListAdapter.setListData(null);
			mListAdapter.notifyDataSetChanged();
		}
		// Reset so the first slot of the new day plays once the reply arrives.
		mSelectedChild = 0;
		
		setCalendar();
		
		new LoadingJSONData().execute(parameter);
	}


	@Override
	public boolean playerToFinish() {
		// Moves on to the next slot. With three slots, finishing index 2 makes mSelectedChild 3,
		// which is not less than 3, so nothing more starts.
		mSelectedChild++;
		if(mSelectedChild<mModelTVVideo.getArrayTVVideoList().size()) {
			callPlayerList(mSelectedChild);
		}
		return true;
	}


	@Override
	public void ratingValue(double number) {
	}
	
	private void callPlayerList(int position) {
		// Highlights the tapped or next row, then swaps in a new player for that slot.
		mListAdapter.setListSelected(position);
		mListAdapter.notifyDataSetChanged();
		
		if(Constants.mFMMediaPlayer!=null) {
			// The old player is stopped before the replace transaction runs.
			Constants.mFMMediaPlayer.stopMediaPlayer();
		}
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		Constants.mFMMediaPlayer = new FragmentMediaPlayer();
		Constants.mFMMediaPlayer.setPlayerListener(this);
		Bundle arg = new Bundle();
		
		arg.putString("selected_channel", getArguments().getString("selected_channel"));
		arg.putBoolean("is_live", false);
		arg.putBoolean("is_hd", false);
		arg.putBoolean("is_special", false);
		arg.putBoolean("is_share_rating", false);
		arg.putString("url_stream", mModelTVVideo.getArrayTVVideoList().get(position).getUrlStream());
		arg.putString("url_hd_stream", mModelTVVideo.getArrayTVVideoList().get(position).getUrlHDStream());
		arg.putString("url_share", "");
		// Unlike updateInterface, which always passes 0, the rating here comes from the slot's own
		// model.
		arg.putDouble("double_rating", mModelTVVideo.getArrayTVVideoList().get(position).getRatingMe());
		arg.putBoolean("is_advertise", false);
		arg.putString("video_id", "0");

		Constants.mFMMediaPlayer.setArguments(arg);
		ft.replace(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
		ft.commitAllowingStateLoss();
	}
	
}
