/*
 * Opens the SQLite file behind RcProvider and creates its area and news tables, named after the
 * provider's content paths. Any version change drops both tables, recreates them through onCreate
 * and queues a SaveAreaInfoTask on the TaskManager, so stored rows do not survive an upgrade.
 */
package rc.letshow.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import rc.letshow.common.task.TaskManager;
import rc.letshow.database.RcProvider.AreaContent;
import rc.letshow.database.RcProvider.NewsContent;
import rc.letshow.task.SaveAreaInfoTask;

public class RcDatabase extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "rc_database.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which
     * empties both tables.
     */
    private static final int DATABASE_VERSION = 3;

    public RcDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The column names written here are the literal keys read by Area and News and put into
        // their ContentValues, so a rename must change both places.
        db.execSQL("CREATE TABLE " 
                + AreaContent.CONTENT_PATH 
                + " ( " 
                + AreaContent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", area_id TEXT"
                + ", area_name TEXT" + " )");
        db.execSQL("CREATE TABLE " 
                + NewsContent.CONTENT_PATH
                + " ( " 
                + NewsContent._ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", news_id INTEGER"
                + ", time NUMERIC" 
                + ", start_time NUMERIC" 
                + ", end_time NUMERIC" 
                + ", type INTEGER default 0" 
                + ", json TEXT" 
                + ", read INTEGER default 0"
                + ",dirty INTEGER default 0"
                + ", uid INTEGER"
                + ")");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgrade(db, oldVersion, newVersion);
    }
    
    private final void dropTablesAndCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + AreaContent.CONTENT_PATH);
        db.execSQL("DROP TABLE IF EXISTS " + NewsContent.CONTENT_PATH);
        onCreate(db);
        // Only the upgrade path queues this task; a fresh install reaching onCreate directly does
        // not.
        TaskManager.getInstance().addTask(new SaveAreaInfoTask());
    }

    private void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTablesAndCreate(db);
    }

}
