/*
 * Binds program entries to list rows. Each row shows a thumbnail loaded through Universal Image
 * Loader, plus the duration, title, detail and view count. A thumbnail fades in over two seconds
 * only the first time its URL finishes loading, tracked by one listener shared by all rows. On
 * tablets, tapping a row while a media player is registered in Constants stops it, pops one
 * back-stack entry and opens a program video fragment for that row's video id and the adapter's
 * channel.
 */
package com.melvelix.android.tv5online.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.melvelix.android.tv5online.fragment.FragmentProgramVideo;
import com.melvelix.android.tv5online.helper.Constants;
import com.melvelix.android.tv5online.model.ModelProgramList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AdapterProgramList extends AdapterParentBase {

	private ImageLoader						mImageLoader;

	private ArrayList<ModelProgramList>	mArrModel;

	private Context							mContext;

	private LayoutInflater					mLayoutInflater;

	/**
	 * Channel passed to every program video fragment this adapter opens.
	 */
	private String							mStrChannel;

	private DisplayImageOptions				options;

	/**
	 * One listener serves all rows, so its record of URLs already shown covers the whole list.
	 */
	private ImageLoadingListener			animateFirstListener	= new AnimateFirstDisplayListener();

	public AdapterProgramList(Context context, ArrayList<ModelProgramList> arrModel, String strChannel) {

		mContext = context;

		// Initialises the image loader singleton with a default configuration each time an adapter
		// is built, then keeps the shared instance.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
		ImageLoader.getInstance().init(config);
		mImageLoader = ImageLoader.getInstance();

		mArrModel = arrModel;
		mStrChannel = strChannel;

		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The TV5 title logo is shown while loading, for an empty URL and after a failure; images
		// are scaled to fill the view exactly, cached in memory and on disc, and EXIF orientation
		// is applied.
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.image_title_logo_tv5)
			.showImageForEmptyUri(R.drawable.image_title_logo_tv5)
			.showImageOnFail(R.drawable.image_title_logo_tv5)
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = mLayoutInflater.inflate(R.layout.layout_item_program, null);
		}

		LinearLayout mLLProgramList = (LinearLayout) convertView.findViewById(R.id.layout_program_list);
		ImageView mIMVThumbnail = (ImageView) convertView.findViewById(R.id.image_thumbnail);
		TextView mTVDuration = (TextView) convertView.findViewById(R.id.text_duration);
		TextView mTVTitle = (TextView) convertView.findViewById(R.id.text_title);
		TextView mTVDetail = (TextView) convertView.findViewById(R.id.text_detail);
		TextView mTVViewCount = (TextView) convertView.findViewById(R.id.text_view_count);

		// Loading runs asynchronously; a recycled row shows the placeholder until the new
		// thumbnail arrives.
		mImageLoader.displayImage(mArrModel.get(position).getUrlThumbnail(), mIMVThumbnail, options, animateFirstListener);

		mTVDuration.setText(mArrModel.get(position).getDuration());
		mTVTitle.setText(mArrModel.get(position).getTitle());
		mTVDetail.setText(mArrModel.get(position).getDetail());
		mTVViewCount.setText(mArrModel.get(position).getViewCount());

		// Only tablets get a tap handler, and every bind replaces the previous listener, so a
		// recycled row always opens the entry at its current position.
		if (isTablet(mContext)) {

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// A tap does nothing unless a media player is registered; when one is,
					// playback stops before the screen changes.
					if (Constants.mFMMediaPlayer != null) {

						Constants.mFMMediaPlayer.stopMediaPlayer();

						// Pops one entry only when the back stack is not empty; the pop and the
						// replace below are both queued and run in that order.
						if (((FragmentActivity) mContext).getSupportFragmentManager().getBackStackEntryCount() > 0) {

							((FragmentActivity) mContext).getSupportFragmentManager().popBackStack();
						}

						FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
						FragmentTransaction ft = manager.beginTransaction();

						FragmentProgramVideo fragment = new FragmentProgramVideo();

						Bundle arg = new Bundle();
						arg.putString("selected_channel", mStrChannel);
						// The video id is read from the model when the row is tapped, using the
						// position captured by this listener.
						arg.putString("video_id", mArrModel.get(position).getVideoId());

						fragment.setArguments(arg);

						ft.replace(R.id.layout_fragment, fragment);

						ft.commitAllowingStateLoss();
					}
				}
			});
		}

		return convertView;
	}

	private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		final List<String>	displayedImages	= Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			if (loadedImage != null) {

				ImageView imageView = (ImageView) view;

				// A URL already in the list is shown without animation, for example when a row
				// scrolls back into view.
				boolean firstDisplay = !displayedImages.contains(imageUri);

				if (firstDisplay) {

					// Fades the view in over 2000 ms, then records the URL so each URL fades in
					// only once.
					FadeInBitmapDisplayer.animate(imageView, 2000);

					displayedImages.add(imageUri);
				}
			}
		}
	}
}
