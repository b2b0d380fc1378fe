/*
 * Shows a live radio screen with two live channels and a list of recorded radio items for a chosen
 * day, and plays whichever one is picked in a child player fragment. On creation it locks the
 * orientation, binds views and starts two requests: one for the live channel URLs, which starts
 * the first channel on its own, and one for the day's item list. AsyncTasks queue the requests on
 * the shared Volley queue, and the getJson methods parse the replies, fill the models and reveal
 * the interface. The date picker reports back through mHandler, the rating dialog posts through
 * LoadingJSONRating, and the player returns the user's rating through ratingValue.
 */
package com.melvelix.android.tv5online.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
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
import com.melvelix.android.tv5online.adapter.AdapterRadioNews;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.PlayerCallBack;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelRadioChannel;
import com.melvelix.android.tv5online.model.ModelRadioNews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on its own buttons and for touches on the player area, and takes
 * PlayerCallBack calls from the embedded player.
 */
public class FragmentRadioOnline extends FragmentParent implements OnClickListener,OnTouchListener,
PlayerCallBack{
	private LinearLayout mLLInterface;
	private LinearLayout mLLRadioView;
	private LinearLayout mLLHraderOnAir;
	private LinearLayout mLLHeaderNoOnAir;
	private LinearLayout mLLCalendar;
	private LinearLayout mLLRatingBar;
	
	private ImageButton mIMBRadio94;
	private ImageButton mIMBRadio94HD3;
	private ImageButton mIMBCalendar;
	
	private TextView mTVDate;
	private TextView mTVNoNews;
	private TextView mTVRadioTitle1;
	private TextView mTVRadioDetail1;
	private TextView mTVRadioTitle2;
	private TextView mTVRadioDetail2;
	private TextView mTVViewCount;
	
	private RatingBar mRatingBar;
	
	private ListView mLVNews;
	
	private String[] mArrMonth;
	private String[] mArrDay;
	
	/**
	 * These mirror mCalendar's fields; mMonth is zero-based as Calendar returns it, and the picker
	 * receives and returns it in that form.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	private String mStrFullDate;
	/**
	 * Id of the selected list item, set on item click and sent as type_id when rating; it stays
	 * null until an item is picked.
	 */
	private String mStrRadioId;
	private String mStrRatingMe;
	
	/**
	 * The user's own rating for the item now playing; it seeds the rating dialog and is updated
	 * both by the dialog and by ratingValue.
	 */
	private double mDBRating;
	
	/**
	 * Set only by getJsonData; setRadioChannelInterface returns early while these are still null.
	 */
	private ModelRadioChannel mModelRadioChannel94;
	private ModelRadioChannel mModelRadioChannel94HD3;
	
	/**
	 * Replaced on every successful news load; item clicks index it by list position, so it must
	 * stay in step with the adapter built from it.
	 */
	private ArrayList<ModelRadioNews> mArrModelRadioNews;
	
	private Calendar mCalendar;
	
	/**
	 * The only player reference kept; startRadioPlayer stops the previous player before this field
	 * is overwritten.
	 */
	private FragmentMediaRadioPlayer mFMMediaPlayer;
	
	private AdapterRadioNews mListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Tablets are held in landscape and phones in portrait before the layout is inflated.
		if (isTablet(mContext)) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		View view=inflater.inflate(R.layout.fragment_radio_online, container, false);
		
		mLLInterface=(LinearLayout)view.findViewById(R.id.layout_interface);
		mLLRadioView=(LinearLayout)view.findViewById(R.id.layout_media_fragment);
		mLLHraderOnAir=(LinearLayout)view.findViewById(R.id.layout_radio_on_air);
		mLLHeaderNoOnAir=(LinearLayout)view.findViewById(R.id.layout_radio_no_on_air);
		mLLCalendar=(LinearLayout)view.findViewById(R.id.layout_calendar);
		mLLRatingBar=(LinearLayout)view.findViewById(R.id.layout_rating_bar);
		
		mTVRadioTitle1=(TextView)view.findViewById(R.id.text_radio_title_1);
		mTVRadioDetail1=(TextView)view.findViewById(R.id.text_radio_detail_1);
		mTVRadioTitle2=(TextView)view.findViewById(R.id.text_radio_title_2);
		mTVRadioDetail2=(TextView)view.findViewById(R.id.text_radio_detail_2);
		mTVViewCount=(TextView)view.findViewById(R.id.text_view_count);
		
		mIMBRadio94=(ImageButton)view.findViewById(R.id.button_radio_94);
		mIMBRadio94HD3=(ImageButton)view.findViewById(R.id.button_radio_94_hd3);
		
		mIMBCalendar=(ImageButton)view.findViewById(R.id.button_calendar);
		
		TextView textCalendar=(TextView)view.findViewById(R.id.text_radio_news);
		mTVDate=(TextView)view.findViewById(R.id.text_date);
		mTVNoNews=(TextView)view.findViewById(R.id.text_no_news);
		mRatingBar=(RatingBar)view.findViewById(R.id.rating_bar);
		
		mLVNews=(ListView)view.findViewById(R.id.listview_news_list);
		
		// Marks the first live channel as selected to match the stream that getJsonData starts
		// automatically.
		mIMBRadio94.setSelected(true);
		
		mIMBCalendar.setOnClickListener(this);
		
		mLLCalendar.setOnClickListener(this);
		mLLRatingBar.setOnClickListener(this);
		
		mIMBRadio94.setOnClickListener(this);
		mIMBRadio94HD3.setOnClickListener(this);
		
		mLLRadioView.setOnTouchListener(this);
		
		mCalendar=Calendar.getInstance();
		mCalendar.setTime(mCalendar.getTime());
		
		// Day names are indexed by DAY_OF_WEEK minus one and months by the zero-based MONTH, so
		// both arrays must be in calendar order, starting with Sunday and January.
		mArrMonth=mContext.getResources().getStringArray(R.array.arr_thai_month);
		mArrDay=mContext.getResources().getStringArray(R.array.arr_day_th);
		setCalendar(true);
		
		// Without a connection the user sees a dialog, and pressing OK still fires both loads;
		// their error listeners then handle any failure.
		if (((ActivityFragmentParent)getActivity()).isConnection) {
			new LoadingJSONData().execute();
			// The news request takes the day in whole seconds, e.g. 1,500 ms divides to 1 s, and
			// the result is cast to int.
			new LoadingJSONRadioNews().execute((int)(mCalendar.getTimeInMillis()/1000));
		}else{
			showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mDialog.dismiss();
					new LoadingJSONData().execute();
					new LoadingJSONRadioNews().execute((int)(mCalendar.getTimeInMillis()/1000));
				}
			});
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		// Each resume pops one entry from the activity back stack, so a fragment stacked above
		// this one is removed when this screen returns.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount()>0) {
			getActivity().getSupportFragmentManager().popBackStack();
		}
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		// Stops the child player's playback so audio does not outlive this fragment.
		if (mFMMediaPlayer!=null) {
			mFMMediaPlayer.stopMediaPlayer();
		}
		super.onDestroy();
	}
	
	private void getJsonData(JSONObject json)throws JSONException{
		// The reply is accepted only when status.status equals STATUS_000; otherwise
		// status.message is shown. Both "94" and "94HD3" must be present under result.live_url, or
		// a JSONException reaches the caller's catch.
		if (json.getJSONObject("status").getString("status").compareTo(Constants.STATUS_000)==0) {
			JSONObject objUrl=json.getJSONObject("result").getJSONObject("live_url");
			JSONObject obj94=objUrl.getJSONObject("94");
			JSONObject obj94HD3=objUrl.getJSONObject("94HD3");
			// for 94fm
			mModelRadioChannel94=new ModelRadioChannel();
			mModelRadioChannel94.setChannel(obj94.getString("title"));
			mModelRadioChannel94.setUrlRadio(obj94.getString("url"));
			// for 94hd3
			mModelRadioChannel94HD3=new ModelRadioChannel();
			mModelRadioChannel94HD3.setChannel(obj94HD3.getString("title"));
			mModelRadioChannel94HD3.setUrlRadio(obj94HD3.getString("url"));
			
			updateRadioChannel();
		}else{
			mProgress.stopProgressDialog();
			showWarningDialog(mContext, R.string.text_error, json.getJSONObject("status").getString("message"));
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}
	}
	
	private void getJsonRadioNews(JSONObject json)throws JSONException{
		JSONObject objStatus = json.getJSONObject("status");
		String status=objStatus.getString("status");
		if (status.compareTo(Constants.STATUS_000)==0) {
			// A success status that carries a non-empty message means there are no items for the
			// day, and that message is shown in place of the list.
			if (objStatus.getString("message").compareTo("")==0) {
				JSONObject objResult=json.getJSONObject("result");
				mArrModelRadioNews=new ArrayList<ModelRadioNews>();
				JSONObject objNews=objResult.getJSONObject("channel_list");
				// Items sit under the string keys "0", "1", and so on, and are read until the
				// first missing key. Keys 0, 1 and 3 therefore yield two items, and an empty
				// channel_list yields an empty list.
				int i=0;
				String count;
				do {
					ModelRadioNews news=new ModelRadioNews();
					count=String.format("%d", i);
					if (objNews.has(count)) {
						JSONObject obj=objNews.getJSONObject(count);
						news.setId(obj.getString("radio_id"));
						news.setRating(obj.getString("rating"));
						news.setRatingMe(obj.getString("rating_Me"));
						news.setTitle(obj.getString("title"));
						news.setUrlStream(obj.getString("url"));
						news.setViewCount(obj.getString("watch_view_count"));
						news.setUrlShare(obj.getString("url_share"));
						mArrModelRadioNews.add(news);
						i++;
					}
					else{
						break;
					}
				} while (true);
				// Even an empty list goes through updateInterface, which shows an empty list view
				// rather than the no-news text.
				updateInterface();
			}else{
				mTVNoNews.setText(objStatus.getString("message"));
				mLVNews.setVisibility(View.GONE);
				mTVNoNews.setVisibility(View.VISIBLE);
				mLLInterface.setVisibility(View.VISIBLE);
				mProgress.stopProgressDialog();
			}
		}else{
			mTVNoNews.setText(objStatus.getString("message"));
			mLVNews.setVisibility(View.GONE);
			mTVNoNews.setVisibility(View.VISIBLE);
			mLLInterface.setVisibility(View.VISIBLE);
			mProgress.stopProgressDialog();
		}
	}
	
	private void updateRadioChannel(){
		// for 94fm
		startRadioPlayer(true, mModelRadioChannel94.getUrlRadio(), "", 0, true,true,"0");
		mLLInterface.setVisibility(View.VISIBLE);
		mProgress.stopProgressDialog();
	}
	
	private void updateInterface(){
		mListAdapter=new AdapterRadioNews(mContext, mArrModelRadioNews, -1);
		mLVNews.setAdapter(mListAdapter);
		mLVNews.setVisibility(View.VISIBLE);
		mTVNoNews.setVisibility(View.GONE);
		mLLInterface.setVisibility(View.VISIBLE);
		mProgress.stopProgressDialog();
		
		mLVNews.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Clearing both channel buttons is what onClick later uses to tell that a recorded
				// item, not a live channel, is playing.
				mIMBRadio94.setSelected(false);
				mIMBRadio94HD3.setSelected(false);
				mListAdapter.setListSelected(position);
				mListAdapter.notifyDataSetChanged();
				// The main rating bar shows the item's overall rating, while the user's own rating
				// goes to mDBRating below.
				mRatingBar.setRating((float)mArrModelRadioNews.get(position).getRating());
				if (isTablet(mContext)) {
					mTVRadioDetail2.setText(R.string.text_radio_news);
				}else{
					mTVRadioDetail2.setText(mArrModelRadioNews.get(position).getTitle());
				}
				mTVViewCount.setText(mArrModelRadioNews.get(position).getViewCount());
				// Swaps the live header for the recorded-item header; setRadioChannelInterface
				// swaps them back.
				mLLHraderOnAir.setVisibility(View.INVISIBLE);
				mLLHeaderNoOnAir.setVisibility(View.VISIBLE);
				mDBRating=mArrModelRadioNews.get(position).getRatingMe();
				mStrRadioId=mArrModelRadioNews.get(position).getId();
				// A recorded item plays with isLive false, replaces the current player and passes
				// along its share URL, the user's rating and its id.
				startRadioPlayer(false, mArrModelRadioNews.get(position).getUrlStream(), mArrModelRadioNews.get(position).getUrlShare(), mArrModelRadioNews.get(position).getRatingMe(), false,false,mStrRadioId);
			}
		});
		
	}
	
	/**
	 * Rebuilds the date fields and labels from mCalendar. is_title_change is true only at
	 * creation, so later picks leave the live header title at today and update only the second
	 * title and the short date.
	 */
	private void setCalendar(boolean is_title_change){
		mYear=mCalendar.get(Calendar.YEAR);
		mMonth=mCalendar.get(Calendar.MONTH);
		mDay=mCalendar.get(Calendar.DAY_OF_MONTH);
		// The long form is day name, day, month name and year plus 543. The short form in mTVDate
		// keeps only the last two digits of that sum, unpadded by %d, so a sum ending in 05 prints
		// 5.
		mStrFullDate=String.format("%s %d %s %d", mArrDay[mCalendar.get(Calendar.DAY_OF_WEEK)-1],mCalendar.get(Calendar.DAY_OF_MONTH),mArrMonth[mCalendar.get(Calendar.MONTH)],(mCalendar.get(Calendar.YEAR)+543));
		if (is_title_change) {
			mTVRadioTitle1.setText(mStrFullDate);
		}
		mTVRadioTitle2.setText(mStrFullDate);
		mTVDate.setText(String.format("%d %s %d",mCalendar.get(Calendar.DAY_OF_MONTH),mArrMonth[mCalendar.get(Calendar.MONTH)],((mCalendar.get(Calendar.YEAR)+543)%100)));
	}
	
	/**
	 * Receives the picked date from FragmentDatePicker. mCalendar.set changes only year, month and
	 * day, keeping the time of day from when the calendar was created, and the news list is then
	 * reloaded for that day.
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle arg=msg.getData();
			mYear=arg.getInt("calendar_set_year");
			mMonth=arg.getInt("calendar_set_month");
			mDay=arg.getInt("calendar_set_day");
			mCalendar.set(mYear, mMonth, mDay);
			setCalendar(false);
			new LoadingJSONRadioNews().execute((int)(mCalendar.getTimeInMillis()/1000));
		}
	};
	
	@Override
	public void onClick(View v) {
		// The picker opens on the current date, with set_max set to true.
		if (v.equals(mLLCalendar)||v.equals(mIMBCalendar)) {
			Bundle arg=new Bundle();
			arg.putInt("calendar_year", mYear);
			arg.putInt("calendar_month", mMonth);
			arg.putInt("calendar_day", mDay);
			arg.putBoolean("set_max", true);
			
			// Recorded playback is stopped before a new day is picked, since the list is about to
			// change; a live channel keeps playing.
			if (mFMMediaPlayer!=null&&!mIMBRadio94.isSelected()&&!mIMBRadio94HD3.isSelected()) {
				mFMMediaPlayer.stopMediaPlayer();
			}
			
			FragmentManager manager=getActivity().getSupportFragmentManager();
			FragmentTransaction ft=manager.beginTransaction();
			final FragmentDatePicker fragment=new FragmentDatePicker(mHandler);
			fragment.setArguments(arg);
			// The picker is added by tag only, with no container view and no back stack entry.
			ft.add(fragment, "date_picker");			
			ft.commitAllowingStateLoss();
		}else if(v.equals(mLLRatingBar)){
			// An empty or "0" account id counts as not logged in, so rating is refused with a
			// warning.
			if (Constants.mStrAccountId.compareTo("") == 0||
					Constants.mStrAccountId.compareTo("0") == 0) {
				showWarningDialog(mContext, R.string.text_warning, R.string.text_warning_login_for_rating);
				mOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();						
					}
				});
			}else{
				// These locals shadow the inherited mDialog and mOk, so the rating dialog uses its
				// own buttons and leaves the inherited fields untouched.
				final Dialog mDialog = new Dialog(mContext);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mDialog.setContentView(R.layout.dialog_rating_bar);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(false);

				TextView mTV = (TextView) mDialog.findViewById(R.id.text_rating);
				final RatingBar mRating = (RatingBar) mDialog.findViewById(R.id.rating_bar);
				Button mOk = (Button) mDialog.findViewById(R.id.button_ok);
				Button mCancel = (Button) mDialog.findViewById(R.id.button_cancel);

				mRating.setRating((float)mDBRating);

				mOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The chosen rating is stored, passed to the player and sent to the server
						// with the selected item id; the same two fields are reused if the request
						// must be retried.
						mDBRating=mRating.getRating();
						mStrRatingMe=String.valueOf(mDBRating);
						mFMMediaPlayer.setRatingMe(mDBRating);
						mDialog.dismiss();
						String[] args= {mStrRadioId,mStrRatingMe};
						new LoadingJSONRating().execute(args);
					}
				});

				mCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});

				mDialog.show();
			}
		}else if(v.equals(mIMBRadio94)){
			// Pressing the channel that is already selected does nothing, so its stream is not
			// restarted.
			if (!mIMBRadio94.isSelected()) {
				setRadioChannelInterface(true);
			}
		}else if(v.equals(mIMBRadio94HD3)){
			if (!mIMBRadio94HD3.isSelected()) {
				setRadioChannelInterface(false);
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on the player area asks the player to show itself; returning false leaves the
		// event for other handlers.
		if (mFMMediaPlayer!=null) {
			mFMMediaPlayer.showMediaPlayer();
		}
		return false;
	}
	
	/**
	 * Switches to one live channel by setting the headers, button states and detail text, then
	 * starting a fresh live player with replace. It also clears any list highlight by passing -1.
	 */
	private void setRadioChannelInterface(boolean isChannel94){
		// Until the live channels have come there is nothing to play.
		if (mModelRadioChannel94==null) {
			return;
		}
		mLLHraderOnAir.setVisibility(View.VISIBLE);
		mLLHeaderNoOnAir.setVisibility(View.INVISIBLE);
		if (isChannel94) {
			mIMBRadio94.setSelected(true);
			mIMBRadio94HD3.setSelected(false);
			mTVRadioDetail1.setText(R.string.text_name_radio_94);
			startRadioPlayer(true, mModelRadioChannel94.getUrlRadio(), "",0, true,false,"0");
		}else{
			mIMBRadio94.setSelected(false);
			mIMBRadio94HD3.setSelected(true);
			mTVRadioDetail1.setText(R.string.text_name_radio_94_hd3);
			startRadioPlayer(false, mModelRadioChannel94HD3.getUrlRadio(), "",0, true,false,"0");
		}
		if (mListAdapter!=null) {
			mListAdapter.setListSelected(-1);
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Stops the old player, then builds a new one whose arguments carry the channel flag, live
	 * flag, stream and share URLs, rating and id. isAdd chooses add for the first attach and
	 * replace after that.
	 */
	private void startRadioPlayer(boolean is94,String url,String share ,double rating,boolean isLive,boolean isAdd,String id){
		stopRadioPlayer();
		FragmentManager manager=getActivity().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		
		mFMMediaPlayer=new FragmentMediaRadioPlayer();
		mFMMediaPlayer.setPlayerListener(this);
		
		Bundle arg=new Bundle();
		arg.putBoolean("is_94", is94);
		arg.putBoolean("is_live", isLive);
		arg.putString("url_stream", url);
		arg.putString("url_share", share);
		arg.putDouble("double_rating", rating);
		arg.putString("radio_id", id);
		
		mFMMediaPlayer.setArguments(arg);
		
		if (isAdd) {
			ft.add(R.id.layout_media_fragment, mFMMediaPlayer);
		}else{
			ft.replace(R.id.layout_media_fragment, mFMMediaPlayer);	
		}
		ft.commitAllowingStateLoss();
	}
	
	private void stopRadioPlayer(){
		if (mFMMediaPlayer!=null) {
			mFMMediaPlayer.stopMediaPlayer();
		}
	}
	
	/**
	 * Only STATUS_300 shows the server message; any other status just closes the progress dialog.
	 */
	private void getJsonRating(JSONObject json) throws JSONException{
		mProgress.stopProgressDialog();
		JSONObject objStatus=json.getJSONObject("status");
		String status=objStatus.getString("status");

		if (status.compareTo(Constants.STATUS_300)==0) {
			showWarningDialog(mContext, R.string.text_warning, objStatus.getString("message"));
			mOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
		}
	}
	
	/**
	 * doInBackground only builds and queues a Volley request, so the task ends at once and the
	 * reply arrives later through the listeners. onPreExecute shows the progress dialog, and the
	 * reply paths close it.
	 */
	private class LoadingJSONData extends AsyncTask<Void, Void, Void>{		
		@Override
		protected Void doInBackground(Void... arg0) {
			HttpConnectionHelper helper=new HttpConnectionHelper();
			Response.Listener<String>listener=new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// Replies that arrive after the fragment has left its activity are dropped.
					if (getActivity()==null) return;
					try {
						// A reply that is not valid JSON falls through to showUnreadableReply.
						String tmp=encodeStringToUTF8(response);
						JSONObject obj=new JSONObject(tmp);
						getJsonData(obj);
					} catch (JSONException e) {
						e.printStackTrace();
						showUnreadableReply();
					}
				}
			};
			Response.ErrorListener errorListener=new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					if (getActivity()==null) return;
					mProgress.stopProgressDialog();
					// The no-connection text is the default; if the activity still reports a
					// connection, the failure is shown as a time-out.
					int id=R.string.text_error_no_connection;
					if (((ActivityFragmentParent)getActivity()).isConnection) {
						id=R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, id);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							// Retry re-runs both the channel load and the news load.
							new LoadingJSONData().execute();
							new LoadingJSONRadioNews().execute((int)(mCalendar.getTimeInMillis()/1000));
						}
					});
				}
			};
			
			StringRequest objRequest=new StringRequest(Request.Method.POST,helper.URL_MAIN_SERVICE,listener,errorListener){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String>params=new HashMap<String, String>();
					// The single endpoint URL_MAIN_SERVICE chooses the operation from the method
					// form field.
					params.put("method", helper.URL_RADIO_ONLINE);
					return params;
				}
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
			        params.put("Content-Type", "application/x-www-form-urlencoded");
			        return params;
				}
			};
			// The first attempt times out after 20 s and one retry is allowed; a backoff
			// multiplier of 1.0 makes Volley raise the retry's timeout to 40 s.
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
	
	private class LoadingJSONRadioNews extends AsyncTask<Integer, Void, Void>{
		@Override
		protected Void doInBackground(Integer... params) {
			final int dateRadio=params[0];
			HttpConnectionHelper helper=new HttpConnectionHelper();
			Response.Listener<String>listener=new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						String tmp=encodeStringToUTF8(response);
						JSONObject obj=new JSONObject(tmp);
						getJsonRadioNews(obj);
					} catch (JSONException e) {
						e.printStackTrace();
						showUnreadableReply();
					}
				}
			};
			Response.ErrorListener errorListener=new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					if (getActivity()==null) return;
					mProgress.stopProgressDialog();
					int id=R.string.text_error_no_connection;
					if (((ActivityFragmentParent)getActivity()).isConnection) {
						id=R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, id);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							// Retry reloads news for the current mCalendar day, which the picker
							// may have changed since the first attempt.
							new LoadingJSONRadioNews().execute((int)(mCalendar.getTimeInMillis()/1000));
						}
					});
				}
			};
			
			StringRequest objRequest=new StringRequest(Request.Method.POST,helper.URL_MAIN_SERVICE,listener,errorListener){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String>params=new HashMap<String, String>();
					params.put("method", helper.URL_RADIO_NEWS);
					params.put("token_id", Constants.mStrTokenId);
					params.put("account_id", Constants.mStrAccountId);
					// The day in seconds, as passed to execute, is sent in decimal text form.
					params.put("dateRadio", String.valueOf(dateRadio));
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
	
	private class LoadingJSONRating extends AsyncTask<String, Void, Void>{
		@Override
		protected Void doInBackground(String... params) {
			final String typeId=params[0];
			final String rating=params[1];
			HttpConnectionHelper helper=new HttpConnectionHelper();
			Response.Listener<String>listener=new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {					
					try {
						String tmp=encodeStringToUTF8(response);
						JSONObject obj=new JSONObject(tmp);
						getJsonRating(obj);
					} catch (JSONException e) {
						e.printStackTrace();
						showUnreadableReply();
					}
				}
			};
			Response.ErrorListener errorListener=new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					if (getActivity()==null) return;
					mProgress.stopProgressDialog();
					int id=R.string.text_error_no_connection;
					if (((ActivityFragmentParent)getActivity()).isConnection) {
						id=R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, id);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							// The retry reads the fields at the moment of the press, not the
							// values this request was first sent with.
							String[]args={mStrRadioId,mStrRatingMe};
							new LoadingJSONRating().execute(args);
						}
					});
				}
			};
			
			StringRequest objRequest=new StringRequest(Request.Method.POST,helper.URL_MAIN_SERVICE,listener,errorListener){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params=new HashMap<String, String>();
					params.put("method", helper.URL_SET_RATING);
					params.put("token_id", Constants.mStrTokenId);
					// An empty account id is sent as "0".
					params.put("account_id", Constants.mStrAccountId.compareTo("")==0?"0":Constants.mStrAccountId);
					params.put("type_id", typeId);
					params.put("rating", rating);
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
	
	/**
	 * Always answers false to the player.
	 */
	@Override
	public boolean playerToFinish() {
		return false;
	}

	/**
	 * The player reports the user's rating here, so the next rating dialog opens with it.
	 */
	@Override
	public void ratingValue(double value) {
		mDBRating=value;
	}
}
