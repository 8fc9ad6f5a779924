/*
 * Binds each row of a message cursor into a two-sided chat row. Which of two layouts is shown
 * depends on whether the row's receiver matches the uid given to the constructor.
 * SimpleCursorAdapter first fills the views mapped by from/to. bindView then reads the text,
 * sender, receiver and time columns and picks the layout, and showImage loads each participant's
 * avatar from external storage or falls back to a default icon.
 */
package com.tortarex.iampoet.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.forumutil.BitmapUtil;
import com.wz.wechatfilemanager.R;

import java.io.File;

public class MsgListAdapter extends SimpleCursorAdapter {
	public static final String TAG = "MsgListAdapter";
	Handler mHandler;
	Context mContext;
	/**
	 * Uid that decides the side of each row; it is compared against the receiver column with
	 * equals, so a null value here would throw on the first bind.
	 */
	String mToUid = "";

	public MsgListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, Handler handler, String toUid) {
		super(context, layout, c, from, to);
		mContext = context;
		mHandler = handler;
		mToUid = toUid;
	}

	@SuppressLint("NewApi")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Log.d(TAG, "bindView");
		super.bindView(view, context, cursor);
		// Column indices are looked up by name on every bind; getColumnIndex returns -1 for a
		// column the cursor does not have.
		int textIdx = cursor.getColumnIndex("t");
		int fromIdx = cursor.getColumnIndex("fr");
		int toIdx = cursor.getColumnIndex("mto");
		int timeIdx = cursor.getColumnIndex("ti");

		String text = cursor.getString(textIdx);
		String from = cursor.getString(fromIdx);
		String to = cursor.getString(toIdx);
		String time = cursor.getString(timeIdx);

		Log.d(TAG, "text:" + text);
		Log.d(TAG, "from:" + from);
		Log.d(TAG, "to  :" + to);
		Log.d(TAG, "time:" + time);

		// ImageView
		ImageView iv = (ImageView) view.findViewById(R.id.iv_user1);
		ImageView iv2 = (ImageView) view.findViewById(R.id.iv_user2);
		LinearLayout layout1 = (LinearLayout) view
				.findViewById(R.id.layout_user1);
		RelativeLayout layout2 = (RelativeLayout) view
				.findViewById(R.id.layout_user2);
		TextView tvTime1 = (TextView) view.findViewById(R.id.tv_time1);
		TextView tvTime2 = (TextView) view.findViewById(R.id.tv_time2);
		TextView tv = (TextView) view.findViewById(R.id.tv_msg1);
		TextView tv2 = (TextView) view.findViewById(R.id.tv_msg2);

		// Example: with mToUid "7", a row with mto "7" shows layout1 with the sender's avatar in
		// iv, while a row with mto "3" shows layout2 with the sender's avatar in iv2. Both layouts
		// get their visibility set in each branch because recycled views keep the state of the row
		// they showed before.
		if (mToUid.equals(to)) {
			showImage(iv, from);
			showImage(iv2, to);
			tv.setText(text);
			tvTime1.setText(time);
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
		} else {
			showImage(iv, to);
			showImage(iv2, from);
			tv2.setText(text);
			tvTime2.setText(time);
			layout2.setVisibility(View.VISIBLE);
			layout1.setVisibility(View.GONE);
		}
	}

	/**
	 * Avatar path is <external storage>/wcf/img/<uid>.jpg, e.g. uid "42" gives .../wcf/img/42.jpg.
	 * Without the file the default icon is set, so a recycled view never keeps the previous
	 * picture.
	 */
	void showImage(ImageView iv, String uid) {
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/wcf/img/" + uid + ".jpg");
		if (f.exists()) {
			BitmapUtil bitmapUtil = new BitmapUtil(mContext);
			Bitmap b = bitmapUtil.decodeUriAsBitmap(Uri.fromFile(f));
			iv.setImageBitmap(b);
		} else {
			iv.setImageResource(R.drawable.ic_default);
		}
	}
}
