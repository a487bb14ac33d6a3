/*
 * Collapsible row menu. The constructor reads attributes, inflates ray_menu into this layout and
 * starts collapsed. Clicking the control toggles the item row. An item click collapses the menu
 * before calling its listener. showoff expands the menu and schedules mCollapseRunnable, the
 * single pending auto-collapse. Every click removes that runnable first, so a stale collapse
 * cannot close a menu the user has just opened.
 */
package com.lannoria.sdk.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannoria.sdk.R;

/**
 * 悬浮菜单：左边是开关按钮（control_layout），点击后菜单项在其右边排成一行展开，再点收起。
 * 属性：leftHolderWidth 开关按钮占的宽度，childSize 菜单项宽度，
 * fromDegrees/toDegrees 开关图标（control_hint）收起/展开时的角度。
 */
public class RayMenu extends RelativeLayout {

	/** showoff 展开后自动收起的延时 */
	private static final long SHOWOFF_DURATION = 2000;

	/**
	 * The row holding all items, shown or hidden as a whole.
	 */
	private ViewGroup mItemLayout;

	private ImageView mHintView;

	private int mLeftHolderWidth;

	private int mChildSize;

	private float mFromDegrees;

	private float mToDegrees;

	/**
	 * setExpanded is the only writer, keeping this flag in step with the row's visibility and the
	 * icon's rotation.
	 */
	private boolean mExpanded;

	private Runnable mCollapseRunnable = new Runnable() {
		@Override
		public void run() {
			setExpanded(false);
		}
	};

	public RayMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Two styleables are read: RayLayout for the holder width, ArcLayout for the item size and
		// the angles.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RayLayout);
		mLeftHolderWidth = a.getDimensionPixelSize(R.styleable.RayLayout_leftHolderWidth, 0);
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.ArcLayout);
		mChildSize = a.getDimensionPixelSize(R.styleable.ArcLayout_childSize, 0);
		mFromDegrees = a.getFloat(R.styleable.ArcLayout_fromDegrees, 0f);
		// Without these attributes, the icon sits at 0 degrees when collapsed and 45 when
		// expanded.
		mToDegrees = a.getFloat(R.styleable.ArcLayout_toDegrees, 45f);
		a.recycle();

		LayoutInflater.from(context).inflate(R.layout.ray_menu, this);
		mItemLayout = (ViewGroup) findViewById(R.id.item_layout);
		// Left padding equal to the holder width keeps the items to the right of the control
		// button.
		mItemLayout.setPadding(mLeftHolderWidth, mItemLayout.getPaddingTop(),
				mItemLayout.getPaddingRight(), mItemLayout.getPaddingBottom());
		mHintView = (ImageView) findViewById(R.id.control_hint);
		findViewById(R.id.control_layout).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCallbacks(mCollapseRunnable);
				setExpanded(!mExpanded);
			}
		});
		setExpanded(false);
	}

	/**
	 * 添加菜单项，点击时先收起菜单
	 */
	public void addItem(View item, final OnClickListener listener) {
		// A childSize of 0, the default, lets each item take its own width.
		int width = mChildSize > 0 ? mChildSize : ViewGroup.LayoutParams.WRAP_CONTENT;
		mItemLayout.addView(item, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCallbacks(mCollapseRunnable);
				setExpanded(false);
				listener.onClick(v);
			}
		});
	}

	/**
	 * 展开菜单给玩家看一下，稍后自动收起
	 */
	public void showoff() {
		removeCallbacks(mCollapseRunnable);
		setExpanded(true);
		// The collapse runs 2000 ms later unless a click removes it first.
		postDelayed(mCollapseRunnable, SHOWOFF_DURATION);
	}

	/**
	 * 按屏幕宽度调整菜单项宽度，使展开的一行不超出屏幕
	 */
	public void initWidth() {
		// Call this after the items are added; with no children the count is zero and the division
		// would throw.
		int count = mItemLayout.getChildCount();
		// For example, a 1080 px screen with a 120 px holder and 4 items gives 240 each. A
		// childSize of 200 is smaller and is kept, while 300 is cut to 240.
		int width = (getResources().getDisplayMetrics().widthPixels - mLeftHolderWidth) / count;
		if (mChildSize > 0 && mChildSize < width) {
			width = mChildSize;
		}
		for (int i = 0; i < count; i++) {
			View child = mItemLayout.getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			params.width = width;
			child.setLayoutParams(params);
		}
	}

	private void setExpanded(boolean expanded) {
		mExpanded = expanded;
		mItemLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
		// The rotation is set directly, without animation.
		mHintView.setRotation(expanded ? mToDegrees : mFromDegrees);
	}
}
