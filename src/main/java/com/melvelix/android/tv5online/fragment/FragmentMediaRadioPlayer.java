/*
 * Plays a radio stream or a recorded item in a MediaPlayer bound to a SurfaceView, with play,
 * mute, seek, share and star-rating controls. onCreateView reads the arguments and calls
 * startMedidPlayer, which creates the player and registers for the surface. surfaceCreated then
 * attaches the display and prepares the player asynchronously, and onPrepared starts playback,
 * shows the controls under a four-second hide timer and starts a 100 ms loop that refreshes the
 * times and the seek bar. stopMediaPlayer clears mMediaPlayer, and every path checks that field
 * for null, so a later play tap or a new surface builds a fresh player. Ratings and view counts
 * are posted to the service through Volley.
 */
package com.melvelix.android.tv5online.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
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
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.HttpConnectionHelper;
import com.melvelix.android.tv5online.helper.PlayerCallBack;
import com.melvelix.android.tv5online.helper.SingletonHelper;
import com.melvelix.android.tv5online.helper.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the listener for the surface, the player, the seek bar and the clicks, so
 * all of these callbacks share the fields below without any other wiring.
 */
public class FragmentMediaRadioPlayer extends FragmentParent implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * mStrRatingMe holds the rating as text in the form it is posted, for example a 3.5-star
     * choice becomes "3.5".
     */
    private String mStrRadioId, mStrUrlStream, mStrUrlShare, mStrRatingMe;
    /**
     * Last known rating; it presets the stars when the rating dialog opens and is overwritten when
     * the user confirms.
     */
    private double mDBRating;
    /**
     * True for a live stream: the seek bar is disabled, the end time shows the live label,
     * completion is ignored and the share and rating row is never shown.
     */
    private boolean mIsLive;
    private Utilities mUtilities;
    private ProgressBar mProgressBar;
    private SeekBar mSeekBar;
    private SurfaceView mViewSurfaceVideo;
    private View mViewMediaControl;
    private MediaPlayer mMediaPlayer;
    private CountDownTimer mTimer;
    private ImageButton mIMBPlay, mIMBSound;
    private TextView mTVMediaTimeStart, mTVMediaTimeEnd;
    private LinearLayout mLLShareRating, mLLProgress, mLLShare, mLLRating, mLLRadioLive, mLLRadioNews;
    /**
     * Volume of the music stream saved before muting, so that unmuting can restore it.
     */
    private int mProgressSound;
    private PlayerCallBack mPlayerCallback;

    private Handler mHandler = new Handler();
    /**
     * Self-reposting refresh loop, started by updateProgressBar. It re-posts itself only while
     * mMediaPlayer is non-null, so clearing that field in stopMediaPlayer ends the loop on its
     * next run even if no callback is removed.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null) {
                long currentTimeTask = mMediaPlayer.getCurrentPosition();
                // Only recorded items have a usable duration; the seek bar was given a maximum of
                // 100 in startMedidPlayer, so the progress value here is on that 0 to 100 scale.
                if (!mIsLive) {
                    long totalTimeTask = mMediaPlayer.getDuration();
                    mTVMediaTimeEnd.setText(mUtilities.milliSecondsToTimer(totalTimeTask));
                    int progress = mUtilities.getProgressPercentage(currentTimeTask, totalTimeTask);
                    mSeekBar.setProgress(progress);
                } else
                    mTVMediaTimeEnd.setText(R.string.text_live);

                mTVMediaTimeStart.setText(mUtilities.milliSecondsToTimer(currentTimeTask));
                mHandler.postDelayed(this, 100);

                // The loading spinner is hidden on every run, so it vanishes as soon as the first
                // refresh after preparation happens.
                mProgressBar.setVisibility(View.GONE);
                mLLProgress.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            }
        }
    };

    /**
     * Request code for the share chooser; onActivityResult matches it to resume playback.
     */
    private final int SHARE_RESULT = 9999;

    /**
     * Empty public constructor, which the platform needs to recreate the fragment; all input comes
     * through the arguments bundle.
     */
    public FragmentMediaRadioPlayer() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_media_radio_player, container, false);

        mViewSurfaceVideo = (SurfaceView) view.findViewById(R.id.surface_view);
        mViewMediaControl = view.findViewById(R.id.media_control);

        mLLRadioLive = (LinearLayout) view.findViewById(R.id.layout_radio_live);
        mLLRadioNews = (LinearLayout) view.findViewById(R.id.layout_radio_news);
        mLLProgress = (LinearLayout) view.findViewById(R.id.layout_progress);
        mLLShareRating = (LinearLayout) view.findViewById(R.id.layout_share_rating);

        TextView mTVRadioChannelTitle = (TextView) view.findViewById(R.id.text_radio_channel_title), mTVRadioChannelDetail = (TextView) view.findViewById(R.id.text_radio_channel);

        mTVMediaTimeEnd = (TextView) mViewMediaControl.findViewById(R.id.text_video_end);
        mIMBPlay = (ImageButton) mViewMediaControl.findViewById(R.id.button_play);
        mIMBSound = (ImageButton) mViewMediaControl.findViewById(R.id.button_sound);
        mTVMediaTimeStart = (TextView) mViewMediaControl.findViewById(R.id.text_video_start);
        mSeekBar = (SeekBar) mViewMediaControl.findViewById(R.id.seekbar_player);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);

        mLLShare = (LinearLayout) view.findViewById(R.id.layout_share);
        mLLRating = (LinearLayout) view.findViewById(R.id.layout_rating);
        TextView shareText = (TextView) view.findViewById(R.id.text_share);
        TextView ratingText = (TextView) view.findViewById(R.id.text_rating);

        mIMBPlay.setOnClickListener(this);
        mIMBSound.setOnClickListener(this);
        mLLShare.setOnClickListener(this);
        mLLRating.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(this);

        // An arguments bundle must be set before the fragment is shown. Missing boolean keys read
        // as false, the rating as 0.0 and the strings as null.
        boolean isRadio94 = getArguments().getBoolean("is_94");
        mIsLive = getArguments().getBoolean("is_live");
        mStrUrlStream = getArguments().getString("url_stream");
        mStrUrlShare = getArguments().getString("url_share");
        mDBRating = getArguments().getDouble("double_rating");
        mStrRadioId = getArguments().getString("radio_id");

        if (isRadio94) {
            mTVRadioChannelTitle.setText(R.string.text_name_radio_94);
            mTVRadioChannelDetail.setText(R.string.text_fm_radio_94);
        } else {
            mTVRadioChannelTitle.setText(R.string.text_name_radio_94_hd3);
            mTVRadioChannelDetail.setText(R.string.text_fm_radio_94_hd3);
        }

        // A live stream has no duration to seek within, so the seek bar is enabled only for
        // recorded items.
        if (mIsLive) {
            mLLRadioLive.setVisibility(View.VISIBLE);
            mLLRadioNews.setVisibility(View.GONE);
            mSeekBar.setEnabled(false);
        } else {
            mLLRadioLive.setVisibility(View.GONE);
            mLLRadioNews.setVisibility(View.VISIBLE);
            mSeekBar.setEnabled(true);
        }

        // The current music volume is stored up front so that the mute button can restore it even
        // if it is first pressed to unmute.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mProgressSound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mIMBSound.setSelected(false);

        // Creating the player here only loads the data source; playback waits until the surface
        // exists and surfaceCreated prepares the player.
        startMedidPlayer(mStrUrlStream);

        // Sends one view-count request for this radio id each time the view is created.
        new setViewData().execute(mStrRadioId);

        return view;
    }

    /**
     * The callback receives the new rating whenever the user confirms the rating dialog.
     */
    public void setPlayerListener(PlayerCallBack listener) {
        mPlayerCallback = listener;
    }

    /**
     * Changes only the stored value that presets the dialog's stars; nothing is sent to the
     * service.
     */
    public void setRatingMe(double rating) {
        mDBRating = rating;
    }

    /**
     * Builds a new player for the given URL and resets the seek bar to 0 out of 100. Preparation
     * is not started here: surfaceCreated does that once the display is available. Setup
     * exceptions are only printed, which leaves the player without a working source.
     */
    public void startMedidPlayer(String url) {
        SurfaceHolder videoHolder = mViewSurfaceVideo.getHolder();
        videoHolder.addCallback(this);

        mSeekBar.setMax(100);
        mSeekBar.setProgress(0);

        mMediaPlayer = new MediaPlayer();
        mUtilities = new Utilities();

        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setDataSource(mContext, Uri.parse(url));
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback and frees the player. The release, the removal of the refresh loop and the
     * timer cancel run in a background task so the caller does not wait on the release.
     */
    public void stopMediaPlayer() {
        if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);

        // The field is cleared here, on the main thread, so that later calls find no player and a
        // tap on play, or the surface coming back, starts a new one.
        final MediaPlayer player = mMediaPlayer;
        mMediaPlayer = null;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mHandler.removeCallbacks(mUpdateTimeTask);
                if (player != null) player.release();
                CancelTimer();
                return null;
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        // The play button has three states: no player, in which case the player is rebuilt and
        // prepared through surfaceCreated; playing, in which case it pauses; and paused, in which
        // case it resumes. The selected state of the button mirrors playback.
        if (view.equals(mIMBPlay)) {
            if (mMediaPlayer == null) {
                surfaceCreated(mViewSurfaceVideo.getHolder());
            } else if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mIMBPlay.setSelected(false);
            } else {
                mMediaPlayer.start();
                mIMBPlay.setSelected(true);
            }
        } else if (view.equals(mIMBSound)) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // A selected sound button means muted. Muting saves the current volume and then sets
            // it to 0; unmuting writes the saved value back, for example 7, then 0, then 7 again.
            if (mIMBSound.isSelected()) {
                mIMBSound.setSelected(false);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mProgressSound, 0);
            } else {
                mIMBSound.setSelected(true);
                mProgressSound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } else if (view.equals(mLLShare)) {
            // Playback pauses while the share chooser is open and resumes in onActivityResult.
            if (mMediaPlayer != null) mMediaPlayer.pause();
            mIMBPlay.setSelected(false);

            List<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent();
            shareIntent.setAction(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Collects every activity that accepts plain-text ACTION_SEND, then keeps only those
            // whose package name contains one of the two substrings below. If nothing accepts the
            // intent at all, no dialog appears and the player simply stays paused.
            List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
            if (!resInfos.isEmpty()) {
                // Only Twitter and Facebook are offered as share targets
                for (ResolveInfo resInfo : resInfos) {
                    String packageName = resInfo.activityInfo.packageName;
                    if (packageName.contains("twitter") || packageName.contains("facebook")) {
                        Intent targetIntent = new Intent();
                        targetIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
                        targetIntent.setAction(android.content.Intent.ACTION_SEND);
                        targetIntent.setType("text/plain");
                        targetIntent.putExtra(Intent.EXTRA_TEXT, mStrUrlShare);
                        targetIntent.putExtra(Intent.EXTRA_SUBJECT, "Share URL");
                        targetIntent.setPackage(packageName);
                        targetShareIntents.add(targetIntent);
                    }
                }

                if (!targetShareIntents.isEmpty()) {
                    System.out.println("Have Intent");
                    // The first matching intent becomes the chooser's main entry and the rest are
                    // passed as extra initial entries, so every match is offered exactly once.
                    Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Choose app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
                    startActivityForResult(chooserIntent, SHARE_RESULT);
                } else {
                    // Apps that accept the intent exist but none of them matches, so a warning is
                    // shown; its OK button only closes it.
                    showWarningDialog(mContext, R.string.text_information, R.string.text_warning_share_app);
                    mOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    });
                }
            }
        } else if (view.equals(mLLRating)) {
            // Rating needs a signed-in account, which means an account id that is neither empty
            // nor "0".
            if (!Constants.mStrAccountId.equals("") && !Constants.mStrAccountId.equals("0")) {
                final Dialog mDialog = new Dialog(mContext);
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                mDialog.setContentView(R.layout.dialog_rating_bar);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setCancelable(false);

                final TextView ratingLabel = (TextView) mDialog.findViewById(R.id.text_rating);
                final RatingBar mRating = (RatingBar) mDialog.findViewById(R.id.rating_bar);
                final Button mOk = (Button) mDialog.findViewById(R.id.button_ok);
                Button mCancel = (Button) mDialog.findViewById(R.id.button_cancel);

                // The dialog opens preset to the last known rating, and mStrRatingMe is synced to
                // it even if the user cancels.
                mRating.setRating((float) mDBRating);
                mStrRatingMe = String.valueOf(mRating.getRating());

                mOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On OK the chosen stars replace the stored rating, the listener is told,
                        // and the value is posted with the radio id; the progress dialog stays up
                        // until the reply or the error arrives.
                        mDBRating = mRating.getRating();
                        mStrRatingMe = String.valueOf(mDBRating);
                        if (mPlayerCallback != null) mPlayerCallback.ratingValue(mDBRating);
                        mDialog.dismiss();

                        String[] args = new String[]{mStrRadioId, mStrRatingMe};
                        new LoadingJSONRating().execute(args);
                    }
                });

                mCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
                mDialog.show();
            } else {
                // Without an account only a warning is shown; nothing is sent.
                showWarningDialog(mContext, R.string.text_warning, R.string.text_warning_login_for_rating);

                mOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Shows the controls again and runs the hide countdown once more. It does nothing before the
     * first preparation or after the timer has been cancelled by stopMediaPlayer, since mTimer is
     * null then.
     */
    public void showMediaPlayer() {
        if (mTimer != null) {
            mViewMediaControl.setVisibility(View.VISIBLE);
            if (!mIsLive) mLLShareRating.setVisibility(View.VISIBLE);
            mTimer.start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the chooser, whether shared or cancelled, resumes playback if a player
        // still exists.
        if (requestCode == SHARE_RESULT && mMediaPlayer != null) {
            mMediaPlayer.start();
            mIMBPlay.setSelected(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The refresh loop is paused while the thumb is dragged so that it does not move the thumb
        // back.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Callbacks are removed again before restarting, so releasing the thumb never leaves two
        // refresh loops running at once.
        mHandler.removeCallbacks(mUpdateTimeTask);
        if (mMediaPlayer == null) return;
        int totalDuration = mMediaPlayer.getDuration();
        // Converts the 0 to 100 thumb position into a time in milliseconds within the item's
        // duration before seeking there.
        int currentPosition = mUtilities.progressToTimer(seekBar.getProgress(), totalDuration);
        mMediaPlayer.seekTo(currentPosition);
        updateProgressBar();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A finished recorded item is rewound to the start and left paused; completion of a live
        // stream changes nothing.
        if (!mIsLive && mMediaPlayer != null) {
            mMediaPlayer.pause();
            mIMBPlay.setSelected(false);
            mMediaPlayer.seekTo(0);
            mSeekBar.setProgress(0);
        }
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The player may have been stopped while it was still preparing; in that case the field is
        // null and the callback is ignored.
        if (mMediaPlayer == null) return;
        mMediaPlayer.start();
        mIMBPlay.setSelected(true);
        mViewMediaControl.setVisibility(View.VISIBLE);
        if (!mIsLive) mLLShareRating.setVisibility(View.VISIBLE);
        // Controls appear on start and hide after four seconds; the refresh loop begins 100 ms
        // later.
        CountDownTimer();
        updateProgressBar();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        // A stopped player starts again from its stream.
        if (mMediaPlayer == null) startMedidPlayer(mStrUrlStream);
        try {
            mMediaPlayer.setDisplay(surfaceHolder);
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }


    /**
     * Starts the refresh loop after 100 ms; callers remove any pending run first when they need
     * only one loop.
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Replaces mTimer with a four-second countdown whose ticks do nothing; when it finishes, the
     * controls and the share and rating row are hidden.
     */
    private void CountDownTimer() {
        mTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                mViewMediaControl.setVisibility(View.GONE);
                mLLShareRating.setVisibility(View.GONE);
                mTimer.cancel();
            }
        };
        mTimer.start();
    }

    /**
     * Nulling the field after cancelling also makes showMediaPlayer a no-op until the next
     * onPrepared.
     */
    private void CancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Posts a rating as radio id plus rating text. doInBackground only builds the request and adds
     * it to the shared Volley queue; the reply and any error arrive later through the listeners,
     * which close the progress dialog opened in onPreExecute.
     */
    private class LoadingJSONRating extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(final String... params) {
            final String typeId = params[0];
            final String rating = params[1];
            final HttpConnectionHelper helper = new HttpConnectionHelper();
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        String tmp = encodeStringToUTF8(s);
                        // A reply that cannot be parsed, or that lacks the fields getJsonRating
                        // reads, ends in showUnreadableReply.
                        getJsonRating(new JSONObject(tmp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showUnreadableReply();
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The error is dropped if the fragment is no longer attached to an activity.
                    if (getActivity() == null) return;
                    mProgress.stopProgressDialog();
                    int id = R.string.text_error_no_connection;
                    // The message depends on the activity's isConnection flag: a timeout text when
                    // it is set, and a no-connection text otherwise.
                    if (((ActivityFragmentParent) getActivity()).isConnection) id = R.string.text_error_connection_time_out;
                    showConfirmDialogForExit(getActivity(), R.string.text_error, id);
                    mOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();

                            // Retry resends the current mStrRadioId and mStrRatingMe fields, not
                            // the values of the failed attempt.
                            String[] args = new String[]{mStrRadioId, mStrRatingMe};
                            new LoadingJSONRating().execute(args);
                        }
                    });
                }
            };

            StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, listener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("method", helper.URL_SET_RATING);
                    params.put("token_id", Constants.mStrTokenId);
                    // An empty account id is sent as "0".
                    params.put("account_id", Constants.mStrAccountId.compareTo("") == 0 ? "0" : Constants.mStrAccountId);
                    params.put("type_id", typeId);
                    params.put("rating", rating);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            // A 20-second timeout per attempt, with Volley's default retry count and backoff.
            objRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            SingletonHelper.VOLLEYQUEUE.add(objRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            mProgress.showProgressDialog(mContext);
            super.onPreExecute();
        }
    }

    /**
     * Closes the progress dialog and reads status.status. Only STATUS_300 shows the server's
     * message; any other status passes silently, and a missing field throws to the caller.
     */
    private void getJsonRating(JSONObject json) throws JSONException {
        mProgress.stopProgressDialog();
        JSONObject objStatus = json.getJSONObject("status");

        String status = objStatus.getString("status");
        if (status.compareTo(Constants.STATUS_300) == 0) {
            showWarningDialog(mContext, R.string.text_warning, objStatus.getString("message"));
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }
    }

    /**
     * Fire-and-forget view-count request for the given id. The reply and any error are both
     * ignored, no progress is shown, and Volley's default retry policy applies.
     */
    private class setViewData extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(final String... params) {
            final String typeId = params[0];
            final HttpConnectionHelper helper = new HttpConnectionHelper();
            Response.Listener<String> listener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            };

            StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, listener, errorListener) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("method", helper.URL_SET_VIEW);
                    params.put("type_id", typeId);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            SingletonHelper.VOLLEYQUEUE.add(objRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
