/*
 * Shows one TV special: it reads the list of specials and the chosen index from its arguments,
 * sends a Volley POST for that special, parses the reply into a stream URL and grouped program
 * lists, then sets up a media player fragment and the list adapters. Data moves from
 * LoadingJSONData's reply listener into getJsonData, which fills mModelTVSpecial and
 * mArrModelTypeProgram and must finish before updateInterface reads them. mSelectedChild and
 * mIsFirstTime carry state across reloads. The player is held in the static
 * Constants.mFMMediaPlayer, which the lifecycle callbacks pause, resume and stop.
 */
package com.melvelix.android.tv5online.fragment;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.melvelix.android.tv5online.adapter.AdapterProgramSpecial;
import com.melvelix.android.tv5online.adapter.AdapterTypeProgramListForTablet;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelMenuTVSpecial;
import com.melvelix.android.tv5online.model.ModelProgramList;
import com.melvelix.android.tv5online.model.ModelTVSpecial;
import com.melvelix.android.tv5online.model.ModelTypeProgramList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProgramSpecial extends FragmentParent
{
	private ListView mLVProgramSpecial;
	private ListView mLVTypeProgram;
	private TextView mTVProgramTitle;
	private TextView mTVProgramDetail;
	private TextView mTVPlaybackError;
	private RelativeLayout mLLMediaPlayer;
	private LinearLayout mLLInterface;
	private LinearLayout mLLTitleHeader;
	
	/**
	 * Created only on the first load; later loads reuse it and only move its highlighted row.
	 */
	private AdapterProgramSpecial mListAdapter;
	/**
	 * Comes from the fragment arguments and is indexed by mSelectedChild, so that index must be in
	 * range for every load and retry.
	 */
	private ArrayList<ModelMenuTVSpecial> mArrModelMenuTVSpecial;
	/**
	 * Rebuilt from scratch on every accepted reply, and shown only in the tablet list.
	 */
	private ArrayList<ModelTypeProgramList> mArrModelTypeProgram;
	/**
	 * Null until the first accepted reply; updateInterface reads its stream URL for the player
	 * arguments.
	 */
	private ModelTVSpecial mModelTVSpecial;
	/**
	 * Index of the special being shown; list clicks change it, and retries and the view request
	 * read whatever value it holds at that moment.
	 */
	private int mSelectedChild;
	/**
	 * Stays true until the user picks a different special; it decides whether the player fragment
	 * is added or replaced and whether the left list adapter is built.
	 */
	private boolean mIsFirstTime = true;

	/**
	 * Tablets are locked to landscape and phones follow the sensor; views are bound before any
	 * load starts, because the reply handlers write into them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		if (isTablet(mContext) == true)
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		View view =  inflater.inflate(R.layout.fragment_program_special, container, false);
		
		mLLInterface = (LinearLayout)view.findViewById(R.id.layout_interface);
		mLLTitleHeader = (LinearLayout)view.findViewById(R.id.layout_title_header);
    	mLLMediaPlayer = (RelativeLayout)view.findViewById(R.id.layout_media_fragment);
    	mTVProgramTitle = (TextView)view.findViewById(R.id.text_program_title);
    	mTVProgramDetail = (TextView)view.findViewById(R.id.text_program_detail);
    	TextView tv_program = (TextView)view.findViewById(R.id.text_program);
    	mLVProgramSpecial = (ListView)view.findViewById(R.id.listview_program_list);
    	mTVPlaybackError = (TextView)view.findViewById(R.id.text_error_player);
    	
    	// Only the tablet layout is searched for these views; mLVTypeProgram stays null on phones,
    	// and updateInterface touches it only on tablets.
    	if (isTablet(mContext) == true)
		{
    		mLLSMediaPlayer = mLLMediaPlayer;
    		mLLSSlideMenu = (LinearLayout)view.findViewById(R.id.layout_slide_menu);
    		mLVTypeProgram = (ListView)view.findViewById(R.id.listview_type_program);
		}
    	
    	// Whoever creates this fragment must supply both argument keys; getArguments() returns
    	// null when no arguments were set.
    	mSelectedChild = getArguments().getInt("program_selected_child");
    	mArrModelMenuTVSpecial = (ArrayList<ModelMenuTVSpecial>)getArguments().getSerializable("program_special_list");
    	
    	// The connection flag is read once. When it is false, no request goes out until the user
    	// confirms the dialog, and that OK handler retries without checking the flag again.
    	if (((ActivityFragmentParent)getActivity()).isConnection == true)
		{
    		new LoadingJSONData().execute(mArrModelMenuTVSpecial.get(mSelectedChild).getId());
		}
		else
		{
			showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
			
			// Set after the dialog is shown, so this listener replaces any click listener already
			// on the shared mOk button.
			mOk.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					mDialog.dismiss();
					
					new LoadingJSONData().execute(mArrModelMenuTVSpecial.get(mSelectedChild).getId());
				}
			});
		}

		return view;
	}
	
	@Override
	public void onDestroy()
	{
		// The player exists only after a successful load, hence the null check; stopping it here
		// keeps playback from outliving the screen.
		if (Constants.mFMMediaPlayer != null)
		{
			Constants.mFMMediaPlayer.stopMediaPlayer();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onPause() 
	{
		if (Constants.mFMMediaPlayer != null)
		{
			Constants.mFMMediaPlayer.pauseMediaPlayer();
		}
		
		super.onPause();
	}
	
	@Override
    public void onResume() 
    {
		// Pairs with the pause in onPause, so playback continues when the fragment becomes visible
		// again.
		if (Constants.mFMMediaPlayer != null)
		{
			Constants.mFMMediaPlayer.playMediaPlayer(true);
		}
		
		// Whenever the activity's back stack has an entry, the top one is popped on each resume.
		if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
		{
			getActivity().getSupportFragmentManager().popBackStack();
		}
		
        super.onResume(); 
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        
        // Landscape hides the activity's navigation, advert and the title header and stretches the
        // player to fill the screen; portrait undoes each of these steps.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	ActivityFragmentParent act = ((ActivityFragmentParent)getActivity());
        	
        	act.mViewNavigation.setVisibility(View.GONE);
    		act.mViewAdvertise.setVisibility(View.GONE);
    		
    		mLLTitleHeader.setVisibility(View.GONE);
    		
    		mLLMediaPlayer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
    				LinearLayout.LayoutParams.MATCH_PARENT));
    		
    		int direction = Constants.mSlideMenu.getSlideDirection();
    		// Clears only the bit worth 2 in the slide direction mask, e.g. 3 becomes 1; the
    		// portrait branch ORs it back, so 1 becomes 3 again.
    		direction = direction & ~2;
    		Constants.mSlideMenu.setSlideDirection(direction);
    		
    		if (Constants.mFMMediaPlayer != null)
    		{
    			// Keeps the full-screen button's selected state in line with the new orientation.
    			Constants.mFMMediaPlayer.mIMBFullScreen.setSelected(true);
    		}
    		
    		// After 3 seconds (ticks do nothing), phones go back to sensor rotation while tablets
    		// keep their landscape lock; the empty catch swallows any exception, such as
    		// getActivity() being null if the fragment detached during the wait.
    		new CountDownTimer(3000, 1000) 
	        {
	             @Override
	             public void onTick(long millisUntilFinished) {}
	             @Override
	             public void onFinish() 
	             {
	             	try 
	             	{
	             		if (isTablet(mContext) == false)
	         			{
	                		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
	         			}
					}
	             	catch (Exception e) 
					{
						
					}
	             }
	        }.start();
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	ActivityFragmentParent act = ((ActivityFragmentParent)getActivity());
        	
        	act.mViewNavigation.setVisibility(View.VISIBLE);
    		act.mViewAdvertise.setVisibility(View.VISIBLE);
    		
    		mLLTitleHeader.setVisibility(View.VISIBLE);
    		
    		// Player height comes from a dimension resource, and the cast drops any fractional
    		// pixel.
    		mLLMediaPlayer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
    				(int)(getResources().getDimension(R.dimen.video_view_height))));
    		
    		int direction = Constants.mSlideMenu.getSlideDirection();
    		direction = direction | 2;
    		Constants.mSlideMenu.setSlideDirection(direction);
    		
    		if (Constants.mFMMediaPlayer != null)
    		{
    			Constants.mFMMediaPlayer.mIMBFullScreen.setSelected(false);
    		}
    		
    		new CountDownTimer(3000, 1000) 
	        {
	             @Override
	             public void onTick(long millisUntilFinished) {}
	             @Override
	             public void onFinish() 
	             {
	             	try 
	             	{
	             		if (isTablet(mContext) == false)
	         			{
	                		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);	
	         			}
					}
	             	catch (Exception e) 
					{
						
					}
	             }
	        }.start();
        }
    }
	
	/**
	 * Either of two status codes is accepted, and both build the stream model and the groups; any
	 * other status shows the server message instead. A missing key throws JSONException, which the
	 * reply listener catches.
	 */
	private void getJsonData(JSONObject object_root) throws JSONException
	{
		JSONObject obj_status = object_root.getJSONObject("status");
		
		String result_status = obj_status.getString("status");
		
		// compareTo returning 0 means the two strings are exactly equal.
		if ((result_status.compareTo(Constants.STATUS_000) == 0) || (result_status.compareTo(Constants.STATUS_300) == 0)) 
		{
			// One key string serves both index loops, holding the outer index, then the inner one.
			String key = "";
			
			JSONObject obj_result = object_root.getJSONObject("result");
			
			JSONObject obj_result_tv_special = obj_result.getJSONObject("specialPlayer");
			
			mModelTVSpecial = new ModelTVSpecial();
			
			mModelTVSpecial.setUrlStream(obj_result_tv_special.getString("stream_url"));
			
			JSONObject obj_result_program_list = obj_result.getJSONObject("channel_list");
			
			mArrModelTypeProgram = new ArrayList<ModelTypeProgramList>();
			
			// Entries are keyed "0", "1", ... until the first missing index
			for (int j = 0; true; j++)
			{
				key = String.format("%d", j);
				
				// Example: a channel_list with keys "0", "1" and "3" yields two groups; "3" is
				// never read, because the loop stops at the missing "2".
				if (obj_result_program_list.has(key) != false)
				{
					ModelTypeProgramList model_type_program_list = new ModelTypeProgramList();
					
					JSONObject obj_program_list = obj_result_program_list.getJSONObject(key);
					
					model_type_program_list.setTitle(obj_program_list.getString("title"));
					
					JSONObject obj_result_program = obj_program_list.getJSONObject("result");
					
					// The inner loop restarts at "0" for each group; a group whose result has no
					// "0" is still added, with no programs set on it.
					for (int k = 0; true; k++)
					{
						key = String.format("%d", k);
						
						if (obj_result_program.has(key) != false)
						{
							ModelProgramList model_program_list = new ModelProgramList();
							
							JSONObject obj_program = obj_result_program.getJSONObject(key);
							
							model_program_list.setDetail(obj_program.getString("detail"));
							model_program_list.setDuration(obj_program.getString("duration"));
							model_program_list.setUrlThumbnail(obj_program.getString("thumbnail_img"));
							model_program_list.setTitle(obj_program.getString("title"));
							model_program_list.setVideoId(obj_program.getString("video_id")); 
							model_program_list.setViewCount(obj_program.getString("watch_view_count"));
							// Called once for each program entry, in index order.
							model_type_program_list.setProgramList(model_program_list);
						}
						else
						{
							break;
						}
					}
					
					mArrModelTypeProgram.add(model_type_program_list);
				}
				else
				{
					break;
				}
			}
			
			// The first code gets the full interface with a player. The other builds the lists
			// without a player, then warns with the server message; dismissing that warning shows
			// the playback error text.
			if (result_status.compareTo(Constants.STATUS_000) == 0) 
			{
				updateInterface(false);
			}
			else
			{
				updateInterface(true);
				
				final String string_timeout = obj_status.getString("message");
				
				showWarningDialog(mContext, R.string.text_error, string_timeout);
				mOk.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v) 
					{
						mDialog.dismiss();
						
						mTVPlaybackError.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		else
		{
			// updateInterface is not reached here, so the progress dialog has to be stopped in
			// this branch.
			mProgress.stopProgressDialog();
			
			showWarningDialog(mContext, R.string.text_error, obj_status.getString("message"));
			mOk.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					mDialog.dismiss();
					
					mTVPlaybackError.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * The first argument being false means a player is built and committed; when it is true, only
	 * the texts and lists are refreshed.
	 */
	private void updateInterface(boolean is_err)
	{
		// getJsonData always sets the model before calling here, so the texts are set on every
		// call.
		if (mModelTVSpecial != null)
		{
			mTVProgramTitle.setText(R.string.text_program_special);
			mTVProgramDetail.setText(mArrModelMenuTVSpecial.get(mSelectedChild).getTitle());
		}
		
		FragmentManager manager = getActivity().getSupportFragmentManager();
	    // A transaction is begun on every call but committed only on the non-error path, where the
	    // player is added to it.
	    FragmentTransaction ft = manager.beginTransaction();
	    
	    if (is_err == false)
	    {
	    	// Each successful load makes a new player, stored in the shared static, as a live
	    	// special stream with HD, share, rating and advert turned off.
	    	Constants.mFMMediaPlayer = new FragmentMediaPlayer();
	    	Bundle arg = new Bundle();
	    	arg.putString("selected_channel", "");
	    	arg.putBoolean("is_live", true);
	    	arg.putBoolean("is_hd", false);
	    	arg.putBoolean("is_special", true);
	    	arg.putBoolean("is_share_rating", false);
	    	arg.putString("url_stream", mModelTVSpecial.getUrlStream());
	    	arg.putString("url_hd_stream", "");
	    	arg.putString("url_share", "");
	    	arg.putDouble("double_rating", 0);
	    	arg.putBoolean("is_advertise", false);
	    	arg.putString("video_id", "0");
			Constants.mFMMediaPlayer.setArguments(arg);
	    }
	    	    
		// The first load adds the player to layout_media_fragment; later loads replace whatever
		// that container holds. replace also works on an empty container, as after a first load
		// that ended in error.
		if (mIsFirstTime == true)
		{
			mListAdapter = new AdapterProgramSpecial(mContext, mArrModelMenuTVSpecial, mSelectedChild);
			mLVProgramSpecial.setAdapter(mListAdapter);
			
			if (is_err == false)
			{
				ft.add(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
			}
		}
		else
		{
			if (is_err == false)
			{
				ft.replace(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
			}
		}
		
		// Each load brings the program list of the special it is for.
		if (isTablet(mContext) == true)
		{
			AdapterTypeProgramListForTablet adapter = new AdapterTypeProgramListForTablet(mContext, mArrModelTypeProgram,
					mContext.getResources().getString(R.string.text_tv5_channel));
			// On the error path this passes whatever player the static already held: the stopped
			// player of the previous special, or null.
			adapter.setMediaPlayerControl(Constants.mFMMediaPlayer);
			mLVTypeProgram.setAdapter(adapter);
		}
		
		if (is_err == false)
		{
			// Allows the commit even after the activity has saved its state, since the reply can
			// arrive at any moment; such a commit can be lost if the state is later restored.
			ft.commitAllowingStateLoss();
		}
		
		mProgress.stopProgressDialog();
		
		// Reinstalled on every load. Clicking the current row does nothing; another row marks
		// later loads as replacements, moves the highlight, hides the error text, stops the
		// current player and loads the picked special.
		mLVProgramSpecial.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (mSelectedChild != position)
				{
					mIsFirstTime = false;
					
					mSelectedChild = position;
					
					mListAdapter.setListSelected(position);
					mListAdapter.notifyDataSetChanged();
					
					mTVPlaybackError.setVisibility(View.GONE);
					
					if (Constants.mFMMediaPlayer != null)
					{
						Constants.mFMMediaPlayer.stopMediaPlayer();
					}
					
					new LoadingJSONData().execute(mArrModelMenuTVSpecial.get(position).getId());
				}
			}
		});
		
		// The interface is made visible here, once data has been applied.
		mLLInterface.setVisibility(View.VISIBLE);
	}
	
	/**
	 * doInBackground only builds the request and queues it; Volley runs the network call on its
	 * own threads, so the task ends at once. The progress dialog from onPreExecute is stopped
	 * later by the reply handlers.
	 */
	private class LoadingJSONData extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(final String... args) 
		{
			final String special_id = args[0];
			
			final HttpConnectionHelper helper = new HttpConnectionHelper();
			
			Response.Listener<String> listener = new Response.Listener<String>() 
		    {  
				@Override 
				public void onResponse(String response) 
				{
                   // The reply can arrive after the fragment has detached; returning skips all UI
                   // work.
                   if (getActivity() == null) return;
                   
                   try
                   {
                	   // The view request for the current selection goes out before parsing, so it
                	   // is sent for every reply, whatever its status or content.
                	   new setViewData().execute(mArrModelMenuTVSpecial.get(mSelectedChild).getId());
                	   
                	   String tmp = encodeStringToUTF8(response);
                	   
                	   JSONObject jObject = new JSONObject(tmp);
					   
					   getJsonData(jObject);
				   } 
                   catch (JSONException e) 
                   {
                	   // Any JSONException, from the outer parse or from a missing key inside
                	   // getJsonData, ends up here.
                	   e.printStackTrace();
                	   
                	   showUnreadableReply();
	               } 
                }  
            };  
		   
		   Response.ErrorListener listen_err = new Response.ErrorListener()
		   {
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					if (getActivity() == null) return;
					
					mProgress.stopProgressDialog();
					
					// The no-connection message is the default; if the activity still reports a
					// connection, the failure is shown as a timeout. The OK retry uses the current
					// mSelectedChild.
					int string_res = R.string.text_error_no_connection;
					
					if (((ActivityFragmentParent)getActivity()).isConnection == true)
					{
						string_res = R.string.text_error_connection_time_out;
					}
					
					showConfirmDialogForExit(getActivity(), R.string.text_error, string_res);
					
					mOk.setOnClickListener(new View.OnClickListener() 
					{
						
						@Override
						public void onClick(View v) 
						{
							mDialog.dismiss();
							
							new LoadingJSONData().execute(mArrModelMenuTVSpecial.get(mSelectedChild).getId());
						}
					});
				}
			};
		   
			 // Form-encoded POST to the main service URL, naming the service method and sending
			 // the session token, account id and special id.
			 StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, listener, listen_err) 
	        { 
			 @Override 
	          protected Map<String, String> getParams() throws AuthFailureError 
	          {  
	            Map<String, String> params = new HashMap<String, String>();
	              
	            params.put("method", helper.URL_PROGRAM_SPECIAL);
	            params.put("token_id", Constants.mStrTokenId);
	            params.put("account_id", Constants.mStrAccountId);
	            params.put("special_id", special_id);
	              
	            return params; 
	          } 
			 
			 @Override 
			 public Map<String, String> getHeaders() throws AuthFailureError 
			 {  
				   Map<String, String> params = new HashMap<String, String>();
				   params.put("Content-Type", "application/x-www-form-urlencoded");  
				   return params;  
			 }  
	       };  
	       
	       // Each attempt waits 20 seconds, with Volley's default retry count and backoff
	       // multiplier.
	       objRequest.setRetryPolicy(new DefaultRetryPolicy(
	    		   20000,
	    		   DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 
	    		   DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	       
	      SingletonHelper.VOLLEYQUEUE.add(objRequest);
	       
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() 
		{
			mProgress.showProgressDialog(mContext);
			super.onPreExecute();
		}
	}
	
	/**
	 * Sends a one-way POST using the view method and the given id; both listeners are empty, so
	 * replies and failures are ignored. No retry policy is set, so Volley's defaults apply.
	 */
	private class setViewData extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(final String... args) 
		{
			final String type_id = args[0];
			
			final HttpConnectionHelper helper = new HttpConnectionHelper();
			
			Response.Listener<String> listener = new Response.Listener<String>() 
		    {  
				@Override 
				public void onResponse(String response) 
				{
					
                }  
            };  
		   
		   Response.ErrorListener listen_err = new Response.ErrorListener()
		   {
				@Override
				public void onErrorResponse(VolleyError error) 
				{
					
				}
			};
			
			StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, listener, listen_err) 
	        { 
			 @Override 
	          protected Map<String, String> getParams() throws AuthFailureError 
	          {  
	            Map<String, String> params = new HashMap<String, String>();
	              
	            params.put("method", helper.URL_SET_VIEW);
	            // type_id is the special id that the reply listener passed in.
	            params.put("type_id", type_id);
	              
	            return params; 
	          } 
			 
			 @Override 
			 public Map<String, String> getHeaders() throws AuthFailureError 
			 {  
				   Map<String, String> params = new HashMap<String, String>();
				   params.put("Content-Type", "application/x-www-form-urlencoded");  
				   return params;  
			 }  
	       }; 
	       
	       SingletonHelper.VOLLEYQUEUE.add(objRequest);
	       
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}
	}

}
