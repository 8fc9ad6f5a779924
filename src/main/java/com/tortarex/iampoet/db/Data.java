/*
 * Five static parsers, one each for Poem, Release, Reply, Poet and Msg, take an XML string from
 * the server and pass every record they find to the matching DBHelper insertOrUpdate method. They
 * share one pull-parsing loop and keep only two pieces of state: the record being filled and the
 * name of the open tag. Any exception, such as malformed XML or non-numeric text in a numeric
 * field, ends that parse. Records saved before it stay saved, the rest are dropped, and the caller
 * gets no signal besides a log line.
 */
package com.tortarex.iampoet.db;

import android.util.Log;

import com.wz.wechatfilemanager.db.DBHelper;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Static parsers that turn a server XML string into model objects saved through DBHelper. In each
 * one, a start tag ending with the record's id name begins a new object. Text goes to the object
 * under the open tag's name, and the end of one chosen field saves the object.
 */
public class Data {
	private static final String TAG = "Data";
	
	/**
	 * Poem records start at a tag ending in pid and are saved when a tag ending in reply_n closes,
	 * so reply_n must close each record; text after it is set on the saved object but not saved
	 * again.
	 */
	public static void initPoemByDataInXML(DBHelper daHelper,String xml) {
		// An empty string returns before any parser is made; the input must be non-null.
		if(xml.length() == 0) return;
		// Text read before the first pid tag is set on this initial object, which is saved only if
		// a reply_n end tag follows.
		Poem temp_poem = new Poem();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace processing on, getName returns the local name without a prefix, so
			// endsWith and the setText checks see bare names.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			
			String cur_tag = null;
			while ( eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// nothing to read at document start
				} else  if (eventType == XmlPullParser.START_TAG) {
					cur_tag = xpp.getName();
					// endsWith, not equals, so any tag whose name ends in pid also starts a new
					// record.
					if(cur_tag.endsWith(Poem.TAG_POEM_ID)){
						temp_poem = new Poem();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					cur_tag = xpp.getName();
					// The object stays current until the next pid start, so a second reply_n end
					// in one record would pass it to insertOrUpdatePoem again.
					if(cur_tag.endsWith(Poem.TAG_REPLY_NUMBER))
						daHelper.insertOrUpdatePoem(temp_poem);				
					cur_tag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					String data = xpp.getText();
					// cur_tag holds the open start tag's name and is null after an end tag, so text
					// between elements goes to no name. setText ignores names it does not know.
					temp_poem.setText(cur_tag, data);
				}

				eventType = xpp.next();
			}
		} catch (Exception e) {
			// A NumberFormatException from Integer.valueOf in setText also lands here, ending the
			// parse at that record.
			Log.d("Data","initSrcListByDataServerResponse exception");
			e.printStackTrace();
		}
	}

	/**
	 * Release records start at a tag ending in rid and are saved when a tag ending in release_note
	 * closes; a null string also returns at once.
	 */
	public static void initReleaseByDataInXML(DBHelper daHelper,String xml) {
		if(xml == null || xml.length() == 0) return;
		Release temp_release = new Release();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			String cur_tag = null;
			while ( eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// nothing to read at document start
				} else  if (eventType == XmlPullParser.START_TAG) {
					cur_tag = xpp.getName();
					if(cur_tag.endsWith("rid")){
						temp_release = new Release();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					cur_tag = xpp.getName();
					if(cur_tag.endsWith("release_note")){
						daHelper.insertOrUpdateRelease(temp_release);				
					}
					cur_tag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					String data = xpp.getText();
					temp_release.setText(cur_tag, data);
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.d("Data","initSrcListByDataServerResponse exception");
			e.printStackTrace();
		}
	}

	/**
	 * Reply records start at a tag ending in reply_id and are saved when a tag ending in user_mail
	 * closes.
	 */
	public static void initReplyByDataInXML(DBHelper daHelper,String xml) {
		if(xml.length() == 0) return;
		Reply temp_reply = new Reply();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			String cur_tag = null;
			while ( eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// nothing to read at document start
				} else  if (eventType == XmlPullParser.START_TAG) {
					cur_tag = xpp.getName();
					if(cur_tag.endsWith("reply_id")){
						temp_reply = new Reply();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					cur_tag = xpp.getName();
					if(cur_tag.endsWith("user_mail")){
						daHelper.insertOrUpdateReply(temp_reply);				
					}
					cur_tag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					String data = xpp.getText();
					temp_reply.setText(cur_tag, data);
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.d("Data","initSrcListByDataServerResponse exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Poet records use Poet's tag names: a tag ending in id starts one, and the end of ln saves
	 * it. Because of endsWith, a longer name ending in id, such as pid, would also start a new
	 * Poet.
	 */
	public static void initPoetByDataInXML(DBHelper daHelper,String xml) {
		if(xml.length() == 0) return;
		Poet temp_poet = new Poet();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			String cur_tag = null;
			while ( eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// nothing to read at document start
				} else  if (eventType == XmlPullParser.START_TAG) {
					cur_tag = xpp.getName();
					if(cur_tag.endsWith(Poet.TAG_POET_ID)){
						temp_poet = new Poet();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					cur_tag = xpp.getName();
					if(cur_tag.endsWith(Poet.TAG_POET_LIKE_N)){
						daHelper.insertOrUpdatePoet(temp_poet);				
					}
					cur_tag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					String data = xpp.getText();
					temp_poet.setText(cur_tag, data);
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.d("Data","initSrcListByDataServerResponse exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * flag is passed unchanged to every insertOrUpdateMsg call; a tag ending in id starts a
	 * message and the end of ir saves it.
	 */
	public static void initMsgByDataInXML(DBHelper daHelper,String xml,String flag) {
		if(xml.length() == 0) return;
		Msg temp_msg = new Msg();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xml));
			int eventType = xpp.getEventType();
			
			String cur_tag = null;
			while ( eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// nothing to read at document start
				} else  if (eventType == XmlPullParser.START_TAG) {
					cur_tag = xpp.getName();
					if(cur_tag.endsWith(Msg.TAG_MSG_ID)){
						temp_msg = new Msg();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					cur_tag = xpp.getName();
					if(cur_tag.endsWith(Msg.TAG_MSG_ISREAD)){
						daHelper.insertOrUpdateMsg(temp_msg, flag);
						Log.d(TAG,"1111: ");
					}
					cur_tag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					String data = xpp.getText();
					temp_msg.setText(cur_tag, data);
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			Log.d("Data","initSrcListByDataServerResponse exception");
			e.printStackTrace();
		}
	}
}
