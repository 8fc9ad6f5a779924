/*
 * Shows a screen without a title bar whose only wired-up control, the back image, finishes this
 * activity to return to the previous screen.
 */
package com.tortarex.iampoet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.wz.wechatfilemanager.R;

public class About extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.admob_layout_320_50_test);
		ImageView ivBack = (ImageView) findViewById(com.wz.wechatfilemanager.R.id.btn_back);
		ivBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				About.this.finish();
			}
		});
	}
}
