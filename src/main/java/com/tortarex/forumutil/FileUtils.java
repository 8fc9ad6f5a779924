/*
 * Decodes an image file at the largest power-of-two sample size that still leaves both sides at or
 * above the requested size.
 */
package com.tortarex.forumutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileUtils {
	// 按所需宽高取2的幂的inSampleSize解码
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Example: a 4000x3000 file with a 480x800 request gets 2 and decodes at 2000x1500,
		// because at 4 the height 750 would fall under 800.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
