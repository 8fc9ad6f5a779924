/*
 * Finds files by walking directories recursively. findFiles descends into each subdirectory. It
 * appends to the caller's list each regular, non-empty file that Util.isImage accepts. When the
 * start path is not a directory it only prints a message. Two private matchers test a name by
 * suffix or by a pattern with * and ?.
 */
package com.wz.wechatfilemanager;

import com.wz.wechatfilemanager.util.Util;

import java.io.File;
import java.util.List;

public class SearchFileHelper {

	/**
	 * 文件查找任务
	 * 通过递归调用实现文件遍历
	 * @param baseDirName 待查找的文件目录
	 * @param list 找到的图片文件
	 */
	public static void findFiles(String baseDirName, List<File> list){
		File baseDir = new File(baseDirName); // 创建一个File对象
		if(!baseDir.exists() || !baseDir.isDirectory()){
			System.out.println("\u6587\u4ef6\u67e5\u627e\u5931\u8d25\uff1a" + baseDirName + "\u4e0d\u662f\u4e00\u4e2a\u76ee\u5f55\uff01");
		}else{
			File[] tempList = baseDir.listFiles();
			// 无法读取的目录返回null
			if(tempList == null){
				return;
			}

			for(File tempFile : tempList){
				if(tempFile.isDirectory()){
					findFiles(tempFile.getAbsolutePath(), list);
				}else if(tempFile.isFile()){//TODO:set MAX size threshold?
					// Zero-length files are skipped before the image check.
					if( tempFile.length() > 0 && Util.isImage(tempFile) ) {
						list.add(tempFile);
					}
				}
			}
		}
	}

	private static boolean wildcardMatch2(String suffix, String fileName) {
		return fileName.endsWith(suffix);
	}

	/**
	 * '*' is tried against each remaining tail of str by recursion. '?' consumes one character,
	 * and any other character must equal the next one in str. At the end, all of str must be
	 * consumed. Example: "*.jpg" against "a.jpg" fails on the tail "a.jpg" and matches on ".jpg".
	 */
	private static boolean wildcardMatch(String pattern, String str) {
		int patternLength = pattern.length();
		int strLength = str.length();
		int strIndex = 0;
		char ch;
		for (int patternIndex = 0; patternIndex < patternLength; patternIndex++) {
			ch = pattern.charAt(patternIndex);
			if (ch == '*') {
				// 通配符星号*表示可以匹配任意多个字符
				while (strIndex < strLength) {
					if (wildcardMatch(pattern.substring(patternIndex + 1),
							str.substring(strIndex))) {
						return true;
					}
					strIndex++;
				}
			} else if (ch == '?') {
				// 通配符问号?表示匹配一个字符
				strIndex++;
				// If no character is left for '?', strIndex goes one past the length and the match
				// fails.
				if (strIndex > strLength) {
					// 表示str中已经没有字符匹配?了。
					return false;
				}
			} else {
				if ((strIndex >= strLength) || (ch != str.charAt(strIndex))) {
					return false;
				}
				strIndex++;
			}
		}
		return (strIndex == strLength);
	}

}
