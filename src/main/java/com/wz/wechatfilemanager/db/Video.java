package com.wz.wechatfilemanager.db;

/**
 * Every field is a String, even counts and the like flag, so parse before arithmetic; unset fields
 * stay null.
 */
public class Video {
	
	/**
	 * 标识
	 */
	public String mId;
	
	/**
	 * 用户标识
	 */
	public String mUserId;
	
	/**
	 * 分类标识
	 */
	public String mCategoryId;
	
	/**
	 * URL
	 */
	public String mUrl;
	
	/**
	 * 缩略图URL
	 */
	public String mThumbnailUrl;
	
	/**
	 * 标题
	 */
	public String mTitle;
	
	/**
	 * 内容
	 */
	public String mBody;
	
	/**
	 * 点赞数量
	 */
	public String mLikeNumber;
	
	/**
	 * 上传时间 
	 */
	public String mUploadTime;
	
	/**
	 * 上传用户
	 */
	public String mUploadUser;
	
	/**
	 * 是否已点赞
	 */
	public String mAlreadyLike;
	
	/**
	 * 评论数量
	 */
	public String mReplyNumber;
}
