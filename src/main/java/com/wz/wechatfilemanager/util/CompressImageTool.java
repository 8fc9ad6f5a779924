/*
 * Returns a smaller copy of an image file, or null when the file cannot be decoded.
 */
package com.wz.wechatfilemanager.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tortarex.forumutil.FileUtils;

import java.io.ByteArrayOutputStream;

public class CompressImageTool {
	// 缩到约480x800，再压成不大于100KB的JPEG
	public static Bitmap getimage(String srcPath) {
		Bitmap bitmap = FileUtils.decodeSampledBitmapFromResource(srcPath, 480, 800);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		// Quality steps through 100, 90, and so on down to 10; the loop ends after the quality-10
		// attempt even if that output is still over 100 KB.
		do {
			baos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			quality -= 10;
		} while (baos.size() > 100 * 1024 && quality > 0);
		return BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
	}
}
