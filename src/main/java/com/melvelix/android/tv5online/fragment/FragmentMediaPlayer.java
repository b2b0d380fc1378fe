/*
 * Plays one video or live stream inside a support fragment, optionally preceded by an advert clip,
 * with play/pause, mute, HD switching, full screen, sharing and rating controls. onCreateView
 * reads the arguments, picks a URL and calls startMedidPlayer, which builds a MediaPlayer.
 * surfaceCreated attaches that player to the SurfaceView and prepares it asynchronously, and
 * onPrepared starts playback and launches the 100 ms mUpdateTimeTask loop that drives the seek
 * bar, time labels and skip countdown. Switching HD, skipping or finishing an advert never reuses
 * the player: stopMediaPlayer releases it and a new instance of this fragment, stored in
 * Constants.mFMMediaPlayer, replaces the old one with rebuilt arguments. Ratings go to the server
 * through LoadingJSONRating, which queues a Volley POST and reports through dialogs.
 */
package com.melvelix.android.tv5online.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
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
 * Acts as its own surface, player, seek bar, click and touch listener, so every callback below
 * reads and writes the same fields.
 */
public class FragmentMediaPlayer extends FragmentParent implements SurfaceHolder.Callback, OnPreparedListener, OnCompletionListener,
		OnSeekBarChangeListener, OnClickListener, OnTouchListener {
	
	/** UI Element */
	//---- Layout
	private LinearLayout mLLShare, mLLRating, mLLShareRating;
	private RelativeLayout mRLAdvertiseInfo, mRLSkip;
	//---- ImageView
	private ImageView mIMVChannelLogo;
	//---- ImageButton
	public ImageButton mIMBFullScreen;
	private ImageButton mIMBPlay, mIMBSound, mIMBHd;
	//---- TextView
	private TextView mTVMediaTimeEnd, mTVMediaTimeStart, mTVAdvertiseInfo;
	//---- SeekBar
	private SeekBar mSeekBar;
	//---- SurfaceView
	private SurfaceView mViewSurfaceVideo;
	//---- View
	private View mViewMediaControl;
	//---- ProgressBar
	private ProgressBar mProgressBar;
	//---- CountDownTimer
	private CountDownTimer mTimer;
	/**
	 * Optional host listener that is told about confirmed ratings and asked whether it handles the
	 * end of a video; it is passed on to every replacement fragment so it survives HD switches,
	 * skips and advert completion.
	 */
	private PlayerCallBack mPlayerCallback;
	/** MediaPlayer */
	private MediaPlayer mMediaPlayer;
	/** Utilities */
	private Utilities mUtilities;
	/** value */
	private int mProgressSound;
	/**
	 * Rating shown in the rating dialog; seeded from the double_rating argument or setRatingMe,
	 * overwritten when the user confirms a new value, and copied into replacement fragments.
	 */
	private double mDBRating;
	/**
	 * mStrSkipCount is text that is both parsed as an integer and matched against the formatted
	 * playback time; mStrRatingMe holds the last confirmed rating as a string so the request and
	 * its retry send the same value.
	 */
	private String mStrChannel, mStrUrlHdStream, mStrVideoId, mStrUrlStream, mStrUrlShare, mStrUrlAdvertise, mStrSkipCount, mStrRatingMe;
	/**
	 * Advert state: -1 when no advert plays, then ADS_WAITING until the advert is prepared,
	 * ADS_PLAYING while it runs, and ADS_FINISH once it completes and the main-stream fragment
	 * takes over.
	 */
	private int mAdsStatus;
	private final int ADS_WAITING = 0, ADS_PLAYING = 1, ADS_FINISH = 2;
	/**
	 * Request code that ties the share chooser's result back to onActivityResult, which resumes
	 * playback.
	 */
	private final int SHARE_RESULT = 9999;
	private boolean mIsLive, mIsHd, mIsSpecial, mIsAdvertise, mIsSkipEnable, mIsShareRating;
	/**
	 * Set when non-live playback completes; it stops mUpdateTimeTask from rescheduling itself and
	 * makes the play button restart from position 0. Each new player clears it, and so does that
	 * restart.
	 */
	private boolean mIsFinished = false;

	/**
	 * Wires views and listeners, reads the arguments, and creates the player for either the advert
	 * or the stream. Because the player exists at this point, surfaceCreated has something to
	 * attach when the surface appears.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_media_player, container, false);
		
		//---- Find UI Element From Layout
		mViewSurfaceVideo = (SurfaceView) view.findViewById(R.id.surface_view);
		mViewMediaControl = view.findViewById(R.id.media_control);
		mLLShareRating = (LinearLayout) view.findViewById(R.id.layout_share_rating);
		mIMVChannelLogo = (ImageView) mViewMediaControl.findViewById(R.id.image_channel_logo);
		mTVMediaTimeEnd = (TextView) mViewMediaControl.findViewById(R.id.text_video_end);
		mIMBPlay = (ImageButton) mViewMediaControl.findViewById(R.id.button_play);
		mIMBSound = (ImageButton) mViewMediaControl.findViewById(R.id.button_sound);
		mIMBHd = (ImageButton) mViewMediaControl.findViewById(R.id.button_hd);
		mIMBFullScreen = (ImageButton) mViewMediaControl.findViewById(R.id.button_full_screen);
		mTVMediaTimeStart = (TextView) mViewMediaControl.findViewById(R.id.text_video_start);
		mSeekBar = (SeekBar) mViewMediaControl.findViewById(R.id.seekbar_player);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
		mLLShare = (LinearLayout) view.findViewById(R.id.layout_share);
		mLLRating = (LinearLayout) view.findViewById(R.id.layout_rating);
		TextView textShare = (TextView) view.findViewById(R.id.text_share);
		TextView textRating = (TextView) view.findViewById(R.id.text_rating);
		mRLAdvertiseInfo = (RelativeLayout) view.findViewById(R.id.layout_advertise_info);
		mRLSkip = (RelativeLayout) view.findViewById(R.id.layout_skip);
		mTVAdvertiseInfo = (TextView) view.findViewById(R.id.text_advertise_info);
		TextView textSkip = (TextView) view.findViewById(R.id.text_skip);
		
		//---- Set OnClickListener
		mIMBPlay.setOnClickListener(this);
		mIMBSound.setOnClickListener(this);
		mIMBHd.setOnClickListener(this);
		mIMBFullScreen.setOnClickListener(this);
		mLLShare.setOnClickListener(this);
		mLLRating.setOnClickListener(this);
		mViewSurfaceVideo.setOnTouchListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
		mRLSkip.setOnClickListener(this);
		
		//---- Init Data
		mStrChannel =  getArguments().getString("selected_channel");
		mIsLive = getArguments().getBoolean("is_live");
		mIsHd = getArguments().getBoolean("is_hd");
		mIsSpecial = getArguments().getBoolean("is_special");
		mIsShareRating = getArguments().getBoolean("is_share_rating");
		mStrUrlStream = getArguments().getString("url_stream");
		mStrUrlHdStream = getArguments().getString("url_hd_stream");
		mStrUrlShare = getArguments().getString("url_share");
		mDBRating = getArguments().getDouble("double_rating");
		mIsAdvertise = getArguments().getBoolean("is_advertise");
		mStrVideoId = getArguments().getString("video_id");
		mStrUrlAdvertise = getArguments().getString("url_advertise");
		
		// Seeking is offered only for non-live content; for live streams the update loop also
		// shows the live label instead of a duration.
		if (mIsLive) {
			mSeekBar.setEnabled(false);
		} else {
			mSeekBar.setEnabled(true);
		}
		
		// The channel name is matched exactly against the string resources; any other channel
		// hides the logo.
		if (mStrChannel.compareTo(mContext.getResources().getString(R.string.text_tv5_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_tv5);
		} else if (mStrChannel.compareTo(mContext.getResources().getString(R.string.text_tgn_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_tgn);
		} else if (mStrChannel.compareTo(mContext.getResources().getString(R.string.text_web_cam_channel)) == 0) {
			mIMVChannelLogo.setImageResource(R.drawable.image_logo_web_cam);
		} else {
			mIMVChannelLogo.setVisibility(View.GONE);
		}
		
		// Captures the current music-stream volume so that unmuting has a level to restore even if
		// mute is the first sound action.
		AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mProgressSound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Special streams hide the HD button; otherwise its selected state mirrors the is_hd
		// argument.
		if (mIsSpecial) {
			mIMBHd.setVisibility(View.GONE);
		} else {
			mIMBHd.setSelected(mIsHd);
		}
		
		mIMBSound.setSelected(false);
		mIMBFullScreen.setSelected(false);
	
		// -1 keeps the advert branches in onPrepared, onCompletion and the update loop inactive,
		// since they check for ADS_WAITING or ADS_PLAYING.
		mAdsStatus = -1;
		// An advert plays only if the flag is set and the advert URL is non-empty. Skip settings
		// are read only in this case, so mIsSkipEnable stays false otherwise.
		if (mIsAdvertise && mStrUrlAdvertise != null && mStrUrlAdvertise.compareTo("") != 0) {
			mIsSkipEnable = getArguments().getBoolean("is_skip");
			mStrSkipCount = getArguments().getString("skip_count");
			mTVAdvertiseInfo.setText(String.format(mContext.getResources().getString(R.string.text_advertise_info), mStrSkipCount));
			mAdsStatus = ADS_WAITING;
			
			startMedidPlayer(mStrUrlAdvertise);
		} else {
			// With no HD URL the SD stream plays and HD is disabled and unselected. With only an
			// HD URL, that URL plays and HD is disabled and selected. With both, HD plays when
			// requested and the stream is not special. Example: is_hd true, is_special false and
			// both URLs set give mStrUrlHdStream.
			if (mStrUrlHdStream.compareTo("") == 0) {
				startMedidPlayer(mStrUrlStream);
				mIMBHd.setSelected(false);
				mIMBHd.setEnabled(false);
			} else if (mStrUrlStream.compareTo("") == 0 && mStrUrlHdStream.compareTo("") != 0) {
				startMedidPlayer(mStrUrlHdStream);
				mIMBHd.setSelected(true);
				mIMBHd.setEnabled(false);
			} else {
				startMedidPlayer((mIsHd && !mIsSpecial) ? mStrUrlHdStream : mStrUrlStream);
			}
		}
		
		return view;
	}
	
	public void setPlayerListener(PlayerCallBack listener) {
		mPlayerCallback = listener;
	}

	public void setRatingMe(double value) {
		mDBRating = value;
	}
	
	/**
	 * Replaces the player field with a fresh, unprepared MediaPlayer for the given URI and resets
	 * the seek bar to 0 of 100. Preparation is not started here: surfaceCreated sets the display
	 * and calls prepareAsync, and onPrepared then starts playback. Setup exceptions are only
	 * printed, which leaves an unprepared player in the field.
	 */
	public void startMedidPlayer(String uri) {
		SurfaceHolder videoHolder = mViewSurfaceVideo.getHolder();
		// Registers this fragment for surface events; surfaceCreated is what attaches the player
		// and begins preparation.
		videoHolder.addCallback(this);
		mSeekBar.setMax(100);
		mSeekBar.setProgress(0);

		mIsFinished = false;
		mMediaPlayer = new MediaPlayer();
		mUtilities = new Utilities();
		try {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(mContext, Uri.parse(uri));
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
	 * Detaches the current player first by nulling the field, so onPrepared, surfaceCreated, the
	 * update loop and the seek handler see null and return. It then removes pending progress
	 * updates, releases the player and cancels the hide timer on a background thread.
	 */
	public void stopMediaPlayer() {
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}
		
		// Capturing the player in a local lets the field be cleared at once while the background
		// task still holds the instance to release.
		final MediaPlayer player = mMediaPlayer;
		mMediaPlayer = null;
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				if (player != null) {
					player.release();
				}
				
				CancelTimer();
				return null;
			}
		}.execute();
	}
	
	/**
	 * With reStart true, builds a new player using the same URL choice as onCreateView; otherwise
	 * it resumes an existing paused player and marks the play button. Any exception is swallowed.
	 */
	public void playMediaPlayer(boolean reStart) {
		try {
			if (reStart) {
				if (mStrUrlHdStream.compareTo("") == 0) {
					startMedidPlayer(mStrUrlStream);
					mIMBHd.setSelected(false);
					mIMBHd.setEnabled(false);
				} else if (mStrUrlStream.compareTo("") == 0 && mStrUrlHdStream.compareTo("") != 0) {
					startMedidPlayer(mStrUrlHdStream);
					mIMBHd.setSelected(true);
					mIMBHd.setEnabled(false);
				} else {
					startMedidPlayer((mIsHd && !mIsSpecial) ? mStrUrlHdStream : mStrUrlStream);
				}
			} else {
				if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
					mIMBPlay.setSelected(true);
				}
			}
		} 
		catch (Exception e) {}
	}
	
	/**
	 * Live streams are released through stopMediaPlayer rather than paused, so resuming them needs
	 * playMediaPlayer(true). Other content pauses in place and resumes with
	 * playMediaPlayer(false). Exceptions are swallowed.
	 */
	public void pauseMediaPlayer() {
		try {
			if (mIsLive) {
				stopMediaPlayer();
			} else {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mIMBPlay.setSelected(false);
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Dispatches by comparing the clicked view with each stored control; only the first match
	 * runs.
	 */
	@Override
	public void onClick(View v) {
		if (v.equals(mIMBPlay) && mMediaPlayer != null) {
			// After completion the player sits at its end, so play clears the flag, seeks to 0 and
			// restarts the update loop, which had stopped rescheduling itself.
			if (mIsFinished) {
				mIsFinished = false;
				mMediaPlayer.seekTo(0);
				mMediaPlayer.start();
				mIMBPlay.setSelected(true);
				updateProgressBar();
			} else {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mIMBPlay.setSelected(false);
				} else {
					mMediaPlayer.start();
					mIMBPlay.setSelected(true);
				}
			}
		} else if (v.equals(mIMBSound)) {
			AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			// Mute saves the current volume into mProgressSound and sets the music stream to 0;
			// unmute restores the saved level. The button's selected state records which mode is
			// active, and the change applies to the whole music stream, not only this player.
			if (mIMBSound.isSelected()) {
				mIMBSound.setSelected(false);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mProgressSound, 0);
			} else {
				mIMBSound.setSelected(true);
				mProgressSound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			}
		} else if (v.equals(mIMBHd)) {
			// Switching quality rebuilds the fragment: the old player is released, and a new
			// fragment receives the same arguments with is_hd flipped, is_special false and no
			// advert.
			if (mMediaPlayer != null) {
				stopMediaPlayer();
			}
			
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			// The static Constants.mFMMediaPlayer is overwritten so it points at the replacement
			// fragment.
			Constants.mFMMediaPlayer = new FragmentMediaPlayer();
			Constants.mFMMediaPlayer.setPlayerListener(mPlayerCallback);
			
			Bundle arg = new Bundle();
			arg.putString("selected_channel", mStrChannel);
			arg.putBoolean("is_live", mIsLive);
			if (mIMBHd.isSelected()) {
				mIMBHd.setSelected(false);
				arg.putBoolean("is_hd", false);
			} else {
				mIMBHd.setSelected(true);
				arg.putBoolean("is_hd", true);
			}
			arg.putBoolean("is_special", false);
			arg.putBoolean("is_share_rating", mIsShareRating);
			arg.putString("url_stream", mStrUrlStream);
			arg.putString("url_hd_stream",  mStrUrlHdStream);
			arg.putString("url_share",  mStrUrlShare);
			arg.putDouble("double_rating", mDBRating);
			arg.putBoolean("is_advertise", false);
			arg.putString("video_id", mStrVideoId);
			
			Constants.mFMMediaPlayer.setArguments(arg);
			ft.replace(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
			// commitAllowingStateLoss lets the swap go ahead even after the activity has saved its
			// state, but then the transaction is not part of that saved state.
			ft.commitAllowingStateLoss();
			
		} else if (v.equals(mIMBFullScreen)) {
			// On tablets, full screen hides the navigation view, the advertise view and the slide
			// menu and stretches the player container. On other devices it only changes the
			// requested orientation.
			if (isTablet(mContext)) { // Check Is Tablet
				if (mIMBFullScreen.isSelected()) {
					mIMBFullScreen.setSelected(false);
					
					ActivityFragmentParent act= (ActivityFragmentParent) getActivity();
					act.mViewNavigation.setVisibility(View.VISIBLE);
					act.mViewAdvertise.setVisibility(View.VISIBLE);
					mLLSMediaPlayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.video_view_height)));
					mLLSSlideMenu.setVisibility(View.VISIBLE);

					int slideDirectionFlag = Constants.mSlideMenu.getSlideDirection();
					// Bit 2 of the slide menu's direction flags is set again when leaving full
					// screen and cleared when entering it, and other bits are left alone. Example:
					// flags 3 become 1 on entering and 3 again on leaving.
					slideDirectionFlag |= 2;
					Constants.mSlideMenu.setSlideDirection(slideDirectionFlag);
				} else {
					mIMBFullScreen.setSelected(true);
					
					ActivityFragmentParent act= (ActivityFragmentParent) getActivity();
					act.mViewNavigation.setVisibility(View.GONE);
					act.mViewAdvertise.setVisibility(View.GONE);
					mLLSMediaPlayer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					mLLSSlideMenu.setVisibility(View.GONE);
					
					int slideDirectionFlag = Constants.mSlideMenu.getSlideDirection();
					slideDirectionFlag &= ~2;
					Constants.mSlideMenu.setSlideDirection(slideDirectionFlag);
				}
			} else {
				if (mIMBFullScreen.isSelected()) {
					mIMBFullScreen.setSelected(false);
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					mIMBFullScreen.setSelected(true);
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		} else if (v.equals(mLLShare)) {
			// Builds one ACTION_SEND text intent for each installed activity whose package name
			// contains either listed substring, each carrying mStrUrlShare as its text.
			List<Intent> targetShareIntents = new ArrayList<Intent>();
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
			if (!resInfos.isEmpty()) {
				for (ResolveInfo r: resInfos) {
					String packageName = r.activityInfo.packageName;
					
					if (packageName.contains("twitter") || packageName.contains("facebook")) {
						Intent intent2 = new Intent();
						intent2.setComponent(new ComponentName(packageName, r.activityInfo.name));
						intent2.setAction(Intent.ACTION_SEND);
						intent2.setType("text/plain");
						intent2.putExtra(Intent.EXTRA_TEXT, mStrUrlShare);
						intent2.putExtra(Intent.EXTRA_SUBJECT, "Share URL");
						 
				        // Adding new App into the list
				        intent2.setPackage(packageName);
				        targetShareIntents.add(intent2);
					}
				} // end for

				// The first matching intent becomes the chooser's main target and the rest are
				// passed as initial intents. Playback is paused here and resumed in
				// onActivityResult through SHARE_RESULT. With no match a warning dialog is shown;
				// if no activity handles text sharing at all, nothing happens.
				if (!targetShareIntents.isEmpty()) {
					mMediaPlayer.pause();
					mIMBPlay.setSelected(false);
					
					System.out.println("Have Intent");
					
					Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Choose app to share");
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
					startActivityForResult(chooserIntent, SHARE_RESULT);
				} else {
					showWarningDialog(mContext, R.string.text_information, R.string.text_warning_share_app);
					this.mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});
				} // end if
			} // end if
		} else if (v.equals(mLLRating)) {
			// Rating needs an account id that is neither empty nor "0"; otherwise a warning dialog
			// is shown.
			if (Constants.mStrAccountId.compareTo("") != 0 && Constants.mStrAccountId.compareTo("0") != 0) {
				// This local dialog hides the inherited mDialog used by the warning paths, and it
				// can be closed only through its two buttons.
				final Dialog mDialog = new Dialog(mContext); 
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  // hide title bar in dialog
				mDialog.setContentView(R.layout.dialog_rating_bar); 
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(false);

				TextView textRating = (TextView) mDialog.findViewById(R.id.text_rating);
				final RatingBar mRating = (RatingBar) mDialog.findViewById(R.id.rating_bar);
				Button mOk = (Button) mDialog.findViewById(R.id.button_ok);
				Button mCancel = (Button) mDialog.findViewById(R.id.button_cancel);
				
				mRating.setRating((float) mDBRating);
				
				mOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v){
						// On confirm, the rating is stored, reported to the callback, and sent
						// with the video id as the type id.
						mDBRating = mRating.getRating();
						mStrRatingMe = String.valueOf(mDBRating);
						
						if (mPlayerCallback != null) {
							mPlayerCallback.ratingValue(mDBRating);
						}
						
						mDialog.dismiss();
						
						String[] args = {mStrVideoId, mStrRatingMe};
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
			} else {
				showWarningDialog(mContext, R.string.text_warning, R.string.text_warning_login_for_rating);
				this.mOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
			}
		} else if (v.equals(mRLSkip)) {
			// Skipping the advert replaces this fragment with one that plays the main stream. It
			// is built like the completion path in onCompletion and keeps the current is_hd.
			if (mMediaPlayer != null) {
				stopMediaPlayer();
			}
			
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			Constants.mFMMediaPlayer = new FragmentMediaPlayer();
			Constants.mFMMediaPlayer.setPlayerListener(mPlayerCallback);
			
			Bundle arg = new Bundle();
			arg.putString("selected_channel", mStrChannel);
			arg.putBoolean("is_live", mIsLive);
			arg.putBoolean("is_hd", mIsHd);
			arg.putBoolean("is_special", false);
			arg.putBoolean("is_share_rating", mIsShareRating);
			arg.putString("url_stream", mStrUrlStream);
			arg.putString("url_hd_stream", mStrUrlHdStream);
			arg.putString("url_share", mStrUrlShare);
			arg.putDouble("double_rating", mDBRating);
			arg.putBoolean("is_advertise", false);
			arg.putString("video_id", mStrVideoId);
			
			Constants.mFMMediaPlayer.setArguments(arg);
			ft.replace(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Resumes playback when the share chooser returns, whatever its result code.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SHARE_RESULT) {	
			mMediaPlayer.start();
			mIMBPlay.setSelected(true);
        }
    }

	/**
	 * Touching the video shows the controls, plus share and rating for non-live content when
	 * enabled, and restarts the 4 second hide countdown. mTimer exists only after a non-advert
	 * start, so touches during an advert do nothing. Returning false leaves the event unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mTimer != null) {
			mViewMediaControl.setVisibility(View.VISIBLE);
			if (!mIsLive && mIsShareRating) {
				mLLShareRating.setVisibility(View.VISIBLE);
			}
			mTimer.start();
		}
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	/**
	 * Removing pending updates while the thumb is dragged keeps the 100 ms loop from moving the
	 * seek bar under the user's finger.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * The 0 to 100 progress is converted to a position in milliseconds by progressToTimer against
	 * the current duration. Pending updates are removed first, so updateProgressBar starts a
	 * single loop again.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mHandler.removeCallbacks(mUpdateTimeTask);
		if (mMediaPlayer == null) return;
		int totalDuration = mMediaPlayer.getDuration();
		int currentPosition = mUtilities.progressToTimer(seekBar.getProgress(),	totalDuration);
		mMediaPlayer.seekTo(currentPosition);
		updateProgressBar();
	}

	/**
	 * When an advert finishes, the fragment is replaced with one that plays the main stream with
	 * no advert. Otherwise non-live content is marked finished and the host callback may take
	 * over, while live completion changes nothing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mIsAdvertise && mAdsStatus == ADS_PLAYING) {
			mAdsStatus = ADS_FINISH;
			
			if (mMediaPlayer != null) {
				stopMediaPlayer();
			}
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			Constants.mFMMediaPlayer = new FragmentMediaPlayer();
			Constants.mFMMediaPlayer.setPlayerListener(mPlayerCallback);
			
			Bundle arg = new Bundle();
			arg.putString("selected_channel", mStrChannel);
			arg.putBoolean("is_live", mIsLive);
			arg.putBoolean("is_hd", mIsHd);
			arg.putBoolean("is_special", false);
			arg.putBoolean("is_share_rating", mIsShareRating);
			arg.putString("url_stream", mStrUrlStream);
			arg.putString("url_hd_stream",  mStrUrlHdStream);
			arg.putString("url_share",  mStrUrlShare);
			arg.putDouble("double_rating", mDBRating);
			arg.putBoolean("is_advertise", false);
			arg.putString("video_id", mStrVideoId);
			
			Constants.mFMMediaPlayer.setArguments(arg);
			ft.replace(R.id.layout_media_fragment, Constants.mFMMediaPlayer);
			ft.commitAllowingStateLoss();
		} else {
			if (!mIsLive) {
				boolean res = false;
				mIsFinished = true;
				// A true result means the host handled the end, so the controls stay as they are;
				// false or a missing callback resets the play button, time label and seek bar.
				if (mPlayerCallback != null) {
					res = mPlayerCallback.playerToFinish();
				}
				
				if (!res) {
					mIMBPlay.setSelected(false);
					mTVMediaTimeStart.setText("0:00");
					mSeekBar.setProgress(0);
				}
			}
		}
	}

	/**
	 * Returns if stopMediaPlayer released the player during preparation. Advert playback hides all
	 * controls and shows the skip countdown when skipping is allowed, while normal playback shows
	 * the controls and arms the hide timer. Both paths start the update loop.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mMediaPlayer == null) return;
		mMediaPlayer.start();
		if (mIsAdvertise && mAdsStatus == ADS_WAITING) {
			if (mIsSkipEnable) {
				mRLAdvertiseInfo.setVisibility(View.VISIBLE);
			} 
			mViewMediaControl.setVisibility(View.GONE);
			mLLShareRating.setVisibility(View.GONE);
			mAdsStatus = ADS_PLAYING;
		} else {
			mIMBPlay.setSelected(true);
			mViewMediaControl.setVisibility(View.VISIBLE);
			if (!mIsLive && mIsShareRating) {
				mLLShareRating.setVisibility(View.VISIBLE);
			}
			CountDownTimer();
		}
		updateProgressBar();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * Attaches the current player to the new surface and starts asynchronous preparation, which
	 * ends in onPrepared. Does nothing if no player exists, and an IllegalStateException is only
	 * printed.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mMediaPlayer == null) return;
		try {
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * The handler is bound to the looper of the thread that constructs the fragment.
	 * mUpdateTimeTask touches views, so that needs to be the main thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Schedules one run of mUpdateTimeTask after 100 ms, and the task then keeps rescheduling
	 * itself. Callers remove pending callbacks first where a second loop must be avoided.
	 */
	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * While playback is unfinished, updates the duration, the seek bar percentage and the elapsed
	 * time, or shows the live label instead. During a skippable advert it also updates the
	 * remaining seconds and the skip button. It reads the field on each run, so it stops once
	 * stopMediaPlayer clears it, and any exception silently ends the loop.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			MediaPlayer player = mMediaPlayer;
			try {
				if (player != null) {
					long currentTimeTask = mMediaPlayer .getCurrentPosition();
					
					if (!mIsLive) {
						long totalTimeTask = mMediaPlayer.getDuration();
						
						mTVMediaTimeEnd.setText(mUtilities	.milliSecondsToTimer(totalTimeTask));
						int progress = mUtilities.getProgressPercentage(currentTimeTask, totalTimeTask);
						mSeekBar.setProgress(progress);
					} else {
						mTVMediaTimeEnd.setText(R.string.text_live);
					}
					
					if (mIsSkipEnable && mAdsStatus == ADS_PLAYING) {
						// Remaining seconds are skip_count minus the elapsed seconds from
						// getSecondsToTimer. Example: skip count "5" and 3 elapsed seconds show 2.
						int result = Integer.valueOf(mStrSkipCount) - (mUtilities.getSecondsToTimer(currentTimeTask));
						
						mTVAdvertiseInfo.setText(String.format(mContext.getResources().getString(R.string.text_advertise_info), String.valueOf(result)));
						// The skip button replaces the countdown once the formatted elapsed time
						// contains the skip count text.
						if (mUtilities.milliSecondsToTimer(currentTimeTask).contains(mStrSkipCount)) {
							mRLAdvertiseInfo.setVisibility(View.GONE);
							mRLSkip.setVisibility(View.VISIBLE);
						}
					}
					
					// Once finished, the labels are reset and no further run is posted, which ends
					// the loop; otherwise the next run is queued and the loading spinner is
					// hidden.
					if (mIsFinished) {
						mTVMediaTimeStart.setText("0:00");
						mSeekBar.setProgress(0);
					} else {
						mTVMediaTimeStart.setText(mUtilities.milliSecondsToTimer(currentTimeTask));
						mHandler.postDelayed(this, 100);
						mProgressBar.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
			}
		}
	};
	
	/**
	 * Builds and starts a 4000 ms countdown whose only effect is hiding the controls and the
	 * share/rating bar when it ends; onTouch restarts this same instance.
	 */
	private void CountDownTimer() {
		mTimer = new CountDownTimer(4000, 1000) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
				mViewMediaControl.setVisibility(View.GONE);
				mLLShareRating.setVisibility(View.GONE);
				mTimer.cancel();
			}
		};
		mTimer.start();
	}
	
	/**
	 * Cancels the hide countdown and drops it, so onTouch no longer shows the controls until a new
	 * countdown is created.
	 */
	private void CancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Closes the progress dialog opened in onPreExecute and reads status.status from the response.
	 * When it equals Constants.STATUS_300, the server's status.message is shown in a warning
	 * dialog; other statuses are silent.
	 */
	private void getJsonRating(JSONObject json) throws JSONException {
		mProgress.stopProgressDialog();
		
		JSONObject objStatus = json.getJSONObject("status");
		String status = objStatus.getString("status");
		if (status.compareTo(Constants.STATUS_300) == 0) {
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
	 * Sends a rating; its params are the video id, sent as type_id, and the rating text. The HTTP
	 * work runs in Volley's queue, so doInBackground only builds and enqueues the request. The
	 * progress dialog shown in onPreExecute is closed by the response or error listener, not by
	 * onPostExecute.
	 */
	private class LoadingJSONRating extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			final String typeId = params[0];
			final String rating = params[1];
			final HttpConnectionHelper helper = new HttpConnectionHelper();
			
			Response.Listener<String> responseListener = new Response.Listener<String>() {
				@Override		
				public void onResponse(String response) {
					try {
						// encodeStringToUTF8 re-encodes the body before JSON parsing; a parse
						// failure only closes the progress dialog.
						String tmp = encodeStringToUTF8(response);
						getJsonRating(new JSONObject(tmp));
					} catch (JSONException e) {
						e.printStackTrace();
						mProgress.stopProgressDialog();
					}
				}
			};

			Response.ErrorListener errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					mProgress.stopProgressDialog();
					// The listener may run after the fragment has left its activity; in that case
					// only the progress dialog is closed.
					if (getActivity() == null) return;
					
					int id = R.string.text_error_no_connection;
					// The activity's isConnection flag selects a time-out message when a
					// connection exists and a no-connection message otherwise. Confirming the
					// dialog retries with the same video id and rating.
					if (((ActivityFragmentParent) getActivity()).isConnection) {
						id = R.string.text_error_connection_time_out;
					}
					showConfirmDialogForExit(getActivity(), R.string.text_error, id);
					mOk.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();

							String[] args = {mStrVideoId, mStrRatingMe};
							new LoadingJSONRating().execute(args);
						}
					});
				}
			};

			StringRequest objRequest = new StringRequest(Request.Method.POST, helper.URL_MAIN_SERVICE, responseListener, errorListener) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("method", helper.URL_SET_RATING);
					params.put("token_id", Constants.mStrTokenId);
					// An empty account id is sent as "0".
					params.put("account_id", (Constants.mStrAccountId.compareTo("") == 0) ? "0" : Constants.mStrAccountId);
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

			// Each attempt gets a 20 second timeout and there is one retry; the backoff multiplier
			// of 1.0 keeps the same timeout for the retry.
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
}
