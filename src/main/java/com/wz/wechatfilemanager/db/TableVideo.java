/*
 * Defines the video table's name, its column names and a CREATE TABLE statement assembled from
 * those constants.
 */
package com.wz.wechatfilemanager.db;

public class TableVideo {
	
	public static final String TABLE_VIDEO = "video";
	
	/**
	 * 标识ID
	 */
	public static final String VIDEO_ID = "VIDEO_ID";
	
	/**
	 * 用户ID
	 */
	public static final String USER_ID = "USER_ID";
	
	/**
	 * 类别ID 
	 */
	public static final String CATEGORY_ID = "CATEGORY_ID";
	
	public static final String URL = "URL";
	
	public static final String THUMBNAIL_URL = "THUMBNAIL_URL";
	
	/**
	 * 标题
	 */
	public static final String TITLE = "TITLE";
	
	/**
	 * 内容
	 */
	public static final String BODY = "BODY";
	
	public static final String LIKE_NUMBER = "LIKE_NUMBER";
	
	/**
	 * The constant's name differs from its value: the column is created as CREATE_TIME.
	 */
	public static final String UPLOAD_TIME = "CREATE_TIME";
	
	public static final String USER_NAME = "USER_NAME";
	
	public static final String ALREADY_LIKE = "ALREADY_LIKE";
	
	public static final String REPLY_NUMBER = "REPLY_NUMBER";
	
	/**
	 * Every column but _id is TEXT, so counts such as likes are stored as strings; VIDEO_ID has no
	 * unique constraint, so inserting one video twice adds two rows.
	 */
	public static final String CREATE_TABLE_VIDEO = "CREATE TABLE " + TABLE_VIDEO +
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT , " +
			VIDEO_ID + " TEXT, " +
			USER_ID + " TEXT, " +
			CATEGORY_ID + " TEXT, " +
			URL + " TEXT, " +
			THUMBNAIL_URL + " TEXT, " +
			TITLE + " TEXT, " +
			BODY + " TEXT, " +
			LIKE_NUMBER + " TEXT, " +
			UPLOAD_TIME + " TEXT, " +
			USER_NAME + " TEXT, " +
			ALREADY_LIKE + " TEXT, " +
			REPLY_NUMBER + " TEXT);";
}
