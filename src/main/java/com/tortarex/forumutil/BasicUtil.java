/*
 * Builds a per-user key by prefixing the uid, e.g. uid 42 gives "sign_key_42".
 */
package com.tortarex.forumutil;

public class BasicUtil {
	public static String buildSignKey(String uid) {
		return "sign_key_" + uid;
	}
}
