/*
 * Serves the area and news tables to content resolvers under one authority. URI_MATCHER turns a
 * URI into one of four codes, a table or a table plus a number for each table, and every operation
 * switches on that code to choose the table and whether to restrict to one _id. All operations
 * share the RcDatabase helper built in onCreate; writes run in a transaction and notify resolver
 * observers, and query cursors register for notifications on the URI they were asked for.
 */
package rc.letshow.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class RcProvider extends ContentProvider {
    
    public static final String AUTHORITY = "rc.letshow.database.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri AREA_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, AreaContent.CONTENT_PATH);
    public static final Uri NEWS_CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, NewsContent.CONTENT_PATH);
    
    private static final int AREA_DIR = 0;
    private static final int AREA_ID = 1;
    private static final int NEWS_DIR = 2;
    private static final int NEWS_ID = 3;
    
    /**
     * The "#" pattern matches only a numeric segment, so an ID code guarantees the last path
     * segment is digits; a URI such as news/abc matches nothing, which getType, query, update and
     * delete reject with IllegalArgumentException and insert turns into null.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        URI_MATCHER.addURI(
                AUTHORITY,
                AreaContent.CONTENT_PATH, 
                AREA_DIR);
        URI_MATCHER.addURI(
                AUTHORITY,
                AreaContent.CONTENT_PATH + "/#",
                AREA_ID);
        URI_MATCHER.addURI(
                AUTHORITY,
                NewsContent.CONTENT_PATH,
                NEWS_DIR);
        URI_MATCHER.addURI(
                AUTHORITY,
                NewsContent.CONTENT_PATH + "/#",
                NEWS_ID);
    }
    
    private RcDatabase mDatabase;
    
    

    @Override
    public final boolean onCreate() {
        // Only the helper is built here; the database file is opened by getReadableDatabase or
        // getWritableDatabase on the first operation.
        mDatabase = new RcDatabase(getContext());
        return true;
    }

    @Override
    public final String getType(Uri uri) {
        final String type;
        switch (URI_MATCHER.match(uri)) {
        case AREA_DIR:
            type = AreaContent.CONTENT_TYPE;
            break;
        case AREA_ID:
            type = AreaContent.CONTENT_ITEM_TYPE;
            break;
        case NEWS_DIR:
            type = NewsContent.CONTENT_TYPE;
            break;
        case NEWS_ID:
            type = NewsContent.CONTENT_ITEM_TYPE;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }
    
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final SQLiteDatabase dbConnection = mDatabase.getReadableDatabase();
        final Cursor cursor;
        final String tableName;
        // ID cases have no break, so they add the _id restriction and then fall into their table
        // case for the table setup. For news/5 the builder adds _id=5, which SQLiteQueryBuilder
        // ANDs with any caller selection.
        switch (URI_MATCHER.match(uri)) {
        case AREA_ID:
            queryBuilder.appendWhere(AreaContent._ID + "=" + uri.getLastPathSegment());
        case AREA_DIR:
            tableName = AreaContent.CONTENT_PATH;
            queryBuilder.setTables(tableName);
            break;
        case NEWS_ID:
            queryBuilder.appendWhere(NewsContent._ID + "=" + uri.getLastPathSegment());
        case NEWS_DIR:
            tableName = NewsContent.CONTENT_PATH;
            queryBuilder.setTables(tableName);
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
        cursor = queryBuilder.query(dbConnection, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI ties the cursor to the notifyChange calls made by the write
        // methods, so observers of the cursor hear about later changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        // Stays null, and is returned as null, when anything in the try fails.
        Uri id = null;
        final SQLiteDatabase dbConnection = mDatabase.getWritableDatabase();
        try {
            long _id;
            dbConnection.beginTransaction();
            // An ID URI inserts the same way as its table URI; the number in it is not used and
            // the database assigns _id. A new area row with _id 12 yields the area URI with /12
            // appended.
            switch (URI_MATCHER.match(uri)) {
            case AREA_ID:
            case AREA_DIR:
                _id = dbConnection.insertOrThrow(AreaContent.CONTENT_PATH, null, values);
                id = ContentUris.withAppendedId(AREA_CONTENT_URI, _id);
                getContext().getContentResolver().notifyChange(id, null);
                dbConnection.setTransactionSuccessful();
                break;
            case NEWS_ID:
            case NEWS_DIR:
                _id = dbConnection.insertOrThrow(NewsContent.CONTENT_PATH, null, values);
                id = ContentUris.withAppendedId(NEWS_CONTENT_URI, _id);
                getContext().getContentResolver().notifyChange(id, null);
                dbConnection.setTransactionSuccessful();
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            id = null;
        } finally {
            dbConnection.endTransaction();
        }
        return id;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int nRet = 0;
        final SQLiteDatabase dbConnection = mDatabase.getWritableDatabase();
        final long _id;
        final List<Uri> joinId = new ArrayList<Uri>();
        try {
            dbConnection.beginTransaction();
            // Unlike insert there is no catch here, so an unsupported URI or SQL error reaches the
            // caller after the finally rolls the transaction back.
            switch (URI_MATCHER.match(uri)) {
            case AREA_ID:
                _id = ContentUris.parseId(uri);
                // The where clause is the _id test alone or joined with the caller's selection:
                // area/7 with selection area_name=? becomes _id=7 AND (area_name=?), with
                // selectionArgs still bound to the caller's placeholders.
                nRet = dbConnection.update(AreaContent.CONTENT_PATH, values,
                        AreaContent._ID + "=" + _id
                                + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")")),
                        selectionArgs);
                dbConnection.setTransactionSuccessful();
                break;
            case AREA_DIR:
                nRet = dbConnection.update(AreaContent.CONTENT_PATH, values, selection, selectionArgs);
                dbConnection.setTransactionSuccessful();
                break;
            case NEWS_ID:
                _id = ContentUris.parseId(uri);
                nRet = dbConnection.update(NewsContent.CONTENT_PATH, values,
                        NewsContent._ID + "=" + _id
                                + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")")),
                        selectionArgs);
                dbConnection.setTransactionSuccessful();
                break;
            case NEWS_DIR:
                nRet = dbConnection.update(NewsContent.CONTENT_PATH, values, selection, selectionArgs);
                dbConnection.setTransactionSuccessful();
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } finally {
            dbConnection.endTransaction();
        }
        // Observers are told of the change only when at least one row changed, starting with the
        // URI that was passed in.
        if (nRet > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            for (Uri relative : joinId) {
                getContext().getContentResolver().notifyChange(relative, null);
            }
        }
        return nRet;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        int nRet = 0;
        final SQLiteDatabase dbConnection = mDatabase.getWritableDatabase();
        List<Uri> joinId = new ArrayList<Uri>();
        try {
            dbConnection.beginTransaction();
            // ID URIs ignore the caller's selection and bind the last path segment as the single
            // argument, so news/9 deletes at most the row with _id 9.
            switch (URI_MATCHER.match(uri)) {
            case AREA_DIR:
                // A null selection on a table URI makes SQLiteDatabase.delete remove every row of
                // that table.
                nRet = dbConnection.delete(AreaContent.CONTENT_PATH, selection, selectionArgs);
                dbConnection.setTransactionSuccessful();
                break;
            case AREA_ID:
                nRet = dbConnection.delete(AreaContent.CONTENT_PATH, AreaContent._ID + "=?",
                        new String[] { uri.getLastPathSegment() });
                dbConnection.setTransactionSuccessful();
                break;
            case NEWS_DIR:
                nRet = dbConnection.delete(NewsContent.CONTENT_PATH, selection, selectionArgs);
                dbConnection.setTransactionSuccessful();
                break;
            case NEWS_ID:
                nRet = dbConnection.delete(NewsContent.CONTENT_PATH, NewsContent._ID + "=?",
                        new String[] { uri.getLastPathSegment() });
                dbConnection.setTransactionSuccessful();
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
            }
        } finally {
            dbConnection.endTransaction();
        }
        if (nRet > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            for (Uri relative : joinId) {
                getContext().getContentResolver().notifyChange(relative, null);
            }
        }
        return nRet;
    }

    /**
     * CONTENT_PATH is both the table name in RcDatabase and the path segment of the content URIs,
     * so changing it moves the table and the URIs together; the MIME types come out as
     * vnd.android.cursor.dir/vnd.rc_database.area and
     * vnd.android.cursor.item/vnd.rc_database.area.
     */
    public static final class AreaContent implements BaseColumns {
        public static final String CONTENT_PATH = "area";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.rc_database."
                + CONTENT_PATH;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.rc_database."
                + CONTENT_PATH;
    }

    /**
     * Same scheme as AreaContent for the news table; _id comes from BaseColumns and is the
     * autoincrement key declared in RcDatabase.
     */
    public static final class NewsContent implements BaseColumns {
        public static final String CONTENT_PATH = "news";
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.rc_database."
                + CONTENT_PATH;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.rc_database."
                + CONTENT_PATH;
    }
    
}
