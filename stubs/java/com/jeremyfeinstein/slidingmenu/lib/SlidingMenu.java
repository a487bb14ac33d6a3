/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib, not served): the side menu view.
 * Only the members the game calls. A FrameLayout holds the behind view (the menu) and the above view (the
 * content); showMenu()/showContent() really show/hide the behind view, shift the content by the behind width
 * and fire the open/close listeners (the menu fades in when fading is on). setSlidingEnabled() governs the
 * touch gestures (a swipe from the margin opens, a tap on the content closes); isSlidingEnabled() reads it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧边栏: 后层菜单 + 上层内容
 */
public class SlidingMenu extends FrameLayout {

	/** 菜单在左侧 */
	public static final int LEFT = 0;
	/** 只在边缘处可滑出菜单 */
	public static final int TOUCHMODE_MARGIN = 0;

	/** 边缘触摸区宽度(dp) */
	private static final int MARGIN_DP = 48;

	/**
	 * 菜单打开的监听
	 */
	public interface OnOpenListener {
		public void onOpen();
	}

	/**
	 * 菜单关闭的监听
	 */
	public interface OnCloseListener {
		public void onClose();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private OnOpenListener mOpenListener;
	private OnCloseListener mCloseListener;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindWidth = LayoutParams.MATCH_PARENT;
	private float mFadeDegree;
	private boolean mFadeEnabled;
	private Drawable mShadow;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing = false;
	private final int mTouchMargin;
	private final int mTouchSlop;
	private float mDownX;
	private boolean mTracking;

	public SlidingMenu(Context context) {
		super(context);
		mTouchMargin = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(mBehindWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// 阴影画在上层内容的边上
		setWillNotDraw(false);
	}

	/**
	 * 设置后层菜单的View
	 */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 设置上层内容的View
	 */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		mMode = mode;
		layoutBehind();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setBehindWidthRes(int resId) {
		mBehindWidth = getContext().getResources().getDimensionPixelSize(resId);
		layoutBehind();
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
		if (!enabled) {
			mTracking = false;
		}
	}

	public boolean isSlidingEnabled() {
		return mSlidingEnabled;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * 打开菜单: 显示后层, 上层内容移开菜单宽度
	 */
	public void showMenu() {
		if (mMenuShowing) {
			return;
		}
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		int offset = mBehindWidth > 0 ? mBehindWidth : getWidth();
		// The content jumps to its offset at once here, whereas the library's showMenu() slides it
		// over with an animation.
		mAbove.setTranslationX(mMode == LEFT ? offset : -offset);
		if (mFadeEnabled) {
			// 菜单由暗渐亮地出现
			mBehind.setAlpha(1f - mFadeDegree);
			mBehind.animate().alpha(1f).setDuration(250);
		}
		invalidate();
		if (mOpenListener != null) {
			mOpenListener.onOpen();
		}
	}

	/**
	 * 收起菜单, 回到上层内容
	 */
	public void showContent() {
		if (!mMenuShowing) {
			return;
		}
		mMenuShowing = false;
		mAbove.setTranslationX(0);
		mBehind.animate().cancel();
		mBehind.setVisibility(View.GONE);
		invalidate();
		if (mCloseListener != null) {
			mCloseListener.onClose();
		}
	}

	private void layoutBehind() {
		LayoutParams lp = (LayoutParams) mBehind.getLayoutParams();
		lp.width = mBehindWidth;
		lp.gravity = mMode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
		mBehind.setLayoutParams(lp);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadow != null && mMenuShowing) {
			int edge = (int) (mAbove.getLeft() + mAbove.getTranslationX());
			int w = mShadow.getIntrinsicWidth();
			mShadow.setBounds(edge - w, 0, edge, getHeight());
			mShadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			// 打开时点在上层内容上则收起; 关闭时从边缘按下才可滑出
			if (mMenuShowing) {
				mTracking = mAbove.getTranslationX() > 0 ? ev.getX() >= mAbove.getTranslationX()
						: ev.getX() <= getWidth() + mAbove.getTranslationX();
			} else {
				// Any mode other than TOUCHMODE_MARGIN lets a drag start anywhere here, so the
				// library's TOUCHMODE_NONE, which blocks dragging the content, behaves like full
				// screen.
				mTracking = mTouchModeAbove != TOUCHMODE_MARGIN || inMargin(ev.getX());
			}
		}
		return mTracking && (mMenuShowing || swiped(ev.getX()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mTracking || !mSlidingEnabled) {
			return false;
		}
		int action = ev.getAction();
		if (mMenuShowing) {
			if (action == MotionEvent.ACTION_UP) {
				showContent();
			}
		} else if (swiped(ev.getX())) {
			mTracking = false;
			showMenu();
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTracking = false;
		}
		return true;
	}

	private boolean inMargin(float x) {
		return mMode == LEFT ? x <= mTouchMargin : x >= getWidth() - mTouchMargin;
	}

	private boolean swiped(float x) {
		float dx = mMode == LEFT ? x - mDownX : mDownX - x;
		return dx > mTouchSlop;
	}
}
