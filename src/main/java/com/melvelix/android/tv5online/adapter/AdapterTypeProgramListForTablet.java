/*
 * Feeds a list of program-type models into rows for a tablet layout. Each row shows the type's
 * title above a ViewFlow of that type's programs, with a circle page indicator. getView reuses a
 * recycled row view when one is passed in. It still builds a fresh AdapterProgramList for every
 * call, using the channel string fixed at construction. setMediaPlayerControl writes the player
 * fragment into a static field on Constants, so the reference is shared process-wide rather than
 * held by this adapter.
 */
package com.melvelix.android.tv5online.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.fragment.FragmentMediaPlayer;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.model.ModelTypeProgramList;

import java.util.ArrayList;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public class AdapterTypeProgramListForTablet extends AdapterParentBase {
	private Context mContext;
	private ArrayList<ModelTypeProgramList> mArrModel;
	private String mStrChannel;
	private LayoutInflater mLayoutInflater;
	
	public AdapterTypeProgramListForTablet(Context context, ArrayList<ModelTypeProgramList> arrModel, String channel) {
		mContext = context;
		mArrModel = arrModel;
		mStrChannel = channel;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setMediaPlayerControl(FragmentMediaPlayer fragmentMediaPlayer) {
		// Stored statically, so any later call, from any adapter instance, replaces the previous
		// fragment for every reader of Constants.mFMMediaPlayer.
		Constants.mFMMediaPlayer = fragmentMediaPlayer;
	}

	@Override
	public int getCount() {
		return mArrModel.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrModel.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are stable only while the list is not reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so layout params from the list are not applied to the row
			// root.
			convertView = mLayoutInflater.inflate(R.layout.layout_item_type_program, null);
		}
		
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_type_title);
		ViewFlow mViewFlow = (ViewFlow) convertView.findViewById(R.id.viewflow);
		CircleFlowIndicator mVFCircle = (CircleFlowIndicator) convertView.findViewById(R.id.viewflow_indic);
		
		mTVTitle.setText(mArrModel.get(position).getTitle());
		// A new inner adapter is created on every bind, including for recycled rows, so the
		// ViewFlow always reflects the current position's program list.
		AdapterProgramList adapter = new AdapterProgramList(mContext, mArrModel.get(position).getArrayProgramList(), mStrChannel);
		mViewFlow.setAdapter(adapter);
		mViewFlow.setFlowIndicator(mVFCircle);
		
		
		return convertView;
	}
	

}
