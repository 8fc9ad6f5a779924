/*
 * Holds one release record filled from XML-style tag and value pairs. Each call to setText stores
 * one value in the field that matches its tag name, and toString prints part of the record. The
 * tag constants tie the XML names to the fields, and XMLDEMO shows the expected shape of a list.
 */
package com.tortarex.iampoet.db;

import android.util.Log;

public class Release {
	public static final String TAG = "Release";
	/**
	 * A sample list of three rel entries. Each entry uses only the rid, rt_s, poem_n and reply_n
	 * tags, so like count, note and image name stay at their defaults when this sample is parsed.
	 */
	public static final String XMLDEMO ="<rel_list><rel><rid>3</rid><rt_s>14-6-23</rt_s><poem_n>6</poem_n><reply_n>125</reply_n></rel><rel><rid>2</rid><rt_s>14-6-22</rt_s><poem_n>6</poem_n><reply_n>124</reply_n></rel><rel><rid>1</rid><rt_s>14-6-21</rt_s><poem_n>6</poem_n><reply_n>123</reply_n></rel></rel_list>";

	public static final String TAG_RELEASE_ID="rid";
	public static final String TAG_RELEASE_TIME_IN_STRING="rt_s";
	public static final String TAG_POEM_NUMBER="poem_n";
	public static final String TAG_REPLY_NUMBER="reply_n";
    public static final String TAG_LIKE_NUMBER="like_n";
    public static final String TAG_RELEASE_NOTE="release_note";
    public static final String TAG_IMAGE_NAME="img";

	public static final String TAG_ID="_id";
	public static final String TAG_CREATED_DATE="created";
	public static final String TAG_MODIFIED_DATE="modified";
	/**
	 * Built by appending " DESC" to the modified column name, giving the text "modified DESC",
	 * which sorts on that column in descending order.
	 */
	public static final String TAG_DEFAULT_SORT_ORDER= TAG_MODIFIED_DATE +" DESC";

	public int      mReleaseId;
	public String   mReleaseTimeInString;
	public int      mPoemNumber;
	public int      mReplyNumber;
    public int      mLikeNumber;
    public String   mReleaseNote;
    public String   mImageName;

	public Release() {

	}

	/**
	 * Prints only id, time string, poem count and reply count; like count, note and image name are
	 * left out.
	 */
	public String toString(){

		StringBuffer stringbuffer=new StringBuffer();
		stringbuffer.append("mReleaseId                 ["+mReleaseId+"]\n");
		stringbuffer.append("mReleaseTimeInString       ["+mReleaseTimeInString+"]\n");
		stringbuffer.append("mPoemNumber                ["+mPoemNumber+"]\n");
		stringbuffer.append("mReplyNumber               ["+mReplyNumber+"]\n");
		return stringbuffer.toString();
	}

	/**
	 * Returns false for a null name, a null value or an unrecognised tag, and leaves the fields
	 * unchanged. Numeric tags go through Integer.valueOf and are unboxed into int fields, so text
	 * such as "abc" for rid throws NumberFormatException instead of returning false.
	 */
	public boolean setText(String name,String value) {

		boolean result=true;
		if (name==null){
			Log.e(TAG,"Error null name.");
			return false;
		}else if(value==null){
			Log.e(TAG,"Error null value.");
			return false;
		}else if (name.equals(TAG_RELEASE_ID)){
			mReleaseId= Integer.valueOf(value);
		}else if (name.equals(TAG_RELEASE_TIME_IN_STRING)){
			mReleaseTimeInString= value;
		}else if (name.equals(TAG_POEM_NUMBER)){
			mPoemNumber= Integer.valueOf(value);
		}else if (name.equals(TAG_REPLY_NUMBER)){
			mReplyNumber= Integer.valueOf(value);
		}else if (name.equals(TAG_LIKE_NUMBER)){
			mLikeNumber= Integer.valueOf(value);
		}else if (name.equals(TAG_RELEASE_NOTE)){
			mReleaseNote= value;
		}else if (name.equals(TAG_IMAGE_NAME)){
			mImageName= value;
		}else{
			result=false;
		}
		return result;
	}
}
