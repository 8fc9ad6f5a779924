/*
 * Drives a camera-then-crop flow through one shared temp file on external storage. doTakePhoto has
 * the camera write mFile and returns request code 1006. cropImageUriByTakePhoto crops a picture
 * (by default that same file) to 200x200 at 1:1, back into mFile, with code 1007.
 * decodeUriAsBitmap() then reads the result. The caller's onActivityResult must chain these steps
 * by request code, since each step reads the file the previous one wrote.
 */
package com.tortarex.forumutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class BitmapUtil {
	Context mContext;
	// 拍照和裁剪的结果都存在这个文件里
	File mFile = new File(Environment.getExternalStorageDirectory() + "/wcf/img/temp.jpg");

	/**
	 * The context must be an Activity, because both starters cast it to one so that it receives
	 * the results.
	 */
	public BitmapUtil(Context context) {
		mContext = context;
	}

	/**
	 * Returns null when the URI cannot be opened.
	 */
	public Bitmap decodeUriAsBitmap(Uri uri) {
		try {
			return BitmapFactory.decodeStream(mContext.getContentResolver().openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public Bitmap decodeUriAsBitmap() {
		return decodeUriAsBitmap(Uri.fromFile(mFile));
	}

	// 拍照，返回1006
	public void doTakePhoto() {
		mFile.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
		((Activity) mContext).startActivityForResult(intent, 1006);
	}

	public void cropImageUriByTakePhoto() {
		cropImageUriByTakePhoto(Uri.fromFile(mFile));
	}

	// 裁剪，结果存入mFile，返回1007
	public void cropImageUriByTakePhoto(Uri uri) {
		mFile.getParentFile().mkdirs();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
		((Activity) mContext).startActivityForResult(intent, 1007);
	}
}
