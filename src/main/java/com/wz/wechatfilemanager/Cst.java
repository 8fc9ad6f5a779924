/*
 * Shared constants for the app: preference keys, path tokens for the parent, root and current
 * folder, an empty string, a timestamp format and image-loader display options.
 */
package com.wz.wechatfilemanager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Cst {

	public static final String SPN = "SPN";
	public static final String SPN_IMAGE_LIST = "SPN_IMAGE_LIST";
	public static final String SPN_SMALL_VIDEO_LIST = "SPN_SMALL_VIDEO_LIST";
	public static final String SPN_SMALL_LAST_ORDER_TYPE = "SPN_SMALL_LAST_ORDER_TYPE";
	public static final String SPN_OPEN_FOR_FIRST_TIME = "SPN_OPEN_FOR_FIRST_TIME";

	public static final String sParent = "..";
	public static final String sRoot = "/";
	public static final String sFolder = ".";
	public static final String sEmpty = "";
	/**
	 * A single formatter instance shared across callers, with second precision, for example
	 * 2-digit months and 24-hour time.
	 */
	public static final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Universal Image Loader options: the same drawable is shown while loading, for an empty URI
	 * and on failure, and loaded images are cached in memory and on disk.
	 */
	public static final DisplayImageOptions mUILOptions = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.image)
	.showImageForEmptyUri(R.drawable.image)
	.showImageOnFail(R.drawable.image)
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.build();

}
