/*
 * Names the shared preferences file and the keys for the stored login, profile and poem-list data.
 * PoemEditor and PoemListActivity2 open the file named by PN in private mode.
 */
package com.tortarex.iampoet;

public class Prefs {
	public static final String PN = "PN";
	public static final String PN_USER_NAME = "PN_USER_NAME";
	public static final String PN_POEM_LIST_LAST_UPDAT_TIME = "PN_POEM_LIST_LAST_UPDATE_TIME";
	public static final String PN_USER_ID = "PN_USER_ID";
	public static final String PN_USER_PASSWD = "PN_USER_PASSWD";
	public static final String PN_USER_MAIL = "PN_USER_MAIL";
	public static final String PN_USER_SIGN = "PN_USER_SIGN";
	public static final String PN_USER_DESCRIPTION = "PN_USER_DESCRIPTION";
	public static final String PN_POEM_LIKE_LIST = "PN_POEM_LIKE_LIST";
	public static final String PN_REPLY_LIKE_LIST = "PN_REPLY_LIKE_LIST";
	public static final String PN_POEM_LIST = "PN_POEM_LIST";
}
