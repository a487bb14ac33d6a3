/*
 * Builds one banner page per image URL for a pager inside a dialog. Each page is inflated up
 * front, its button reports the pager's current index to a click listener, and its image is
 * fetched asynchronously through a Volley ImageLoader backed by a bitmap cache. The pager then
 * attaches and detaches these prebuilt views by position, and every indicator dot uses the same
 * drawable.
 */
package com.lannoria.banner;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lannoria.slidingfragment.R;
import com.lannoria.slidingmenu.util.BitmapCache;
import com.lannoria.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {
	/**
	 * Filled only in the constructor, in URL order, so list indices are the pager positions and
	 * its size is the page count.
	 */
	List<View> viewList = new ArrayList<View>();
	private RequestQueue mQueue;
	private ImageLoader mImageLoader;

	public BannerAdapter(final Dialog parent, final ViewPager pager,
			final BannerDialog.OnItemClickListener listener, String[] imageUrls) {
		mQueue = Volley.newRequestQueue(parent.getContext());
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());
		for (String url : imageUrls) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent so the view can later be attached to the pager in
			// instantiateItem.
			View view = inflater.inflate(R.layout.paper, null);
			final ImageButton imageButton = (ImageButton) view
					.findViewById(R.id.paper);
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The index is read from the pager at click time, so it names the page
						// showing, not the loop's URL. The dialog closes only when the listener
						// returns true, and a null listener makes clicks do nothing.
						if (listener.onItemClick(pager.getCurrentItem(), v)) {
							parent.dismiss();
						}
					}
				}
			});
			mImageLoader.get(url, new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed download shows the failure icon centered rather than stretched.
					imageButton.setScaleType(ImageView.ScaleType.CENTER);
					imageButton
							.setImageResource(R.drawable.image_download_fail_icon);
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response,
						boolean isImmediate) {
					// Volley's ImageLoader can call onResponse before the download finishes with
					// no bitmap, so a centered placeholder shows until a later call delivers the
					// bitmap, which is stretched to fill.
					if (response.getBitmap() != null) {
						imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
						imageButton.setImageBitmap(response.getBitmap());
					} else {
						imageButton.setScaleType(ImageView.ScaleType.CENTER);
						imageButton
								.setImageResource(R.drawable.download_image_icon);
					}
				}
			});

			viewList.add(view);
		}
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity check matches a
		// view to its key.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(viewList.get(position));
	}

	/**
	 * 加载view
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		((ViewPager) container).addView(viewList.get(position), 0);
		// The same view object is both attached and returned, which is what isViewFromObject
		// relies on.
		return viewList.get(position);
	}

	/**
	 * 导航点资源
	 */
	@Override
	public int getIconResId(int index) {
		// The index is ignored.
		return R.drawable.banner_indicator;
	}
}
