/*
 * Feeds an ExpandableListView in which each parsed entry is a group and its items are the
 * children. The constructor indexes every item by its URL, so setProgress and setStatus update all
 * items sharing a URL at once, even across groups. getChildView reads status and progress only
 * when a row is bound, so changes show on the next rebind. Icons come from a bundled drawable
 * named by the item, or else from the network through Volley, scaled to the size of a default
 * drawable. Clicks on a child's control icon go to the OnControlListener.
 */
package com.lannoria.slidingmenu;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.slidingfragment.R;
import com.lannoria.slidingmenu.util.BitmapCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SlidingAdapter extends BaseExpandableListAdapter {

	private Context mContext;

	/**
	 * Kept as the caller's list; getGroupData returns this same reference.
	 */
	private List<SlidingXmlParser.Entry> mGroupData;

	/**
	 * Entry i's items list is stored here as the same object, so getChildrenCount follows that
	 * list.
	 */
	private List<List<SlidingItem>> mChildData;

	private RequestQueue mQueue;

	private ImageLoader mImageLoader;

	/**
	 * Maps a URL to every item with that URL across all groups; the constructor creates each list
	 * only when adding its first item, so no list is empty.
	 */
	private HashMap<String, List<SlidingItem>> mUrlsMap;

	/**
	 * URLs whose image request failed map to true; those URLs are not requested again while this
	 * adapter lives.
	 */
	private HashMap<String, Boolean> mImageUrlState;

	private OnControlListener mListener;

	// parent item icon size
	private int dstGroupIconWidth;

	/**
	 * Pixel sizes read from the bundled drawables, used as the scale targets for downloaded icons.
	 */
	private int dstGroupIconHeight;

	// child item icon size
	private int dstItemIconWidth;

	private int dstItemIconHeight;

	/**
	 * Gets the positions of the clicked child, the control icon and the row view, so the listener
	 * can change the icon or the row directly.
	 */
	interface OnControlListener {
		/**
		 * Called when the control icon of a child item is clicked.
		 * 
		 * @param groupPosition
		 * @param childPosition
		 * @param ivControl
		 * @param v
		 * @param parent
		 */
		public void onClick(int groupPosition, int childPosition, ImageView ivControl, View v, ViewGroup parent);
	}

	/**
	 * gameData and each entry's items list must be non-null, or the loops below throw.
	 */
	public SlidingAdapter(Context ctx, List<SlidingXmlParser.Entry> gameData, OnControlListener listener) {
		mContext = ctx;
		mListener = listener;
		mGroupData = gameData;
		mChildData = new ArrayList<List<SlidingItem>>(gameData.size());

		mUrlsMap = new HashMap<String, List<SlidingItem>>();
		mImageUrlState = new HashMap<String, Boolean>();

		// 构造urlsMap， 同一个项目将拥有同一个进度
		for (int i = 0; i < gameData.size(); i++) {

			mChildData.add(gameData.get(i).items);

			for (int m = 0; m < gameData.get(i).items.size(); m++) {
				SlidingItem item = gameData.get(i).items.get(m);

				// Example: items in groups 0 and 1 with the same url end up in one list of two, so
				// setStatus(url, 2) changes both.
				List<SlidingItem> items = mUrlsMap.get(item.url);

				if (items == null) {
					items = new ArrayList<SlidingItem>();
					mUrlsMap.put(item.url, items);
				}

				items.add(item);
			}

		}

		// Each adapter creates its own Volley request queue.
		mQueue = Volley.newRequestQueue(mContext);
		mImageLoader = new ImageLoader(mQueue, new BitmapCache());

		initBitmapSize();
	}

	private void initBitmapSize() {
		// These bitmaps are decoded only to learn their sizes.
		Bitmap itemIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_default);
		dstItemIconWidth = itemIcon.getWidth();
		dstItemIconHeight = itemIcon.getHeight();

		Bitmap groupIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.group_center);
		dstGroupIconWidth = groupIcon.getWidth();
		dstGroupIconHeight = groupIcon.getHeight();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// With hasStableIds true, these ids are just positions, so they change if children are
		// reordered.
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			final ViewGroup parent) {
		final View v = convertView == null ? newChildView() : convertView;

		final SlidingItem item = mChildData.get(groupPosition).get(childPosition);

		TextView label = (TextView) v.findViewById(R.id.tv_label);
		label.setText(item.label);

		TextView num = (TextView) v.findViewById(R.id.tv_num);
		num.setText(item.getPlayers() + mContext.getResources().getString(R.string.players_tail));

		Resources r = mContext.getResources();
		// The row whose gameId equals AppConfig.gameId is shown in green.
		if (item.gameId == AppConfig.gameId) {
			label.setTextColor(r.getColor(R.color.green));
			num.setTextColor(r.getColor(R.color.green));
		} else {
			label.setTextColor(r.getColor(R.color.white));
			num.setTextColor(r.getColor(R.color.darkgrey));
		}
		setChildTag(v, item.tag);

		ImageView ivIcon = (ImageView) v.findViewById(R.id.iv_icon);
		setNetworkImageView(ivIcon, item.iconName, item.iconUrl, dstItemIconWidth, dstItemIconHeight);

		dispatchStatusEvent(v, item, groupPosition, childPosition, parent);

		return v;
	}

	/**
	 * 
	 * Dispatch the view's event by status.
	 * 
	 * @param v
	 * @param item
	 * @param groupPosition
	 * @param childPosition
	 * @param parent
	 */
	private void dispatchStatusEvent(final View v, final SlidingItem item, final int groupPosition, final int childPosition,
			final ViewGroup parent) {

		ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress_download);
		ImageView ivLoading = (ImageView) v.findViewById(R.id.iv_loading);
		TextView num = (TextView) v.findViewById(R.id.tv_num);

		ImageView ivControl = (ImageView) v.findViewById(R.id.iv_control);
		// The listener is set again on every bind, so a recycled row reports the positions of the
		// item it now shows.
		ivControl.setImageResource(R.drawable.iv_sliding_config);
		ivControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				mListener.onClick(groupPosition, childPosition, (ImageView) view, v, parent);
			}
		});

		// Recycled rows keep the previous item's state, so everything is reset to defaults before
		// the status switch.
		v.setEnabled(true);
		ivControl.setVisibility(View.VISIBLE);
		ivLoading.setVisibility(View.GONE);
		num.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);

		// Status 1 shows the download icon; 2 shows the pause icon with the progress bar; 3 shows
		// the download icon with the progress bar; 4 disables the row and shows the loading
		// animation; 5, and any status not listed, keeps the default layout.
		switch (item.getStatus()) {
		case 1:
			ivLoading.clearAnimation();
			ivControl.setImageResource(R.drawable.iv_sliding_download);
			break;
		case 2:
			ivLoading.clearAnimation();
			ivControl.setImageResource(R.drawable.iv_sliding_pause);
			progressBar.setVisibility(View.VISIBLE);
			num.setVisibility(View.GONE);
			progressBar.setProgress(item.downloadPoint);
			break;
		case 3:
			ivLoading.clearAnimation();
			ivControl.setImageResource(R.drawable.iv_sliding_download);
			progressBar.setVisibility(View.VISIBLE);
			num.setVisibility(View.GONE);
			progressBar.setProgress(item.downloadPoint);
			break;
		case 4:
			v.setEnabled(false);
			ivControl.setVisibility(View.GONE);
			ivLoading.setVisibility(View.VISIBLE);
			// Starting the animation only when none is attached stops each rebind from restarting
			// it.
			if (ivLoading.getAnimation() == null) {
				ivLoading.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_launch_loading));
			}
			break;
		case 5:
			ivLoading.clearAnimation();
			break;
		}
	}

	public View newChildView() {
		return View.inflate(mContext, R.layout.sliding_child_item, null);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupData.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupData.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public List<SlidingXmlParser.Entry> getGroupData() {
		return mGroupData;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {

		View v = convertView == null ? newGroupView() : convertView;

		SlidingXmlParser.Entry entry = mGroupData.get(groupPosition);

		TextView label = (TextView) v.findViewById(R.id.tv_label);
		label.setText(entry.label);

		TextView count = (TextView) v.findViewById(R.id.tv_count);
		// Shows the child count, for example "(3)" for three items.
		count.setText("(" + entry.items.size() + ")");

		ImageView ivIcon = (ImageView) v.findViewById(R.id.iv_icon);
		setNetworkImageView(ivIcon, entry.iconName, entry.iconUrl, dstGroupIconWidth, dstGroupIconHeight);

		ImageView corner = (ImageView) v.findViewById(R.id.indicator);
		if (isExpanded) {
			corner.setImageResource(R.drawable.indicator_expanded);
		} else {
			corner.setImageResource(R.drawable.indicator_normal);
		}

		return v;
	}

	public View newGroupView() {
		return View.inflate(mContext, R.layout.sliding_group_item, null);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * An unknown URL is ignored; this changes only the data, not the views.
	 */
	public void setProgress(String url, int progress) {
		List<SlidingItem> items = mUrlsMap.get(url);
		if (items != null) {
			for (SlidingItem item : items) {
				item.downloadPoint = progress;
			}
		}
	}

	public void setStatus(String url, int status) {
		List<SlidingItem> items = mUrlsMap.get(url);
		if (items != null) {
			for (SlidingItem item : items) {
				item.status = status;
			}
		}
	}

	/**
	 * Returns the first item registered for the URL, in the constructor's group-then-child order,
	 * or null if the URL is unknown.
	 */
	public SlidingItem getItem(String url) {
		List<SlidingItem> items = mUrlsMap.get(url);
		if (items != null) {
			return items.get(0);
		}
		return null;
	}

	/**
	 * Set the tag of the item.
	 * 
	 * @param v
	 * @param tag
	 */
	private void setChildTag(View v, int tag) {
		ImageView ivTag = (ImageView) v.findViewById(R.id.iv_tag);
		// Tag 1 shows the hot badge, 2 the new badge, and any other value hides it.
		switch (tag) {
		case 1:
			ivTag.setImageResource(R.drawable.tag_hot);
			ivTag.setVisibility(View.VISIBLE);
			break;
		case 2:
			ivTag.setImageResource(R.drawable.tag_new);
			ivTag.setVisibility(View.VISIBLE);
			break;
		default:
			ivTag.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Set the item's icon. A bundled drawable with the given name is used if there is one,
	 * otherwise the icon is loaded from the network.
	 * 
	 * @param v
	 * @param picName
	 * @param picUrl
	 * @param dstWidth
	 *            the width expected of the icon
	 * @param dstHeight
	 *            the height expected of the icon
	 */
	private void setNetworkImageView(final ImageView v, String picName, final String picUrl, final int dstWidth, final int dstHeight) {
		// A recycled view drops the request of the item it showed before.
		if (v.getTag() instanceof ImageLoader.ImageContainer) {
			((ImageLoader.ImageContainer) v.getTag()).cancelRequest();
		}
		// getIdentifier returns 0 when no drawable has this name, and then the network path is
		// used.
		int resId = mContext.getResources().getIdentifier(picName, "drawable", mContext.getPackageName());
		if (resId != 0) {
			v.setImageResource(resId);
		} else {
			// The default icon stays as the placeholder while loading and after a failure.
			v.setImageResource(R.drawable.ic_default);

			// Both null (never tried) and false allow a request; only a recorded failure skips it.
			if (mImageUrlState.get(picUrl) == null || !mImageUrlState.get(picUrl)) {
				// The returned container is stored as the tag, so the next bind of this view can
				// cancel it.
				v.setTag(mImageLoader.get(picUrl, new ImageLoader.ImageListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// remember the failed url so it is not requested again
						mImageUrlState.put(picUrl, true);
					}

					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
						// Volley may call back at once with a null bitmap on a cache miss; that is
						// skipped, so the placeholder stays.
						if (response.getBitmap() != null) {
							Bitmap bitmap = Bitmap.createScaledBitmap(response.getBitmap(), dstWidth, dstHeight, true);
							v.setImageBitmap(bitmap);
						}
					}
				}));
			}

		}
	}

}
