/*
 * Plain holder for one reply's fields, all kept as public strings.
 */
package com.wz.wechatfilemanager.db;

public class VideoReply {
	
	/**
	 * 标识
	 */
	public String mId;
	
	/**
	 * 回复用户标识
	 */
	public String mUserId;
	
	/**
	 * 回复用户名称
	 */
	public String mUserName;
	
	/**
	 * 视频标识
	 */
	public String mVideoId;
	
	/**
	 * 回复
	 */
	public String mReply;
	
	/**
	 * 创建时间
	 */
	public String mCreateTime;
}
