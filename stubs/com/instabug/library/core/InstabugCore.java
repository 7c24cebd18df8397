// Stand-in for the Instabug host SDK's core facade: only getInstabugDbHelper, the one SQLite helper
// of the SDK's database file per application. Each plug-in creates its own tables in that file.
package com.instabug.library.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InstabugCore {

    private static Context dbContext;
    private static SQLiteOpenHelper dbHelper;

    public static synchronized SQLiteOpenHelper getInstabugDbHelper(Context context) {
        if (dbHelper == null || dbContext != context.getApplicationContext()) {
            dbContext = context.getApplicationContext();
            dbHelper = new SQLiteOpenHelper(dbContext, "instabug.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return dbHelper;
    }
}
