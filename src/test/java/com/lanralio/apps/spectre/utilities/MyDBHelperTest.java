/*
 * Checks the SQLite schema that MyDBHelper builds. A fresh install must have the user, device and
 * record tables with at least the queried columns. A version 5 database is built by hand with a
 * smaller spectre_record table and one row. Opening it through the helper must raise it to version
 * 6, keep the row, and read the four added columns as "0".
 */
package com.lanralio.apps.spectre.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDBHelperTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        // LIMIT 0 fetches no rows, but the cursor still carries the table's column names; the
        // finally block closes it even if reading them throws.
        Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
        try {
            return Arrays.asList(c.getColumnNames());
        } finally {
            c.close();
        }
    }

    @Test
    public void freshInstallHasTheThreeTablesWithTheQueriedColumns() {
        SQLiteDatabase db = MyDBHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // containsAll lets a table have more columns than listed but none fewer.
        assertTrue(columns(db, "spectre_user").containsAll(Arrays.asList("_id", "userDeviceId", "userName",
                "gender", "birth", "units", "weight", "height", "stride", "stride_default")));
        assertTrue(columns(db, "spectre_device").containsAll(Arrays.asList("_id", "deviceMac", "deviceName",
                "deviceUserId")));
        assertTrue(columns(db, "spectre_record").containsAll(Arrays.asList("_id", "recordUserId",
                "recordDeviceId", "recordDate", "recordIsComplete", "recordRunIsComplete", "recordStep",
                "recordStepDistance", "recordStepTime", "recordRunDistance", "recordRunTime", "recordRunStep",
                "recordRunCalories", "recordCalories", "recordSleep", "recordAwakenedSleep")));
    }

    @Test
    public void upgradeFromVersion5KeepsRowsAndFillsTheAddedColumnsWithZero() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name SPECTREDB must be the one the helper opens, or the upgrade would never see
        // this table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("SPECTREDB"), null);
        // This table lacks recordStepDistance, recordStepTime, recordRunStep and
        // recordRunCalories, the four columns the upgrade must add.
        old.execSQL("CREATE TABLE spectre_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, recordUserId TEXT, recordDeviceId TEXT, recordDate DATETIME, recordIsComplete TEXT, recordRunIsComplete TEXT, recordStep TEXT, recordRunDistance TEXT, recordRunTime TEXT, recordCalories TEXT, recordSleep TEXT, recordAwakenedSleep TEXT)");
        ContentValues values = new ContentValues();
        values.put("recordUserId", "1");
        values.put("recordStep", "4321");
        old.insert("spectre_record", null, values);
        // Setting the stored version to 5 makes the helper's open take the upgrade path to 6.
        old.setVersion(5);
        old.close();

        // A new helper opens the file prepared above.
        SQLiteDatabase db = new MyDBHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT recordStep, recordStepDistance, recordStepTime, recordRunStep, recordRunCalories FROM spectre_record", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("4321", c.getString(0));
        // Indexes 1 to 4 are the added columns; the kept row must read "0" in each, not null.
        for (int i = 1; i < 5; i++) {
            assertEquals("0", c.getString(i));
        }
        c.close();
        assertEquals(6, db.getVersion());
    }
}
