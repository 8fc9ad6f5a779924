/*
 * Holds one poet record that setText fills from the short tags id, na, ln, pn, ps and pu. Only the
 * id is parsed as an int; the like and poem counts stay raw text, and null or unknown names return
 * false.
 */
package com.tortarex.iampoet.db;

import android.util.Log;

public class Poet {
	public static final String TAG = "Poet";
	
	public static final String TAG_ID = "_id";

	public static final String TAG_POET_ID = "id";
	public static final String TAG_POET_NAME = "na";
	public static final String TAG_POET_LIKE_N  = "ln";
	public static final String TAG_POET_POEM_N  = "pn";
	public static final String TAG_POET_SIGN = "ps";
	public static final String TAG_POET_URL = "pu";
	
	public int    mPoetId;
	public String mPoetName;
	public String mPoetLikeNumber;
	public String mPoetPoemNumber;
	public String mPoetUrl;
	public String mPoetSign;
	
	public boolean setText(String name, String value){
		if(name == null){
			Log.e(TAG, "Error null name.");
			return false;
		}else if(value == null){
			Log.e(TAG, "Error null value.");
			return false;
		}else if(name.equals(TAG_POET_ID)){
			// Non-numeric id text throws NumberFormatException, which ends Data's parse of the
			// whole document.
			this.mPoetId = Integer.valueOf(value);
		}else if(name.equals(TAG_POET_NAME)){
			this.mPoetName = value;
		}else if(name.equals(TAG_POET_LIKE_N)){
			this.mPoetLikeNumber = value;
		}else if(name.equals(TAG_POET_POEM_N)){
			this.mPoetPoemNumber = value;
		}else if(name.equals(TAG_POET_SIGN)){
			this.mPoetSign = value;
		}else if(name.equals(TAG_POET_URL)){
			this.mPoetUrl = value;
		}else{
			return false;
		}
		return true;
	}
}
