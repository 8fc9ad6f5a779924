/*
 * Creates and manages one SQLite database, and holds both its schema and the reads and writes
 * shown here. The image and small_video tables list local files by name, path, size and modified
 * time. The video and video_reply tables hold records keyed by VIDEO_ID and REPLY_ID, and six more
 * tables hold poems, releases, poets, poem replies and two message lists. Callers get the shared
 * instance from getInstance, read through methods that return open cursors they must close, and
 * write mostly through insert-or-update methods. Those methods run an UPDATE on a key column and
 * INSERT only when no row matched. Selection strings given to the query methods are spliced into
 * the SQL as they are.
 */
package com.wz.wechatfilemanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.tortarex.iampoet.db.Msg;
import com.tortarex.iampoet.db.Poem;
import com.tortarex.iampoet.db.Poet;
import com.tortarex.iampoet.db.Release;
import com.tortarex.iampoet.db.Reply;
import com.wz.wechatfilemanager.Cst;
import com.wz.wechatfilemanager.util.SpeedUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";
    private static final String DATABASE_NAME = "db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file. A new file goes
     * through onCreate, and a file at version 2 goes through onUpgrade(db, 2, 3).
     */
    private static final int DATABASE_VERSION = 3;
    private static final String IMAGE_TABLE_NAME = "image";
    private static final String SMALL_VIDEO_TABLE_NAME = "small_video";

    /**
     * These column names are public, so the selection and orderBy strings callers pass to
     * getAllImage and getAllSmallVideo can refer to them.
     */
    public static final String CN_FILE_NAME = "file_name";
    public static final String CN_FILE_PATH = "file_path";
    /**
     * The column is declared TEXT, so whatever SpeedUtil.bytes2kb yields is stored as text.
     * Sorting on it therefore compares strings: "10" sorts before "9" in ascending order.
     */
    public static final String CN_FILE_SIZE = "file_size";
    public static final String CN_FILE_TIME = "file_time";
    /**
     * _id here is a plain INTEGER, not a PRIMARY KEY. No insert method below sets it, so rows in
     * this table and in small_video keep NULL in _id.
     */
    private static final String IMAGE_TABLE_CREATE =
            "CREATE TABLE " + IMAGE_TABLE_NAME + " (" +
            "_id INTEGER , " +
            CN_FILE_NAME + " TEXT, " +
            CN_FILE_PATH + " TEXT, " +
            CN_FILE_SIZE + " TEXT, " +
            CN_FILE_TIME + " TEXT);";
    private static final String SMALL_VIDEO_TABLE_CREATE =
            "CREATE TABLE " + SMALL_VIDEO_TABLE_NAME + " (" +
            "_id INTEGER , " +
            CN_FILE_NAME + " TEXT, " +
            CN_FILE_PATH + " TEXT, " +
            CN_FILE_SIZE + " TEXT, " +
            CN_FILE_TIME + " TEXT);";

    /**
     * Process-wide single instance. It keeps the Context from the first getInstance call, and
     * later calls ignore their Context argument.
     */
    private static DBHelper mDBHelper = null;
    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized, so two threads calling at once cannot each build their own helper for the same
     * file.
     */
    public static synchronized DBHelper getInstance(Context context){
        if (mDBHelper == null){
            mDBHelper = new DBHelper(context);
        }
        return mDBHelper;
    }

    /**
     * Runs only when the database file does not exist yet. It creates ten tables: small_video,
     * image, video, video_reply and the six poem and message tables built by the helpers below.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SMALL_VIDEO_TABLE_CREATE);
        db.execSQL(IMAGE_TABLE_CREATE);

        // AUTOINCREMENT on _id gives every video row a fresh, never-reused id. The VIDEO_ID text
        // is the key that insertOrUpdateVideo matches on.
        db.execSQL("CREATE TABLE video (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT , " + //_id is used by cursor and its name should be _id.
                "VIDEO_ID TEXT, " +
                "USER_ID TEXT, " +
                "CATEGORY_ID TEXT, " +
                "URL TEXT, " +
                "THUMBNAIL_URL TEXT, " +
                "TITLE TEXT, " +
                "BODY TEXT, " +
                "LIKE_NUMBER TEXT, " +
                "CREATE_TIME TEXT, " +
                "USER_NAME TEXT, " +
                "ALREADY_LIKE" + " TEXT, " +
                "REPLY_NUMBER" + " TEXT);");

        db.execSQL("CREATE TABLE video_reply (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT , " + //_id is used by cursor and its name should be _id.
                "REPLY_ID TEXT, " +
                "USER_ID TEXT, " +
                "USER_NAME TEXT, " +
                "VIDEO_ID TEXT, " +
                "TIME" + " TEXT, " +
                "REPLY" + " TEXT);");

        // These six helpers are also called from onUpgrade. Each runs a plain CREATE TABLE without
        // IF NOT EXISTS, so calling one on a database that already has that table throws.
        createPoetTable(db);
        createMsgTable(db);
        createNewMsgTable(db);
        createPoemTable(db);
        createReleaseTable(db);
        createReplyTable(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 2 to 3 does anything. It creates the eight tables onCreate
        // builds besides image and small_video, and leaves those two tables and their rows
        // untouched. Any other pair of versions leaves the schema as it was.
        if (oldVersion == 2 && newVersion == 3) {
            db.execSQL("CREATE TABLE video (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT , " + //_id is used by cursor and its name should be _id.
                    "VIDEO_ID TEXT, " +
                    "USER_ID TEXT, " +
                    "CATEGORY_ID TEXT, " +
                    "URL TEXT, " +
                    "THUMBNAIL_URL TEXT, " +
                    "TITLE TEXT, " +
                    "BODY TEXT, " +
                    "LIKE_NUMBER TEXT, " +
                    "CREATE_TIME TEXT, " +
                    "USER_NAME TEXT, " +
                    "ALREADY_LIKE" + " TEXT, " +
                    "REPLY_NUMBER" + " TEXT);");

            db.execSQL("CREATE TABLE video_reply (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT , " + //_id is used by cursor and its name should be _id.
                    "REPLY_ID TEXT, " +
                    "USER_ID TEXT, " +
                    "USER_NAME TEXT, " +
                    "VIDEO_ID TEXT, " +
                    "TIME" + " TEXT, " +
                    "REPLY" + " TEXT);");

            createPoetTable(db);
            createMsgTable(db);
            createNewMsgTable(db);
            createPoemTable(db);
            createReleaseTable(db);
            createReplyTable(db);
        }
    }

    /**
     * selections is used as the whole WHERE clause and orderBy as the whole ORDER BY, both
     * inserted as raw SQL. Passing null returns every row in storage order.
     */
    public Cursor getAllSmallVideo(String selections, String orderBy){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(SMALL_VIDEO_TABLE_NAME, null, selections,
                null, null, null, orderBy);
        return cursor;
    }

    /**
     * Same contract as getAllSmallVideo, but on the image table. The caller owns the returned
     * cursor and must close it.
     */
    public Cursor getAllImage(String selections, String orderBy){
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(IMAGE_TABLE_NAME, null, selections,
                null, null, null, orderBy);
        return cursor;
    }


    public Cursor getVideoCursor(String selections) {
        SQLiteDatabase db = getReadableDatabase();
        // Multiplying by 1 makes SQLite compare VIDEO_ID as a number, not as text. With ids "9"
        // and "10", text order DESC gives 9 then 10, while this gives 10 then 9, so the highest id
        // comes first.
        Cursor cursor = db.query("video", null, selections,
                null, null, null, "(VIDEO_ID*1) DESC");
        return cursor;
    }

    public Cursor getVideoReplyCursor(String selections) {
        SQLiteDatabase db = getReadableDatabase();
        // Same numeric trick as getVideoCursor, applied to REPLY_ID, so the newest-numbered
        // replies come first.
        Cursor cursor = db.query("video_reply", null, selections,
                null, null, null, "(REPLY_ID*1) DESC");
        return cursor;
    }

    /**
     * Inserts without any duplicate check, so the same file added twice gives two rows.
     * SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
     */
    public long insertImage(File f){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CN_FILE_NAME, f.getName());
        cv.put(CN_FILE_PATH, f.getAbsolutePath());
        cv.put(CN_FILE_SIZE, SpeedUtil.bytes2kb(f.length()));
        // If the file does not exist, File.lastModified and File.length both return 0. The row
        // then records the epoch formatted by Cst.mDateFormat and the size computed from 0 bytes.
        cv.put(CN_FILE_TIME, Cst.mDateFormat.format(new Date(f.lastModified())));
        return db.insert(IMAGE_TABLE_NAME, null, cv);
    }


    public long insertImageIfNotExist(File f){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CN_FILE_NAME, f.getName());
        cv.put(CN_FILE_PATH, f.getAbsolutePath());
        cv.put(CN_FILE_SIZE, SpeedUtil.bytes2kb(f.length()));
        cv.put(CN_FILE_TIME, Cst.mDateFormat.format(new Date(f.lastModified())));
        // A file counts as already listed only when both name and absolute path match. A renamed
        // file at a new path is therefore treated as new.
        Cursor c = db.query(IMAGE_TABLE_NAME,
                new String[]{CN_FILE_NAME}, CN_FILE_NAME + "=? AND " + CN_FILE_PATH + "=?",
                new String[]{f.getName(), f.getAbsolutePath()}, null, null, null);
        int len = c.getCount();
        c.close();
        // Returning 0 keeps three outcomes apart: 0 means the row was already there, -1 means the
        // insert failed, and any other value is the new row id.
        if(len > 0){
            return 0;
        }else{
            return db.insert(IMAGE_TABLE_NAME, null, cv);
        }
    }

    /**
     * An existing row is overwritten with the new values. The method then returns 0, which
     * callers cannot tell apart from "nothing written".
     */
    public long insertOrUpdateVideo(Video v){
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("VIDEO_ID", v.mId);
        cv.put("USER_ID", v.mUserId);
        cv.put("CATEGORY_ID", v.mCategoryId);
        cv.put("URL", v.mUrl);
        cv.put("THUMBNAIL_URL", v.mThumbnailUrl);
        cv.put("BODY", v.mBody);
        cv.put("TITLE", v.mTitle);
        cv.put("LIKE_NUMBER", v.mLikeNumber);
        cv.put("REPLY_NUMBER", v.mReplyNumber);
        cv.put("CREATE_TIME", v.mUploadTime);
        cv.put("USER_NAME", v.mUploadUser);
        cv.put("ALREADY_LIKE", v.mAlreadyLike);

        // The update rewrites every column, VIDEO_ID included, on all rows whose VIDEO_ID text
        // equals String.valueOf(v.mId). If there are duplicate rows, all of them are overwritten.
        int ret = db.update("video", cv, "VIDEO_ID=?", new String[]{String.valueOf(v.mId)});
        if (ret > 0){
            Log.d("==>", "already exist v.mId :" + v.mId);
            return 0;
        }else{
            return db.insert("video", null, cv);
        }
    }

    /**
     * Same update-then-insert pattern as insertOrUpdateVideo, keyed on REPLY_ID. It returns 0 when
     * an existing reply was overwritten, and otherwise the insert result.
     */
    public long insertOrUpdateVideoReply(VideoReply r) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("VIDEO_ID", r.mVideoId);
        cv.put("REPLY_ID", r.mId);
        cv.put("REPLY", r.mReply);
        cv.put("USER_ID", r.mUserId);
        cv.put("USER_NAME", r.mUserName);
        cv.put("TIME", r.mCreateTime);

        int ret = db.update("video_reply", cv, "REPLY_ID=?", new String[]{String.valueOf(r.mId)});
        if (ret > 0) {
            Log.d("==>", "already exist r.mId :" + r.mId);
            return 0;
        } else {
            return db.insert("video_reply", null, cv);
        }
    }

    /**
     * The small_video counterpart of insertImage. It does not check for duplicates and returns the
     * row id or -1.
     */
    public long insertSmallVideo(File f){
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CN_FILE_NAME, f.getName());
        cv.put(CN_FILE_PATH, f.getAbsolutePath());
        cv.put(CN_FILE_SIZE, SpeedUtil.bytes2kb(f.length()));
        cv.put(CN_FILE_TIME, Cst.mDateFormat.format(new Date(f.lastModified())));
        return db.insert(SMALL_VIDEO_TABLE_NAME, null, cv);
    }

    /**
     * Same dedupe rule as insertImageIfNotExist, applied to small_video: a name-and-path match
     * returns 0 without writing.
     */
    public long insertSmallVideoIfNotExist(File f){
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CN_FILE_NAME, f.getName());
        cv.put(CN_FILE_PATH, f.getAbsolutePath());
        cv.put(CN_FILE_SIZE, SpeedUtil.bytes2kb(f.length()));
        cv.put(CN_FILE_TIME, Cst.mDateFormat.format(new Date(f.lastModified())));
        Cursor c = db.query(SMALL_VIDEO_TABLE_NAME,
                new String[]{CN_FILE_NAME}, CN_FILE_NAME + "=? AND " + CN_FILE_PATH + "=?",
                new String[]{f.getName(), f.getAbsolutePath()}, null, null, null);
        int len = c.getCount();
        c.close();
        if(len > 0){
            return 0;
        }else{
            return db.insert(SMALL_VIDEO_TABLE_NAME, null, cv);
        }
    }

    /**
     * Moves a file's record to its new name and path. It runs against both file tables, because
     * the caller does not say which one holds the old path. The size and time columns keep their
     * old values.
     */
    public void updateFileName(String oldPaht, File newFile){
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(CN_FILE_NAME, newFile.getName());
        cv.put(CN_FILE_PATH, newFile.getAbsolutePath());
        db.update(SMALL_VIDEO_TABLE_NAME, cv,
                CN_FILE_PATH + "=?", new String[]{String.valueOf(oldPaht)});
        db.update(IMAGE_TABLE_NAME, cv,
                CN_FILE_PATH + "=?", new String[]{String.valueOf(oldPaht)});
    }

    /**
     * Runs the delete against both file tables and drops both row counts. The caller cannot tell
     * whether any row was removed.
     */
    public void deleteFileByPath(String path){
        deleteImageByPath(path);
        deleteSmallVideoByPath(path);
    }

    public long deleteImageByPath(String path){
        SQLiteDatabase db = getReadableDatabase();
        String where = CN_FILE_PATH + "=?";
        return db.delete(IMAGE_TABLE_NAME, where, new String[]{String.valueOf(path)});
    }

    public long deleteSmallVideoByPath(String path){
        SQLiteDatabase db = getReadableDatabase();
        String where = CN_FILE_PATH + "=?";
        return db.delete(SMALL_VIDEO_TABLE_NAME, where, new String[]{String.valueOf(path)});
    }

    /**
     * A null WHERE deletes every row. The return value is the number of rows removed.
     */
    public long deleteAllImage(){
        SQLiteDatabase db = getReadableDatabase();
        String where = null;
        return db.delete(IMAGE_TABLE_NAME, where, null);
    }

    public long deleteAllSmallVideo(){
        SQLiteDatabase db = getReadableDatabase();
        String where = null;
        return db.delete(SMALL_VIDEO_TABLE_NAME, where, null);
    }


    /**
     * Each table name is the same text as its constant's name, so SQL and logs show these literal
     * strings as table names.
     */
    private static final String NEW_MSG_TABLE_NAME = "NEW_MSG_TABLE_NAME";
    private static final String POET_TABLE_NAME = "POET_TABLE_NAME";
    private static final String MSG_TABLE_NAME = "MSG_TABLE_NAME";
    private static final String POEM_TABLE_NAME = "POEM_TABLE_NAME";
    private static final String POEM_REPLY_TABLE_NAME = "POEM_REPLY_TABLE_NAME";
    private static final String RELEASE_TABLE_NAME = "RELEASE_TABLE_NAME";


    /**
     * pid is not declared UNIQUE. insertOrUpdatePoem keeps one row per pid by updating first, but
     * insertPoem can add a second row with the same pid.
     */
    void createPoemTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + POEM_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "rid" + " INTEGER," + // release id
                "rt_s" + " TEXT," + // release time in string
                "pid" + " INTEGER," + // poem id
                "gid" + " INTEGER," + // group id
                "cid" + " INTEGER," + // category id
                "poet_id" + " INTEGER," +
                "poet_name" + " TEXT," +
                "title" + " TEXT," +
                "body" + " TEXT," +
                "note" + " TEXT," +
                "type" + " TEXT," + // poem type
                "age" + " TEXT," + // poem age
                "wurl" + " TEXT," + // poet url
                "time" + " TEXT," + // modify time in string, not default create time
                "like_n" + " INTEGER," + // poem like number
                "reply_n" + " INTEGER," + // poem reply number
                "created" + " INTEGER," + // time the poem store in db(insert into db), not time when poem create.
                "modified" + " INTEGER);");
    }


    /**
     * Rows are matched by reply_id in insertOrUpdateReply, grouped by pid in getHotestReply and
     * deleteReplyByPoemId, and ranked by like_n.
     */
    void createReplyTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + POEM_REPLY_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "pid" + " INTEGER," + // poem id
                "reply_id" + " INTEGER," + // reply id
                "visible" + " INTEGER," + // visible or not
                "like_n" + " INTEGER," + // reply like number
                "reply_time" + " TEXT," + // create time in string
                "content" + " TEXT," + // reply content, text in string
                "user_name" + " TEXT," + // reply user name, user screen name
                "aid" + " TEXT," + // user's id
                "user_mail" + " TEXT);"); // user mail
    }

    /**
     * rid is the key used by insertOrUpdateRelease. The values -1, 0 and -2 get fixed places in
     * getReleaseCursor's ordering.
     */
    void createReleaseTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + RELEASE_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "rid" + " INTEGER," + // release id
                "rt_s" + " TEXT," + // create time in string
                "img" + " TEXT," + // release images
                "poem_n" + " INTEGER," + // release poem number
                "reply_n" + " INTEGER," + // release reply number
                "like_n" + " INTEGER," + // release like number
                "created" + " INTEGER," + // create time in long
                "modified" + " INTEGER," + // modify time in long
                "release_note" + " TEXT);"); // release content
    }

    /**
     * id is the lookup key in insertOrUpdatePoet, which writes it only when inserting a new row.
     */
    void createPoetTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + POET_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "id" + " INTEGER," +
                "ln" + " TEXT," +
                "pn" + " TEXT," +
                "ps" + " TEXT," +
                "pu" + " TEXT," +
                "na" + " TEXT);");
    }

    /**
     * Holds one row per message, keyed by id in insertOrUpdateMsg. ti is TEXT, so "ti asc" in
     * getMsgCursor orders by string comparison.
     */
    void createMsgTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + MSG_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "id INTEGER," +
                "t TEXT," +
                "fr TEXT," + // from
                "mto TEXT," + // msgToId
                "ti TEXT," + // time
                "na TEXT," + // sender name
                "tna TEXT," + // receiver name
                "ir TEXT);"); //is_read
    }

    /**
     * Has the same columns as MSG_TABLE_NAME, but insertOrUpdateMsg keeps at most one row per pair
     * of users here, in either direction. ir is set to "1" by updateNewMsgIsRead.
     */
    void createNewMsgTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE " + NEW_MSG_TABLE_NAME + " (" +
                "_id INTEGER PRIMARY KEY," +
                "id INTEGER," +
                "t TEXT," +
                "fr TEXT," +
                "mto TEXT," +
                "ti TEXT," +
                "na TEXT," +
                "tna TEXT," +
                "ir TEXT);"); //is_read
    }

    /**
     * Returns every poem in storage order, with no filter and no sort.
     */
    public Cursor getCursor() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(POEM_TABLE_NAME, null, null, null, null, null, null);
        return cursor;
    }


    public Cursor getCursor(String selections) {
        SQLiteDatabase db= this.getReadableDatabase();
        Cursor cursor = db.query(POEM_TABLE_NAME, null, selections, null, null, null, null);
        return cursor;
    }

    public Cursor getReleaseCursor(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Rows are sorted first into buckets and then by rid descending inside each bucket. With
        // rids 5, -2, 0, 12 and -1, the result is -1, 0, -2, 12, 5: the three special values come
        // first in that fixed order, then all other releases from the highest rid down.
        Cursor cursor = db.query(RELEASE_TABLE_NAME, null, null, null, null, null,
                "CASE rid WHEN -1 THEN 0 WHEN 0 THEN 1 WHEN -2 THEN 2 ELSE 3 END" + ", rid" + " DESC");
        return cursor;
    }

    public Cursor getPoemCursor(){
        SQLiteDatabase db = this.getReadableDatabase();
        // pid is INTEGER, so ASC is numeric order.
        Cursor cursor = db.query(POEM_TABLE_NAME, null, null, null, null, null, "pid" + " ASC");
        return cursor;
    }

    public Cursor getPoetCursor(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(POET_TABLE_NAME, null, null, null, null, null, null);
        return cursor;
    }

    public Cursor getPoemCursor(String selections){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(POEM_TABLE_NAME, null, selections, null, null, null, "pid" + " ASC");
        return cursor;
    }

    /**
     * Both arguments are raw SQL fragments. A null orderBy leaves the order to SQLite.
     */
    public Cursor getPoemCursor(String selections, String orderBy){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(POEM_TABLE_NAME, null, selections, null, null, null, orderBy);
        return cursor;
    }

    public Cursor getMsgCursor(String selections){
        SQLiteDatabase db = this.getReadableDatabase();
        // ti is TEXT, so the order is chronological only if every stored time string sorts the
        // same way as the time it stands for.
        Cursor cursor = db.query(MSG_TABLE_NAME, null, selections, null,null, null, "ti asc");
        return cursor;
    }


    public Cursor getNewMsgCursor(String selections){
        SQLiteDatabase db = this.getReadableDatabase();
        // Sorts by ir as text first, so any value that sorts below "1" comes before the rows
        // updateNewMsgIsRead has marked "1". Within each group, the largest ti string comes first.
        Cursor cursor = db.query(NEW_MSG_TABLE_NAME, null, selections, null,null, null, "ir asc" + ",ti desc");
        return cursor;
    }

    public Cursor getReplyCursor(){
        SQLiteDatabase db = this.getReadableDatabase();
        // reply_id is INTEGER, so DESC puts the highest id first.
        Cursor cursor = db.query(POEM_REPLY_TABLE_NAME, null, null, null, null, null, "reply_id" + " DESC");
        return cursor;
    }

    public Cursor getReplyCursor(String selections){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(POEM_REPLY_TABLE_NAME, null, selections, null, null, null, "reply_id" + " DESC");
        return cursor;
    }

    /**
     * Drops a table named notes if it exists. Neither onCreate nor onUpgrade creates a table with
     * that name.
     */
    public void dropTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + "notes");
    }

    public Reply getHotestReply(int position, long pid){
        Reply r = null;
        SQLiteDatabase db = this.getReadableDatabase();
        final Cursor c = db.query(POEM_REPLY_TABLE_NAME, null,
                "pid" + " = " + pid, null, null, null, "like_n DESC" + " LIMIT " + position + ", " + (position+1));
        if(c.moveToFirst()) {
            final int replyIdColumnIndex = c.getColumnIndex("reply_id");
            final int poemIdColumnIndex = c.getColumnIndex("pid");
            final int visibleColumnIndex = c.getColumnIndex("visible");
            final int likeColumnIndex = c.getColumnIndex("like_n");
            final int timeColumnIndex = c.getColumnIndex("reply_time");
            final int bodyColumnIndex = c.getColumnIndex("content");
            final int userNameColumnIndex = c.getColumnIndex("user_name");


            // Only seven columns are copied. aid and user_mail are left out of the returned Reply.
            r = new Reply();
            r.mReplyId = c.getInt(replyIdColumnIndex);
            r.mReplyPoemId = c.getInt(poemIdColumnIndex);
            r.mVisible = c.getInt(visibleColumnIndex);
            r.mLikeNumber = c.getInt(likeColumnIndex);
            r.mReplyTime = c.getString(timeColumnIndex);
            r.mReplyBody = c.getString(bodyColumnIndex);
            r.mReplyUserName = c.getString(userNameColumnIndex);
        }
        c.close();
        return r;
    }


    /**
     * Reads only the first row matching pid and returns null when there is none. If several rows
     * share the pid, the one SQLite returns first wins. The created, modified and time columns are
     * not copied.
     */
    public Poem getPoemInfoByPid(long pid){
        Poem p = null;
        final Cursor c = getCursor("pid=" + pid);
        if (c.moveToFirst()) {
            Log.d(TAG, "count :" + c.getCount());
            final int ridColumnIndex = c.getColumnIndex("rid");
            final int rtsColumnIndex = c.getColumnIndex("rt_s");
            final int pidColumnIndex = c.getColumnIndex("pid");
            final int poetIdColumnIndex = c.getColumnIndex("poet_id");
            final int poetNameColumnIndex = c.getColumnIndex("poet_name");
            final int gidColumnIndex = c.getColumnIndex("gid");
            final int cidColumnIndex = c.getColumnIndex("cid");
            final int titleColumnIndex = c.getColumnIndex("title");
            final int bodyColumnIndex = c.getColumnIndex("body");
            final int noteColumnIndex = c.getColumnIndex("note");
            final int typeColumnIndex = c.getColumnIndex("type");
            final int ageColumnIndex = c.getColumnIndex("age");
            final int urlColumnIndex = c.getColumnIndex("wurl");
            final int likeColumnIndex = c.getColumnIndex("like_n");
            final int replyColumnIndex = c.getColumnIndex("reply_n");

            p = new Poem();
            p.mReleaseId = c.getInt(ridColumnIndex);
            p.mReleaseTimeInString = c.getString(rtsColumnIndex);
            p.mPoemId = c.getInt(pidColumnIndex);
            p.mPoetName = c.getString(poetNameColumnIndex);
            p.mPoetId = c.getInt(poetIdColumnIndex);
            p.mGroupId = c.getInt(gidColumnIndex);
            p.mCategoryId = c.getInt(cidColumnIndex);
            p.mPoemTitle = c.getString(titleColumnIndex);
            p.mPoemBody = c.getString(bodyColumnIndex);
            p.mPoemNote = c.getString(noteColumnIndex);
            p.mPoemType = c.getString(typeColumnIndex);
            p.mPoemAge = c.getString(ageColumnIndex);
            p.mPoetUrl = c.getString(urlColumnIndex);
            p.mLikeNumber = c.getInt(likeColumnIndex);
            p.mReplyNumber = c.getInt(replyColumnIndex);
        }
        c.close();
        return p;
    }



    //delete part
    public long deleteAllRelease(){
        // Removes every release row, whatever its rid. The return value is the row count.
        SQLiteDatabase db = getWritableDatabase();
        String where = null;
        return db.delete(RELEASE_TABLE_NAME, where, null);
    }

    public long deletePoemByReleaseId(String release_id){
        SQLiteDatabase db = getWritableDatabase();
        String where = "rid" + "=?";
        // Concatenating with "" turns a null id into "null", which matches no integer rid, so
        // nothing is deleted.
        String[] whereValue = {""+release_id};
        return db.delete(POEM_TABLE_NAME, where, whereValue);
    }

    /**
     * Removes the user's messages in both directions: first those sent to uid, then those sent
     * from uid.
     */
    public long deleteMsgByUserId(String uid){
        SQLiteDatabase db = getWritableDatabase();
        db.delete(MSG_TABLE_NAME, "mto" + "=?", new String[]{String.valueOf(uid)});
        db.delete(MSG_TABLE_NAME, "fr" + "=?", new String[]{String.valueOf(uid)});
        // Returns 1 whatever the two deletes removed, even when both removed nothing.
        return 1;
    }

    public long deleteAllPoet(){
        SQLiteDatabase db = getWritableDatabase();
        String where =null;
        return db.delete(POET_TABLE_NAME, where, null);
    }

    public long deleteReplyByPoemId(String poem_id){
        SQLiteDatabase db = getWritableDatabase();
        String where = "pid" + "=?";
        String[] whereValue = {"" + poem_id};
        return db.delete(POEM_REPLY_TABLE_NAME, where, whereValue);
    }

    public long deleteAllInternetPoem(){
        SQLiteDatabase db = getWritableDatabase();
        String where = "gid" + "=?";
        // The value is bound as text, but the gid column has INTEGER affinity, so SQLite compares
        // it numerically. The call removes every poem whose gid is 39.
        String[] whereValue = {"39"};
        return db.delete(POEM_TABLE_NAME, where, whereValue);
    }

    /**
     * Deletes every poem whose poet_id equals uid, across all releases.
     */
    public long deleteAllMyPoem(String uid){
        SQLiteDatabase db = getWritableDatabase();
        String where = "poet_id" + "=?";
        String[] whereValue = {uid};
        return db.delete(POEM_TABLE_NAME, where, whereValue);
    }

    /**
     * Always inserts, with no check on pid, and leaves the time column unset. Returns -1 for a
     * null poem; otherwise it returns the insert result.
     */
    public long insertPoem(Poem poem){
        if (poem == null) return -1;
        ContentValues cv = new ContentValues();
        cv.put("rid", poem.mReleaseId);
        cv.put("rt_s", poem.mReleaseTimeInString);
        cv.put("pid", poem.mPoemId);
        cv.put("gid", poem.mGroupId);
        cv.put("cid", poem.mCategoryId);
        cv.put("title", poem.mPoemTitle);
        cv.put("body", poem.mPoemBody);
        cv.put("note", poem.mPoemNote);
        cv.put("type", poem.mPoemType);
        cv.put("age", poem.mPoemAge);
        cv.put("wurl", poem.mPoetUrl);
        cv.put("poet_id", poem.mPoetId);
        cv.put("poet_name", poem.mPoetName);
        cv.put("like_n", poem.mLikeNumber);
        cv.put("reply_n", poem.mReplyNumber);
        cv.put("created", System.currentTimeMillis());
        cv.put("modified", System.currentTimeMillis());
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert(POEM_TABLE_NAME, null, cv);
    }

    //insert's part
    public long insertOrUpdateRelease(Release rel){
        // Returns -1 for null. It returns the number of rows updated when rid already exists, and
        // otherwise the new row id, so callers cannot tell from the value alone which path ran.
        if (rel == null) return -1;
        ContentValues cv = new ContentValues();
        cv.put("rid", rel.mReleaseId);
        cv.put("release_note", rel.mReleaseNote);
        cv.put("rt_s", rel.mReleaseTimeInString);
        cv.put("poem_n", rel.mPoemNumber);
        cv.put("reply_n", rel.mReplyNumber);
        cv.put("like_n", rel.mLikeNumber);
        cv.put("img", rel.mImageName);
        // Both timestamps are set to the current time on every call. On the update path this also
        // overwrites created.
        cv.put("created", System.currentTimeMillis());
        cv.put("modified", System.currentTimeMillis());

        SQLiteDatabase db = this.getWritableDatabase();
        long ret = db.update(RELEASE_TABLE_NAME, cv, "rid" + " = ?", new String[]{String.valueOf(rel.mReleaseId)});
        Log.d(TAG, "RET:" + ret);
        if (ret > 0){
            return ret;
        }else{
            return db.insert(RELEASE_TABLE_NAME, null, cv);
        }
    }

    public long insertOrUpdatePoem(Poem poem){
        if (poem == null) return -1;
        Log.d(TAG, "poem.mReleaseId:" + poem.mReleaseId);
        ContentValues cv = new ContentValues();
        cv.put("rid", poem.mReleaseId);
        cv.put("rt_s", poem.mReleaseTimeInString);
        cv.put("pid", poem.mPoemId);
        cv.put("gid", poem.mGroupId);
        cv.put("cid", poem.mCategoryId);
        cv.put("poet_id", poem.mPoetId);
        cv.put("poet_name", poem.mPoetName);
        cv.put("title", poem.mPoemTitle);
        cv.put("body", poem.mPoemBody);
        cv.put("type", poem.mPoemType);
        cv.put("age", poem.mPoemAge);
        cv.put("wurl", poem.mPoetUrl);
        cv.put("note", poem.mPoemNote);
        cv.put("like_n", poem.mLikeNumber);
        cv.put("reply_n", poem.mReplyNumber);
        cv.put("created", System.currentTimeMillis());
        cv.put("modified", System.currentTimeMillis());
        cv.put("time", poem.mModifyTime);

        SQLiteDatabase db = this.getWritableDatabase();
        // Keyed on pid. Every matching row gets all columns, created and modified included, reset
        // to this call's values. The return rule is the same as insertOrUpdateRelease.
        long ret = db.update(POEM_TABLE_NAME, cv, "pid" + " = ?", new String[]{String.valueOf(poem.mPoemId)});
        Log.d(TAG, "RET:" + ret);
        if (ret > 0){
            return ret;
        }else{
            return db.insert(POEM_TABLE_NAME, null, cv);
        }

    }

    public long insertOrUpdateReply(Reply reply){
        if (reply == null) return -1;
        Log.d(TAG, "mReplyBody:" + reply.mReplyBody);
        ContentValues cv = new ContentValues();
        cv.put("pid", reply.mReplyPoemId);
        cv.put("content", reply.mReplyBody);
        cv.put("reply_id", reply.mReplyId);
        cv.put("reply_time", reply.mReplyTime);
        cv.put("visible", reply.mVisible);
        cv.put("like_n", reply.mLikeNumber);
        cv.put("user_name", reply.mReplyUserName);
        cv.put("aid", reply.mReplyUserId);
        cv.put("user_mail", reply.mReplyUserMail);
        SQLiteDatabase db = this.getWritableDatabase();
        // Keyed on reply_id. It returns the update count when the reply exists, and the new row id
        // otherwise.
        long ret = db.update(POEM_REPLY_TABLE_NAME, cv, "reply_id" + " = ?", new String[]{String.valueOf(reply.mReplyId)});
        Log.d(TAG, "RET:" + ret);
        if (ret > 0){
            return ret;
        }else{
            return db.insert(POEM_REPLY_TABLE_NAME, null, cv);
        }

    }

    public long insertOrUpdatePoet(Poet poet){
        if (poet == null) return -1;
        Log.d(TAG, "name:" + poet.mPoetName);
        ContentValues cv = new ContentValues();
        cv.put("na", poet.mPoetName);
        cv.put("ps", poet.mPoetSign);
        cv.put("pu", poet.mPoetUrl);
        cv.put("ln", poet.mPoetLikeNumber);
        cv.put("pn", poet.mPoetPoemNumber);
        SQLiteDatabase db = this.getWritableDatabase();
        // The update does not include id, because id is the match key and already equals mPoetId
        // on every matched row.
        long ret = db.update(POET_TABLE_NAME, cv, "id" + " = ?", new String[]{String.valueOf(poet.mPoetId)});
        Log.d(TAG, "RET:" + ret);
        if (ret > 0){
            return ret;
        }else{
            // id is added only for an insert, so the new row can be found by the next update. The
            // ContentValues object is reused from the failed update, so the other five columns are
            // already in it.
            cv.put("id", poet.mPoetId);
            return db.insert(POET_TABLE_NAME, null, cv);
        }
    }

    /**
     * Marks every NEW_MSG_TABLE_NAME row whose sender is from by setting ir to "1". Returns the
     * number of rows changed, or -1 for a null sender.
     */
    public long updateNewMsgIsRead(String from) {
        if (from == null) return -1;
        Log.d(TAG, "from:" + from);
        ContentValues cv = new ContentValues();
        cv.put("ir", "1");
        SQLiteDatabase db = this.getWritableDatabase();
        long ret = db.update(NEW_MSG_TABLE_NAME, cv, "fr" + " = ?", new String[]{from});
        Log.d(TAG, "RET:" + ret);
        return ret;
    }

    /**
     * notice_only must not be null, since equals is called on it. "1" routes the message to the
     * one-row-per-conversation table. Any other value stores it in MSG_TABLE_NAME, keyed by
     * message id.
     */
    public long insertOrUpdateMsg(Msg msg, String notice_only){
        if (msg == null) return -1;
        Log.d(TAG, "mMsgId:" + msg.mMsgId);
        String table = MSG_TABLE_NAME;
        String selections = "id" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(msg.mMsgId)};
        ContentValues cv = new ContentValues();
        cv.put("t", msg.mMsgText);
        cv.put("fr", msg.mMsgFromId);
        cv.put("na", msg.mMsgFromName);
        cv.put("tna", msg.mMsgToName);
        cv.put("mto", msg.mMsgToId);
        cv.put("ti", msg.mMsgTime);
        cv.put("ir", msg.mMsgIsRead);

        SQLiteDatabase db = this.getReadableDatabase();
        long ret = 0;
        if (notice_only.equals("1")) {
            table = NEW_MSG_TABLE_NAME;
            // The four arguments are from, to, from, to. The first clause matches fr=from and
            // mto=to, and the second matches mto=from and fr=to, so one row serves both directions
            // of a conversation.
            selections = "(fr" + " = ? AND mto = ?) OR (mto = ? AND " + "fr = ?)";
            selectionArgs = new String[]{String.valueOf(msg.mMsgFromId), String.valueOf(msg.mMsgToId),
                    String.valueOf(msg.mMsgFromId), String.valueOf(msg.mMsgToId)};
            Cursor cursor = db.query(NEW_MSG_TABLE_NAME, null, selections, selectionArgs, null, null, null);
            int count = cursor.getCount();
            cursor.close();
            if (count > 0) {
                // When a row already exists, it is overwritten only if its ti sorts before the
                // incoming time. If the stored message is as new or newer, nothing matches and ret
                // stays 0. The update path does not change the row's id column.
                selections = "(fr" + " = ? AND mto = ? AND ti < ?) OR (mto = ? AND "
                        + "fr = ? AND ti < ?)";
                selectionArgs = new String[]{String.valueOf(msg.mMsgFromId), String.valueOf(msg.mMsgToId),
                        String.valueOf(msg.mMsgTime), String.valueOf(msg.mMsgFromId),
                        String.valueOf(msg.mMsgToId), String.valueOf(msg.mMsgTime)};
                ret = db.update(table, cv, selections, selectionArgs);
            }
            else {
                // The first message of a conversation is inserted with its id. ret becomes the new
                // row id, or -1 on failure.
                cv.put("id", msg.mMsgId);
                ret = db.insert(table, null, cv);
            }
        }
        else {
            // Ordinary messages are matched by id. An existing row is overwritten and the update
            // count returned, and otherwise the message is inserted with its id and the new row id
            // returned.
            ret = db.update(table, cv, selections, selectionArgs);
            Log.d(TAG, "RET:" + ret);
            if (ret > 0) {
                return ret;
            } else {
                cv.put("id", msg.mMsgId);
                ret = db.insert(table, null, cv);
                return ret;
            }
        }
        return ret;
    }
}
