/*
 * Decodes a downscaled bitmap from a file path on a background thread and stores it in the memory
 * cache under that path. It then shows the bitmap in an ImageView, but only if that view still
 * points back to this task. The view is held weakly, and the link to the task comes from the
 * view's AsyncDrawable. This way a reused list row that has since started a newer task never
 * receives an older result.
 */
package com.tortarex.forumutil;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.tortarex.iampoet.adapter.PoetListAdapter;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
	/**
	 * Held weakly so a pending task does not keep a discarded view alive.
	 */
	private final WeakReference<ImageView> imageViewReference;
	public String mFilePath;
	public int mWidth;
	public int mHeight;
	private static final String TAG = "BitmapWorkerTask";
	private ImageCacheHelper mImageCacheHelper;

	public BitmapWorkerTask(ImageView imageView, ImageCacheHelper ICHelper, int w, int h) {
		imageViewReference = new WeakReference<ImageView>(imageView);
		mWidth = w;
		mHeight = h;
		mImageCacheHelper = ICHelper;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		mFilePath = params[0];
		final Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(mFilePath, mWidth, mHeight);
		if (mImageCacheHelper != null) {
			// The key is the path itself, so later requests for the same path can find the decoded
			// bitmap without decoding again.
			mImageCacheHelper.addBitmapToMemoryCache(String.valueOf(params[0]), bitmap);
		}
		return bitmap;

	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (isCancelled()) {
			Log.d(TAG, "isCancelled");
			bitmap.recycle();
			bitmap = null;
		}
		if (imageViewReference != null && bitmap != null) {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
			// An identity check against the task attached to the view's current drawable; it fails
			// when the view was collected or now shows another drawable.
			if (this == bitmapWorkerTask && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Returns the task tied to the view's drawable, or null when the view is null or its drawable
	 * is not an AsyncDrawable.
	 */
	public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof PoetListAdapter.AsyncDrawable) {
				final PoetListAdapter.AsyncDrawable asyncDrawable = (PoetListAdapter.AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}
}
