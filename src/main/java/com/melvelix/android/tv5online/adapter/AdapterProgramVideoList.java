/*
 * Fills video rows from ModelProgramList items. Each row gets a thumbnail loaded asynchronously by
 * Universal Image Loader, text for duration, title, detail and view count, and a star rating on
 * tablets. The constructor initialises the shared ImageLoader singleton and builds display
 * options. The inner listener fades an image in the first time its URI finishes loading; later
 * completions for the same URI are not animated by it.
 */
package com.melvelix.android.tv5online.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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

public class AdapterProgramVideoList extends AdapterParentBase {

	private Context mContext;
	
	private ArrayList<ModelProgramList> mArrModel;

	private LayoutInflater mLayoutInflater;

	private DisplayImageOptions options;

	private ImageLoader mImageLoader;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public AdapterProgramVideoList(Context context, ArrayList<ModelProgramList> arrModel) {
		this.mContext = context;

		// init is called on the process-wide singleton every time an adapter is built. The library
		// ignores a repeated init with a warning, so the configuration from the first call stays
		// in effect.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).build();
		ImageLoader.getInstance().init(config);
		mImageLoader = ImageLoader.getInstance();
		
		this.mArrModel = arrModel;
		this.mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The TV5 logo covers three cases: while loading, for an empty URI and on failure. EXACTLY
		// scales the decoded bitmap down to the target view size, and considerExifParams applies
		// EXIF rotation. Images are cached both in memory and on disc.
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
	
	/**
	 * Only the reference is swapped. A null list makes getCount return -1.
	 */
	public void setListData(ArrayList<ModelProgramList> arrModel) {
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

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mLayoutInflater.inflate(
					R.layout.layout_item_program_video_list, null);
		
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_program_list);
		
		ImageView mIMVThumbnail = (ImageView) convertView.findViewById(R.id.image_thumbnail);
		
		TextView mTVDuration = (TextView) convertView.findViewById(R.id.text_duration);
		
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_title);
		
		TextView mTVDetail = (TextView) convertView.findViewById(R.id.text_detail);
		
		TextView mTVViewCount = (TextView) convertView.findViewById(R.id.text_view_count);
		
		// The rating bar is looked up and set only when isTablet is true; on phones the row's
		// rating is left untouched.
		if( isTablet(mContext) ) {
			RatingBar mRatingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
			mRatingBar.setRating((float) mArrModel.get(position).getRating());
		}
		
		// displayImage returns at once and loads in the background. The placeholder logo shows
		// until the bitmap arrives or the load fails.
		mImageLoader.displayImage(mArrModel.get(position).getUrlThumbnail(), mIMVThumbnail, options, animateFirstListener);
		mTVDuration.setText(mArrModel.get(position).getDuration());
		mTVTitle.setText(mArrModel.get(position).getTitle());
		mTVDetail.setText(mArrModel.get(position).getDetail());
		mTVViewCount.setText(mArrModel.get(position).getViewCount());

		return convertView;
	}

	/**
	 * Remembers every URI it has faded in. The record only grows and lives as long as this
	 * adapter. It is a synchronized list so that concurrent callbacks cannot corrupt it.
	 */
	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first completion for URI A runs a 2000 ms fade and records A. A
				// later completion for A, such as after scrolling back, skips the fade. Failed
				// loads with a null bitmap are never recorded.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 2000);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
