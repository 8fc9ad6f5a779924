/*
 * Creates, shows and returns a styled progress dialog with the given text. The caller must keep
 * the returned Dialog to dismiss it, and cancelable decides whether the back key can close it.
 */
package com.tortarex.forumutil;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.wz.wechatfilemanager.R;

public class DialogHelper {

	public static Dialog showProgressDialog(Activity context, String text, boolean cancelable) {
		Dialog mCustomDilag = new Dialog(context, R.style.MyCustomDialog);
		View view = context.getLayoutInflater().inflate(R.layout.progress, null);
		TextView tv = (TextView) view.findViewById(R.id.tv_text);
		tv.setText(text);
		mCustomDilag.setContentView(view);
		mCustomDilag.setCancelable(cancelable);
		mCustomDilag.show();
		return mCustomDilag;
	}
}
