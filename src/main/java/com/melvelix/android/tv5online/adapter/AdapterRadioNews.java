/*
 * Shows ModelRadioNews titles with one highlighted row. Tablets use the layout_item_new_radio row;
 * phones reuse the program time schedule row. The highlighted row gets white text and a
 * background: the short selected variant on tablets, the normal selected one on phones. Other rows
 * get blue text and the plain schedule background. getCount and getItem have no null check, so the
 * list passed to the constructor must not be null.
 */
package com.melvelix.android.tv5online.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.model.ModelRadioNews;

import java.util.ArrayList;

public class AdapterRadioNews extends AdapterParentBase {

	private Context mContext;

	private ArrayList<ModelRadioNews> mArrModel;

	private LayoutInflater mLayoutInflater;

	private int mSelectedPosition;

	public AdapterRadioNews(Context context, ArrayList<ModelRadioNews> arrModel,
			int selectedPosition) {
		this.mContext = context;
		this.mArrModel = arrModel;
		mSelectedPosition = selectedPosition;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListSelected(int selectedPosition) {
		mSelectedPosition = selectedPosition;
	}

	@Override
	public int getCount() {
		// Throws NullPointerException if the list is null; there is no -1 fallback here.
		return mArrModel.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		// The layout is chosen only at inflation, so recycled rows keep whichever layout they were
		// built with. Both layouts must contain layout_tv_list and text_title, because the lookups
		// below rely on them.
		if (convertView == null) {
			if (isTablet(mContext)) {
				convertView = mLayoutInflater.inflate(
						R.layout.layout_item_new_radio, null);				
			} else {
				convertView = mLayoutInflater.inflate(
						R.layout.layout_item_program_time_schedule, null);
			}
		}

		LinearLayout mLLProgramList = (LinearLayout) convertView
				.findViewById(R.id.layout_tv_list);

		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_title);

		ModelRadioNews model = (ModelRadioNews) getItem(position);
		mTVTitle.setText(model.getTitle());

		// Example: with mSelectedPosition 0, row 0 gets white text. Its background is
		// background_time_schedule_list_select on a phone and the _short variant on a tablet;
		// every other row gets background_schedule_list.
		if (mSelectedPosition == position) {
			mTVTitle.setTextColor(mContext.getResources().getColor(android.R.color.white));
			if (isTablet(mContext)) {
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mLLProgramList.setBackground(mContext.getResources().getDrawable(R.drawable.background_time_schedule_list_select_short));
				} else {
					mLLProgramList.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_time_schedule_list_select_short));
				}
			} else {
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mLLProgramList.setBackground(mContext.getResources().getDrawable(R.drawable.background_time_schedule_list_select));
				} else {
					mLLProgramList.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_time_schedule_list_select));
				}
			}
		} else {
			mTVTitle.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mLLProgramList.setBackground(mContext.getResources().getDrawable(R.drawable.background_schedule_list));
			} else {
				mLLProgramList.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_schedule_list));
			}
		}

		return convertView;
	}
}
