/*
 * Binds a list of ModelMenuTVSpecial items to rows that show each item's title. One row is marked
 * as selected: it gets white text and the selected list background, and every other row gets blue
 * text and the plain list background. The selection is only an index stored in the adapter.
 * setListSelected replaces it, and a row shows the new value the next time getView builds it.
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
import com.melvelix.android.tv5online.model.ModelMenuTVSpecial;

import java.util.ArrayList;

public class AdapterProgramSpecial extends AdapterParentBase {

	private Context mContext;

	private ArrayList<ModelMenuTVSpecial> mArrModel;

	private LayoutInflater mLayoutInflater;
	
	/**
	 * Compared with position in getView. A value outside 0..size-1, such as -1, leaves every row
	 * unhighlighted.
	 */
	private int mSelectedPosition;

	public AdapterProgramSpecial(Context context, ArrayList<ModelMenuTVSpecial> arrModel, int selectedPosition) {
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
		// When no list is set this reports -1 rather than 0.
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
		// A recycled row is reused when the list supplies one, and the layout is inflated only for
		// new rows. Because rows are reused, both branches below must set the colour and the
		// background, or a row would keep the look of its previous position.
		if (convertView == null)
			convertView = mLayoutInflater.inflate(
					R.layout.layout_item_program_special, null);
		
		LinearLayout mLLProgramList = (LinearLayout) convertView.findViewById(R.id.layout_program_list);
		
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_title);

		ModelMenuTVSpecial model = (ModelMenuTVSpecial) getItem(position);
		mTVTitle.setText(model.getTitle());
		
		if (mSelectedPosition == position) {
			mTVTitle.setTextColor(mContext.getResources().getColor(android.R.color.white));
			// setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
			// deprecated setBackgroundDrawable. This is why the method suppresses the NewApi and
			// deprecation warnings.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mLLProgramList.setBackground(mContext.getResources().getDrawable(R.drawable.background_schedule_list_select));
			} else {
				mLLProgramList.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_schedule_list_select));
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
