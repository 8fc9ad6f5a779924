/*
 * Formats a byte count as MB when the quotient rounded up to two decimals exceeds 1, otherwise as
 * KB; for example, 1048576 bytes gives exactly 1.00, so it returns "1024.0KB".
 */
package com.wz.wechatfilemanager.util;

import java.math.BigDecimal;

public class SpeedUtil {

	 public static String bytes2kb(long bytes) {
	  	  BigDecimal filesize = new BigDecimal(bytes);  
	  	  BigDecimal megabyte = new BigDecimal(1024*1024);  
	  	  float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP).floatValue();  
	  	  if (returnValue > 1)  
	  	   return (returnValue+"MB");  
	  	  BigDecimal kilobyte = new BigDecimal(1024);  
	  	  returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP).floatValue();  
	  	  return (returnValue+"KB");
	    }

}
