/*
 * Creates the tips table, keyed by note, client and log with a value, currency and date, when the
 * helper is built. A failure is logged if the table already exists. Unlike the other helpers, it
 * receives the SQLiteDatabase itself rather than _MainDatabaseHelper.
 */
package com.evvador.database;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TipHelper {
    private static final String TABLE = "tips";
    private static final String COLUMN_ID_NOTE = "ID_NOTE";
    private static final String COLUMN_ID_CLIENT = "ID_CLIENT";
    private static final String COLUMN_ID_LOG = "ID_LOG";
    private static final String COLUMN_VALUE = "VALUE";
    private static final String COLUMN_ID_CURRENCY = "ID_CURRENCY";
    private static final String COLUMN_DATE = "DATE";

    /**
     * Listed in table-creation order except that DATE comes before VALUE, so positional reads must
     * follow this array.
     */
    private static String[] COLUMNS = {"ID_NOTE", "ID_CLIENT", "ID_LOG", "DATE", "VALUE", "ID_CURRENCY"};

    private SQLiteDatabase myDataBase;

    TipHelper(SQLiteDatabase myDataBase) {
        this.myDataBase = myDataBase;
        initialize();
    }

    private void initialize() {
        try {
            myDataBase.execSQL("CREATE TABLE " +
                    TABLE + " " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_ID_NOTE + " INTEGER, " +
                    COLUMN_ID_CLIENT + " INTEGER, " +
                    COLUMN_ID_LOG + " INTEGER, " +
                    COLUMN_DATE + " TEXT, " +
                    COLUMN_VALUE + " REAL, " +
                    COLUMN_ID_CURRENCY + " INTEGER)");
        } catch (SQLException e) {
            Log.e("_MainDatabaseHelper", "SQLException", e);
        }
    }

}
