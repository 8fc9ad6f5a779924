/*
 * Holds one reply record filled from XML-style tag and value pairs, in the same way as Release.
 * Each setText call routes one value to one field, and toString shows the body and the author.
 */
package com.tortarex.iampoet.db;

import android.util.Log;

public class Reply {
	public static final String TAG = "Reply";
	/**
	 * A sample list of two reply entries that use only the pid, content, user_name and user_mail
	 * tags. Reply id, time, visibility, like count and author id keep their defaults when this
	 * sample is parsed.
	 */
	public static final String XMLDEMO ="<reply_list><reply><pid>3</pid><content>6</content><user_name>125</user_name><user_mail>125</user_mail></reply><reply><pid>2</pid><content>60</content><user_name>1240</user_name><user_mail>1250</user_mail></reply></reply_list>";

	public static final String TAG_REPLY_USER_NAME="user_name";
	public static final String TAG_REPLY_USER_MAIL="user_mail";
	public static final String TAG_REPLY_TIME="reply_time";
    public static final String TAG_REPLY_USER_ID="aid";
    public static final String TAG_REPLY_VISIBLE="visible";
	public static final String TAG_REPLY_BODY="content";
    public static final String TAG_REPLY_LIKE_NUMBER ="like_n";
    public static final String TAG_REPLY_ID="reply_id";
    public static final String TAG_REPLY_POEM_ID="pid";




	public static final String TAG_ID="_id";
	/**
	 * A literal with the same text that Release builds from its modified constant; this class
	 * defines no column constant of its own for it.
	 */
	public static final String TAG_DEFAULT_SORT_ORDER= "modified DESC";

	/**
	 * Filled from the aid tag and stored as text without parsing, while reply id and poem id are
	 * parsed to int.
	 */
	public String   mReplyUserId;
    public String   mReplyUserName;
	public String   mReplyUserMail;
	public String   mReplyBody;
    public String   mReplyTime;
    public int      mReplyId;
    public int      mReplyPoemId;
    public int      mLikeNumber;
    /**
     * Parsed from the visible tag as an int.
     */
    public int      mVisible;



    /**
     * Prints only body, user name and mail; ids, time, like count and visibility are left out.
     */
    public String toString(){

		StringBuffer stringbuffer=new StringBuffer();
		stringbuffer.append("mReplyBody                 ["+ mReplyBody +"]\n");
		stringbuffer.append("mReplyUserName             ["+ mReplyUserName +"]\n");
		stringbuffer.append("mReplyUserMail             ["+ mReplyUserMail +"]\n");
		return stringbuffer.toString();
	}

	/**
	 * Maps one XML tag name onto its field, as Release.setText does. Null name or value and
	 * unknown tags return false. Poem id, reply id, visible and like count are parsed with
	 * Integer.valueOf, so non-numeric text throws NumberFormatException rather than returning
	 * false.
	 */
	public boolean setText(String name,String value) {

		boolean result=true;
		if (name==null){
			Log.e(TAG,"Error null name.");
			return false;
		}else if(value==null){
			Log.e(TAG,"Error null value.");
			return false;
		}else if (name.equals(TAG_REPLY_BODY)){
			mReplyBody = value;
		}else if (name.equals(TAG_REPLY_POEM_ID)){
			mReplyPoemId= Integer.valueOf(value);
        }else if (name.equals(TAG_REPLY_ID)){
            mReplyId= Integer.valueOf(value);
		}else if (name.equals(TAG_REPLY_TIME)){
            mReplyTime= value;
        }else if (name.equals(TAG_REPLY_VISIBLE)){
            mVisible= Integer.valueOf(value);
		}else if (name.equals(TAG_REPLY_USER_NAME)){
            mReplyUserName= value;
        }else if (name.equals(TAG_REPLY_LIKE_NUMBER)){
            mLikeNumber= Integer.valueOf(value);
        }else if (name.equals(TAG_REPLY_USER_ID)){
            mReplyUserId= value;
		}else if(name.equals(TAG_REPLY_USER_MAIL)){
            mReplyUserMail= value;
        }else{
			// An unknown tag leaves every field as it was, so a caller can skip tags it doesn't
			// need by checking the return value.
			result=false;
		}
		return result;
	}
}
