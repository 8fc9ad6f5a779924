/*
 * Defines the video_reply table's name, columns and CREATE TABLE statement, built from the same
 * constants.
 */
package com.wz.wechatfilemanager.db;

public class TableVideoReply {

	public static final String TABLE_VIDEO_REPLY = "video_reply";
	
	public static final String REPLY_ID = "REPLY_ID";
	
	public static final String USER_ID = "USER_ID";
	
	public static final String USER_NAME = "USER_NAME";
	
	public static final String VIDEO_ID = "VIDEO_ID";
	
	public static final String REPLY = "REPLY";
	
	public static final String TIME = "TIME";
	
	/**
	 * TIME comes before REPLY here, unlike the declaration order; VIDEO_ID carries no foreign-key
	 * constraint to the video table.
	 */
	public static final String CREATE_TABLE_VIDEO_REPLY = "CREATE TABLE " + TABLE_VIDEO_REPLY + 
			" (_id INTEGER PRIMARY KEY AUTOINCREMENT , " +
			REPLY_ID + " TEXT, " +
			USER_ID + " TEXT, " +
			USER_NAME + " TEXT, " +
			VIDEO_ID + " TEXT, " +
			TIME + " TEXT, " +
			REPLY + " TEXT);";
}
