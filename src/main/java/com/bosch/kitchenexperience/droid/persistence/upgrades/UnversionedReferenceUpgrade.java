/*
 * Creates the unversionedreference table and seeds it with one row per entityId from the
 * publication and collection tables, with both currentVersion and latestVersion set to the id of
 * the row with the newest published value. Tables that do not exist are skipped.
 */
package com.bosch.kitchenexperience.droid.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bosch.kitchenexperience.droid.persistence.UpgradeHelper;

public class UnversionedReferenceUpgrade {

    public static void execute(SQLiteDatabase database){
        database.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");

        upgradeTable(database, "publication");
        upgradeTable(database, "collection");
    }

    private static void upgradeTable(SQLiteDatabase database, String tableName){

        if (UpgradeHelper.tableExists(database, tableName)) {
            // Get the distinct list of entity ids
            Cursor entityIds = null;
            try {
                // The first argument true makes this a DISTINCT query, so each entityId is visited
                // once per table.
                entityIds = database.query(true, tableName, new String[] { "entityId" }, null, null, null, null, null, null);
                // For each entity id, get the most recently published version and assign it to both current and latest
                while (entityIds.moveToNext()) {
                    String entityId = entityIds.getString(0);
                    Cursor entityResults = null;
                    try {
                        // Sorting by published descending puts this entity's newest version first,
                        // and only that first row is read.
                        entityResults = database.query(false, tableName, new String[] { "id", "published" }, "`entityId` = ?", new String[] { entityId }, null, null, "published DESC", null);
                        entityResults.moveToFirst();
                        String id = entityResults.getString(0);

                        // entityId is the primary key of unversionedreference, so each entityId
                        // can be inserted only once across both source tables.
                        database.execSQL("INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);", new Object[] { entityId, id, id });
                    }
                    finally {
                        // The inner cursor is closed per entity inside the loop, so cursors do not
                        // pile up while iterating a large table.
                        if(entityResults != null) {
                            entityResults.close();
                        }
                    }
                }
            } finally {
                if(entityIds != null) {
                    entityIds.close();
                }
            }

        }
    }
}
