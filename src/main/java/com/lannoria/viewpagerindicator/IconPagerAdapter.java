package com.lannoria.viewpagerindicator;

/**
 * 为ViewPager的每一页提供导航点图标的Adapter
 */
public interface IconPagerAdapter {
	/**
	 * 第index页导航点的图标资源
	 */
	int getIconResId(int index);

	/**
	 * 页数
	 */
	int getCount();
}
