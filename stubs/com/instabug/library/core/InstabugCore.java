// Stand-in for the Instabug host SDK's core facade: only getInstabugDbHelper, the SQLite helper
// of the SDK's database file. Each plug-in creates its own tables in that file.
package com.instabug.library.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class InstabugCore {

    public static SQLiteOpenHelper getInstabugDbHelper(Context context) {
        return new SQLiteOpenHelper(context.getApplicationContext(), "instabug.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }
}
