/*
 * Binds ModelTVVideoList entries to schedule rows that show each entry's getTimePrerious text,
 * highlighting the row at the stored selected index. The selected row gets white text and a
 * selected background: the long variant when isTablet reports a tablet, otherwise the normal one.
 * Other rows get blue text and the plain schedule background. setListData swaps the backing list
 * and setListSelected moves the highlight. Both only assign fields, so the change shows when rows
 * are next built.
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
import com.melvelix.android.tv5online.model.ModelTVVideoList;

import java.util.ArrayList;

public class AdapterProgramTimeSchedule extends AdapterParentBase {

	private Context mContext;

	private ArrayList<ModelTVVideoList> mArrModel;

	private LayoutInflater mLayoutInflater;
	
	private int mSelectedPosition;

	
	public AdapterProgramTimeSchedule(Context context, ArrayList<ModelTVVideoList> arrModel, int selectedPosition) {
		this.mContext = context;
		this.mArrModel = arrModel;
		mSelectedPosition = selectedPosition;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setListSelected(int selectedPosition) {
		mSelectedPosition = selectedPosition;
	}
	
	/**
	 * Replaces the list reference. getCount and getItem read from it afterwards, and passing null
	 * makes getCount return -1.
	 */
	public void setListData(ArrayList<ModelTVVideoList> arrModel) {
		mArrModel = arrModel;
	}
	
	@Override
	public int getCount() {
		return mArrModel == null ? -1 : mArrModel.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrModel == null ? null : mArrModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is offered. Text colour and background are set in
		// every branch below, so a reused row never keeps an old highlight.
		if (convertView == null)
			convertView = mLayoutInflater.inflate(
					R.layout.layout_item_program_time_schedule, null);
		
		LinearLayout mLLProgramList = (LinearLayout) convertView.findViewById(R.id.layout_tv_list);
		
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_title);


		ModelTVVideoList model = (ModelTVVideoList) getItem(position);
		mTVTitle.setText(model.getTimePrerious());
		
		// Only the selected branch depends on device size; unselected rows share one background on
		// phones and tablets. Example: with mSelectedPosition 2 on a tablet, row 2 gets
		// background_time_schedule_list_select_long and rows 0, 1 and 3 get
		// background_schedule_list.
		if (mSelectedPosition == position) {
			mTVTitle.setTextColor(mContext.getResources().getColor(android.R.color.white));
			if( isTablet(mContext) ) {
				// setBackground needs API 16. Below that, the deprecated setBackgroundDrawable
				// applies the same drawable.
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					mLLProgramList.setBackground(mContext.getResources().getDrawable(R.drawable.background_time_schedule_list_select_long));
				} else {
					mLLProgramList.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_time_schedule_list_select_long));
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
