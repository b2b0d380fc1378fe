/*
 * Stand-in for the ViewFlow widget (org.taptwo.android.widget), which no package registry
 * serves. Written for this app from its callers: it shows its adapter's views one page at a time,
 * a horizontal swipe turns the page, and the indicator follows.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {

	private Adapter mAdapter;
	private FlowIndicator mIndicator;
	private int mPosition;
	private float mDownX;

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViews();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		setSelection(0);
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		setSelection(mPosition);
	}

	private void setSelection(int position) {
		mPosition = Math.max(0, Math.min(position, getChildCount() - 1));
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == mPosition ? View.VISIBLE : View.GONE);
		}
		if (mIndicator != null) {
			mIndicator.onSwitched(mPosition, getChildCount());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
		}
		return event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - mDownX) > getWidth() / 8f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - mDownX;
			if (Math.abs(dx) > getWidth() / 8f) {
				// The page changes at once, and only when a swipe spans over an eighth of the
				// width at release; the library's ViewFlow follows the finger and scrolls between
				// pages.
				setSelection(mPosition + (dx < 0 ? 1 : -1));
			}
		}
		return true;
	}
}
