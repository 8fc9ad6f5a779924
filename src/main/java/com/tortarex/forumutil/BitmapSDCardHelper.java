/*
 * Writes a bitmap as a JPEG at quality 60 into the wcf/img folder on external storage and returns
 * whether compression succeeded. An existing file with the same name is overwritten.
 */
package com.tortarex.forumutil;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapSDCardHelper {
	public static boolean saveBitmap(Bitmap bmp, String bitmapName) {
		File file = new File(Environment.getExternalStorageDirectory() + "/wcf/img/");
		// The mkdirs result is ignored: an existing folder makes it return false, and the write
		// still goes ahead.
		file.mkdirs();
		String fileName = Environment.getExternalStorageDirectory() + "/wcf/img/" + bitmapName;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			if (null != fos) {
				// The finally block flushes and closes the stream before this result is returned.
				return bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Reached when the file cannot be opened for writing.
		return false;
	}
}
