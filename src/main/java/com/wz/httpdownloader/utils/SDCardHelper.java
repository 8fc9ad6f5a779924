/*
 * Answers true only when the free bytes on the filesystem holding file_path are strictly greater
 * than fileSize. An unknown size of -1 always passes.
 */
package com.wz.httpdownloader.utils;

import android.os.StatFs;
import android.util.Log;

public class SDCardHelper {
	public static final String TAG = "SDCardHelper";
	
	// 判断SD卡可用空间是否足够
	public boolean isSdCardSpaceEnough(long fileSize, String file_path){
		
		boolean isSpaceEnough = true;
	    
	    StatFs mSDCardFileStats = new StatFs(file_path);
	    mSDCardFileStats.restat(file_path);
	    
	    try{
	    	// Both values are cast to long before multiplying, so a large disk does not overflow
	    	// int. An IllegalArgumentException leaves the answer at true.
	    	long freeStorage = (long)mSDCardFileStats.getAvailableBlocks() * 
		    		   (long)mSDCardFileStats.getBlockSize();
		    Log.d(TAG, "freeStorage = "+freeStorage + ", mFileSize = "+fileSize);
		    
		    if(freeStorage <= fileSize)
		    	isSpaceEnough = false;
		    else
		    	isSpaceEnough = true;
		    
	    }catch(IllegalArgumentException e){
	    	// 忽略异常，按空间足够处理
	    }

	    return isSpaceEnough;
	}

}
