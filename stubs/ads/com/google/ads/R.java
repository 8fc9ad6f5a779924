// Stand-in for the ad SDK's resource class: its ids name the plain layouts the app ships.
package com.google.ads;

public final class R {

	public static final class id {
		public static final int admob_layout_320_50_test = com.wz.wechatfilemanager.R.layout.admob_layout_320_50_test;
		public static final int admob_adView_320_50_test_4 = com.wz.wechatfilemanager.R.layout.admob_adview_320_50_test_4;
	}
}
