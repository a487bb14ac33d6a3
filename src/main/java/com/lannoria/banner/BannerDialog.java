/*
 * Shows banner images in a title-less dialog with a transparent window background, one ViewPager
 * page per image. BannerAdapter supplies the pages and a dot icon for each page. A row of dots
 * tracks the selected page, and two buttons move the pager back or forward by one page.
 */
package com.lannoria.banner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.lannoria.slidingfragment.R;

/**
 * 推荐游戏轮播对话框: 每个图片一页, 下方导航点标示当前页, 左右按钮翻页。
 */
public class BannerDialog extends Dialog {

	/**
	 * 点击某一页的回调
	 */
	public interface OnItemClickListener {
		/**
		 * @param index 当前页
		 * @param root 被点击的view
		 * @return true 关闭对话框
		 */
		boolean onItemClick(int index, View root);
	}

	public BannerDialog(Context context, String[] imageUrls, OnItemClickListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.pager_layout);

		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// The adapter gets this dialog, the pager and the click listener, and its page count sets
		// how many dots are added below.
		BannerAdapter adapter = new BannerAdapter(this, pager, listener, imageUrls);
		pager.setAdapter(adapter);

		// 导航点: 每页一个, 当前页的处于selected状态
		final ViewGroup indicator = (ViewGroup) findViewById(R.id.indicator);
		for (int i = 0; i < adapter.getCount(); i++) {
			ImageView dot = new ImageView(context);
			dot.setImageResource(adapter.getIconResId(i));
			// Only the first dot starts selected, matching the pager's initial page 0.
			dot.setSelected(i == 0);
			indicator.addView(dot);
		}
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (int i = 0; i < indicator.getChildCount(); i++) {
					// Every dot is re-evaluated, so the old selection is cleared without having to
					// remember which page it was.
					indicator.getChildAt(i).setSelected(i == position);
				}
			}
		});

		findViewById(R.id.leftBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first page this asks for item -1; ViewPager clamps out-of-range items, so
				// the button has no effect there, and the right button likewise stops at the last
				// page.
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		findViewById(R.id.rightBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
		});
	}
}
