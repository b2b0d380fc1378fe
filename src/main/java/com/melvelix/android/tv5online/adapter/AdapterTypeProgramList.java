/*
 * Builds one row per program category. Each row has a title and either a horizontal TwoWayView of
 * that category's programs, served by AdapterProgramList, or a no-videos message when the category
 * is empty. A tap does something only if a media player fragment has been registered through
 * setMediaPlayerControl. In that case it stops the player, pops the top back-stack entry if there
 * is one, and replaces layout_fragment with a FragmentProgramVideo. That fragment receives the
 * channel and the tapped video's id. The context must be a FragmentActivity, because the click
 * handler casts it to reach the support fragment manager.
 */
package com.melvelix.android.tv5online.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.fragment.FragmentMediaPlayer;
import com.melvelix.android.tv5online.fragment.FragmentProgramVideo;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.model.ModelTypeProgramList;

import java.util.ArrayList;

import org.lucasr.twowayview.TwoWayView;

public class AdapterTypeProgramList extends AdapterParentBase {

	private Context mContext;
	
	private ArrayList<ModelTypeProgramList> mArrModel;

	private LayoutInflater mLayoutInflater;
	
	private String mStrChannel;
	
	public AdapterTypeProgramList(Context context, ArrayList<ModelTypeProgramList> arrModel, String channel) {
		mContext = context;
		mArrModel = arrModel;
		mStrChannel = channel;
		this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Stores the fragment in a static field on Constants, so it is shared across the app rather
	 * than per adapter. The click handler below does nothing while the field is null.
	 */
	public void setMediaPlayerControl(FragmentMediaPlayer fragment) {
		Constants.mFMMediaPlayer = fragment;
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
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mLayoutInflater.inflate(R.layout.layout_item_type_program, null);
		
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_type_title);
		TwoWayView mHLVProgram = (TwoWayView) convertView.findViewById(R.id.horizontal_listview);
		TextView mTVNoList = (TextView) convertView.findViewById(R.id.text_no_list);
		
		mHLVProgram.setHorizontalScrollBarEnabled(false);

		mTVTitle.setText(mArrModel.get(position).getTitle());
		
		// An empty category hides the horizontal list and shows the no-video text; otherwise the
		// reverse. Both views are set in each branch so recycled rows never show both.
		if (mArrModel.get(position).getArrayProgramList().size() == 0) {
			mTVNoList.setVisibility(View.VISIBLE);
			mHLVProgram.setVisibility(View.GONE);
			mTVNoList.setText(R.string.text_no_video_list);
		} else {
			mTVNoList.setVisibility(View.GONE);
			mHLVProgram.setVisibility(View.VISIBLE);
			// A new inner adapter is created every time this row is bound, including for recycled
			// rows.
			mHLVProgram.setAdapter(new AdapterProgramList(mContext, mArrModel.get(position).getArrayProgramList(), mStrChannel));
			mHLVProgram.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int _position, long id) {
					if (Constants.mFMMediaPlayer!=null) {
						Constants.mFMMediaPlayer.stopMediaPlayer();
						// Order matters: the current player is stopped before its fragment may be
						// popped, and only then does the new fragment replace the container.
						if (((FragmentActivity) mContext).getSupportFragmentManager().getBackStackEntryCount() > 0) {
							((FragmentActivity) mContext).getSupportFragmentManager().popBackStack();
						}
						FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
						FragmentTransaction ft = manager.beginTransaction();
						FragmentProgramVideo fragment = new FragmentProgramVideo();
						Bundle arg = new Bundle();
						arg.putString("selected_channel", mStrChannel);
						// position is the outer category row, captured as final; _position is the
						// tapped item inside it. Example: tapping the third video of the second
						// category reads mArrModel.get(1).getProgramList(2).
						arg.putString("video_id", mArrModel.get(position).getProgramList(_position).getVideoId());
						fragment.setArguments(arg);
						ft.replace(R.id.layout_fragment, fragment);
						// commitAllowingStateLoss lets the transaction run even after the activity
						// has saved its state. The trade-off is that this change can be lost if
						// the activity is later restored.
						ft.commitAllowingStateLoss();
					}
				}
			});
		}
		
		return convertView;
	}
}
