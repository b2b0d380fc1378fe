/*
 * Feeds the slide menu's expandable list: groups come from a header list, and each group's
 * children come from a map keyed by that header's title. Group rows show a logo, a title and an
 * expand arrow. The rows at positions 1 and 2 act as direct links that close the slide menu and
 * replace the main fragment container with the radio screen or the TV video screen, while the
 * other group rows have their click listener cleared. Child rows show a title and an optional
 * logo.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.fragment.FragmentRadioOnline;
import com.melvelix.android.tv5online.fragment.FragmentTVVideo;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.model.ModelSlideMenuList;

import java.util.HashMap;
import java.util.List;

public class AdapterExpandableList extends BaseExpandableListAdapter {

	private Context							mContext;
	private LayoutInflater					mLayoutInflater;
	private List<ModelSlideMenuList>		mListDataHeader;
	/**
	 * Keyed by the ModelSlideMenuList title, so two headers with the same title share one child
	 * list.
	 */
	private HashMap<String, List<ModelSlideMenuList>>	mListDataChild;

	public AdapterExpandableList(Context context, List<ModelSlideMenuList> listDataHeader, HashMap<String, List<ModelSlideMenuList>> listChildData) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListDataHeader = listDataHeader;
		mListDataChild = listChildData;
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Finds the child list through the group's title; the map has no list for a group whose
		// getChildrenCount is zero, so this must only be reached for groups with children.
		return mListDataChild.get(mListDataHeader.get(groupPosition).getTitle()).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Positions double as ids, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.layout_list_menu_item, null);
		}

		ImageView mIMVLogo = (ImageView) convertView.findViewById(R.id.image_logo);
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_list_item);

		ModelSlideMenuList model = (ModelSlideMenuList) getChild(groupPosition, childPosition);

		// A null model yields a null view rather than a bound row.
		if (model == null) {

			convertView = null;

		} else {

			// Image id 0 means no logo, so the view is hidden with GONE and the title takes its
			// space; a recycled row gets VISIBLE back in the else branch.
			if (model.getImageId() == 0) {

				mIMVLogo.setVisibility(View.GONE);

			} else {

				mIMVLogo.setImageResource(model.getImageId());
				mIMVLogo.setVisibility(View.VISIBLE);
			}

			mTVTitle.setText(model.getTitle());
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A header whose title has no entry in the map reports 0 children instead of failing.
		return mListDataChild.get(mListDataHeader.get(groupPosition).getTitle()) != null ? mListDataChild.get(mListDataHeader.get(groupPosition).getTitle()).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mListDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mListDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.layout_list_menu_group, null);
		}

		ImageView mIMVLogo = (ImageView) convertView.findViewById(R.id.image_logo);
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_list_group);
		ImageView mIMVDropdown = (ImageView) convertView.findViewById(R.id.image_arrow);

		ModelSlideMenuList model = (ModelSlideMenuList) getGroup(groupPosition);

		if (model == null) {

			convertView = null;

		} else {

			mIMVLogo.setImageResource(model.getImageId());
			mTVTitle.setText(model.getTitle());

			// The arrow shows the down drawable while the group is expanded and the up drawable
			// while it is collapsed.
			if (isExpanded) {

				mIMVDropdown.setImageResource(R.drawable.image_menu_dropdown_down);

			} else {

				mIMVDropdown.setImageResource(R.drawable.image_menu_dropdown_up);
			}

			// The first three groups hide the arrow with INVISIBLE, so it still takes up space and
			// their titles stay aligned with the other rows.
			if (groupPosition == 0 || groupPosition == 1 || groupPosition == 2) {

				mIMVDropdown.setVisibility(View.INVISIBLE);

			} else {

				mIMVDropdown.setVisibility(View.VISIBLE);
			}

			if (groupPosition == 1) {

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Closes the slide menu, then swaps the container's fragment;
						// commitAllowingStateLoss lets the commit run even after the activity has
						// saved its state, but then the change is not in that saved state.
						Constants.mSlideMenu.close(true);

						FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
						FragmentTransaction ft = manager.beginTransaction();

						FragmentRadioOnline fragment = new FragmentRadioOnline();

						ft.replace(R.id.layout_fragment, fragment);

						ft.commitAllowingStateLoss();
					}
				});

			} else if (groupPosition == 2) {

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Constants.mSlideMenu.close(true);

						FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
						FragmentTransaction ft = manager.beginTransaction();

						FragmentTVVideo fragment = new FragmentTVVideo();

						Bundle arg = new Bundle();
						// Passes the TV5 channel string resource to the video fragment under the
						// key selected_channel.
						arg.putString("selected_channel", mContext.getResources().getString(R.string.text_tv5_channel));
						fragment.setArguments(arg);

						ft.replace(R.id.layout_fragment, fragment);

						ft.commitAllowingStateLoss();
					}
				});

			} else {

				// The other groups expand through the list, so a row recycled from group 1 or 2
				// drops its listener, which would keep the row clickable.
				convertView.setOnClickListener(null);
				convertView.setClickable(false);
			}
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
