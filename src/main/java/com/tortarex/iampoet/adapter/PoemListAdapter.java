/*
 * Binds poem rows, colouring each row's type and age labels with rounded backgrounds picked at
 * random once per adapter instance. The constructor builds two parallel arrays of
 * GradientDrawables using a time-seeded Random. bindView selects one drawable by cursor position
 * and sets a click that opens PoemActivity with the poem id and like count.
 */
package com.tortarex.iampoet.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.tortarex.iampoet.PoemActivity;
import com.wz.wechatfilemanager.R;

import java.util.Random;

public class PoemListAdapter extends SimpleCursorAdapter {
	public static final String TAG = "MyAdapter";
	Context mContext;
	static int DRAWABLE_ARRAY_LEN = 25;
	GradientDrawable[] mTypeDrawableArr;
	GradientDrawable[] mAgeDrawableArr;
	/**
	 * Holds 27 fill colors; the constructor draws indices with nextInt(length - 1), which yields 0
	 * to 25.
	 */
	int[] mColorArr = { 0xff6971BE, 0xffA7BD83, 0xffCC9D9C,0xffE9992A, 0xff75AD32,
			0xff5999D6, 0xff46997F, 0xffB59920, 0xffB53C20,
			0xffFA3406, 0xff79345C, 0xff046DAA, 0xff03B25A,
			0xffFF932F, 0xffFFC948, 0xff4AD375, 0xff33C890, 0xff04B933,
			0xff90B904, 0xffBFE735, 0xffE7DC35, 0xffE75635, 0xff4A35E7,
			0xffED42E7, 0xffED428A, 0xff8CB1E8,
			0xff8CE9B1, 0xff7CD1B1, 0xffFD6243 };

	public PoemListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		 
		Random r = new Random();
		r.setSeed(System.currentTimeMillis());

		mTypeDrawableArr = new GradientDrawable[DRAWABLE_ARRAY_LEN];
		mAgeDrawableArr = new GradientDrawable[DRAWABLE_ARRAY_LEN];
		// Each slot i gets the same color in both arrays but separate drawable objects, so the two
		// labels of a row match in color without sharing one instance.
		for (int i = 0; i < mTypeDrawableArr.length; i++) {
			int color = mColorArr[r.nextInt(mColorArr.length - 1)];
			mTypeDrawableArr[i] = getColor(color);
			mAgeDrawableArr[i] = getColor(color);
		}
	}

	/**
	 * Builds a solid shape with corner radius 6 and a stroke width of 0 around the given fill
	 * color.
	 */
	GradientDrawable getColor(int color) {
		int strokeWidth = 0;
		int roundRadius = 6;
		int strokeColor = 0xffff0000;
		int fillColor = color;
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(fillColor);
		gd.setCornerRadius(roundRadius);
		gd.setStroke(strokeWidth, strokeColor);
		return gd;
	}

	@SuppressLint("NewApi")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		int idIdx = cursor.getColumnIndex("pid");
		int likeNumIdx = cursor.getColumnIndex("like_n");
		
		long pid = cursor.getLong(idIdx);
		final int likeNum = cursor.getInt(likeNumIdx);
		
		TextView tv = (TextView) view.findViewById(R.id.tv_type);
		// Position modulo 24 uses slots 0 to 23 of the 25; for example row 30 gets slot 6, so the
		// colors repeat every 24 rows.
		tv.setBackgroundDrawable(mTypeDrawableArr[cursor.getPosition()
				% (mTypeDrawableArr.length - 1)]);

		tv = (TextView) view.findViewById(R.id.tv_age);
		tv.setBackgroundDrawable(mAgeDrawableArr[cursor.getPosition()
				% (mAgeDrawableArr.length - 1)]);

		
		final long pid2 = pid;
		// add onclick
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(mContext, PoemActivity.class);
	    		it.putExtra(PoemActivity.POEM_ID, pid2);
	    		it.putExtra(PoemActivity.LIKE_NUMBER, likeNum);
				mContext.startActivity(it);
			}
		});
	}
}
