/*
 * Builds a tabbed pager. The FragmentPagerAdapter makes one ReleaseListActivity2Fragment per entry
 * of CATEGORY_TITLES and takes each tab's title from the same array. The TabPageIndicator is
 * attached only after the adapter is set, because it builds its tabs from the pager's adapter.
 */
package com.wz.wechatfilemanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.tortarex.iampoet.ReleaseListActivity2Fragment;
import com.viewpagerindicator.TabPageIndicator;

/**
 * Online videos: one page per video category, in the order of the upload dialog's radio buttons,
 * so page i shows category i + 1.
 */
public class SlippingFragmentActivityVideoList extends FragmentActivity {

	/**
	 * The page count and the tab titles both come from this array, and its order fixes the
	 * category number each page requests, so adding or reordering entries changes that mapping.
	 */
	static final int[] CATEGORY_TITLES = { R.string.radio_funny, R.string.radio_art,
			R.string.radio_sport, R.string.radio_bady, R.string.radio_others };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new ReleaseListActivity2Fragment(position + 1);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(CATEGORY_TITLES[position]);
			}

			@Override
			public int getCount() {
				return CATEGORY_TITLES.length;
			}
		});
		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(viewPager);
	}
}
