package com.talmelia.hospital.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员头像缓存（SQLite）
 * <p/>
 * 表img_cache：img_memb 会员编号，img_time 缓存时间（毫秒），img_file 头像数据（文本）
 */
public class ImageCacheDao {
    /**
     * DB_VERSION 1 creates the table in onCreate. onUpgrade does nothing, so raising the version
     * keeps the existing table as it is.
     */
    private static final String DB_NAME = "hospital.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "img_cache";

    private Context context;
    private DbHelper dbHelper;

    /**
     * 只保存Context，数据库在每次使用时打开、用完关闭（Activity的字段初始化时也可创建）
     */
    public ImageCacheDao(Context context) {
        // No database is opened here. That makes construction cheap, even during field
        // initialization.
        this.context = context;
    }

    /**
     * The application context is used so the helper does not hold on to an Activity. The helper is
     * created once and reopened on each call.
     */
    private SQLiteDatabase getDatabase() {
        if (dbHelper == null) {
            dbHelper = new DbHelper(context.getApplicationContext());
        }
        return dbHelper.getWritableDatabase();
    }

    /**
     * 是否已缓存该会员的头像
     */
    public boolean hasImage(String membId) {
        // The member ID is bound as a parameter rather than concatenated, so quotes in it cannot
        // change the query.
        Cursor cursor = getDatabase().rawQuery("SELECT img_memb FROM " + TABLE + " WHERE img_memb = ?",
                new String[]{membId});
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
            // Every method closes the helper after each use. A caller therefore never holds an
            // open database between calls.
            dbHelper.close();
        }
    }

    /**
     * 新增一条头像缓存，键为img_memb、img_time、img_file
     */
    public void insert(Map<String, ?> values) {
        ContentValues row = new ContentValues();
        row.put("img_memb", (String) values.get("img_memb"));
        row.put("img_time", (String) values.get("img_time"));
        row.put("img_file", (String) values.get("img_file"));
        getDatabase().insert(TABLE, null, row);
        dbHelper.close();
    }

    /**
     * 更新该会员的头像及缓存时间
     */
    public void updateImage(String membId, String imgFile) {
        ContentValues row = new ContentValues();
        // The time is stored as text holding epoch milliseconds, for example "1500000000000".
        row.put("img_time", System.currentTimeMillis() + "");
        row.put("img_file", imgFile);
        getDatabase().update(TABLE, row, "img_memb = ?", new String[]{membId});
        dbHelper.close();
    }

    /**
     * 取该会员缓存的头像，没有时返回null
     */
    public String getImage(String membId) {
        Cursor cursor = getDatabase().rawQuery("SELECT img_file FROM " + TABLE + " WHERE img_memb = ?",
                new String[]{membId});
        try {
            // A member with no cached row gives null. If several rows exist, the first row
            // returned is used.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
            dbHelper.close();
        }
    }

    /**
     * 保存头像：已缓存时更新，否则新增
     */
    public void saveImage(String membId, String imgFile) {
        // The table has no unique constraint on img_memb, so this check is what keeps normally one
        // row per member. The check and the write each open and close the database separately.
        if (hasImage(membId)) {
            updateImage(membId, imgFile);
        } else {
            Map<String, String> values = new HashMap<String, String>();
            values.put("img_memb", membId);
            values.put("img_time", System.currentTimeMillis() + "");
            values.put("img_file", imgFile);
            insert(values);
        }
    }

    private static class DbHelper extends SQLiteOpenHelper {

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, img_memb TEXT, img_time TEXT, img_file TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
