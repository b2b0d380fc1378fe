/*
 * Stand-in for the ViewFlow library's CircleFlowIndicator (org.taptwo.android.widget), which no
 * package registry serves. Written for this app from its callers: one dot per page, the current
 * one filled.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CircleFlowIndicator extends View implements FlowIndicator {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mPosition;
	private int mCount;

	public CircleFlowIndicator(Context context) {
		this(context, null);
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSwitched(int position, int count) {
		mPosition = position;
		mCount = count;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 3f;
		float start = (getWidth() - (mCount * 3 - 1) * radius) / 2f + radius;
		for (int i = 0; i < mCount; i++) {
			mPaint.setStyle(i == mPosition ? Paint.Style.FILL : Paint.Style.STROKE);
			// Always gray, with a radius of a third of the height; the library's indicator reads
			// its colours and radius from XML attributes.
			mPaint.setColor(Color.GRAY);
			canvas.drawCircle(start + i * 3 * radius, getHeight() / 2f, radius, mPaint);
		}
	}
}
