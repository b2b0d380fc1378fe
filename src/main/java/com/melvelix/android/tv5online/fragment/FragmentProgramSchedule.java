/*
 * Shows one channel's program schedule for a week and lets the user move between its days or pick
 * another date. onCreateView sets the channel logo and today's date, then starts LoadingJSONData,
 * which posts the channel and a time in seconds through the shared Volley queue. The reply is
 * parsed by getJsonData into mHashProgramByDay, one list per day name from mArrDay, and
 * updateInterface shows the list for mIndexDay. The weekday buttons switch among the days already
 * loaded without a new request. A date chosen in FragmentDatePicker comes back through mHandler,
 * which clears the loaded week and requests the week of that date. The progress dialog opens in
 * onPreExecute and is stopped on the error path and on each path that fills the screen.
 */
package com.melvelix.android.tv5online.fragment;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.melvelix.android.tv5online.ActivityFragmentParent;
import com.melvelix.android.tv5online.FragmentParent;
import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.adapter.AdapterProgramSchedule;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelProgramSchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProgramSchedule extends FragmentParent implements OnClickListener{
	private TextView mTVDate;
	private ImageView mIMVChannelLogo;
	private ImageButton mIMBCalendar;
	private LinearLayout mLLInterface,mLLCalendar;
	
	private Button mBTMonday,mBTTueDay,mBTWednesday,mBTThurday,mBTFriday,mBTSaturday,mBTSunday;
	private ListView mListView;
	private AdapterProgramSchedule mListAdapter;
	private String[] mArrMonth;
	private String[] mArrDay;
	
	private Calendar mCalendar;
	/**
	 * Keyed by the names in mArrDay, each list kept in the server's order. It stays null until the
	 * first successful reply, and mHandler empties it before each reload.
	 */
	private HashMap<String, List<ModelProgramSchedule>> mHashProgramByDay;
	private int mDay;
	private int mMonth;
	private int mYear;
	/**
	 * Index 0 to 6 with 0 for Sunday, as used by setWeekButtonStyle and onClick. It picks both the
	 * day name in mArrDay and the highlighted button.
	 */
	private int mIndexDay;
	
	private TextView mTVNoList;
	
	/**
	 * Receives the date chosen in FragmentDatePicker, which is given this handler in onClick. It
	 * is bound to the thread that creates the fragment, so it can update the views directly.
	 */
	Handler mHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			Bundle arg = msg.getData();		
			mYear = arg.getInt("calendar_set_year");
			mMonth = arg.getInt("calendar_set_month");
			mDay = arg.getInt("calendar_set_day");
			// Calendar.set changes only year, month and day, so the time of day from the earlier
			// value is kept and is part of the time sent.
			mCalendar.set(mYear, mMonth, mDay);
	   	   	String channel = getArguments().getString("selected_channel");
			// Milliseconds become whole seconds since the epoch, cast to int before being turned
			// into the request text.
			String time = String.valueOf((int)(mCalendar.getTimeInMillis()/1000));
			String[] args = {channel,time};
			// The old list and week are cleared before the reload, so until the new reply arrives
			// the screen shows no stale entries and the weekday buttons do nothing.
			if (mListAdapter != null) {
				mListAdapter.setListData(null);
				mListAdapter.notifyDataSetChanged();
			}
			if (mHashProgramByDay != null) {
				mHashProgramByDay.clear();
			}
			setCalendar();
			new LoadingJSONData().execute(args);
	  }
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
  	    // Tablets are held in landscape and phones in portrait while this screen is shown.
  	    if (isTablet(mContext)) {
  	    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  	    } else {
  	    	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  	    }
  	    
		View mRootView = inflater.inflate(R.layout.fragment_program_schedule, container,false);
		
		// Assign variable
		mLLInterface = (LinearLayout)mRootView.findViewById(R.id.layout_interface);
		mLLCalendar = (LinearLayout)mRootView.findViewById(R.id.layout_calendar);
		TextView textProgramSchedule = (TextView)mRootView.findViewById(R.id.text_program_schedule);
		mTVDate = (TextView)mRootView.findViewById(R.id.text_date);
		mIMVChannelLogo = (ImageView)mRootView.findViewById(R.id.image_channel_logo);
		mIMBCalendar = (ImageButton)mRootView.findViewById(R.id.button_calendar);
		mBTMonday = (Button)mRootView.findViewById(R.id.text_monday);
		mBTTueDay = (Button)mRootView.findViewById(R.id.text_tueday);
		mBTWednesday = (Button)mRootView.findViewById(R.id.text_wednesday);
		mBTThurday  = (Button)mRootView.findViewById(R.id.text_thursday);
		mBTFriday  = (Button)mRootView.findViewById(R.id.text_friday);
		mBTSaturday  = (Button)mRootView.findViewById(R.id.text_saturday);
		mBTSunday  = (Button)mRootView.findViewById(R.id.text_sunday);
		TextView textTime = (TextView)mRootView.findViewById(R.id.text_time);
		TextView textProgram = (TextView)mRootView.findViewById(R.id.text_program);
		mListView = (ListView)mRootView.findViewById(R.id.listview_program_schedule);
		mTVNoList = (TextView)mRootView.findViewById(R.id.text_no_list);

		// Set Button OnClick Event
		mIMBCalendar.setOnClickListener(this);
		mLLCalendar.setOnClickListener(this);
		mBTMonday.setOnClickListener(this);
		mBTTueDay.setOnClickListener(this);
		mBTWednesday.setOnClickListener(this);
		mBTThurday.setOnClickListener(this);
		mBTFriday.setOnClickListener(this);
		mBTSaturday.setOnClickListener(this);
		mBTSunday.setOnClickListener(this);
		
		mCalendar = Calendar.getInstance();
		mCalendar.setTime(mCalendar.getTime());
		String channel = getArguments().getString("selected_channel");
		// The first request uses the current moment, in seconds since the epoch, as the date of
		// the week to load.
		String time = String.valueOf((int)(mCalendar.getTimeInMillis()/1000));
		final String[] args = {channel,time};
		
		// The channel text is compared with the string resources, and a channel that matches none
		// of the three keeps the layout's default image.
		if(channel.compareTo(mContext.getResources().getString(R.string.text_tv5_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_tv5);
		} else if(channel.compareTo(mContext.getResources().getString(R.string.text_tgn_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_tgn);
		} else if(channel.compareTo(mContext.getResources().getString(R.string.text_web_cam_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_web_cam);
		}
		
		// Set Resource
	    mArrMonth = mContext.getResources().getStringArray(R.array.arr_thai_month);
		mArrDay = mContext.getResources().getStringArray(R.array.arr_day_eng);

		// setCalendar needs mArrMonth, so it must run after the arrays are loaded.
		setCalendar();
		
		// Without a connection, a dialog is shown, and its OK button still starts the same request
		// with the same arguments.
		if(((ActivityFragmentParent)getActivity()).isConnection) {
			new LoadingJSONData().execute(args);
		} else {
			showConfirmDialogForExit(getActivity(), R.string.text_error,R.string.text_error_no_connection);
			mOk.setOnClickListener(new OnClickListener()
			{
				
				public void onClick(View v) {
					mDialog.dismiss();
					new LoadingJSONData().execute(args);
				}
			});
		
		}
		
		return mRootView;
	}
	
	@Override public void onResume() {
        // Each time the fragment resumes, the top entry of the activity's back stack, if any, is
        // removed.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
        	getActivity().getSupportFragmentManager().popBackStack();
        }
        super.onResume();
    }
	
	/**
	 * doInBackground only builds the request and adds it to the queue, so it returns at once and
	 * onPostExecute runs before any reply. The reply is handled in the listeners below.
	 */
	private class LoadingJSONData extends AsyncTask<String,Void,Void> {
		@Override protected void onPreExecute() {
			mProgress.showProgressDialog(mContext);
			super.onPreExecute();
	  	}

		@Override protected Void doInBackground(String... params) {
			
			final String channelId = params[0];
			final String dateSchedule = params[1];
			
    		final HttpConnectionHelper helper = new HttpConnectionHelper();
    		Response.Listener<String> responseListener = new Response.Listener<String>()
    		{
    			@Override public void onResponse(String response) {
    				try {
    					String tmp = encodeStringToUTF8(response);
    					
    					JSONObject json = new JSONObject(tmp);
    					// A reply that is not valid JSON, or that lacks a key getJsonData reads,
    					// ends in the catch below.
    					getJsonData(json);
    				} catch (JSONException e) {
    					e.printStackTrace();
    					showUnreadableReply();
    				}
    			}
    		};
    		
    		Response.ErrorListener errorListener = new Response.ErrorListener()
    		{
    			@Override public void onErrorResponse(VolleyError error) {
    				// A reply that arrives after the fragment has left its activity is dropped.
    				if (getActivity() == null) return;
    				mProgress.stopProgressDialog();
        			int id = R.string.text_error_no_connection;
        			// The message depends on the activity's connection flag: with a connection the
        			// failure is reported as a time-out, otherwise as no connection.
        			if(((ActivityFragmentParent)getActivity()).isConnection){
        				id = R.string.text_error_connection_time_out;
        			}
    				showConfirmDialogForExit(getActivity(), R.string.text_error,id);
    				mOk.setOnClickListener(new OnClickListener()
    				{
    					public void onClick(View v) {
    						mDialog.dismiss();
    						// The retry reads mCalendar again, so it asks for the date last set by
    						// the picker or a weekday button, not the date of the failed request.
    						String channel = getArguments().getString("selected_channel");
        					String time = String.valueOf((int)(mCalendar.getTimeInMillis()/1000));
        					final String[] args = {channel,time};
        					new LoadingJSONData().execute(args);
    					}

    				});
    			}
    		};
    		
    		// The values are sent as form fields of a POST to the main service URL, with the
    		// method name and the stored token and account ids.
    		StringRequest objRequest = new StringRequest(Method.POST, helper.URL_MAIN_SERVICE, responseListener, errorListener)
    		{
    			@Override protected Map<String,String> getParams() throws AuthFailureError
    			{
    				Map<String,String> params = new HashMap<String,String>();
    				params.put("method",helper.URL_PROGRAM_SCHEDULE);
    				params.put("token_id", Constants.mStrTokenId);
    				params.put("account_id", Constants.mStrAccountId);
    				params.put("channel_id", channelId);
    				params.put("dateSchedule", dateSchedule);
    				return params;
    			}
    			
    			@Override public Map<String,String> getHeaders() throws AuthFailureError
    			{
    				Map<String,String> params = new HashMap<String,String>();
    				params.put("Content-Type","application/x-www-form-urlencoded");
    				return params;
    			}
    		};
    		// Allows 20 seconds for the first attempt, one retry, and a backoff multiplier of 1.0.
    		objRequest.setRetryPolicy(new DefaultRetryPolicy(20000,1,1.0f));
    		SingletonHelper.VOLLEYQUEUE.add(objRequest);
    		return null;
		}
		
		@Override protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	private void getJsonData(JSONObject json) throws JSONException {
		// Both branches read "status" inside "status". On success the week is under "result",
		// otherwise a text under "message".
		JSONObject objStatus = json.getJSONObject("status");
		String status = objStatus.getString("status");

		// STATUS_000 carries the week. Any other status, such as STATUS_999, carries a message that
		// is shown instead of the list.
		if(status.compareTo(Constants.STATUS_000) == 0) {
			JSONObject objResult = json.getJSONObject("result");
			mHashProgramByDay = new HashMap<String, List<ModelProgramSchedule>>();
			
			// Every name in mArrDay must be a key of "result". A missing day makes getJSONObject
			// throw, and then no list is shown.
			for (int i = 0; i < mArrDay.length; i++) {
				JSONObject objResultDay = objResult.getJSONObject(mArrDay[i]);
				int j = 0;
				List<ModelProgramSchedule> mArrModelProgramSchedule = new ArrayList<ModelProgramSchedule>();
				// Entries are keyed "0", "1", "2" and so on. Reading stops at the first missing
				// number, so with keys 0, 1 and 3 only two entries are kept.
				while(objResultDay.has(String.format("%d",j)))
				{
					ModelProgramSchedule model = new ModelProgramSchedule();
					JSONObject obj = objResultDay.getJSONObject(String.format("%d",j));
					model.setDate(obj.getString("date"));
					model.setTime(obj.getString("time"));
					model.setTitle(obj.getString("title"));
					model.setOnAirStatus(obj.getString("onAir_enable"));
					mArrModelProgramSchedule.add(model);
					j++;
				}
				mHashProgramByDay.put(mArrDay[i], mArrModelProgramSchedule);
			}
			updateInterface();
		} else {
			String error_message = objStatus.getString("message");
			mTVNoList.setText(error_message);
			mListView.setVisibility(View.GONE);
			mTVNoList.setVisibility(View.VISIBLE);
			mLLInterface.setVisibility(View.VISIBLE);
			mProgress.stopProgressDialog();
		}
	}
	
	/**
	 * Copies the calendar into the date fields and the weekday index, then writes the date label
	 * and highlights that day's button. It runs before any week has arrived.
	 */
	private void setCalendar() {
		mYear = mCalendar.get(Calendar.YEAR);
		mMonth = mCalendar.get(Calendar.MONTH);
		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		// DAY_OF_WEEK counts from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 for
		// Sunday and 6 for Saturday.
		mIndexDay = mCalendar.get(Calendar.DAY_OF_WEEK) - 1;
		// The year gets 543 added and keeps its last two digits, so 2015 becomes 2558 and is shown
		// as 58. The month name comes from the zero-based month index.
		mTVDate.setText(String.format("%d %s %d"
			,mCalendar.get(Calendar.DAY_OF_MONTH)
			,mArrMonth[mCalendar.get(Calendar.MONTH)]
			,((mCalendar.get(Calendar.YEAR) + 543) % 100)));
		setWeekButtonStyle(mIndexDay);
	}
	
	private void setWeekButtonStyle(int index) {
		// Every button is reset first so only one stays highlighted. An index outside 0 to 6
		// leaves none highlighted.
		mBTMonday.setSelected(false);
		mBTTueDay.setSelected(false);
		mBTWednesday.setSelected(false);
		mBTThurday.setSelected(false);
		mBTFriday.setSelected(false);
		mBTSaturday.setSelected(false);
		mBTSunday.setSelected(false);
		
		int color_blue = mContext.getResources().getColor(R.color.blue_text_color);
		int color_white = mContext.getResources().getColor(android.R.color.white);
		mBTMonday.setTextColor(color_blue);
		mBTTueDay.setTextColor(color_blue);
		mBTWednesday.setTextColor(color_blue);
		mBTThurday.setTextColor(color_blue);
		mBTFriday.setTextColor(color_blue);
		mBTSaturday.setTextColor(color_blue);
		mBTSunday.setTextColor(color_blue);
		
		switch (index) {
			case 0 :
				mBTSunday.setSelected(true);
				mBTSunday.setTextColor(color_white);
				break;
			case 1 :
				mBTMonday.setSelected(true);
				mBTMonday.setTextColor(color_white);
				break;
			case 2 :
				mBTTueDay.setSelected(true);
				mBTTueDay.setTextColor(color_white);
				break;
			case 3 :
				mBTWednesday.setSelected(true);
				mBTWednesday.setTextColor(color_white);
				break;
			case 4 :
				mBTThurday.setSelected(true);
				mBTThurday.setTextColor(color_white);
				break;
			case 5 :
				mBTFriday.setSelected(true);
				mBTFriday.setTextColor(color_white);
				break;
			case 6 :
				mBTSaturday.setSelected(true);
				mBTSaturday.setTextColor(color_white);
				break;
		}
	}
	
	private void updateInterface() {
		// A first entry with onAir_enable "-1" carries a message in its title, which is shown
		// instead of the list. A day with no entries shows an empty list.
		if(mHashProgramByDay.get(mArrDay[mIndexDay]) != null && !mHashProgramByDay.get(mArrDay[mIndexDay]).isEmpty() && mHashProgramByDay.get(mArrDay[mIndexDay]).get(0).getOnAirStatus().compareTo("-1") == 0) {
			mTVNoList.setText(mHashProgramByDay.get(mArrDay[mIndexDay]).get(0).getTitle());
			mListView.setVisibility(View.GONE);
			mTVNoList.setVisibility(View.VISIBLE);
			mLLInterface.setVisibility(View.VISIBLE);
			mProgress.stopProgressDialog();
		} else {
			// The list comes from the week parsed by getJsonData for the day in mIndexDay, and the
			// new adapter is the one setProgramSchedule later reuses.
			mListAdapter = new AdapterProgramSchedule(mContext, mHashProgramByDay.get(mArrDay[mIndexDay]));
			mListView.setAdapter(mListAdapter);
			mListView.setVisibility(View.VISIBLE);
			mTVNoList.setVisibility(View.GONE);
			mLLInterface.setVisibility(View.VISIBLE);
			mProgress.stopProgressDialog();
		}
	}

	@Override
	public void onClick(View v) {
		// The picker opens at the date last shown, and its answer comes back through mHandler.
		if (v.equals(mLLCalendar) || v.equals(mIMBCalendar)) {
			
			Bundle arg = new Bundle();
			arg.putInt("calendar_year",mYear);
			arg.putInt("calendar_month",mMonth);
			arg.putInt("calendar_day",mDay);
			arg.putBoolean("set_max",false);
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			FragmentDatePicker fragment = new FragmentDatePicker(mHandler);
			fragment.setArguments(arg);
			ft.add(fragment,"date_picker");
			// commitAllowingStateLoss lets the picker be added even after the activity has saved
			// its state, at the cost of the picker not being restored with that state.
			ft.commitAllowingStateLoss();
			
		} else if (v.equals(mBTSunday)) {
			// The numbers passed here follow setWeekButtonStyle, from 0 for Sunday to 6 for
			// Saturday.
			setProgramSchedule(0);
		} else if (v.equals(mBTMonday)) {
			setProgramSchedule(1);
		} else if (v.equals(mBTTueDay)) {
			setProgramSchedule(2);
		} else if (v.equals(mBTWednesday)) {
			setProgramSchedule(3);
		} else if (v.equals(mBTThurday)) {
			setProgramSchedule(4);
		} else if (v.equals(mBTFriday)) {
			setProgramSchedule(5);
		} else if (v.equals(mBTSaturday)) {
			setProgramSchedule(6);
		}
	}
	
	private void setProgramSchedule(int index) {
		// The selected day's date comes from the first entry of that day, so the buttons move
		// within the week that was loaded. Without a loaded week, or on a day with no entries,
		// they do nothing.
		if (mHashProgramByDay == null || mHashProgramByDay.get(mArrDay[index]) == null || mHashProgramByDay.get(mArrDay[index]).isEmpty()) {
			return;
		}
		String date = (mHashProgramByDay.get(mArrDay[index]).get(0).getDate());
		// The entry's date text is read by position: characters 0 to 3 give the year, 5 and 6 the
		// month, made zero-based by subtracting one so 03 becomes 2, and from 8 on the day.
		mCalendar.set(Integer.parseInt(date.substring(0,4)),Integer.parseInt(date.substring(5,7)) - 1,Integer.parseInt(date.substring(8)));
		mTVDate.setText(String.format("%d %s %d"
				,mCalendar.get(Calendar.DAY_OF_MONTH)
				,mArrMonth[mCalendar.get(Calendar.MONTH)]
				,((mCalendar.get(Calendar.YEAR) + 543) % 100)));
		setWeekButtonStyle(index);
		// Tapping the day already shown only refreshes the date label and button, and keeps the
		// list as it is.
		if (mIndexDay != index) {
			mIndexDay = index;
			if (mHashProgramByDay.get(mArrDay[index]) == null || mHashProgramByDay.get(mArrDay[index]).get(0).getOnAirStatus().compareTo("-1") == 0) {
				mTVNoList.setText(mHashProgramByDay.get(mArrDay[index]).get(0).getTitle());
				mListView.setVisibility(View.GONE);
				mTVNoList.setVisibility(View.VISIBLE);
			} else {
				if(mListAdapter == null) {
					// The first day shown had only a message, so the list has no adapter yet.
					mListAdapter = new AdapterProgramSchedule(mContext, null);
					mListView.setAdapter(mListAdapter);
				}
				if(mListAdapter != null) {
					// The existing adapter is reused and given the new day's list, so switching
					// days does not create a new adapter.
					mListAdapter.setListData(mHashProgramByDay.get(mArrDay[index]));
					mListAdapter.notifyDataSetChanged();
					mListView.setVisibility(View.VISIBLE);
					mTVNoList.setVisibility(View.GONE);
				}
			}
		}
	}
}
