/*
 * Binds poet rows to an avatar and opens UserCenter for the poet on tap. bindView reads the avatar
 * from a per-poet jpg on external storage. When that file is missing, it shows the default icon
 * and posts a download request to the Handler given to the constructor. loadBitmap is a separate
 * path for any image file: it checks an in-memory cache, then decodes in a BitmapWorkerTask. It
 * marks the ImageView with an AsyncDrawable so cancelPotentialWork can drop a stale load when a
 * recycled view is reused for another file.
 */
package com.tortarex.iampoet.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.tortarex.forumutil.BitmapUtil;
import com.tortarex.forumutil.BitmapWorkerTask;
import com.tortarex.forumutil.ImageCacheHelper;
import com.tortarex.iampoet.PoemListActivity2;
import com.tortarex.iampoet.UserCenter;
import com.wz.wechatfilemanager.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class PoetListAdapter extends SimpleCursorAdapter {
	public static final String TAG = "PoetListAdapter";
	Handler mHandler;
	Context mContext;

	/**
	 * Null below API 12 (HONEYCOMB_MR1); in that case loadBitmap skips the memory cache and always
	 * starts a worker task.
	 */
	private ImageCacheHelper mImageCacheHelper;

	public PoetListAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, Handler handler) {
		super(context, layout, c, from, to);
		mContext = context;
		mHandler = handler;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			mImageCacheHelper = new ImageCacheHelper();
		} else {
			mImageCacheHelper = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);
		int idIdx = cursor.getColumnIndex("id");
		int likeNumIdx = cursor.getColumnIndex("ln");
		int poemNumIdx = cursor.getColumnIndex("pn");
		int signIdx = cursor.getColumnIndex("ps");
		int nameIdx = cursor.getColumnIndex("na");
		int urlIdx = cursor.getColumnIndex("pu");

		long pid = cursor.getLong(idIdx);
		cursor.getString(likeNumIdx);
		cursor.getString(poemNumIdx);
		cursor.getString(signIdx);
		final String name = cursor.getString(nameIdx);
		final String poetUrl = cursor.getString(urlIdx);
		
		final String pidStr = pid + "";

		// ImageView
		ImageView iv = (ImageView) view.findViewById(R.id.iv_user);

		// Example: poet id 42 maps to <external storage>/iampoet/img/42.jpg.
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/iampoet/img/" + pid + ".jpg");
		if (f.exists()) {
			BitmapUtil bitmapUtil = new BitmapUtil(mContext);
			Bitmap b = bitmapUtil.decodeUriAsBitmap(Uri.fromFile(f));
			iv.setImageBitmap(b);
		} else {
			iv.setImageResource(R.drawable.ic_default);
			// ask the handler to fetch the missing avatar
			Message msg = new Message();
			// The request carries the id as a string and is posted on every bind of a row whose
			// file is still absent, so scrolling can send repeats for the same poet.
			msg.what = PoemListActivity2.HMSG_DOWNLOAD_IMAGE;
			msg.obj = pidStr;
			mHandler.sendMessage(msg);
		}
		
		// add onclick
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(mContext, UserCenter.class);
				it.putExtra("uid", pidStr);
				it.putExtra("uname", name);
				// uurl is added only when the pu column is non-null, so the started activity sees
				// the extra missing rather than null.
				if (poetUrl != null) {
					it.putExtra("uurl", poetUrl);
				}
				mContext.startActivity(it);
			}
		});
	  }
	

	public boolean loadBitmap(String imageFilePath, ImageView imageView,
			int thunbnailWidth, int thunbnailHeight) {
		File f = new File(imageFilePath);
		if (!f.exists()) {
			imageView.setImageResource(R.drawable.ic_default);
			return false;
		}
		Bitmap bitmap = null;
		if (mImageCacheHelper != null) {
			bitmap = mImageCacheHelper.getBitmapFromMemCache(imageFilePath);
		}

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return true;
		} else {

			try {
				// When the same path is already loading into this view, nothing new starts, but
				// the method still returns true.
				if (cancelPotentialWork(imageFilePath, imageView)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(
							imageView, mImageCacheHelper, thunbnailWidth,
							thunbnailHeight);
					// The default icon's bitmap is the placeholder shown until the task finishes,
					// and the drawable carries the task so later calls can find it through the
					// view.
					final AsyncDrawable asyncDrawable = new AsyncDrawable(
							mContext.getResources(),
							((BitmapDrawable) (mContext.getResources()
									.getDrawable(R.drawable.ic_default)))
									.getBitmap(), task);
					imageView.setImageDrawable(asyncDrawable);
					task.execute(imageFilePath);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();

				imageView.setImageResource(R.drawable.ic_default);
			}

		}
		return false;
	}

	/**
	 * Returns true when a new load may start: when there is no pending task, when the pending task
	 * has a null path, or when it has another path, in which case that task is cancelled first.
	 */
	public static boolean cancelPotentialWork(String filePaht,
			ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = BitmapWorkerTask
				.getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.mFilePath;
			if (bitmapData != null) {
				// If it differs from the new data
				if (!bitmapData.equals(filePaht)) {
					// Cancel previous task
					bitmapWorkerTask.cancel(true);
				} else {
					// The same work is already in progress
					return false;
				}
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	public static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly so the placeholder drawable does not by itself keep a finished or cancelled
		 * task reachable.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
}
