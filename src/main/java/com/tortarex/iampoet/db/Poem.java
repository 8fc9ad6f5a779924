/*
 * Holds one poem record, with its poet's id, name and URL, filled field by field as Data's parser
 * passes tag names and text to setText. Most TAG_ constants are the XML tag names setText matches;
 * _id, created, modified and the modified DESC sort string are not matched there. toString prints
 * a fixed subset of the fields, and XMLDEMO holds two sample records in the tag layout the parser
 * reads.
 */
package com.tortarex.iampoet.db;

import android.util.Log;

public class Poem {
	
	public static final String TAG = "Poem";
	
	public static final String TAG_ID = "_id";
	public static final String TAG_RELEASE_ID = "rid";
	public static final String TAG_RELEASE_TIME_IN_STRING = "rt_s";
	public static final String TAG_POEM_ID = "pid";
	public static final String TAG_POEM_TITLE = "title";
	public static final String TAG_POEM_BODY = "body";
	public static final String TAG_POEM_NOTE = "note";
	public static final String TAG_POEM_TYPE = "type";
	public static final String TAG_POEM_AGE = "age";
	public static final String TAG_GROUP_ID = "gid";
	public static final String TAG_CATEGORY_ID = "cid";
	public static final String TAG_MODIFY_TIME = "time";
	public static final String TAG_LIKE_NUMBER = "like_n";
	public static final String TAG_REPLY_NUMBER = "reply_n";
	
	/**
	 * Poet fields here use Poem's own tag names poet_id, poet_name and wurl, which differ from
	 * Poet's short tags id, na and pu.
	 */
	public static final String TAG_POET_ID = "poet_id";
	public static final String TAG_POET_NAME = "poet_name";
	public static final String TAG_POET_URL  = "wurl";
	
	public static final String TAG_CREATED_DATE = "created";
	public static final String TAG_MODIFIED_DATE = "modified";
	public static final String TAG_DEFAULT_SORT_ORDER = "modified DESC";
	
	public int    mReleaseId;
	public String mReleaseTimeInString;
	public int    mPoemId;
	public String mPoemTitle;
	public String mPoemBody;
	public String mPoemNote;
	public String mPoemType;
	public String mPoemAge;
	public int    mGroupId;
	public int    mCategoryId;
	
	public int    mPoetId;
	public String mPoetName;
	public String mPoetUrl;
	
	public String mModifyTime;
	public int    mLikeNumber;
	public int    mReplyNumber;
	
	/**
	 * Two sample poem elements with pid 1 and 2; the second carries like_n 12 and reply_n 13,
	 * which setText stores as mLikeNumber 12 and mReplyNumber 13.
	 */
	public final static String XMLDEMO = 
			"<poem>" +
				"<rid>1</rid>"+
				"<rt_s>2014-5-5</rt_s>"+
				"<pid>1</pid>"+
				"<cid>1</cid>"+
				"<gid>1</gid>"+
				"<title>\u951f\u65a4\u62f7\u951f\u85c9\ufffd\ufffd\ufffd\ufffd\u30ef\u62f7\u951f\u85c9\ufffd\ufffd\u951f\ufffd</title>"+
				"<like_n>1</like_n>"+
				"<reply_n>1</reply_n>"+
			"</poem>"+
		
			"<poem>" +
				"<rid>1</rid>"+
				"<rt_s>2014-5-5</rt_s>"+
				"<pid>2</pid>"+
				"<cid>1</cid>"+
				"<gid>1</gid>"+
				"<title>\u5a62\u8bb9\u62f7\u6fde\ufffd\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u6fe1\ufffd\u951f\ufffd</title>"+
				"<like_n>12</like_n>"+
				"<reply_n>13</reply_n>"+
			"</poem>";
	
	@Override
	public String toString(){
		// Prints one bracketed line per field but leaves out note, type, age, poet name and modify
		// time.
		StringBuffer result = new StringBuffer();
		result.append("mReleaseId                 ["+this.mReleaseId+"]\n");
		result.append("mReleaseTimeInString       ["+this.mReleaseTimeInString+"]\n");
		
		result.append("mPoemId                    ["+this.mPoemId+"]\n");
		result.append("mGroupId                   ["+this.mGroupId+"]\n");
		result.append("mCategoryId                ["+this.mCategoryId+"]\n");
		result.append("mPoetId                    ["+this.mPoetId+"]\n");
		
		result.append("mPoemTitle                 ["+this.mPoemTitle+"]\n");
		result.append("mPoemBody                  ["+this.mPoemBody+"]\n");
		result.append("mPoetUrl                   ["+this.mPoetUrl+"]\n");
		
		result.append("mLikeNumber                ["+this.mLikeNumber+"]\n");
		result.append("mReplyNumber               ["+this.mReplyNumber+"]\n");
		return result.toString();
	}

	/**
	 * Dispatches on exact tag names and returns true only when a field was set. Every numeric
	 * field goes through Integer.valueOf, so text 12 sets 12, while empty or non-numeric text
	 * throws NumberFormatException to the caller instead of returning false.
	 */
	public boolean setText(String name, String value){
		if(name == null){
			Log.e(TAG, "Error null name.");
			return false;
		}else if(value == null){
			Log.e(TAG, "Error null value.");
			return false;
		}else if(name.equals(TAG_RELEASE_ID)){
			this.mReleaseId = Integer.valueOf(value);
		}else if(name.equals(TAG_RELEASE_TIME_IN_STRING)){
			this.mReleaseTimeInString =  value;
		}else if(name.equals(TAG_POEM_ID)){
			this.mPoemId = Integer.valueOf(value);
		}else if(name.equals(TAG_GROUP_ID)){
			this.mGroupId = Integer.valueOf(value);
		}else if(name.equals(TAG_CATEGORY_ID)){
			this.mCategoryId = Integer.valueOf(value);

		}else if(name.equals(TAG_POET_ID)){
			this.mPoetId = Integer.valueOf(value);
		}else if(name.equals(TAG_POET_NAME)){
			this.mPoetName = value;
		}else if(name.equals(TAG_POEM_TITLE)){
			this.mPoemTitle = value;
		}else if(name.equals(TAG_POEM_BODY)){
			this.mPoemBody = value;
		}else if(name.equals(TAG_POEM_NOTE)){
			this.mPoemNote = value;
		}else if(name.equals(TAG_POEM_TYPE)){
			this.mPoemType = value;
		}else if(name.equals(TAG_POEM_AGE)){
			this.mPoemAge = value;
		}else if(name.equals(TAG_POET_URL)){
			this.mPoetUrl = value;
			
		}else if(name.equals(TAG_MODIFY_TIME)){
			this.mModifyTime =value;
		}else if(name.equals(TAG_LIKE_NUMBER)){
			this.mLikeNumber = Integer.valueOf(value);
		}else if(name.equals(TAG_REPLY_NUMBER)){
			// reply_n is also the tag whose end makes Data save the poem, so this field is set
			// just before each save.
			this.mReplyNumber = Integer.valueOf(value);
		}else{
			return false;
		}
		return true;
	}
}
