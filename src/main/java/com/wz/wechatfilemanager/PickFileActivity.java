/*
 * Holds only AsyncDrawable, a BitmapDrawable that carries a weak link to a CompressImageTask
 * alongside its placeholder bitmap.
 */
package com.wz.wechatfilemanager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.wz.wechatfilemanager.util.CompressImageTask;

import java.lang.ref.WeakReference;

public class PickFileActivity {
	/**
	 * Placeholder drawable that ties an ImageView to its CompressImageTask. The weak reference does
	 * not keep the task alive.
	 */
	public static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<CompressImageTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, CompressImageTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<CompressImageTask>(bitmapWorkerTask);
		}

		/**
		 * Returns null once the task has been collected, so callers must check the result before
		 * using it.
		 */
		public CompressImageTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
