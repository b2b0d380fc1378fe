/*
 * Collects registration input, checks it in a fixed order (username, password, repeated password
 * and email must be non-empty, then the two passwords must match, then the email must fit the
 * platform email pattern), and posts username, password and email as a form to the web service
 * through the shared Volley queue. The request is built inside an AsyncTask. The JSON reply's
 * status either shows an information dialog, whose OK opens the login fragment on success, or
 * shows a warning. The fields username, password and email keep the last validated input so that a
 * retry after a network error sends the same values again. While this screen is shown, the
 * activity's search control is hidden, and onDestroy shows it again.
 */
package com.melvelix.android.tv5online.fragment;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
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
import com.melvelix.android.tv5online.helper.SingletonHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, so onClick receives clicks from every view registered with this,
 * and it filters by comparing against mBTRegister.
 */
public class FragmentRegister extends FragmentParent implements View.OnClickListener{

    // private variable //
    // string (username, new password, email) take to store keyboard input
    private  String username, password, email;

    /**
     * These are assigned only in onCreateView, so onClick and the validation chain depend on the
     * view having been created first.
     */
    private EditText mETUserName, mETPassword, mETRePassword, mETEmail;
    /**
     * onClick reacts only when the clicked view equals this button, so other views that share the
     * listener are ignored.
     */
    private Button mBTRegister;

    // create view for fragment, this time just create layout, register data and set listener
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks orientation on every view creation: landscape when isTablet reports a tablet,
        // portrait otherwise.
        if(isTablet(mContext)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Passes attachToRoot false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        // The tablet layout hides mETSearch and the phone layout hides mIMBTitleSearch; onDestroy
        // uses the same isTablet test, so the control hidden here is the one shown again.
        if(isTablet(mContext)) {
            ((ActivityFragmentParent)getActivity()).mETSearch.setVisibility(View.GONE);
        }else{
            ((ActivityFragmentParent)getActivity()).mIMBTitleSearch.setVisibility(View.GONE);
        }

        // create all text view to reference view from xml view tree
        TextView textRegisterTitle = (TextView) view.findViewById(R.id.text_register_title);
        TextView textUsername = (TextView) view.findViewById(R.id.text_username);
        TextView textPassword = (TextView) view.findViewById(R.id.text_password);
        TextView textRePassword = (TextView) view.findViewById(R.id.text_re_password);
        TextView textEmail = (TextView) view.findViewById(R.id.text_email);

        // create all edit text to reference view from xml view tree
        mETUserName = (EditText)view.findViewById(R.id.edit_username);
        mETPassword = (EditText)view.findViewById(R.id.edit_password);
        mETRePassword = (EditText)view.findViewById(R.id.edit_re_password);
        mETEmail = (EditText)view.findViewById(R.id.edit_email);

        // create button for register to reference view from xml view tree
        // and set onClick listener
        mBTRegister = (Button) view.findViewById(R.id.button_register);
        // Without this line a press on the register button would do nothing, because the XML sets
        // no handler.
        mBTRegister.setOnClickListener(this);

        // The returned view becomes the fragment's root; the EditText fields above keep references
        // into it.
        return view;
    }

    // on resume, pop the last back stack entry if there is one
    @Override
    public void onResume() {
        // check stack count
        if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // if greater than zero then back last stack
            getActivity().getSupportFragmentManager().popBackStack();
        }
        // Each resume removes at most one back-stack entry before calling super: with two entries,
        // one is left after this resume.
        super.onResume();
    }

    // when this destroy, show the search view again
    @Override
    public void onDestroy() {
        // Repeats the isTablet branch from onCreateView so that the same control goes back to
        // VISIBLE, keeping hide and show paired.
        if(isTablet(mContext)) {
            ((ActivityFragmentParent)getActivity()).mETSearch.setVisibility(View.VISIBLE);
        }else{
            ((ActivityFragmentParent)getActivity()).mIMBTitleSearch.setVisibility(View.VISIBLE);
        }

        // super.onDestroy runs only after the activity's search control has been restored.
        super.onDestroy();
    }

    // when this button on click
    @Override
    public void onClick(View v) {
        // if button for register this button that clicked
        if(v.equals(mBTRegister)){
            // get keyboard input for username
            this.username = mETUserName.getText().toString();
            // if keyboard input is empty
            if(this.username.compareTo("") == 0){
                // request focus
                mETUserName.requestFocus();
                // show toast for warning
                Toast.makeText(mContext, R.string.text_warning_register_input, Toast.LENGTH_SHORT).show();
            }else {
                // get keyboard input for password
                this.password = mETPassword.getText().toString();
                // if keyboard input is empty
                if(this.password.compareTo("") == 0){
                    // request focus
                    mETPassword.requestFocus();
                    // show toast for warning
                    Toast.makeText(mContext, R.string.text_warning_register_input, Toast.LENGTH_SHORT).show();
                } else {
                    // get keyboard input for re-password
                    String repassword = mETRePassword.getText().toString();
                    // if keyboard input is empty
                    if(repassword.compareTo("") == 0){
                        // request focus
                        mETRePassword.requestFocus();
                        // show toast for warning
                        Toast.makeText(mContext, R.string.text_warning_register_input, Toast.LENGTH_SHORT).show();
                    } else {
                        // get keyboard input for email
                        this.email = mETEmail.getText().toString();
                        // if keyboard input is empty
                        if(email.compareTo("") == 0){
                            // request focus
                            mETEmail.requestFocus();
                            // show toast for warning
                            Toast.makeText(mContext, R.string.text_warning_register_input, Toast.LENGTH_SHORT).show();
                        }else {
                            // check password == re-password
                            if(password.compareTo(repassword) != 0){
                                // clear text
                                mETPassword.setText("");
                                // On a mismatch both password fields are cleared, so the user must
                                // type both again. For example, "abc" against "abd" gives a
                                // non-zero compareTo, which lands here and moves focus back to the
                                // first password field.
                                mETRePassword.setText("");
                                // request focus
                                mETPassword.requestFocus();
                                // show toast for warning
                                Toast.makeText(mContext, R.string.text_warning_password_repassword_input, Toast.LENGTH_SHORT).show();
                            }else{
                                    // check if email compare true for email pattern
                                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                                        // clear text
                                        mETEmail.setText("");
                                        // request focus
                                        mETEmail.requestFocus();
                                        // show toast for warning
                                        Toast.makeText(mContext, R.string.text_warning_email_input, Toast.LENGTH_SHORT).show();
                                    }else{

                                        // parameters sent to the register task
                                        final String[] args = {username, password, email};

                                        // isConnection is read from the hosting activity. When it
                                        // is false, a dialog is shown instead, and its OK button
                                        // starts the same task with the same args.
                                        if(((ActivityFragmentParent)getActivity()).isConnection){
                                            // execute loading data
                                            new LoadingJSONData().execute(args);

                                        // no connection
                                        }else {
                                            // show dialog for no connection
                                            showConfirmDialogForExit(getActivity(), R.string.text_error, R.string.text_error_no_connection);
                                            // check user response option
                                            mOk.setOnClickListener(new View.OnClickListener() {
                                                // args is final and captured, so this retry sends
                                                // exactly the username, password and email that
                                                // passed validation on this click.
                                                @Override
                                                public void onClick(View v) {
                                                    // if user response ok

                                                    // hide dialog
                                                    mDialog.dismiss();
                                                    // execute loading data again
                                                    new LoadingJSONData().execute(args);
                                                }
                                            });
                                        }

                                    }
                            }
                        }
                    }
                }
            }
        }
    }

    // check data from json to decide about behavior
    private void getJsonData(JSONObject json) throws JSONException {
        // get status object
        JSONObject objStatus = json.getJSONObject("status");
        // get status code
        final String status = objStatus.getString("status");

        // if status code
        if(status.compareTo(Constants.STATUS_200) == 0 || status.compareTo(Constants.STATUS_300) == 0) {
            // show message dialog
            showWarningDialog(mContext, R.string.text_information, objStatus.getString("message"));
            // check response from user
            mOk.setOnClickListener(new View.OnClickListener() {
                // Runs only when the user presses OK on the information dialog. The progress
                // dialog started in onPreExecute stays up until then. Only STATUS_200 moves on to
                // FragmentLogin, while STATUS_300 leaves the user on the form.
                // commitAllowingStateLoss lets the replace go through even after the activity has
                // saved its state.
                @Override
                public void onClick(View v) {
                    // if user response ok

                    // stop progress dialog
                    mProgress.stopProgressDialog();
                    // hide dialog
                    mDialog.dismiss();

                    // if response contains status code 200
                    if(status.compareTo(Constants.STATUS_200) == 0){
                        // register succeeded
                        // change fragment to login
                        // get fragment manager
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        // get transaction
                        FragmentTransaction ft = manager.beginTransaction();
                        // create login fragment
                        FragmentLogin fragment = new FragmentLogin();
                        // set to fragment container
                        ft.replace(R.id.layout_fragment, fragment );
                        // commit
                        ft.commitAllowingStateLoss();
                    }
                }
            });
        } else {
            // any other status code: stop progress dialog and show the message
            mProgress.stopProgressDialog();
            // In this branch the progress dialog is stopped before the warning appears, so only
            // the message is left on screen.
            showWarningDialog(mContext, R.string.text_warning, objStatus.getString("message"));
            // The OK handler for the warning only closes the dialog, so the filled-in form stays
            // as it was for correction.
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
    }



/*
****************************** Asyntask ****************************
*/

    // this class sends the register request to the webservice
    private class LoadingJSONData extends AsyncTask<String, Void, Void> {

        /**
         * Runs off the UI thread but only builds the request and enqueues it. The network call
         * happens in Volley's queue, and with Volley's default delivery the listeners below are
         * called on the main thread, which is why they can touch views and dialogs.
         */
        @Override
        protected Void doInBackground(String... args) {
            // get keyboard input from array string as username, password, email
            final String username = args[0];
            // The order username, password, email is fixed by both callers: the args array in
            // onClick and the retry in the error listener.
            final String password = args[1];
            final String email = args[2];

            // create connect, response, error object
            HttpConnectionHelper helper = new HttpConnectionHelper();
            // Every reply body goes through here. Parsing and the status handling in getJsonData
            // share one try, so a missing "status" or "message" key is also caught below.
            Response.Listener<String> respone = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // The reply is first passed through encodeStringToUTF8 and only then parsed,
                    // so the JSONObject is built from the re-encoded string.
                    try {
                        // receive data from webservice, it must be encode to utf-8
                        String tmp = encodeStringToUTF8(response);
                        // convert utf-8 json string to json object
                        JSONObject json = new JSONObject(tmp);
                        // call function for get json
                        getJsonData(json);
                    } catch (JSONException e) {
                        // The stack trace is only logged; showUnreadableReply is what the user
                        // sees.
                        e.printStackTrace();
                        showUnreadableReply();
                    }
                }
            };

            // error response
            Response.ErrorListener error = new Response.ErrorListener() {

                // Called for timeouts and other Volley failures once the retry policy has run out
                // of attempts.
                @Override
                public void onErrorResponse(VolleyError error) {
                    // prepare dialog for error message
                    // stop progress dialog
                    mProgress.stopProgressDialog();
                    // The message defaults to no connection. It becomes the time-out text when the
                    // activity still reports a connection, meaning the network is up but the
                    // server did not answer.
                    int text = R.string.text_error_no_connection;

                    // check connection status
                    if(((ActivityFragmentParent)getActivity()).isConnection){
                        // this mean has connection but cant connect to server as time out
                        text = R.string.text_error_connection_time_out;
                    }

                    // show dialog for error message
                    showConfirmDialogForExit(getActivity(), R.string.text_error, text);
                    // check user response
                    mOk.setOnClickListener(new View.OnClickListener() {

                        // The OK handler dismisses the dialog and queues a fresh task. That task's
                        // onPreExecute shows the progress dialog again, and this handler stopped
                        // it a moment earlier.
                        @Override
                        public void onClick(View v) {
                            // if user response ok

                            // hide dialog
                            mDialog.dismiss();
                            // execute connection again
                            String[] args = {FragmentRegister.this.username, FragmentRegister.this.password,
                                    FragmentRegister.this.email};
                            // The retry reads the fragment fields rather than this task's locals.
                            // These hold the values from the last click that passed validation, so
                            // they match what was just sent.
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
                    // Volley form-encodes this map as the POST body. "method" carries
                    // helper.URL_REGISTER to select the operation on the single service URL.
                    Map<String,String> params = new HashMap<String,String>();
                    params.put("method", helper.URL_REGISTER);
                    params.put("username", username);
                    params.put("password", password);
                    params.put("email", email);
                    return params;
                }

                // this Override from abstract class to create request headers
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> params = new HashMap<String,String>();
                    // Declares the body as form-urlencoded to match the encoding of the getParams
                    // map.
                    params.put("Content-Type","application/x-www-form-urlencoded");
                    return params;
                }
            };

            // create policy retry for error connection time out
            objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

            // add to queue for connection
            SingletonHelper.VOLLEYQUEUE.add(objRequest);
            // Returns no value because the outcome arrives only through the listeners.
            // onPostExecute therefore runs right after enqueuing, long before any reply.
            return null;
        }

        /**
         * Adds nothing beyond super; all result handling lives in the Volley listeners.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        // show loading dialog
        @Override
        protected void onPreExecute() {
            // start show loading dialog
            mProgress.showProgressDialog(mContext);
            // Runs on the UI thread before doInBackground. The progress dialog shown here is
            // stopped by the error listener, by the warning branch of getJsonData, or by OK on the
            // information dialog.
            super.onPreExecute();
        }
    }
}
