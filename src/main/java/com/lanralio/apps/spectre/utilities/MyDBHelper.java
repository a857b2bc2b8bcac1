/*
 * Opens the "SPECTREDB" SQLite database and defines its three tables. Fresh installs get the full
 * schema from onCreate. An existing database below DATABASE_VERSION goes through onUpgrade, which
 * checks which columns spectre_record already has and adds only the missing ones.
 */
package com.lanralio.apps.spectre.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

public class MyDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "SPECTREDB";
    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing databases the next time they
     * are opened.
     */
    private static final int DATABASE_VERSION = 6;
    private static MyDBHelper mInstance = null;

    /**
     * Lazily creates one shared helper on the first call. Later calls return that same instance
     * and ignore the context they are given.
     */
    public static MyDBHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (mInstance == null) {
            mInstance = new MyDBHelper(context.getApplicationContext());
        }

        return mInstance;
    }

    public MyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema here already includes the four columns onUpgrade adds, so a new database
        // needs no upgrade step.
        db.execSQL("CREATE TABLE spectre_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, userDeviceId TEXT, userName TEXT, gender TEXT, birth TEXT, units TEXT,weight TEXT,height TEXT,habitCount TEXT,habit1Start TEXT,habit1End TEXT,habit2Start TEXT,habit2End TEXT,stride TEXT,stride_default TEXT)");
        db.execSQL("CREATE TABLE spectre_device (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceMac TEXT, deviceName TEXT, deviceStartDate DATETIME, deviceCompleteDate DATETIME, deviceUserId TEXT)");
        db.execSQL("CREATE TABLE spectre_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, recordUserId TEXT, recordDeviceId TEXT, recordDate DATETIME, recordIsComplete TEXT, recordRunIsComplete TEXT, recordStep TEXT, recordStepDistance TEXT, recordStepTime TEXT, recordRunDistance TEXT, recordRunTime TEXT, recordRunStep TEXT, recordRunCalories TEXT, recordCalories TEXT, recordSleep TEXT, recordAwakenedSleep TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db.beginTransaction();

            // A LIMIT 0 query returns no rows but still reports every column name, which is all
            // the check needs.
            Cursor cursor = db.rawQuery("SELECT * FROM spectre_record LIMIT 0", null);
            List<String> columns = Arrays.asList(cursor.getColumnNames());
            // The cursor is closed before the ALTER statements change the table it read from.
            cursor.close();
            // Each column is added only if missing, so repeating the upgrade is harmless. Example:
            // a version-5 database without recordRunStep gains it here, and its existing rows then
            // read '0'.
            if (!columns.contains("recordStepDistance"))
                db.execSQL("ALTER TABLE spectre_record ADD COLUMN recordStepDistance TEXT DEFAULT '0'");
            if (!columns.contains("recordStepTime"))
                db.execSQL("ALTER TABLE spectre_record ADD COLUMN recordStepTime TEXT DEFAULT '0'");
            if (!columns.contains("recordRunStep"))
                db.execSQL("ALTER TABLE spectre_record ADD COLUMN recordRunStep TEXT DEFAULT '0'");
            if (!columns.contains("recordRunCalories"))
                db.execSQL("ALTER TABLE spectre_record ADD COLUMN recordRunCalories TEXT DEFAULT '0'");

            // Marks the transaction successful; without this, endTransaction would roll back the
            // ALTER statements.
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            onCreate(db);
        }
    }

}
