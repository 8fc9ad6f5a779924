/*
 * Pulls one tag's text out of an XML string by plain substring search, with no parser.
 */
package com.tortarex.xml;

public class MyXml {
	// 取<tag>与</tag>之间的文字，没有该标签时返回""
	public static String getValue(String xml, String tag) {
		int s = xml == null ? -1 : xml.indexOf("<" + tag + ">");
		int e = s < 0 ? -1 : xml.indexOf("</" + tag + ">", s);
		// Adding tag.length() + 2 skips "<tag>"; for example, "x<id>7</id>" with tag "id" gives s
		// = 1, start 5 and e = 6, which returns "7".
		return e < 0 ? "" : xml.substring(s + tag.length() + 2, e);
	}
}
