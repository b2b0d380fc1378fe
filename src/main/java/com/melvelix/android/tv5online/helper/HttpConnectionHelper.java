/*
 * Sends an HTTP POST with an empty body to a given URL and keeps the response text for later
 * reading. Callers invoke HttpPostHelper first and then getJSONData. The two share the mJSONData
 * field, so one instance holds only the latest successful response. The class also exposes the
 * service base URL and the action name strings used to build requests.
 */
package com.melvelix.android.tv5online.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnectionHelper {
	/**
	 * Null until the first response with status 200; a later non-200 reply leaves the previous
	 * text in place.
	 */
	private String mJSONData;
	
	private final String URL_MAIN = "http://203.0.113.10/public_html/";
	/**
	 * Read from the tv5online.service system property, falling back to the built-in address when
	 * that property is unset.
	 */
	public final String URL_MAIN_SERVICE = System.getProperty("tv5online.service", "https://app.broadcaster.example/webservice/Services.php");
	public final String URL_LOGIN = "getLogin";
	public final String URL_REGISTER = "setRegister";
	public final String URL_LOGOUT = "setLogout";
	public final String URL_FORGOT_PASSWORD = "setForgotPassword";
	public final String URL_MENU_SPECIAL = "getHome";
	public final String URL_SEARCH_STRING = "getSearch";
	public final String URL_SEARCH_AUTO_COMPLETE = "autoComplete";
	public final String URL_TV_ONLINE = "getTVOnline";
	public final String URL_TV_VIDEO = "getTVRetrospect";
	public final String URL_PROGRAM_VIDEO_CATEGORY = "getCategory";
	public final String URL_PROGRAM_VIDEO_LIST = "getListBackwards";
	public final String URL_PROGRAM_VIDEO_LIST_2 = "getListBackwards2";
	public final String URL_PROGRAM_VIDEO = "getWatchingVideo";
	public final String URL_PROGRAM_SCHEDULE = "getSchedule";
	public final String URL_RADIO_ONLINE = "getRadioOnline";
	public final String URL_RADIO_NEWS = "getRadioList";
	public final String URL_PROGRAM_SPECIAL = "getWatchingSpecial";
	public final String URL_SET_RATING = "setRating";
	public final String URL_SET_VIEW = "setCountViews";
	

	/**
	 * A new client is built for each call, with 15 second limits both for connecting and for
	 * waiting on data, so a server that goes silent at either stage fails after about 15 seconds.
	 * Only status 200 bodies are read, and their lines are joined with no separators: a two-line
	 * body "{a:" and "1}" becomes "{a:1}". Network failures propagate as IOException.
	 */
	public void HttpPostHelper(Context context, String strURL) throws
            IOException, UnknownHostException {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 15000); // Set the timeout in milliseconds until a connection is established.
		int timeoutSocket = 15000; // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);		
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(strURL);
        
        HttpResponse httpResponse = httpclient.execute(httpPost);
        
        if (httpResponse.getStatusLine().getStatusCode() == 200) {
        	HttpEntity entity = httpResponse.getEntity();
    		InputStream is = entity.getContent();
    		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    		
    		String line = null;
    		mJSONData = new String("");
    		while ((line = reader.readLine()) != null) 
    			mJSONData += line;                
    		reader.close();
        }
        httpclient.getConnectionManager().shutdown();
	}
	
	public String getJSONData() {
		return mJSONData;
	}
}
