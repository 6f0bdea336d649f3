/*
 * Rewrites stored identifiers in place so each carries a type prefix: reference and primary-key
 * columns get a tag such as 'Layout::::' or 'Article::::' prepended, and every publicationId gets
 * 'urn:' prepended. Each UPDATE runs only when its table exists, so a database lacking some tables
 * is upgraded partially without error. The prefixes are added unconditionally, so the method must
 * run exactly once per database, or they stack.
 */
package com.bosch.kitchenexperience.droid.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.bosch.kitchenexperience.droid.persistence.UpgradeHelper;

public class TypedIdsUpgrade {

    /**
     * Every row of each table is touched; in SQLite NULL || text yields NULL, so NULL columns stay
     * NULL rather than becoming a bare prefix.
     */
    public static void execute(SQLiteDatabase database){
        if (UpgradeHelper.tableExists(database, "collection")) {
            // Example: a layoutId of '42' becomes 'Layout::::42'. The collection table is updated
            // again further down for its own id and publicationId.
            database.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
        }
        if (UpgradeHelper.tableExists(database, "collectionelement")) {
            database.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
        }
        if (UpgradeHelper.tableExists(database, "layoutcardtemplate")) {
            database.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
        }
        if (UpgradeHelper.tableExists(database, "pagedchunk")) {
            database.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
        }
        if (UpgradeHelper.tableExists(database, "tile")) {
            database.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
        }
        if (UpgradeHelper.tableExists(database, "articlesharedresource")) {
            database.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
        }
        if (UpgradeHelper.tableExists(database, "publication")) {
            // Both the publication key and its publicationId change here; a publicationId 'abc'
            // becomes 'urn:abc', matching the publicationId rewrite applied to the other entity
            // tables below.
            database.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(database, "collection")) {
            database.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(database, "layout")) {
            database.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(database, "cardtemplate")) {
            database.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(database, "article")) {
            database.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(database, "banner")) {
            database.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
        if (UpgradeHelper.tableExists(database, "sharedresource")) {
            database.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
        }
    }
}
