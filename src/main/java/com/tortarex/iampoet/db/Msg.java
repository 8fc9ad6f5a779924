/*
 * Holds one message parsed from XML: Data feeds setText pairs of open-tag name and text, and
 * setText stores each known name in its field, returning false for null or unknown names.
 */
package com.tortarex.iampoet.db;

import android.util.Log;

public class Msg {
	
	public static final String TAG = "Msg";
	
	public static final String TAG_ID = "_id";
	public static final String TAG_MSG_ID 		 = "id";
	public static final String TAG_MSG_TEXT 	 = "t";
	public static final String TAG_MSG_FROM_ID   = "fr";
	public static final String TAG_MSG_FROM_NAME = "na";
	public static final String TAG_MSG_TO_NAME   = "tna";
	public static final String TAG_MSG_TO_ID 	 = "mto";
	public static final String TAG_MSG_TIME      = "ti";
	public static final String TAG_MSG_ISREAD    = "ir";
	
	public int    mMsgId;
	public String mMsgText;
	public String mMsgFromId;
	public String mMsgFromName;
	public String mMsgToName;
	public String mMsgToId;
	public String mMsgTime;
	public String mMsgIsRead;
	
	public boolean setText(String name, String value){
		if(name == null){
			Log.e(TAG, "Error null name.");
			return false;
		}else if(value == null){
			Log.e(TAG, "Error null value.");
			return false;
		}else if(name.equals(TAG_MSG_ID)){
			// Non-numeric id text throws NumberFormatException, and Data's catch then ends the
			// whole parse.
			this.mMsgId = Integer.valueOf(value);
		}else if(name.equals(TAG_MSG_FROM_NAME)){
			this.mMsgFromName = value;
		}else if(name.equals(TAG_MSG_TEXT)){
			this.mMsgText =  value;
		}else if(name.equals(TAG_MSG_FROM_ID)){
			this.mMsgFromId = value;
		}else if(name.equals(TAG_MSG_TO_NAME)){
			this.mMsgToName = value;
		}else if(name.equals("to")){
			// The to-id field takes text from a tag named literally to; the value of
			// TAG_MSG_TO_ID, mto, is not matched here and returns false.
			this.mMsgToId = value;
		}else if(name.equals(TAG_MSG_TIME)){
			this.mMsgTime = value;
		}else if(name.equals(TAG_MSG_ISREAD)){
			this.mMsgIsRead =value;
		}else{
			return false;
		}
		return true;
	}
}
