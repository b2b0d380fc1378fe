/*
 * Renders search results, each a ModelProgramList, as rows with an asynchronously loaded thumbnail
 * and text for duration, title, detail and view count. The constructor initialises the ImageLoader
 * singleton and sets display options: the TV5 logo while loading, for an empty URI and on failure,
 * with memory and disc caching. The list is fixed at construction. getCount and getItem do not
 * check for null, so the list must not be null. The inner listener fades in a thumbnail only the
 * first time its URI completes.
 */
package com.melvelix.android.tv5online.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.melvelix.android.tv5online.R;
import com.melvelix.android.tv5online.model.ModelProgramList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AdapterSearchList extends AdapterParentBase {

	private ArrayList<ModelProgramList> mArrModel;

	private LayoutInflater mLayoutInflater;

	private DisplayImageOptions options;

	private ImageLoader mImageLoader;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public AdapterSearchList(Context context, ArrayList<ModelProgramList> arrModel) {

		// Each new adapter calls init on the same singleton. Only the first configuration takes
		// effect; later calls are ignored by the library with a warning.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).build();
		ImageLoader.getInstance().init(config);
		mImageLoader = ImageLoader.getInstance();
		
		this.mArrModel = arrModel;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// EXACTLY scales bitmaps down to the ImageView's size, and considerExifParams honours EXIF
		// orientation.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.image_title_logo_tv5) // resource or drawable
		.showImageForEmptyUri(R.drawable.image_title_logo_tv5) // resource or drawable
		.showImageOnFail(R.drawable.image_title_logo_tv5) // resource or drawable
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();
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

	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only for new rows. All five views are refilled on every call, so a recycled row
		// carries no text or image request from its old position.
		if (convertView == null)
			convertView = mLayoutInflater.inflate(
					R.layout.layout_item_search_list, null);
		
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_program_list);
		
		ImageView mIMVThumbnail = (ImageView) convertView.findViewById(R.id.image_thumbnail);
		
		TextView mTVDuration = (TextView) convertView.findViewById(R.id.text_duration);
		
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_title);
		
		TextView mTVDetail = (TextView) convertView.findViewById(R.id.text_detail);
		
		TextView mTVViewCount = (TextView) convertView.findViewById(R.id.text_view_count);
		
		// Starts a background load. The placeholder shows until the bitmap arrives, and the logo
		// stays if the URI is empty or the load fails.
		mImageLoader.displayImage(mArrModel.get(position).getUrlThumbnail(), mIMVThumbnail, options, animateFirstListener);
		mTVDuration.setText(mArrModel.get(position).getDuration());
		mTVTitle.setText(mArrModel.get(position).getTitle());
		mTVDetail.setText(mArrModel.get(position).getDetail());
		mTVViewCount.setText(mArrModel.get(position).getViewCount());

		return convertView;
	}

	/**
	 * Each adapter has its own listener and record. A URI already faded in here will fade again in
	 * a newly built adapter.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: URI B completing for the first time fades in over 2000 ms and is
				// stored. Any later completion for B is shown without the fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 2000);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
