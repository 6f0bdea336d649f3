// Stand-in for the New Relic agent's SQLite instrumentation (android-agent, not served by any
// registry), written from UpgradeHelper: each call hands on to the same android.database call.
package com.newrelic.agent.android.instrumentation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SQLiteInstrumentation
{
    private SQLiteInstrumentation()
    {
    }

    public static Cursor rawQuery(SQLiteDatabase database, String sql, String[] selectionArgs)
    {
        return database.rawQuery(sql, selectionArgs);
    }

    public static void execSQL(SQLiteDatabase database, String sql, Object[] bindArgs)
    {
        database.execSQL(sql, bindArgs);
    }

    public static Cursor query(SQLiteDatabase database, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
}
