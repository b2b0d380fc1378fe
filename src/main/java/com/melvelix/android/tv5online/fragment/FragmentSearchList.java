/*
 * Shows search results for the string passed in the "string_search" argument. Pages of results are
 * loaded from the web service with a POST that carries the token and account ids, the search
 * string and a starting video id ("0" for the first page). Each reply's numbered result objects
 * are appended to mArrModelProgramList: the list being null marks a first load, and mIsPullRefress
 * chooses, on phones, between a new adapter and notifyDataSetChanged. Pulling up from the end of
 * the list waits one second, then loads the next page keyed by the last loaded video id. Tapping a
 * row opens FragmentProgramVideo for that video on the back stack.
 */
package com.melvelix.android.tv5online.fragment;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melvelix.android.tv5online.ActivityFragmentParent;
import com.melvelix.android.tv5online.FragmentParent;
import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.adapter.AdapterProgramVideoList;
import com.melvelix.android.tv5online.adapter.AdapterSearchList;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.model.ModelProgramList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the pull-to-refresh listener; onRefresh only acts on pulls from the end.
 */
public class FragmentSearchList extends FragmentParent implements PullToRefreshBase.OnRefreshListener<ListView>{

    // private instance variable //
    private TextView mTVNoList;
    /**
     * The phone adapter is kept in this field so that later pages can call notifyDataSetChanged on
     * it; the tablet path in updateInterface uses a local adapter instead.
     */
    private AdapterSearchList mListAdapter;
    /**
     * A PullToRefreshListView, not a plain ListView: it supplies the refresh gesture and adds a
     * header row, which shifts click positions by one.
     */
    private PullToRefreshListView mListView;
    /**
     * The layout is made visible after every reply, with or without results.
     */
    private LinearLayout mLLInterface;
    /**
     * The search string is read once from the arguments and reused by every page request and every
     * retry.
     */
    private String mStrSearch;

    // check if pull refresh
    private boolean mIsPullRefress = false;

    // array list to store all data as model object
    private ArrayList<ModelProgramList> mArrModelProgramList;

    // create this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks orientation on every view creation: landscape on a tablet, portrait otherwise.
        if(isTablet(mContext)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // attachToRoot is false because the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_search_list, container, false);

        // create interface linear layout to reference xml view tree
        mLLInterface = (LinearLayout) view.findViewById(R.id.layout_interface);

        // create text view for result title to reference xml view tree
        TextView textResultTitle = (TextView) view.findViewById(R.id.text_result_title);
        // create text view for search name text to reference xml view tree
        TextView mTVResultDetail = (TextView) view.findViewById(R.id.text_result_detail);

        // create list view for video to reference xml view tree
        mListView = (PullToRefreshListView) view.findViewById(R.id.listview_program_list);
        // text id for no list information
        mTVNoList = (TextView) view.findViewById(R.id.text_no_list);

        // create option for pull refresh
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // set pull refresh listener
        mListView.setOnRefreshListener(this);

        // search string sent from prior fragment
        mStrSearch = getArguments().getString("string_search");
        // allocate search name
        mTVResultDetail.setText(mStrSearch);

        // if connect to internet
        if (((ActivityFragmentParent)getActivity()).isConnection) {
            // get all information that searched
            // video id 0 for the first page
            String[] arrs = {mStrSearch,"0"};
            // The first request uses video id "0". While mArrModelProgramList is still null,
            // onPreExecute shows the progress dialog.
            new LoadingJSONData().execute(arrs);
        } else {
            // show error dialog if no connection
            showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
            // The OK handler dismisses the no-connection dialog and requests the first page again
            // without checking isConnection.
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    // get all information that searched
                    // video id 0 for the first page
                    String[] arrs = {mStrSearch,"0"};
                    new LoadingJSONData().execute(arrs);
                }
            });
        }
        // The view is returned at once; results fill the list asynchronously when the Volley reply
        // arrives.
        return view;
    }

    // show progress when back stack flag is set, and clear the flag, so a later resume
    // shows none; pop the last back stack entry
    @Override
    public void onResume() {
        // Constants.mIsBackStack is a static flag. When it is set, this resume shows the progress
        // dialog and drops the loaded list, then clears the flag so that later resumes skip this
        // block.
        if(Constants.mIsBackStack){
            mProgress.showProgressDialog(mContext);
            // With the list set to null, the next reply is treated as a first load: a new list is
            // built, and an empty-result message is shown instead of being ignored.
            mArrModelProgramList = null;
            Constants.mIsBackStack = false;
        }
        // check stack count
        if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // if greater than zero then back last stack
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // Each resume pops at most one back-stack entry before super.onResume.
        super.onResume();
    }

    // check data from json to decide about behavior
    private void getJsonData(JSONObject json) throws JSONException {
        // get status object
        JSONObject objStatus = json.getJSONObject("status");
        // get status code
        String status = objStatus.getString("status");

        // if status code
        if(status.compareTo(Constants.STATUS_000) == 0) {
            // check has message as no result
            if(objStatus.getString("message").compareTo("") != 0 && mArrModelProgramList == null){
                // show no result message
                mTVNoList.setText(objStatus.getString("message"));
                // A no-result message is shown only when nothing is loaded yet. On a later page, a
                // non-empty message with status STATUS_000 goes to the else branch, which reads
                // "result" instead.
                mListView.setVisibility(View.GONE);
                mTVNoList.setVisibility(View.VISIBLE);
                mLLInterface.setVisibility(View.VISIBLE);
                // stop progress dialog
                mProgress.stopProgressDialog();
            }else {

                // get data for store to model object
                JSONObject objResult = json.getJSONObject("result");

                // on first load, create the array list
                if (mArrModelProgramList == null) {
                    // init model array list for store data
                    mArrModelProgramList = new ArrayList<ModelProgramList>();
                }

                // while json has data to get
                int i = 0;
                // Results are keyed "0", "1", "2" and so on, and the loop stops at the first
                // missing key. For example, keys 0 to 2 give three models and i ends at 3. A gap
                // in the numbering ends the page early.
                while (objResult.has(String.format("%d", i))) {

                    // to store each data to model object
                    ModelProgramList program = new ModelProgramList();
                    // get value from each object of json by reference of index
                    JSONObject obj = objResult.getJSONObject(String.format("%d", i++));
                    // set value to object as detail, duration, url, title, id
                    program.setDetail(obj.getString("detail"));
                    // Each getString throws if its key is missing. The exception leaves the loop,
                    // items already added stay in the list, and onResponse's catch shows the
                    // reply-error dialog.
                    program.setDuration(obj.getString("duration"));
                    program.setUrlThumbnail(obj.getString("thumbnail_img"));
                    program.setTitle(obj.getString("title"));
                    program.setVideoId(obj.getString("video_id"));
                    program.setViewCount(obj.getString("watch_view_count"));
                    program.setRating(obj.getString("rating"));

                    // add object to object array list
                    mArrModelProgramList.add(program);
                }
                // update interface for all data
                updateInterface();
            }
        }else{
            // show no result message
            mTVNoList.setText(objStatus.getString("message"));
            // Any status other than STATUS_000 hides the list and shows the server's message,
            // whether or not earlier pages were loaded.
            mListView.setVisibility(View.GONE);
            mTVNoList.setVisibility(View.VISIBLE);
            mLLInterface.setVisibility(View.VISIBLE);
            // stop progress dialog
            mProgress.stopProgressDialog();
        }
    }

    // when pull listview refresh to load more data
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // check current mode is pull from end
        if(refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END){
            // execute task
            new GetDataFromEndTask().execute();
        }
    }

    // update interface for display data to user view
    private void updateInterface() {
        // On tablets a new AdapterProgramVideoList is set on every update, whatever mIsPullRefress
        // holds. The local name hides the field, so the field stays untouched here.
        if(isTablet(mContext)) {
            AdapterProgramVideoList mListAdapter = new AdapterProgramVideoList(mContext, mArrModelProgramList);
            // set adapter to listview
            mListView.setAdapter(mListAdapter);
        }else{
            // On phones the first load, or a load not started by a pull, builds a new
            // AdapterSearchList over the shared list.
            if(!mIsPullRefress){
                mListAdapter = new AdapterSearchList(mContext, mArrModelProgramList);

                // set adapter to listview
                mListView.setAdapter(mListAdapter);
            }else{
                // After a pull the adapter already wraps mArrModelProgramList, which getJsonData
                // appended to, so a change notification is enough.
                mListAdapter.notifyDataSetChanged();
            }
        }

        // listview show
        mListView.setVisibility(View.VISIBLE);
        // text list hide
        mTVNoList.setVisibility(View.GONE);

        // stop progress dialog
        mProgress.stopProgressDialog();

        // change fragment to program video fragment for watch video
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            // Opens the video for the tapped row. The tap position includes the list's header row,
            // so tapping the first result gives position 1, and get(0) reads its model.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // get fragment manager
                FragmentManager manager = getActivity().getSupportFragmentManager();
                // create transaction
                FragmentTransaction ft = manager.beginTransaction();
                // create program fragment
                FragmentProgramVideo fragment = new FragmentProgramVideo();

                // add variable for send to fragment video, this mean create bundle
                Bundle arg = new Bundle();
                // add channel name
                arg.putString("selected_channel", mContext.getResources().getString(R.string.text_tv5_channel));
                // add program source(video id), position is offset by the list header
                arg.putString("video_id", mArrModelProgramList.get(position-1).getVideoId());
                // add prop value to fragment program video
                fragment.setArguments(arg);

                // set fragment
                ft.replace( R.id.layout_fragment, fragment );
                // add to stack
                ft.addToBackStack(null);
                // commit transaction
                ft.commitAllowingStateLoss();
            }
        });

        // Resetting the flag after every update means a later non-pull load, such as a retry,
        // builds a new phone adapter.
        mIsPullRefress = false;
        // interface enable
        mLLInterface.setVisibility(View.VISIBLE);
    }

    /*
    ****************************** Asyntask ****************************
    */

    // create task for pull refresh
    private class GetDataFromEndTask extends AsyncTask<Void, Void, String[]> {

        /**
         * Only waits one second and returns null, so each pull gets a short pause before the next
         * page is requested.
         */
        @Override
        protected String[] doInBackground(Void... params) {
            // Simulates a background job.
            try {
                // delay 1 second
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt cuts the wait short; it is logged, and onPostExecute still runs.
                e.printStackTrace();
            }
            // The null result is passed on to onPostExecute, which does not use it.
            return null;
        }

        /**
         * Runs after the delay and starts the next-page load, if anything is loaded yet.
         */
        @Override

        protected void onPostExecute(String[] result) {
            // If the fragment has been detached, getActivity is null; returning here also leaves
            // the pull indicator as it is.
            if (getActivity() == null) return;
            // Schedules the work through the activity's runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // if array list of model be null, it means this at first time loading
                    if(mArrModelProgramList != null){
                        // Sets the flag before loading so that updateInterface notifies the
                        // existing phone adapter. For example, if the last loaded video id is
                        // "57", the request sends the search string with "57".
                        mIsPullRefress = true;
                        // load more from server, starting after the last video id
                        String[] args = {mStrSearch, mArrModelProgramList.get(mArrModelProgramList.size()-1).getVideoId()};
                        // execute background loading
                        new LoadingJSONData().execute(args);
                    }

                    // Ends the pull animation as soon as the load is queued, not when it
                    // completes. It also runs when nothing was loaded, in which case no request is
                    // made.
                    mListView.onRefreshComplete();
                }
            });
            super.onPostExecute(result);
        }
    }

    // load search results from the webservice
    private class LoadingJSONData extends AsyncTask<String, Void, Void> {

        /**
         * Runs off the UI thread but only builds and enqueues the request; the listeners below run
         * on the main thread under Volley's default delivery.
         */
        @Override
        protected Void doInBackground(String... params) {
            // get user selected search
            final String strSearch = params[0];
            // video id to start loading from, 0 for the first page
            final String videoId = params[1];

            // create connect, response, error object
            HttpConnectionHelper helper = new HttpConnectionHelper();
            // Handles each page reply. Parse errors and missing keys in getJsonData end up in the
            // same catch.
            Response.Listener<String> respone = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // The reply is re-encoded with encodeStringToUTF8 before JSON parsing.
                    try {
                        // receive data from webservice, it must be encode to utf-8
                        String tmp = encodeStringToUTF8(response);
                        // convert utf-8 json string to json object
                        JSONObject json = new JSONObject(tmp);
                        // call function for get json
                        getJsonData(json);
                    } catch (JSONException e) {
                        // The stack trace is only logged. The user gets a dialog whose OK retries
                        // the same page.
                        e.printStackTrace();
                        // stop progress and offer to load the same page again
                        mProgress.stopProgressDialog();
                        showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_reply);
                        mOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The retry reuses this task's videoId, so a failed page is
                                // requested again rather than skipped.
                                mDialog.dismiss();
                                String[] args = {mStrSearch, videoId};
                                new LoadingJSONData().execute(args);
                            }
                        });
                    }
                }
            };

            // create response when error occur during loading data
            Response.ErrorListener error = new Response.ErrorListener() {

                // Called when Volley gives up on the request after the retry policy is exhausted.
                @Override
                public void onErrorResponse(VolleyError error) {
                    // stop progress
                    mProgress.stopProgressDialog();
                    // nothing more to do once the user has left this screen
                    if (getActivity() == null) return;
                    // The default text is no connection. It switches to time-out when the activity
                    // still reports a connection.
                    int text = R.string.text_error_no_connection;

                    // check connection status
                    if(((ActivityFragmentParent)getActivity()).isConnection){
                        // this mean has connection but cant connect to server as time out
                        text = R.string.text_error_connection_time_out;
                    }

                    // show error dialog
                    showConfirmDialogForExit(getActivity(), R.string.text_error, text);
                    // OK dismisses the dialog and resends the same search string and videoId.
                    // Because of the getActivity check above, this listener is only set while the
                    // fragment is attached.
                    mOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // if user response ok

                            // hide dialog
                            mDialog.dismiss();
                            // execute connection again, for the same page
                            String[] args = {mStrSearch, videoId};
                            new LoadingJSONData().execute(args);
                        }
                    });
                }
            };
            // create string request, it use for request data by method post from server
            StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, respone, error) {

                // this Override from abstract class to create post data
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // These values are form-encoded into the POST body. "method" selects the
                    // search operation, and video_id is "0" or the last loaded id, which marks
                    // where the page starts.
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("method", helper.URL_SEARCH_STRING);
                    params.put("token_id", Constants.mStrTokenId);
                    params.put("account_id", Constants.mStrAccountId);
                    params.put("strSearch", strSearch);
                    params.put("video_id", videoId);
                    return params;
                }

                // this Override from abstract class to create request headers
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Declares the form-urlencoded body that matches the getParams map.
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("Content-Type","application/x-www-form-urlencoded");
                    return params;
                }
            };

            // create policy retry for error connection time out
            objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

            // add to queue for connection
            SingletonHelper.VOLLEYQUEUE.add(objRequest);
            // Returns nothing: the page arrives through the listeners, after onPostExecute has
            // already run.
            return null;
        }

        /**
         * Adds nothing beyond super; result handling lives in the Volley listeners.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        // show loading dialog
        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only for a first load; later pages rely on the pull
            // indicator. The onResume back-stack path shows the dialog itself after nulling the
            // list.
            if(mArrModelProgramList == null){
                // start show loading dialog
                mProgress.showProgressDialog(mContext);
            }
            // super.onPreExecute runs after the progress check, still on the UI thread.
            super.onPreExecute();
        }
    }
}
