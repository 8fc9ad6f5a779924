/*
 * Static helpers for the file manager. getMIMEType derives a file's type from the extension of its
 * name through MimeTypeMap, and isImage, isVideo and openFile all build on it. The rest picks an
 * icon, grabs a video frame and saves a bitmap as a JPEG.
 */
package com.wz.wechatfilemanager.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.wz.wechatfilemanager.R;

import java.io.File;
import java.io.FileOutputStream;

public class Util {
	// 按后缀取MIME类型，未知时为"*/*"
	public static String getMIMEType(File f) {
		// The extension is lowercased before the lookup, so "A.JPG" is looked up as "jpg".
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getSuffix(f.getName()).toLowerCase());
		return type == null ? "*/*" : type;
	}

	public static void openFile(Context context, File f) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets a context that is not an Activity start the viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(f), getMIMEType(f));
		// Throws ActivityNotFoundException when no installed app handles the type.
		context.startActivity(intent);
	}

	public static boolean isImage(File f) {
		return getMIMEType(f).startsWith("image/");
	}

	public static boolean isVideo(File f) {
		return getMIMEType(f).startsWith("video/");
	}

	// 最后一个"."之后的部分，没有"."时为""
	public static String getSuffix(String filename) {
		// Example: "a.tar.gz" gives "gz", and ".hidden" gives "hidden".
		int dix = filename.lastIndexOf('.');
		return dix < 0 ? "" : filename.substring(dix + 1);
	}

	// "/"根目录，".."上一层，"."文件夹，其余为小写后缀
	public static int getFileIconId(String s) {
		// Matching is exact, and any other value, including suffixes other than wav and zip, gets
		// the generic document icon.
		if (s.equals("/")) {
			return R.drawable.filedialog_root;
		} else if (s.equals("..")) {
			return R.drawable.filedialog_folder_up;
		} else if (s.equals(".")) {
			return R.drawable.filedialog_folder;
		} else if (s.equals("wav")) {
			return R.drawable.filedialog_wavfile;
		} else if (s.equals("zip")) {
			return R.drawable.zip;
		}
		return R.drawable.doc;
	}

	// 取视频的一帧，失败时为null
	public static Bitmap getVideoThumbnail(String path) {
		Bitmap b = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			b = retriever.getFrameAtTime();
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}

	// 存为外部存储/wcf/下的JPEG，返回其路径
	public static String saveBitmap(Bitmap bmp) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/wcf/");
		dir.mkdirs();
		// The file is named after the current time in milliseconds, so saves made in different
		// milliseconds never overwrite each other.
		String path = dir + "/" + System.currentTimeMillis() + ".jpg";
		try {
			FileOutputStream fos = new FileOutputStream(path);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned whether or not the write succeeded.
		return path;
	}
}
