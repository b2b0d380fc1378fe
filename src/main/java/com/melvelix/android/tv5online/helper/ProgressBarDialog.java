/*
 * Shows a single blocking progress dialog with a custom layout and hides it on request.
 * showProgressDialog always dismisses any current dialog first, so at most one is tracked at a
 * time.
 */
package com.melvelix.android.tv5online.helper;

import android.app.ProgressDialog;
import android.content.Context;

import com.melvelix.android.tv5online.R;

public class ProgressBarDialog {
	private MyProgressDialog mProgressBar;
	
	public void showProgressDialog(Context context){
		stopProgressDialog();
		mProgressBar = new MyProgressDialog(context);
		// Neither the back key nor a touch outside closes it; only stopProgressDialog does.
		mProgressBar.setCancelable(false);
		mProgressBar.setCanceledOnTouchOutside(false);
		mProgressBar.show();
	}

	public void stopProgressDialog(){
		if(null != mProgressBar && mProgressBar.isShowing()){
			mProgressBar.dismiss();
			mProgressBar = null;
		}
	}
	
	public boolean isShowing() {
		boolean result = false;
		if(null != mProgressBar && mProgressBar.isShowing())
			result = true;
			
		return result;
	}

	class MyProgressDialog extends ProgressDialog {

		public MyProgressDialog(Context context) {
			super(context);
		}

		@Override
		public void show() {
            super.show();
            // Runs after super.show() so it replaces the content the dialog builds on its first
            // show.
            setContentView(R.layout.progressbar);  
    	}
	}
}
