/*
 * Shows a live TV channel screen. Creation binds the views and, when the hosting activity reports
 * a connection, runs LoadingJSONData, which posts a Volley request for the channel. The response
 * goes through getJsonData into a ModelTVOnline, lists of program types and today's schedule, and
 * then through updateInterface, which fills the views and adds a FragmentMediaPlayer. That player
 * is kept in the static Constants.mFMMediaPlayer, so the lifecycle and orientation methods here
 * drive whichever player that field holds. Load and parse failures show dialogs whose OK button
 * starts the same load again.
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
import com.melvelix.android.tv5online.adapter.AdapterProgramSchedule;
import com.melvelix.android.tv5online.adapter.AdapterTypeProgramList;
import com.melvelix.android.tv5online.adapter.AdapterTypeProgramListForTablet;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.SharedPreference;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelProgramList;
import com.melvelix.android.tv5online.model.ModelProgramSchedule;
import com.melvelix.android.tv5online.model.ModelTVOnline;
import com.melvelix.android.tv5online.model.ModelTypeProgramList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel screen fragment. Fields are filled in onCreateView and getJsonData, and read by
 * updateInterface once a successful response has been parsed.
 */
public class FragmentTVOnline extends FragmentParent {

    // LinearLayout
    private LinearLayout mLLInterface;
    /**
     * Header row, hidden in landscape and shown again in portrait by onConfigurationChanged.
     */
    private LinearLayout mLLTitleHeader;
    // RelativeLayout
    private RelativeLayout mLLMediaPlayer;
    // TextView
    private TextView mTVDate, mTVTimeAndProgram;
    /**
     * Playback error text, made visible only after the user confirms the STATUS_300 warning.
     */
    private TextView mTVPlaybackError;
    /**
     * Tablet-only text shown instead of the schedule list. Its text is the first schedule entry's
     * title.
     */
    private TextView mTVNoList;
    // ListView
    private ListView mLVTypeProgram;
    /**
     * Tablet-only list of today's schedule. Phones never bind it, so it stays null there.
     */
    private ListView mLVSchedule;
    // ModelTVOnline
    private ModelTVOnline mModelTVOnline;
    /**
     * Today's schedule entries in key order. Each load replaces the list.
     */
    private ArrayList<ModelProgramSchedule> mArrModelProgramSchedule;
    /**
     * Program categories in key order, each holding its own program entries.
     */
    private ArrayList<ModelTypeProgramList> mArrModelTypeProgram;
    /**
     * Index of the last schedule entry with onAir_enable "1". It starts at 0 and is not cleared
     * between loads.
     */
    private int mIndexToday;

    //---------- Override Method ----------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks tablets to landscape and phones to portrait at creation. Phones are released to
        // the sensor later, in updateInterface and after each rotation.
        if (isTablet(mContext)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        View view = inflater.inflate(R.layout.fragment_tv_online, container, false);

        mLLInterface = (LinearLayout) view.findViewById(R.id.layout_interface);
        mLLTitleHeader = (LinearLayout) view.findViewById(R.id.layout_title_header);
        mLLMediaPlayer = (RelativeLayout) view.findViewById(R.id.layout_media_fragment);
        mTVDate = (TextView) view.findViewById(R.id.text_date);
        mTVTimeAndProgram = (TextView) view.findViewById(R.id.text_time_program);
        mLVTypeProgram = (ListView) view.findViewById(R.id.listview_type_program);
        mTVPlaybackError = (TextView) view.findViewById(R.id.text_error_player);

        // Views that only exist in the tablet layout, plus the member panel of the hosting
        // activity.
        if (isTablet(mContext)) {

            // Hands the player container and slide menu layout over through mLLSMediaPlayer and
            // mLLSSlideMenu, which this class assigns but does not declare.
            mLLSMediaPlayer = mLLMediaPlayer;
            mLLSSlideMenu = (LinearLayout) view.findViewById(R.id.layout_slide_menu);
            TextView tvTime = (TextView) view.findViewById(R.id.text_time);
            TextView tvProgram = (TextView) view.findViewById(R.id.text_program);
            mLVSchedule = (ListView) view.findViewById(R.id.listview_program_schedule);
            mTVNoList = (TextView) view.findViewById(R.id.text_no_list);

            // Shows the stored username and email in the activity's member panel and makes that
            // panel visible.
            String mUserName = SharedPreference.getStringSharedPreference(mContext,
                    getString(R.string.text_username_preference));
            String mEmail = SharedPreference.getStringSharedPreference(mContext,
                    getString(R.string.text_email_preference));
            ((ActivityFragmentParent) getActivity()).mTVUserName.setText(mUserName);
            ((ActivityFragmentParent) getActivity()).mTVUserEmail.setText(mEmail);
            ((ActivityFragmentParent) getActivity()).mLLMember.setVisibility(View.VISIBLE);
        }

        // Requires a "selected_channel" argument. The value is final so the retry listener below
        // can reuse it.
        final String channel = getArguments().getString("selected_channel");
        if (
                ((ActivityFragmentParent) getActivity()).isConnection
                ) {
            // Starts the load at once. The request runs on Volley's queue and reports back through
            // the listeners in LoadingJSONData.
            new LoadingJSONData().execute(channel);
        } else {
            // Without a connection, a dialog appears first. Its OK retries the load without
            // checking the flag again, so a repeated failure ends in the error listener.
            showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                    new LoadingJSONData().execute(channel);
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops the shared player only if one was ever created. The static field keeps pointing to
        // it after this call.
        if (Constants.mFMMediaPlayer != null) {
            Constants.mFMMediaPlayer.stopMediaPlayer();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the shared player along with the fragment.
        if (Constants.mFMMediaPlayer != null) {
            Constants.mFMMediaPlayer.pauseMediaPlayer();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Restarts the shared player on every resume, including the first one, when the field may
        // still hold a player from an earlier screen.
        if (Constants.mFMMediaPlayer != null) {
            Constants.mFMMediaPlayer.playMediaPlayer(true);
        }

        // Each resume pops one entry from the activity's back stack if any exist.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape turns the screen into full-screen video: navigation, advert and header are
        // hidden, and the player container fills its parent.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ActivityFragmentParent act = ((ActivityFragmentParent) getActivity());
            act.mViewNavigation.setVisibility(View.GONE);
            act.mViewAdvertise.setVisibility(View.GONE);
            mLLTitleHeader.setVisibility(View.GONE);
            mLLMediaPlayer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Clears bit 1 (value 2) of the slide direction mask, so 3 becomes 1. The portrait
            // branch sets the bit again, turning 1 back into 3.
            int slideDirection = Constants.mSlideMenu.getSlideDirection();
            slideDirection &= ~(0x00000001 << 1);
            Constants.mSlideMenu.setSlideDirection(slideDirection);

            // Keeps the player's full-screen button state in line with the orientation.
            if (Constants.mFMMediaPlayer != null) {
                Constants.mFMMediaPlayer.mIMBFullScreen.setSelected(true);
            }

            // After 3000 ms, phones return to sensor orientation. The ticks every 1000 ms do
            // nothing. The catch absorbs the failure when getActivity() returns null because the
            // fragment was detached before the timer ended.
            new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    try {
                        if (!isTablet(mContext)) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    } catch (Exception e) {
                        //Ignore
                    }
                }
            }.start();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityFragmentParent act = ((ActivityFragmentParent) getActivity());
            act.mViewNavigation.setVisibility(View.VISIBLE);
            act.mViewAdvertise.setVisibility(View.VISIBLE);
            mLLTitleHeader.setVisibility(View.VISIBLE);
            // Portrait gives the player back its fixed height from video_view_height, at full
            // width.
            mLLMediaPlayer.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            (int)getResources().getDimension(R.dimen.video_view_height)
                    )
            );

            int slideDirection = Constants.mSlideMenu.getSlideDirection();
            // Sets bit 1 of the slide direction mask again, undoing the landscape branch.
            slideDirection |= (0x00000001 << 1);
            Constants.mSlideMenu.setSlideDirection(slideDirection);

            if (Constants.mFMMediaPlayer != null) {
                Constants.mFMMediaPlayer.mIMBFullScreen.setSelected(false);
            }

            // Same 3000 ms delayed release to the sensor as in the landscape branch, for phones
            // only.
            new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    try {
                        if (!isTablet(mContext)) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        }
                    } catch (Exception e) {
                        //Ignore
                    }
                }
            }.start();
        }

    }

    //---------- Method ----------
    /**
     * Method of json data format
     */
    private void getJsonData(JSONObject json) throws JSONException {
        // get status json object format
        JSONObject objStatus = json.getJSONObject("status");
        // A missing status, result or expected key throws JSONException, which reaches the success
        // listener's catch and its retry dialog.
        String status = objStatus.getString("status");
        // STATUS_000 and STATUS_300 both carry a full result to parse. Any other status stops the
        // progress dialog and shows the server message.
        if (status.compareTo(Constants.STATUS_000) == 0
                || status.compareTo(Constants.STATUS_300) == 0
                ) {
            // get json object format object: result
            JSONObject objResult = json.getJSONObject("result");
            // get json object format object: videoPlayer
            JSONObject objResultTVOnline = objResult.getJSONObject("videoPlayer");
            // create object of ModelTVOnline
            mModelTVOnline = new ModelTVOnline();
            // set value to object: ModelTVOnline
            mModelTVOnline.setDate(objResultTVOnline.getString("dateTVProgrammes"));
            // The SD and HD stream URLs are handed unchanged to the player in updateInterface.
            mModelTVOnline.setUrlStream(objResultTVOnline.getString("stream_url"));
            mModelTVOnline.setUrlHDStream(objResultTVOnline.getString("streamHD_url"));
            mModelTVOnline.setUrlThumbnail(objResultTVOnline.getString("thumbnail_logo"));
            mModelTVOnline.setTimeAndProgram(objResultTVOnline.getString("timeTVProgrammes"));
            // get json object format object: channel_list
            JSONObject objResultProgramList = objResult.getJSONObject("channel_list");
            // create ArrayList for ModelTypeProgramList
            mArrModelTypeProgram = new ArrayList<>();
            // for loop for get data: type program
            int i_type_program = 0;
            // Reads keys "0", "1", "2" and so on until the first missing one, so the first gap
            // ends the loop. An object with keys "0" and "2" yields only entry 0.
            while (true) {
                String strIndex = String.format("%d", i_type_program);
                // has() is checked before getJSONObject, so the missing key ends the loop instead
                // of throwing.
                if (objResultProgramList.has(strIndex)) {
                    // create object ModelTypeProgramList
                    ModelTypeProgramList mModelTypeProgramList = new ModelTypeProgramList();
                    // get object format 0,1,2,3
                    JSONObject objProgram = objResultProgramList.getJSONObject(strIndex);
                    // set title to object ModelTypeProgramList
                    mModelTypeProgramList.setTitle(objProgram.getString("title"));
                    // get Json Object of result
                    JSONObject objResultProduct = objProgram.getJSONObject("result");
                    // for loop for get program list data
                    int i_program_list = 0;
                    // The same numeric-key walk, over one category's programs. Each program goes
                    // to its category through setProgramList.
                    while (true) {
                        String strIndexProduct = String.format("%d", i_program_list);
                        if (objResultProduct.has(strIndexProduct)) {
                            ModelProgramList mModelProgramList = new ModelProgramList();
                            // get Json Object
                            JSONObject obj = objResultProduct.getJSONObject(strIndexProduct);
                            // set data to ModelProgramList object
                            mModelProgramList.setDetail(obj.getString("detail"));
                            mModelProgramList.setDuration(obj.getString("duration"));
                            mModelProgramList.setUrlThumbnail(obj.getString("thumbnail_img"));
                            mModelProgramList.setTitle(obj.getString("title"));
                            mModelProgramList.setVideoId(obj.getString("video_id"));
                            mModelProgramList.setViewCount(obj.getString("watch_view_count"));
                            // add object to Array
                            mModelTypeProgramList.setProgramList(mModelProgramList);
                        } else {
                            break;
                        }
                        i_program_list++;
                    }
                    // add object to Array
                    mArrModelTypeProgram.add(mModelTypeProgramList);
                } else {
                    break;
                }
                i_type_program++;
            }
            // get json object format object: schedule
            JSONObject objResultSchedule = objResult.getJSONObject("schedule");
            // get json object format object: today
            JSONObject objResultToday = objResultSchedule.getJSONObject("today");
            // create ArrayList for ModelProgramSchedule
            mArrModelProgramSchedule = new ArrayList<>();
            // for loop for get schedule data
            int i_program_schedule = 0;
            // The same numeric-key walk, over today's schedule entries.
            while (true) {
                String strIndex = String.format("%d", i_program_schedule);
                if (objResultToday.has(strIndex)) {
                    ModelProgramSchedule mModelProgramSchedule = new ModelProgramSchedule();
                    // get Json Object
                    JSONObject obj = objResultToday.getJSONObject(strIndex);
                    // set data to ModelProgramSchedule object
                    mModelProgramSchedule.setDate(obj.getString("date"));
                    mModelProgramSchedule.setTime(obj.getString("time"));
                    mModelProgramSchedule.setTitle(obj.getString("title"));
                    mModelProgramSchedule.setOnAirStatus(obj.getString("onAir_enable"));
                    // add object ModelProgramSchedule to Array
                    mArrModelProgramSchedule.add(mModelProgramSchedule);
                    // Keeps the last on-air index. If entries 0 to 4 have onAir_enable "1" only at
                    // 2, mIndexToday becomes 2. If no entry matches, the previous value stays.
                    if (obj.getString("onAir_enable").compareTo("1") == 0) {
                        mIndexToday = i_program_schedule;
                    }
                } else {
                    break;
                }
                i_program_schedule++;
            }

            // STATUS_000 builds the player. STATUS_300 fills the lists without a player, then
            // warns with the server message, and OK reveals the playback error text.
            if (status.compareTo(Constants.STATUS_000) == 0) {
                updateInterface(false);
            } else {
                updateInterface(true);
                showWarningDialog(mContext, R.string.text_error, objStatus.getString("message"));
                mOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDialog.dismiss();
                        mTVPlaybackError.setVisibility(View.VISIBLE);
                    }
                });
            }

        } else {
            // Any other status only stops the progress dialog and shows the message.
            // updateInterface is not called, so mLLInterface is not made visible here, and OK
            // offers no retry.
            mProgress.stopProgressDialog();
            showWarningDialog(mContext, R.string.text_error, objStatus.getString("message"));
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                }
            });
        }

    }

    //---------- Method ----------
    /**
     * Method of update user interface
     */
    private void updateInterface(boolean is_err) {
        // set value to TextView
        if (mModelTVOnline != null) {
            // The header texts are set from the parsed date and time/program strings.
            mTVDate.setText(mModelTVOnline.getDate());
            mTVTimeAndProgram.setText(mModelTVOnline.getTimeAndProgram());
        }
        // A new player is created only for a playable response. It replaces the static reference
        // that the lifecycle methods and adapters use.
        if (!is_err) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            Constants.mFMMediaPlayer = new FragmentMediaPlayer();
            Bundle arg = new Bundle();
            // Passes the same channel on to the player.
            arg.putString("selected_channel", getArguments().getString("selected_channel"));
            // Asks for a live stream in SD, with no sharing, rating or advert, and video id "0".
            arg.putBoolean("is_live", true);
            arg.putBoolean("is_hd", false);
            arg.putBoolean("is_special", false);
            arg.putBoolean("is_share_rating", false);
            arg.putString("url_stream", mModelTVOnline.getUrlStream());
            arg.putString("url_hd_stream", mModelTVOnline.getUrlHDStream());
            arg.putString("url_share", "");
            arg.putDouble("double_rating", 0.0);
            arg.putBoolean("is_advertise", false);
            arg.putString("video_id", "0");
            Constants.mFMMediaPlayer.setArguments(arg);
            // The player goes into the media container. commitAllowingStateLoss lets the commit
            // run from a network callback even after the activity has saved its state.
            ft.add(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
            ft.commitAllowingStateLoss();
        }
        // When is_err is true, whatever Constants.mFMMediaPlayer already holds, possibly null, is
        // passed to the adapter.
        if (isTablet(mContext)) {
            AdapterTypeProgramListForTablet adapter = new AdapterTypeProgramListForTablet(
                    mContext,
                    mArrModelTypeProgram,
                    getArguments().getString("selected_channel")
            );
            // The adapter gets the player so program rows can control it.
            adapter.setMediaPlayerControl(Constants.mFMMediaPlayer);
            mLVTypeProgram.setAdapter(adapter);
            // update listview
            if (mArrModelProgramSchedule != null
                    && mArrModelProgramSchedule.get(0).getOnAirStatus().compareTo("-1") != 0) {
                AdapterProgramSchedule mListAdapter =
                        new AdapterProgramSchedule(mContext, mArrModelProgramSchedule);
                mLVSchedule.setAdapter(mListAdapter);
                mLVSchedule.setVisibility(View.VISIBLE);
                mTVNoList.setVisibility(View.GONE);

                // Scrolls the tablet schedule to the on-air entry found during parsing.
                mLVSchedule.setSelection(mIndexToday);
            } else {
                // Shows the server-supplied message from entry 0 in place of the list.
                mTVNoList.setText(mArrModelProgramSchedule.get(0).getTitle());

                mLVSchedule.setVisibility(View.GONE);
                mTVNoList.setVisibility(View.VISIBLE);
            }
        } else {
            AdapterTypeProgramList adapter = new AdapterTypeProgramList(
                    mContext,
                    mArrModelTypeProgram,
                    getArguments().getString("selected_channel")
            );
            adapter.setMediaPlayerControl(Constants.mFMMediaPlayer);
            mLVTypeProgram.setAdapter(adapter);
            // Phones are locked to portrait until this point, and the sensor is allowed only once
            // content is ready.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Closes the progress dialog opened in onPreExecute and reveals the content.
        mProgress.stopProgressDialog();
        mLLInterface.setVisibility(View.VISIBLE);
    }

    //---------- AsyncTask ----------
    private class LoadingJSONData extends AsyncTask<String, Void, Void> {
        //---------- override method ----------
        @Override
        protected Void doInBackground(String... params) {
            // Builds and enqueues the request, then returns at once. Volley delivers the listeners
            // on the main thread, so they can touch views, and the task ends before the response
            // arrives.
            final String channelId = params[0];
            final HttpConnectionHelper helper = new HttpConnectionHelper();
            Response.Listener<String> mSuccessListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // After the fragment has detached, the response is dropped without touching
                    // the views. The progress dialog is not stopped on this path.
                    if (getActivity() == null) return;
                    try {
                        // encode string to utf-8
                        String mTextResult = encodeStringToUTF8(response);
                        // convert string to json
                        JSONObject mJsonObject = new JSONObject(mTextResult);
                        // get json data
                        getJsonData(mJsonObject);
                    } catch (JSONException e) {
                        // A malformed reply stops the progress dialog and offers a retry with the
                        // same channel id.
                        e.printStackTrace();
                        mProgress.stopProgressDialog();
                        showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_reply);
                        mOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDialog.dismiss();
                                new LoadingJSONData().execute(channelId);
                            }
                        });
                    }
                }
            };
            Response.ErrorListener mErrorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike the success path, the progress dialog is stopped before the detach
                    // check.
                    mProgress.stopProgressDialog();
                    if (getActivity() == null) return;
                    // The activity's connection flag picks the message: with a connection the
                    // failure is shown as a time-out, otherwise as no connection.
                    int id = R.string.text_error_no_connection;
                    boolean isConnection = ((ActivityFragmentParent) getActivity()).isConnection;
                    if (isConnection) {
                        id = R.string.text_error_connection_time_out;
                    }
                    showConfirmDialogForExit(getActivity(), R.string.text_error, id);
                    mOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mDialog.dismiss();
                            // This retry reads the channel from the arguments again rather than
                            // from channelId.
                            String channel = getArguments().getString("selected_channel");
                            new LoadingJSONData().execute(channel);
                        }
                    });
                }
            };
            // Sends a form POST to URL_MAIN_SERVICE. The method name comes from URL_TV_ONLINE, and
            // the token and account come from static fields in Constants.
            StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE,
                    mSuccessListener, mErrorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("method", helper.URL_TV_ONLINE);
                    params.put("token_id", Constants.mStrTokenId);
                    params.put("account_id", Constants.mStrAccountId);
                    params.put("channel_id", channelId);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Declares the form encoding that Volley uses for the body built from
                    // getParams.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            // The timeout is 20000 ms with Volley's default retry count. Volley adds timeout times
            // multiplier on each retry, so with 1f a retry waits 40000 ms.
            objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f));
            // The request is added to the queue shared through SingletonHelper.
            SingletonHelper.VOLLEYQUEUE.add(objRequest);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown on the main thread before the request is queued. It
            // stays up until a listener or updateInterface stops it.
            mProgress.showProgressDialog(mContext);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing further happens here, because the request is still pending when the
            // background step returns.
            super.onPostExecute(aVoid);
        }
    }

}
