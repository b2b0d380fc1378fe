/*
 * Binds broadcast schedule entries to rows that show a time and a program title, styled by the
 * entry's on-air status string. Status "1" gets white text on the selected background, "2" gets
 * light gray text and any other value gets blue text, both on the plain background. The backing
 * list can be swapped through setListData and may be null, in which case the list shows no rows.
 */
package com.melvelix.android.tv5online.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.model.ModelProgramSchedule;

import java.util.List;

public class AdapterProgramSchedule extends AdapterParentBase {

	private List<ModelProgramSchedule>	mArrModel;

	private Context						mContext;

	private LayoutInflater				mLayoutInflater;

	public AdapterProgramSchedule(Context context, List<ModelProgramSchedule> arrModel) {

		mContext = context;
		mArrModel = arrModel;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Only replaces the reference; nothing here asks the list view to redraw.
	 */
	public void setListData(List<ModelProgramSchedule> arrModel) {
		mArrModel = arrModel;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows.
		return mArrModel == null ? 0 : mArrModel.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrModel == null ? null : mArrModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.layout_item_program_schedule, null);
		}

		LinearLayout mLLProgramList = (LinearLayout) convertView.findViewById(R.id.layout_program_list);
		TextView mTVTime = (TextView) convertView.findViewById(R.id.text_time);
		TextView mTVProgram = (TextView) convertView.findViewById(R.id.text_program);

		// getItem returns null only when the list is null, and getCount then reports zero rows, so
		// model is set for every row requested.
		ModelProgramSchedule model = (ModelProgramSchedule) getItem(position);

		mTVTime.setText(model.getTime());
		mTVProgram.setText(model.getTitle());

		// compareTo returns zero only for an exact match, so "01" or " 1" falls to the last
		// branch; the status must not be null.
		if (model.getOnAirStatus().compareTo("1") == 0) {

			mTVTime.setTextColor(mContext.getResources().getColor(android.R.color.white));
			mTVProgram.setTextColor(mContext.getResources().getColor(android.R.color.white));

			// setBackground exists from API 16 (JELLY_BEAN); older releases use
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				mLLProgramList.setBackground(mContext.getResources().getDrawable(R.drawable.background_schedule_list_select));

			} else {

				mLLProgramList.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_schedule_list_select));
			}

		} else if (model.getOnAirStatus().compareTo("2") == 0) {

			// Each branch sets both colors and the background, because a recycled row would
			// otherwise keep the previous entry's styling.
			mTVTime.setTextColor(mContext.getResources().getColor(R.color.gray_light_text_color));
			mTVProgram.setTextColor(mContext.getResources().getColor(R.color.gray_light_text_color));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				mLLProgramList.setBackground(mContext.getResources().getDrawable(R.drawable.background_schedule_list));

			} else {

				mLLProgramList.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_schedule_list));
			}
			
		} else {

			mTVTime.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));
			mTVProgram.setTextColor(mContext.getResources().getColor(R.color.blue_text_color));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

				mLLProgramList.setBackground(mContext.getResources().getDrawable(R.drawable.background_schedule_list));

			} else {

				mLLProgramList.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_schedule_list));
			}
		}

		return convertView;
	}
}
