package com.tortarex.iampoet.db;

import static org.junit.Assert.*;

import com.wz.wechatfilemanager.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Test
	public void poemListIsParsedIntoTheDatabase() {
		DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		Data.initPoemByDataInXML(db, "<list>"
				+ "<poem><rid>3</rid><pid>9011</pid><poet_name>李白</poet_name><title>静夜思</title><like_n>5</like_n><reply_n>2</reply_n></poem>"
				+ "<poem><rid>3</rid><pid>9012</pid><poet_name>杜甫</poet_name><title>春望</title><like_n>7</like_n><reply_n>0</reply_n></poem>"
				+ "<poem><rid>3</rid><pid>9013</pid><title>无题</title><like_n>1</like_n></poem>"
				+ "</list>");
		Poem p = db.getPoemInfoByPid(9011);
		assertEquals("静夜思", p.mPoemTitle);
		assertEquals("李白", p.mPoetName);
		assertEquals(5, p.mLikeNumber);
		assertEquals(2, p.mReplyNumber);
		assertEquals("春望", db.getPoemInfoByPid(9012).mPoemTitle);
		assertEquals(7, db.getPoemInfoByPid(9012).mLikeNumber);
		assertNull(db.getPoemInfoByPid(9013));
		// an answer laid out on lines: the breaks between elements are no field's text
		Data.initPoemByDataInXML(db, "<list>\n<poem>\n<rid>3</rid>\n<pid>9021</pid>\n<title>登高</title>\n<like_n>4</like_n>\n<reply_n>1</reply_n>\n</poem>\n"
				+ "<poem><rid>3</rid><pid>9022</pid><title>春夜喜雨</title><like_n>2</like_n><reply_n>0</reply_n></poem>\n</list>");
		assertEquals("登高", db.getPoemInfoByPid(9021).mPoemTitle);
		assertEquals(4, db.getPoemInfoByPid(9021).mLikeNumber);
		assertEquals("春夜喜雨", db.getPoemInfoByPid(9022).mPoemTitle);
	}
}
