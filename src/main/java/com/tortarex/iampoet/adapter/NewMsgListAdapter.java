/*
 * Binds each row of a conversation-list cursor: it works out the other party of the message, shows
 * that party's name and avatar and an unread hint, and opens MsgListActivity for that party on
 * tap. The uid given to the constructor identifies the local side. A row sent from it talks to the
 * receiver, otherwise to the sender. Avatars come from the same external-storage folder as in
 * MsgListAdapter.
 */
package com.tortarex.iampoet.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.forumutil.BitmapUtil;
import com.tortarex.iampoet.MsgListActivity;
import com.wz.wechatfilemanager.R;

import java.io.File;

public class NewMsgListAdapter extends SimpleCursorAdapter {
	public static final String TAG = "NewMsgListAdapter";
	Handler mHandler;
	Context mContext;
	String mToUid = "";

	public NewMsgListAdapter(Context context, int layout, Cursor c,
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
		int textIdx = cursor.getColumnIndex("t");
		int fromIdx = cursor.getColumnIndex("fr");
		int toIdx = cursor.getColumnIndex("mto");
		int timeIdx = cursor.getColumnIndex("ti");
		int fromNameIdx = cursor.getColumnIndex("na");
		int toNameIdx = cursor.getColumnIndex("tna");
		int isReadIdx = cursor.getColumnIndex("ir");

		String text = cursor.getString(textIdx);
		String from = cursor.getString(fromIdx);
		String to = cursor.getString(toIdx);
		String time = cursor.getString(timeIdx);
		String isRead = cursor.getString(isReadIdx);
		String fromName = cursor.getString(fromNameIdx);
		String toName = cursor.getString(toNameIdx);

		Log.d(TAG, "text:" + text);
		Log.d(TAG, "from:" + from);
		Log.d(TAG, "to  :" + to);
		Log.d(TAG, "time:" + time);
		
		// Null is read. 0 is not read.
		TextView tv = (TextView) view.findViewById(R.id.tv_new_msg_hint);
		// Comparing from the constant side means a null ir value hides the hint instead of
		// throwing.
		if("0".equals(isRead)){
			tv.setVisibility(View.VISIBLE);
		}else{
			tv.setVisibility(View.GONE);
		}
		
		// Own outgoing messages: talk to the receiver, no unread hint
		String talkTo;
		String name;
		// Example: with mToUid "7", a row with fr "7" and mto "3" gives talkTo "3" and the tna
		// name, and a row with fr "3" and mto "7" gives talkTo "3" and the na name. The hint is
		// forced off in the first case even when ir is "0".
		if(from.equals(mToUid)){
			talkTo = to;
			name = toName;
			tv.setVisibility(View.GONE);
		}else{
			talkTo = from;
			name = fromName;
		}

		// These copies are captured by the click listener created below, so each row opens the
		// party it was bound to.
		final String finalTalkTo = talkTo;
		final String finalName = name;
		
		// ImageView
		ImageView iv = (ImageView) view.findViewById(R.id.iv_user);
		
		TextView tvName = (TextView) view.findViewById(R.id.tv_name);
		// tv_name always gets the sender's name while tv_username gets the chosen party's name, so
		// the two differ for outgoing rows.
		tvName.setText(fromName);
		tvName = (TextView) view.findViewById(R.id.tv_username);
		tvName.setText(name);
		showImage(iv, talkTo);
		
		// A new listener is set on each bind, replacing the one a recycled view kept from its
		// previous row.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(mContext, MsgListActivity.class);
				it.putExtra("talk_to", finalTalkTo);
				it.putExtra("name", finalName);
				mContext.startActivity(it);
			}
		});
	}

	/**
	 * Same lookup as in MsgListAdapter: <external storage>/wcf/img/<uid>.jpg, with the default
	 * icon when the file is absent.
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
