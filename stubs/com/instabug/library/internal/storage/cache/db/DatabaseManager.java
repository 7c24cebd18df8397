// Stand-in for the Instabug host SDK's database manager: one instance that opens the database of
// the helper last passed to init (the host does so when it starts); a replaced helper is closed.
package com.instabug.library.internal.storage.cache.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static final DatabaseManager INSTANCE = new DatabaseManager();

    private SQLiteOpenHelper dbHelper;

    public static void init(SQLiteOpenHelper dbHelper) {
        synchronized (INSTANCE) {
            if (INSTANCE.dbHelper != null && INSTANCE.dbHelper != dbHelper) INSTANCE.dbHelper.close();
            INSTANCE.dbHelper = dbHelper;
        }
    }

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    public synchronized SQLiteDatabase openDatabase() {
        return dbHelper.getWritableDatabase();
    }
}
