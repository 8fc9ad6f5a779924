/*
 * Decodes a compressed bitmap for a file path on a background thread and shows it in an ImageView
 * only if that view still belongs to this task. The view is held weakly so decoding does not keep
 * it alive. On completion the view's drawable must be a PickFileActivity.AsyncDrawable pointing
 * back at this task, so a reused view now showing another file is left alone. The file path is the
 * first execute argument.
 */
package com.wz.wechatfilemanager.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.wz.wechatfilemanager.PickFileActivity;

import java.lang.ref.WeakReference;

public class CompressImageTask extends AsyncTask<String, Integer, Bitmap> {
	private final WeakReference<ImageView> imageViewReference;
	public String mFilePath;

	public CompressImageTask(ImageView imageview) {
		imageViewReference = new WeakReference<ImageView>(imageview);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		mFilePath = params[0];
		return CompressImageTool.getimage(params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			bitmap.recycle();
			bitmap = null;
		}

		if (imageViewReference != null && bitmap != null) {
			ImageView imageView = imageViewReference.get();
			CompressImageTask bitmapWorkerTask = getCompressImageTask(imageView);
			// Identity check: another task may have been bound to the view since this one started,
			// and its result must win.
			if (this == bitmapWorkerTask && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Returns null when the view is null or its drawable is not an AsyncDrawable.
	 */
	public static CompressImageTask getCompressImageTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof PickFileActivity.AsyncDrawable) {
				PickFileActivity.AsyncDrawable asyncDrawable = (PickFileActivity.AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}
}
