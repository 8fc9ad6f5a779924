/*
 * Integer codes for the four sort orders: time or name, ascending or descending.
 */
package com.wz.wechatfilemanager;

public class OrderType {

	public static final int TIME_ASC = 1;
	public static final int TIME_DESC = 2;
	public static final int NAME_ASC = 3;
	public static final int NAME_DESC = 4;

}
