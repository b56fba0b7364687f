/*
 * Stores a viewer's annotations, bookmarks and lecture progress in one SQLite database, reached
 * through a single shared helper that lives from getInstance until release. Each public data
 * method is synchronized on that helper. Once its input checks pass, it opens the database through
 * getWritableDatabase or getReadableDatabase, runs one statement or query, and closes the database
 * before returning, so the next call reopens it. The first open of a new database file runs
 * onCreate, which builds the three tables and their indexes. Most lookups filter on the text key
 * column that each table carries, while annotations can also be reached by their own id and
 * progress rows by seq.
 */
package udk.android.visangviewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import udk.android.reader.pdf.Bookmark;

/**
 * Extends SQLiteOpenHelper so the framework creates the schema on first open. The private
 * constructor makes getInstance the only way to obtain a helper.
 */
public class DBHelper extends SQLiteOpenHelper {
    
    //================================================================================
    // Static fields
    //================================================================================
    
    private static DBHelper instance;
    
    //================================================================================
    // Constants
    //================================================================================
    
    private static final String DATABASE_NAME = "visang.db";
    /**
     * Stored in the database file; SQLiteOpenHelper runs onUpgrade only when this value is raised
     * above the stored one, and onCreate when the file is new.
     */
    private static final int    DATABASE_VERSION = 1;
 
    /**
     * Column names of the ANNOTATION table. The id is a caller-supplied text primary key, and xfdf
     * holds the annotation text as a blob of bytes.
     */
    public static final String ANNOTATION_TABLE_NAME = "ANNOTATION";
    public static final String ANNOTATION_ID = "id";
    public static final String ANNOTATION_KEY = "key";
    public static final String ANNOTATION_TYPE = "type";
    public static final String ANNOTATION_CUSTOM_TYPE = "custom_type";
    public static final String ANNOTATION_PAGE = "page";
    public static final String ANNOTATION_XFDF = "xfdf";
    
    /**
     * Column names of the BOOKMARK table. SQLite assigns seq, and no constraint stops several rows
     * from sharing the same key and page.
     */
    public static final String BOOKMARK_TABLE_NAME = "BOOKMARK";
    public static final String BOOKMARK_SEQ = "seq";
    public static final String BOOKMARK_KEY = "key";
    public static final String BOOKMARK_PAGE = "page";
    public static final String BOOKMARK_DESC = "desc";
    public static final String BOOKMARK_DATE = "date";
    
    /**
     * Column names of the LECTURE_PROGRESS table; the methods below pass the class value through
     * parameters named clazz, because class is a reserved word in Java.
     */
    public static final String LECTURE_PROGRESS_TABLE_NAME = "LECTURE_PROGRESS";
    public static final String LECTURE_PROGRESS_SEQ = "seq";
    public static final String LECTURE_PROGRESS_KEY = "key";
    public static final String LECTURE_PROGRESS_GRADE = "grade";
    public static final String LECTURE_PROGRESS_CLASS = "class";
    public static final String LECTURE_PROGRESS_PAGE = "page";
    
    
    //================================================================================
    // Constructor
    //================================================================================
    
    private DBHelper(Context context) {
        // A null cursor factory makes queries return the framework's default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    //================================================================================
    // Override - SQLiteOpenHelper
    //================================================================================
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, on the first getWritableDatabase or
        // getReadableDatabase call. SQLiteOpenHelper wraps it in a transaction, so a failing
        // CREATE leaves no partial schema behind.
        createTable(db); 
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    //================================================================================
    // Public methods : Factory
    //================================================================================
    
    public static synchronized DBHelper getInstance(Context context) {
        // Only the Context from the first call is used; later calls return the same helper and
        // ignore their argument until release() clears it.
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    /**
     * Closes any open database and drops the shared helper, so the next getInstance builds a new
     * one with the Context given at that time.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }
    
    //================================================================================
    // Private methods : Create / Drop table
    //================================================================================
    
    private void createTable(SQLiteDatabase db) {
        // Each table is created before its indexes, because CREATE INDEX fails on a table that
        // does not exist yet. Any execSQL failure throws out of onCreate.
        StringBuilder sb;
        
        // (1) Create ANNOTATION table
        sb = new StringBuilder();
        sb.append("CREATE TABLE " + ANNOTATION_TABLE_NAME + " ( ");
        // Uniqueness of id rests on the callers that choose it; a second row with the same id is
        // rejected by this primary key.
        sb.append(ANNOTATION_ID + " TEXT PRIMARY KEY , ");
        sb.append(ANNOTATION_KEY + " TEXT NOT NULL , ");
        sb.append(ANNOTATION_PAGE + " INTEGER , ");
        sb.append(ANNOTATION_TYPE + " TEXT NOT NULL , ");
        sb.append(ANNOTATION_CUSTOM_TYPE + " TEXT , ");
        sb.append(ANNOTATION_XFDF + " BLOB ");
        sb.append(" ); ");
        db.execSQL(sb.toString());
        
        // (1.1) Create index for ANNOTATION
        sb = new StringBuilder();
        // Index on key serves the key = ? filters in selectAnnotation, selectAnnotationByType,
        // selectAnnotationPageByType and clearAnnotation.
        sb.append("CREATE INDEX annotation_ix01 ON " + ANNOTATION_TABLE_NAME + "(" + ANNOTATION_KEY + ")");
        db.execSQL(sb.toString());
        
        sb = new StringBuilder();
        // Index on type covers the type filter that selectAnnotationByType and
        // selectAnnotationPageByType apply together with key.
        sb.append("CREATE INDEX annotation_ix02 ON " + ANNOTATION_TABLE_NAME + "(" + ANNOTATION_TYPE + ")");
        db.execSQL(sb.toString());
        
        // (2) Create BOOKMARK table
        sb = new StringBuilder();
        sb.append("CREATE TABLE " + BOOKMARK_TABLE_NAME + " ( ");
        // AUTOINCREMENT keeps seq values growing and never hands out the seq of a deleted row
        // again.
        sb.append(BOOKMARK_SEQ + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(BOOKMARK_KEY + " TEXT NOT NULL , ");
        sb.append(BOOKMARK_PAGE + " INTEGER NOT NULL , ");
        sb.append(BOOKMARK_DESC + " TEXT , ");
        sb.append(BOOKMARK_DATE + " TEXT ");
        sb.append(" ); ");
        db.execSQL(sb.toString());
        
        // (2.1) Create index BOOKMARK
        sb = new StringBuilder();
        // Index on key serves selectBookmark, updateBookmark and deleteBookmark, which all filter
        // on key.
        sb.append("CREATE INDEX bookmark_ix01 ON " + BOOKMARK_TABLE_NAME + "(" + BOOKMARK_KEY + ")");
        db.execSQL(sb.toString());
        
        // (3) Create LECTURE_PROGRESS table
        sb = new StringBuilder();
        sb.append("CREATE TABLE " + LECTURE_PROGRESS_TABLE_NAME + " ( ");
        // Assigned seq values start at 1, so deleteLectureProgress(int) can treat 0 or less as
        // naming no row.
        sb.append(LECTURE_PROGRESS_SEQ + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(LECTURE_PROGRESS_KEY + " TEXT NOT NULL , ");
        sb.append(LECTURE_PROGRESS_GRADE + " INTEGER NOT NULL , ");
        sb.append(LECTURE_PROGRESS_CLASS + " INTEGER NOT NULL , ");
        // The column allows NULL, but insertLectureProgress always writes a page of 1 or more.
        sb.append(LECTURE_PROGRESS_PAGE + " INTEGER ");
        sb.append(" ); ");
        db.execSQL(sb.toString());
        
        // (3.1) Create index LECTURE_PROGRESS
        sb = new StringBuilder();
        // Index on key serves the key filters of every lecture progress query except the delete by
        // seq.
        sb.append("CREATE INDEX save_progress_ix01 ON " + LECTURE_PROGRESS_TABLE_NAME + "(" + LECTURE_PROGRESS_KEY + ")");
        db.execSQL(sb.toString());
    }
    
    @SuppressWarnings("unused")
    private void dropAll(SQLiteDatabase db) {
        // IF EXISTS lets this run against a partly created schema without failing; dropping a
        // table also drops its indexes.
        db.execSQL("DROP TABLE IF EXISTS " + ANNOTATION_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + BOOKMARK_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LECTURE_PROGRESS_TABLE_NAME);
    }
    
    //================================================================================
    // Public methods : Annotation
    //================================================================================
    
    public synchronized void insertAnnotation(String id, String key, int page, String type, String xfdf, String customType) {
        // The id, key, type and xfdf must all be non-empty, otherwise nothing is stored and the
        // caller gets no signal. SQLiteDatabase.insert reports a rejected row, such as a duplicate
        // id, by returning -1 rather than throwing, so an existing row with that id stays
        // unchanged.
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(key) || TextUtils.isEmpty(type) || TextUtils.isEmpty(xfdf)) {
            return;
        }
        
        // (1) Get writable database
        SQLiteDatabase db = getWritableDatabase();
        
        // (2) Create column values structure
        ContentValues values = new ContentValues();
        values.put(ANNOTATION_ID, id);                                                  // PK
        values.put(ANNOTATION_KEY, key);
        values.put(ANNOTATION_PAGE, page);
        values.put(ANNOTATION_TYPE, type);
        // Without a customType the column stays NULL. Such rows never match
        // selectAnnotationPageByType, because custom_type = ? is not true for NULL.
        if(customType != null) {
        	values.put(ANNOTATION_CUSTOM_TYPE, customType);
        }
        // The XFDF text is stored as bytes in the platform default charset, and the select methods
        // decode with the same charset so the text round-trips.
        values.put(ANNOTATION_XFDF, xfdf.getBytes(Charset.defaultCharset()));
        
        // (3) Insert.
        db.insert(ANNOTATION_TABLE_NAME, null, values);
        
        // (4) Close database.
        db.close();
    }
    
    /**
     * Replaces only the page and XFDF of the row with this id; key, type and custom_type keep
     * their values. Because id is the primary key, at most one row changes. For example, a stored
     * id returns true and an unknown id returns false.
     */
    public synchronized boolean updateAnnotation(String id, int page, String xfdf) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(xfdf)) {
            return false;
        }
        
        // (1) Get writable database
        SQLiteDatabase db = getWritableDatabase();
        
        // (2) Create column values structure
        ContentValues values = new ContentValues();
        values.put(ANNOTATION_PAGE, page);
        values.put(ANNOTATION_XFDF, xfdf.getBytes(Charset.defaultCharset()));
        
        // (3) Update.
        int update = db.update(ANNOTATION_TABLE_NAME, values, ANNOTATION_ID + "=?", new String[] { id });
        
        // (4) Close database.
        db.close();
        
        return (update > 0);
    }
    
    /**
     * Returns false without opening the database when id is empty, and also returns false when no
     * row had that id.
     */
    public synchronized boolean deleteAnnotation(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        
        // (1) Get writable database
        SQLiteDatabase db = getWritableDatabase();
        
        // (2) Delete
        int deleted = db.delete(ANNOTATION_TABLE_NAME, ANNOTATION_ID + "=?", new String[] { id });
        
        // (3) Close database.
        db.close();
        
        return (deleted > 0);
    }
    
    /**
     * Returns the XFDF of every annotation under key, sorted by page ascending. The query sets no
     * order among rows on the same page, and an unknown key gives an empty list.
     */
    public synchronized List<String> selectAnnotation(String key) {
        List<String> xfdfs = new ArrayList<String>();
        
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT * FROM " + ANNOTATION_TABLE_NAME);
        sb.append(" WHERE " + ANNOTATION_KEY + " = ?");
        sb.append(" ORDER BY " + ANNOTATION_PAGE);
        
        SQLiteDatabase db = getReadableDatabase();
        
        Cursor cursor = db.rawQuery(sb.toString(), new String[] { key });
        if (cursor.moveToFirst()) {
            do {
                // Decodes with the same default charset used when storing. Rows whose bytes decode
                // to an empty string are left out of the result.
                String xfdf = new String(cursor.getBlob(cursor.getColumnIndex(ANNOTATION_XFDF)), Charset.defaultCharset());
                if (!TextUtils.isEmpty(xfdf)) {
                    xfdfs.add(xfdf);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        db.close();
        
        return xfdfs;
    }
    
    /**
     * Decodes the same way as selectAnnotation, but rows must match both key and type, and the
     * query sets no order for them.
     */
    public synchronized List<String> selectAnnotationByType(String key, String type) {
        List<String> xfdfs = new ArrayList<String>();
        
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT * FROM " + ANNOTATION_TABLE_NAME);
        sb.append(" WHERE " + ANNOTATION_KEY + " = ?");
        sb.append(" AND " + ANNOTATION_TYPE + " = ?");
        
        SQLiteDatabase db = getReadableDatabase();
        
        Cursor cursor = db.rawQuery(sb.toString(), new String[] { key, type });
        if (cursor.moveToFirst()) {
            do {
                String xfdf = new String(cursor.getBlob(cursor.getColumnIndex(ANNOTATION_XFDF)), Charset.defaultCharset());
                if (!TextUtils.isEmpty(xfdf)) {
                    xfdfs.add(xfdf);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        db.close();
        
        return xfdfs;
    }
    
    /**
     * Lists each page that holds at least one annotation with this key, type and custom type, once
     * each and ascending. For example, matching rows on pages 5, 2 and 5 give [2, 5].
     */
    public synchronized List<Integer> selectAnnotationPageByType(String key, String type, String customType) {
    	List<Integer> pages = new ArrayList<Integer>();
        
        StringBuilder sb = new StringBuilder();
        // DISTINCT removes repeated pages in the query itself, so the list needs no further
        // de-duplication.
        sb.append(" SELECT DISTINCT ");
        sb.append(ANNOTATION_PAGE);
        sb.append(" FROM " + ANNOTATION_TABLE_NAME);
        sb.append(" WHERE " + ANNOTATION_KEY + " = ?");
        sb.append(" AND " + ANNOTATION_TYPE + " = ?");
        sb.append(" AND " + ANNOTATION_CUSTOM_TYPE + " = ?");
        sb.append(" ORDER BY ");
        sb.append(ANNOTATION_PAGE);
        
        Log.e("sb.toString()","sb.toString()=="+sb.toString());
        
        SQLiteDatabase db = getReadableDatabase();
        
        // All three arguments are bound as strings, and rawQuery rejects a null bind value with
        // IllegalArgumentException, so customType must be non-null here.
        Cursor cursor = db.rawQuery(sb.toString(), new String[] { key, type, customType });
        if (cursor.moveToFirst()) {
            do {
            	// getInt reads a NULL page as 0.
            	pages.add(cursor.getInt(cursor.getColumnIndex(ANNOTATION_PAGE)));
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        db.close();
        
        return pages;
    }
    
	/**
	 * Keeps the first occurrence of each value in its original order, checking each one against
	 * the list built so far. For example, [4, 1, 4, 2] becomes [4, 1, 2].
	 */
	private List<Integer> removeDuple(List<Integer> pages) {
    	List<Integer> pagesNoDuple = new ArrayList<Integer>();
    	
    	for (Integer dupleNum : pages) {
			if(!pagesNoDuple.contains(dupleNum)) {
				pagesNoDuple.add(dupleNum);
			}
		}
    	
		return pagesNoDuple;
	}

	//================================================================================
    // Public methods : Bookmark
    //================================================================================
    
    public synchronized void insertBookmark(String key, int page, String desc, String date) {
        // Stores a bookmark only when key has text and page is 1 or more. There is no check for an
        // existing bookmark, so repeating a call adds another row with the same key and page.
        if (TextUtils.isEmpty(key) || page <= 0) {
            return;
        }
        
        // (1) Get writable database
        SQLiteDatabase db = getWritableDatabase();
        
        // (2) Create column values structure
        ContentValues values = new ContentValues();
        values.put(BOOKMARK_KEY, key);
        values.put(BOOKMARK_PAGE, page);
        // A null desc or date leaves that column NULL; selectBookmark then leaves that bookmark's
        // description unset.
        if (desc != null) {
            values.put(BOOKMARK_DESC, desc);
        }
        if (date != null) {
            values.put(BOOKMARK_DATE, date);
        }
        
        // (3) Insert.
        db.insert(BOOKMARK_TABLE_NAME, null, values);
        
        // (4) Close database.
        db.close();
    }
    
    /**
     * Sets the description on every row with this key and page, so duplicate bookmarks all change
     * together. A null desc returns early, while an empty string is written and later read back as
     * no description.
     */
    public synchronized void updateBookmark(String key, int page, String desc) {
        if (TextUtils.isEmpty(key) || page <= 0 || desc == null) {
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append(" UPDATE " + BOOKMARK_TABLE_NAME + " SET " + BOOKMARK_DESC + " = ? ");
        sb.append(" WHERE " + BOOKMARK_KEY + " = ? ");
        sb.append(" AND " + BOOKMARK_PAGE + " = ? ");
        
        // (1) Get writable database
        SQLiteDatabase db = getWritableDatabase();
        
        // (2) Update
        db.execSQL(sb.toString(), new Object[] { desc, key, page });
        
        // (3) Close database
        db.close();
    }
    
    /**
     * Has no input checks. It removes every row with this key and page, and when none matches the
     * statement simply changes nothing.
     */
    public synchronized void deleteBookmark(String key, int page) {
        StringBuilder sb = new StringBuilder();
        sb.append(" DELETE FROM " + BOOKMARK_TABLE_NAME);
        sb.append(" WHERE " + BOOKMARK_KEY + " = ? ");
        sb.append(" AND " + BOOKMARK_PAGE + " = ? ");
        
        // (1) Get writable databases
        SQLiteDatabase db = getWritableDatabase();
        
        // (1') Delete
        db.execSQL(sb.toString(), new Object[] { key, page });
        
        // (2) Close database
        db.close();
    }
    
    /**
     * Builds one Bookmark per row under key with its page and, when non-empty, its description.
     * The date column is not read, and the query sets no row order.
     */
    public synchronized List<Bookmark> selectBookmark(String key) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT * FROM " + BOOKMARK_TABLE_NAME);
        sb.append(" WHERE " + BOOKMARK_KEY + " = ?");
        
        SQLiteDatabase db = getReadableDatabase();
        
        Cursor cursor = db.rawQuery(sb.toString(), new String[] { key });
        if (cursor.moveToFirst()) {
            do {
                int page = cursor.getInt(cursor.getColumnIndex(BOOKMARK_PAGE));
                String desc = cursor.getString(cursor.getColumnIndex(BOOKMARK_DESC));
                
                Bookmark bookmark = new Bookmark();
                bookmark.setPage(page);
                
                if (!TextUtils.isEmpty(desc)) {
                    bookmark.setDesc(desc);
                }
                
                bookmarks.add(bookmark);
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        db.close();
        
        return bookmarks;
    }
    
    //================================================================================
    // Public methods : Lecture Progress
    //================================================================================
    
    public synchronized void insertLectureProgress(String key, Integer grade, Integer clazz, int page) {
        // Stores progress only when key has text and grade, clazz and page are all 1 or more. The
        // grade and clazz are boxed, so a null one throws NullPointerException when compared here.
        // No existing row is looked for; existLectureProgress can tell whether key, grade and
        // class are already stored.
        if(TextUtils.isEmpty(key) || grade <= 0 || clazz <= 0 || page <= 0) {
            return;
        }
            
        // (1) Get writable database
        SQLiteDatabase db = getWritableDatabase();
        
        // (2) Create column values structure
        ContentValues values = new ContentValues();
        values.put(LECTURE_PROGRESS_KEY, key);
        values.put(LECTURE_PROGRESS_GRADE, grade);
        values.put(LECTURE_PROGRESS_CLASS, clazz);
        values.put(LECTURE_PROGRESS_PAGE, page);
        
        // (3) Insert.
        db.insert(LECTURE_PROGRESS_TABLE_NAME, null, values);
        
        // (4) Close database.
        db.close();
    }
    
    /**
     * Uses the same input rules as insertLectureProgress. It changes the page of every matching
     * row, and when none matches no row is added.
     */
    public synchronized void updateLectureProgress(String key, Integer grade, Integer clazz, int page) {
        if(TextUtils.isEmpty(key) || grade <= 0 || clazz <= 0 || page <= 0) {
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        // The placeholders run page first, then key, grade and class, which is the order of the
        // bind array passed to execSQL.
        sb.append(" UPDATE " + LECTURE_PROGRESS_TABLE_NAME + " SET " + LECTURE_PROGRESS_PAGE + " = ? ");
        sb.append(" WHERE " + LECTURE_PROGRESS_KEY + " = ? ");
        sb.append(" AND " + LECTURE_PROGRESS_GRADE + " = ? ");
        sb.append(" AND " + LECTURE_PROGRESS_CLASS + " = ? ");
        
        // (1) Get writable database
        SQLiteDatabase db = getWritableDatabase();
        
        // (2) Update
        db.execSQL(sb.toString(), new Object[] { page, key, grade, clazz });
        
        // (3) Close database
        db.close();
    }
    
    /**
     * After the same key, grade and class checks, removes every progress row for that combination
     * whatever its page.
     */
    public synchronized void deleteLectureProgress(String key, Integer grade, Integer clazz) {
        if(TextUtils.isEmpty(key) || grade <= 0 || clazz <= 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" DELETE FROM " + LECTURE_PROGRESS_TABLE_NAME);
        sb.append(" WHERE " + LECTURE_PROGRESS_KEY + " = ? ");
        sb.append(" AND " + LECTURE_PROGRESS_GRADE + " = ? ");
        sb.append(" AND " + LECTURE_PROGRESS_CLASS + " = ? ");
        
        // (1) Get writable databases
        SQLiteDatabase db = getWritableDatabase();
        
        // (1') Delete
        db.execSQL(sb.toString(), new Object[] { key, grade, clazz });
        
        // (2) Close database
        db.close();
    }
    
    /**
     * Removes the single row with this seq, the primary key that selectLectureProgress puts in
     * each map under "seq".
     */
    public synchronized void deleteLectureProgress(int seq) {
        if(seq <= 0) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(" DELETE FROM " + LECTURE_PROGRESS_TABLE_NAME);
        sb.append(" WHERE " + LECTURE_PROGRESS_SEQ + " = ? ");
        
        // (1) Get writable databases
        SQLiteDatabase db = getWritableDatabase();
        
        // (1') Delete
        db.execSQL(sb.toString(), new Object[] { seq });
        
        // (2) Close database
        db.close();
    }
    
    /**
     * Counts the rows for key, grade and class and reports whether there is at least one. The
     * grade and class go into the SQL as text from String.valueOf, so a null one becomes the word
     * null, matches no row and gives false.
     */
    public synchronized boolean existLectureProgress(String key, Integer grade, Integer clazz) {
        String sGrade = String.valueOf(grade);
        String sClazz = String.valueOf(clazz);

        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT COUNT(*)")
          .append(" FROM " + LECTURE_PROGRESS_TABLE_NAME)
          .append(" WHERE " + LECTURE_PROGRESS_KEY + " = ? ")
          .append(" AND " + LECTURE_PROGRESS_GRADE + " = " + sGrade)
          .append(" AND " + LECTURE_PROGRESS_CLASS + " = " + sClazz);
        
        SQLiteDatabase db = getReadableDatabase();
        
        Cursor cursor = db.rawQuery(sb.toString(), new String[] { key });
        
        boolean exist = false;
        if (cursor.moveToFirst()) {
            // COUNT(*) without GROUP BY always yields exactly one row, so column 0 holds the
            // count, which is 0 when nothing matches.
            int cnt = cursor.getInt(0);
            if(cnt > 0) {
                exist = true;
            }
        }
        
        cursor.close();
        db.close();
        
        return exist;
    }
    
    /**
     * Returns one map per progress row under key, sorted by grade and then by class, both
     * ascending. The map keys are "seq", "key", "grade", "class" and "page", the same as the
     * column names, and an unknown key gives an empty list.
     */
    public synchronized List<Map<String, Object>> selectLectureProgress(String key) {
        List<Map<String, Object>> pageInfos = new ArrayList<Map<String, Object>>();
        
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT * FROM " + LECTURE_PROGRESS_TABLE_NAME);
        sb.append(" WHERE " + LECTURE_PROGRESS_KEY + " = ?");
        sb.append(" ORDER BY " + LECTURE_PROGRESS_GRADE + " , " + LECTURE_PROGRESS_CLASS + " ASC ");
        
        SQLiteDatabase db = getReadableDatabase();
        
        Cursor cursor = db.rawQuery(sb.toString(), new String[] { key });
        if(cursor.moveToFirst()) {
            do {
                int _seq = cursor.getInt(cursor.getColumnIndex(LECTURE_PROGRESS_SEQ));
                String _key = cursor.getString(cursor.getColumnIndex(LECTURE_PROGRESS_KEY));
                Integer _grade = cursor.getInt(cursor.getColumnIndex(LECTURE_PROGRESS_GRADE));
                Integer _clazz = cursor.getInt(cursor.getColumnIndex(LECTURE_PROGRESS_CLASS));
                // getInt would read a NULL page as 0, although insertLectureProgress never stores
                // one.
                int _page = cursor.getInt(cursor.getColumnIndex(LECTURE_PROGRESS_PAGE));
                
                Map<String, Object> pageInfo = new HashMap<String, Object>();
                pageInfo.put("seq", _seq);
                pageInfo.put("key", _key);
                pageInfo.put("grade", _grade);
                pageInfo.put("class", _clazz);
                pageInfo.put("page", _page);
                
                pageInfos.add(pageInfo);
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        db.close();
        
        return pageInfos;
    }
    
    //================================================================================
    // Public methods : General
    //================================================================================
    public synchronized void clearAnnotation(String key) {
        // Removes every annotation under key in one statement, whatever its type, custom type or
        // page. The key is not checked first, so a key with no rows changes nothing.
        StringBuilder sb = new StringBuilder();
        sb.append(" DELETE FROM " + ANNOTATION_TABLE_NAME);
        sb.append(" WHERE " + ANNOTATION_KEY + " = ? ");
        
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sb.toString(), new Object[] { key });
        
        db.close();
    }
}
