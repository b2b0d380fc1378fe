/*
 * Base fragment for the app's screens. On creation it binds the fragment to its host activity,
 * prepares a progress dialog and the Volley queue, locks tablets to landscape and hides any open
 * soft keyboard. Each dialog helper builds a fresh dialog that cannot be cancelled, stores it in
 * mDialog and its buttons in mOk and mCancel, so a caller shows the dialog first and then attaches
 * listeners to those fields. The static view fields are shared by every instance of every
 * subclass, while mContext, mProgress and the dialog fields belong to one fragment.
 */
package com.melvelix.android.tv5online;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.helper.ProgressBarDialog;
import com.melvelix.android.tv5online.helper.SingletonHelper;

import java.io.UnsupportedEncodingException;

public class FragmentParent extends Fragment {

	/**
	 * Static, so every FragmentParent subclass instance reads and writes the same reference, and
	 * the last assignment wins; the same holds for the other static view fields below.
	 */
	protected static LinearLayout	mLLNoMember;

	protected static LinearLayout	mLLMember;

	protected static RelativeLayout	mLLSMediaPlayer;

	protected static LinearLayout	mLLSSlideMenu;

	protected static TextView		mTVUserName;

	protected static TextView		mTVUserEmail;

	protected static Button			mBTLogout;

	/**
	 * Set from getActivity() in onCreate and null before that; later code casts it to
	 * FragmentActivity or ActivityFragmentParent, so the host activity must be of those types.
	 */
	protected Context				mContext;

	protected ProgressBarDialog		mProgress;

	/**
	 * Holds only the most recently built dialog; each show call replaces it, so a listener that
	 * dismisses mDialog acts on whichever dialog was built last.
	 */
	protected Dialog				mDialog;

	protected Button				mOk;

	protected Button				mCancel;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Assigned first because every later step here reads it.
		mContext = getActivity();

		mProgress = new ProgressBarDialog();

		SingletonHelper.volleyQueueInstance(mContext);

		// Landscape is forced only on large and extra-large screens; phones keep whatever
		// orientation the activity allows.
		if (isTablet(mContext)) {
			((FragmentActivity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

		// getCurrentFocus() is null when no view in the window has focus, and then there is no
		// keyboard to hide.
		View view = ((FragmentActivity) mContext).getCurrentFocus();

		if (view != null) {

			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		Constants.mIsBackStack = false;

		super.onCreate(savedInstanceState);
	}

	/**
	 * 現在開いているデバイスがタブレットかスマートフォンかを判定する。
	 *
	 * @param context
	 *            コンテクスト
	 * @return true=タブレット、false=スマートフォン
	 */
	protected boolean isTablet(Context context) {

		// Masks out the size bits of screenLayout and compares them to LARGE: a large (3) or
		// xlarge (4) screen returns true, while a normal (2) or small (1) screen returns false.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 質問Dialogを表示する。
	 *
	 * @param context
	 *            コンテクスト
	 * @param resouTitle
	 *            Dailogのタイトル
	 * @param resouMessage
	 *            Dailogのメッセージ
	 */
	protected void showQuestionDialog(Context context, int resouTitle, int resouMessage) {

		// Builds the dialog on mContext; the context argument is not read.
		mDialog = new Dialog(mContext);
		mDialog.setContentView(R.layout.dialog_question);
		mDialog.setTitle(resouTitle);
		// Neither an outside touch nor the back key closes it, so the dialog stays until a button
		// handler dismisses it; mOk gets no listener here, so the caller must set one after this
		// returns.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		final TextView message = (TextView) mDialog.findViewById(R.id.text_message);
		mOk = (Button) mDialog.findViewById(R.id.button_ok);
		mCancel = (Button) mDialog.findViewById(R.id.button_cancel);
		if (isTablet(mContext)) {
			final TextView title = (TextView) mDialog.findViewById(android.R.id.title);
			// On tablets the system title view is enlarged; getDimension already returns pixels,
			// hence COMPLEX_UNIT_PX.
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize_15));
		}

		message.setText(resouMessage);
		mDialog.show();
	}

	/**
	 * 質問Dialogを表示する。
	 *
	 * @param context
	 *            コンテクスト
	 * @param resouTitle
	 *            Dailogのタイトル
	 * @param resouMessage
	 *            Dailogのメッセージ
	 */
	protected void showConfirmDialogForExit(Context context, int resouTitle, int resouMessage) {

		mDialog = new Dialog(mContext);
		mDialog.setContentView(R.layout.dialog_question);
		mDialog.setTitle(resouTitle);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		final TextView message = (TextView) mDialog.findViewById(R.id.text_message);
		mOk = (Button) mDialog.findViewById(R.id.button_ok);
		mCancel = (Button) mDialog.findViewById(R.id.button_cancel);
		if (isTablet(mContext)) {
			final TextView title = (TextView) mDialog.findViewById(android.R.id.title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize_15));
		}

		// Relabels the question layout's buttons; mOk still needs a listener from the caller.
		mOk.setText(R.string.text_try_again);
		mCancel.setText(R.string.text_cancel);

		// Cancel ends the whole activity: it stops playback if a player is registered, dismisses
		// the dialog, then finishes the host, which must be an ActivityFragmentParent.
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Constants.mFMMediaPlayer != null) {

					Constants.mFMMediaPlayer.stopMediaPlayer();
				}

				mDialog.dismiss();

				((ActivityFragmentParent) mContext).finish();
			}
		});

		message.setText(resouMessage);
		mDialog.show();
	}

	/**
	 * 質問Dialogを表示する。
	 *
	 * @param context
	 *            コンテクスト
	 * @param resouTitle
	 *            Dailogのタイトル
	 * @param strMessage
	 *            Dailogのメッセージ
	 */
	protected void showConfirmDialogForCancel(Context context, int resouTitle, String strMessage) {

		mDialog = new Dialog(mContext);
		mDialog.setContentView(R.layout.dialog_question);
		mDialog.setTitle(resouTitle);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		final TextView message = (TextView) mDialog.findViewById(R.id.text_message);
		mOk = (Button) mDialog.findViewById(R.id.button_ok);
		mCancel = (Button) mDialog.findViewById(R.id.button_cancel);
		if (isTablet(mContext)) {
			final TextView title = (TextView) mDialog.findViewById(android.R.id.title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize_15));
		}

		mOk.setText(R.string.text_try_again);
		mCancel.setText(R.string.text_cancel);

		// Unlike the exit variant, cancel here only closes the dialog and leaves playback and the
		// activity alone.
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mDialog.dismiss();
			}
		});

		// The message arrives as a String rather than a resource id.
		message.setText(strMessage);
		mDialog.show();
	}

	/**
	 * 警告Dialogを表示する。
	 *
	 * @param context
	 *            コンテクスト
	 * @param resouTitle
	 *            Dailogのタイトル
	 * @param resouMessage
	 *            Dailogのメッセージ
	 */
	protected void showWarningDialog(Context context, int resouTitle, int resouMessage) {

		mDialog = new Dialog(mContext);
		mDialog.setContentView(R.layout.dialog_warning);
		mDialog.setTitle(resouTitle);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		final TextView message = (TextView) mDialog.findViewById(R.id.text_message);
		// Only mOk is looked up in the warning layout; mCancel keeps whatever button an earlier
		// dialog left in it.
		mOk = (Button) mDialog.findViewById(R.id.button_ok);
		if (isTablet(mContext)) {
			final TextView title = (TextView) mDialog.findViewById(android.R.id.title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize_15));
		}

		message.setText(resouMessage);
		mDialog.show();
	}

	/**
	 * 警告Dialogを表示する。
	 *
	 * @param context
	 *            コンテクスト
	 * @param resouTitle
	 *            Dailogのタイトル
	 * @param strMessage
	 *            Dailogのメッセージ
	 */
	protected void showWarningDialog(Context context, int resouTitle, String strMessage) {

		mDialog = new Dialog(mContext);
		mDialog.setContentView(R.layout.dialog_warning);
		mDialog.setTitle(resouTitle);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		final TextView message = (TextView) mDialog.findViewById(R.id.text_message);
		mOk = (Button) mDialog.findViewById(R.id.button_ok);
		if (isTablet(mContext)) {
			final TextView title = (TextView) mDialog.findViewById(android.R.id.title);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontsize_15));
		}

		// Same as the overload above except that the message text is passed directly.
		message.setText(strMessage);
		mDialog.show();
	}

	/** Stops the progress dialog and shows the error for a reply that could not be read. */
	protected void showUnreadableReply() {
		mProgress.stopProgressDialog();
		showWarningDialog(mContext, R.string.text_error, R.string.text_error_reply);
		// Attached after showWarningDialog returns, because that call replaces mOk with the new
		// dialog's button.
		mOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
	}

	/**
	 * 日本語を含む文字列はUTF-8に変換する。
	 *
	 * @param stringToConvert
	 * @return encodedString
	 */
	protected String encodeStringToUTF8(String stringToConvert) {

		String encodedString = stringToConvert;

		try {

			// Re-reads text whose characters are really UTF-8 bytes decoded as ISO-8859-1: each
			// char maps back to one byte, and those bytes are decoded as UTF-8, so "Ã©" (bytes C3
			// A9) becomes "é". Characters above U+00FF are turned into '?' by getBytes, and a null
			// input throws.
			encodedString = new String(encodedString.getBytes("ISO-8859-1"), "UTF-8");

		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();

			// Both charsets are guaranteed by the Java platform, so this branch is not expected to
			// run; if it does, the input is returned unchanged.
			encodedString = stringToConvert;
		}

		return encodedString;
	}
}
