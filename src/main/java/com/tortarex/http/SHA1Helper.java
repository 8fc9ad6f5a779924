/*
 * Hashes strings with SHA-1 and formats the digest as lowercase hex. It also builds a record
 * string by placing a value between fixed markers.
 */
package com.tortarex.http;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Helper {
	public static String getRecordKey(String record) {
		// The record appears twice, e.g. "x" gives "AAABBBxCCCDDDxEEEFFF".
		return "AAABBB" + record + "CCCDDD" + record + "EEEFFF";
	}

	// 字串用SHA1雜湊後傳回16進位碼字串
	public static String getHash(String str) {
		String res = toHex(toHash(str));
		return res.toLowerCase(); // 轉小寫
	}

	// 使用SHA1 Hash Function計算雜湊
	public static byte[] toHash(String passwd) {
		// getBytes uses the platform default charset, so the same text can hash differently on
		// platforms with other defaults.
		byte[] res = passwd.getBytes();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			res = md.digest(res);
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		}
		return res;
	}

	// 轉16進位碼
	public static String toHex(byte[] ary) {
		String ret = "";

		for (int i = 0; i < ary.length; i++) {
			// Emits the high nibble, then the low one. Masking with 0x0f after the shift drops the
			// sign extension, so the byte 0xA5 (-91) gives "A" then "5".
			ret += "0123456789ABCDEF".charAt((ary[i] >> 4) & 0x0f);
			ret += "0123456789ABCDEF".charAt(ary[i] & 0x0f);
		}

		return ret;
	}
}
