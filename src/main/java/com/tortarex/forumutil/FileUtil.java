/*
 * Copies src to dst through Commons IO without carrying over the source's modification date.
 */
package com.tortarex.forumutil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class FileUtil {
	public static void copyFile(File src, File dst) throws IOException {
		FileUtils.copyFile(src, dst, false);
	}
}
