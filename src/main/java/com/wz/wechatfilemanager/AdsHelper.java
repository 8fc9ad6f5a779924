/*
 * Builds one popup window from a layout resource on demand, then shows or dismisses it. showAds
 * calls initAds only while no popup exists, so later calls reuse the first popup and ignore a
 * different ResId. hideAds dismisses only a popup that exists and is showing.
 */
package com.wz.wechatfilemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class AdsHelper {

	public PopupWindow mCSPopup;

	public AdsHelper() {
		mCSPopup = null;
	}


	public void initAds(Context con, int ResId) {
		if( mCSPopup == null ) {
			View csView = LayoutInflater.from(con).inflate(ResId, null); // ctx上下文，如Activity

			mCSPopup = new PopupWindow(csView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Lets a touch outside the popup dismiss it.
			mCSPopup.setOutsideTouchable(true);// 设置允许在外点击消失
		}
	}

	public void showAds(Context con, int ResId, View contentView, int gravity, int x, int y) {
		if( mCSPopup == null ) {
			initAds(con, ResId);
		}
		if( mCSPopup != null ) {
			mCSPopup.showAtLocation(contentView, gravity, x, y);
		}
	}

	public void hideAds() {
		if( mCSPopup != null && mCSPopup.isShowing() ) {
			mCSPopup.dismiss();
		}
	}
}
