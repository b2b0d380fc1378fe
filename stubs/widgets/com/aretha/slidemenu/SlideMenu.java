/*
 * Stand-in for the SlideMenu widget (com.aretha.slidemenu), which no package registry serves.
 * Written for this app from its callers: only the members the app calls, and XML inflation.
 * The first child is the content, the second the menu, which open() slides in from the left over
 * a shifted content and close() slides out again.
 */
package com.aretha.slidemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SlideMenu extends ViewGroup {

	private int mSlideDirection = 3;
	private boolean mEdgeSlideEnable;
	private int mEdgeSlideWidth;
	private boolean mOpen;

	public SlideMenu(Context context) {
		this(context, null);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void open(boolean isSlideLeft, boolean isAnimated) {
		mOpen = true;
		requestLayout();
		updateMenu();
	}

	public void close(boolean isAnimated) {
		mOpen = false;
		requestLayout();
		updateMenu();
	}

	public void setEdgeSlideEnable(boolean enable) {
		mEdgeSlideEnable = enable;
	}

	public void setEdgetSlideWidth(int width) {
		mEdgeSlideWidth = width;
	}

	public int getSlideDirection() {
		return mSlideDirection;
	}

	public void setSlideDirection(int direction) {
		mSlideDirection = direction;
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		updateMenu();
	}

	private void updateMenu() {
		if (getChildCount() > 1) {
			getChildAt(1).setVisibility(mOpen ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private int menuWidth(int width) {
		return width * 4 / 5;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			int childWidth = i == 0 ? width : menuWidth(width);
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), exactHeight);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int offset = mOpen ? menuWidth(r - l) : 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = i == 0 ? offset : offset - child.getMeasuredWidth();
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
	}
}
