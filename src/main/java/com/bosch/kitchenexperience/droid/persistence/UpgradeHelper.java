/*
 * Brings stored state up to date after the app version changes, through two separate entry points.
 * upgradeViewer compares the viewer version saved in the UpgradePrefs preferences with the running
 * one. It then schedules one-off disk cleanups on the background executor, queues device
 * re-registration for old versions and saves the new version. upgradeDatabase gets an SQLite
 * database with its old and new schema numbers and runs every migration block whose threshold is
 * above the old number, in ascending order, with most statements guarded by tableExists or
 * columnExists. The saved version string and the UpgradePrefs completion flags carry state from
 * one launch to the next.
 */
package com.bosch.kitchenexperience.droid.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsAppEvents;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.persistence.upgrades.TypedIdsUpgrade;
import com.bosch.kitchenexperience.droid.persistence.upgrades.UnversionedReferenceUpgrade;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory;
import com.bosch.kitchenexperience.droid.utils.StorageUtils;
import com.bosch.kitchenexperience.droid.utils.Version;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance serves the app. The injected fields must be filled before any method or cleanup
 * runnable runs, because the runnables read them only when they execute.
 */
@Singleton
public class UpgradeHelper {
    /**
     * Supplies file creation and recursive deletion for the cleanup runnables.
     */
    @Inject
    FileUtils _fileUtils;
    /**
     * Source of every SharedPreferences file read or written here: UpgradePrefs, EntitlementPrefs
     * and DevicePrefs.
     */
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    /**
     * Lists the external storage and image-loader cache directories used by the classic cleanup.
     */
    @Inject
    StorageUtils _storageUtils;
    /**
     * Runs the cleanup runnables off the caller's thread, so upgradeViewer returns before any
     * deletion finishes.
     */
    @Inject
    BackgroundExecutor _backgroundExecutor;
    /**
     * Receives the install event when upgradeViewer detects a first install.
     */
    @Inject
    AnalyticsAppEvents _appEvents;
    /**
     * Queues device re-registration for upgrades from old viewer versions.
     */
    @Inject
    EntitlementService _entitlementService;
    /**
     * Provides the segment name appended to latestVersion strings in the schema 26 migration.
     */
    @Inject
    SettingsService _settingsService;

    /**
     * Reads the saved version before anything writes it, because the classic cleanup and the
     * branches below need the pre-upgrade value that setCurrentVersion overwrites. The three
     * cleanup checks run on every call, whether or not the version changed. Each one schedules
     * work only when its own UpgradePrefs flag shows the work is not done.
     */
    public void upgradeViewer() {
        Version currentVersion = Version.fromString(MainApplication.getViewerVersion());
        // When no version was saved, getOldVersion's default makes this 0.0.0.
        Version oldVersion = getOldVersion();

        cleanUpLegacyViewerFoliosIfNeeded();
        cleanUpForImageDownsamplingIfNeeded();
        // Receives oldVersion instead of reading it itself, so it sees the value from before this
        // launch even after setCurrentVersion runs below.
        cleanUpClassicViewerFoliosIfNeeded(oldVersion);

        // Nothing else happens when the saved and running versions match, so this block runs at
        // most once per version change.
        if (!oldVersion.equals(currentVersion)) {
            // A 0.0.0 version means none was ever saved. Together with no stored entitlement
            // ticket, this is treated as a first install. A build that saved no version but did
            // store a ticket takes the else branch, so it still gets the upgrade handling.
            if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
                setCurrentVersion();
                _appEvents.trackInstall();
            } else {
                // Upgrades from below 2015.0 also lose every entry in DevicePrefs. apply() writes
                // asynchronously, so the clear may not be on disk yet when this method returns.
                if (oldVersion.compareTo(new Version(2015, 0)) < 0) {
                    _entitlementService.queueReregisterDevice();
                    _sharedPreferencesFactory.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE).edit().clear().apply();
                }

                // Every upgrade from below 2016.1, including those from below 2015.0, queues a
                // re-registration here.
                if (oldVersion.compareTo(new Version(2016, 1)) < 0)
                    _entitlementService.queueReregisterDevice();

                // The version is saved last, so a crash before this point repeats these upgrade
                // steps on the next launch.
                setCurrentVersion();
            }
        }
    }

    /**
     * Each block is keyed on a schema number N and runs when oldVersion < N. An upgrade from 24
     * therefore runs blocks 25 through 33 in source order, and each block sees the schema the
     * previous one left. Statements that alter a table first check tableExists, because blocks 20
     * and 21 drop tables. Where newVersion is spliced into SQL it is the final target number, not
     * the block's number: upgrading from 24 to 33 appends '-33' in block 25. An SQLException from
     * execSQL propagates to the caller.
     */
    public void upgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            if (tableExists(database, "article")) {
                // Rebuilds article with localStorageId as its primary key. INSERT ... SELECT *
                // copies by position, so the old table must have exactly these 41 columns in this
                // order. Otherwise the insert fails or puts values in the wrong columns. Create,
                // copy, drop and rename is the usual way to change a table definition in SQLite.
                database.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                database.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                database.execSQL("DROP TABLE `article`;");
                database.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(database, "otherfoliopart")) {
                // Same positional copy for otherfoliopart, so the old table must match these 14
                // columns in order.
                database.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                database.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                database.execSQL("DROP TABLE `otherfoliopart`;");
                database.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // partdownload is dropped without its rows being copied anywhere.
            database.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }

        // The two new folio columns are NULL on existing rows.
        if (oldVersion < 3 && tableExists(database, "folio")) {
            database.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
            database.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
        }

        if (oldVersion < 4) {
            if (tableExists(database, "article"))
                database.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");

            if (tableExists(database, "folio")) {
                database.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // Fills the new column only for installed folios (installedVersion above -1).
                // isFree 1 gives 'free' and isFree 0 copies entitlementType. Any other isFree
                // value, including NULL, leaves NULL because the CASE has no ELSE.
                database.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }

        if (oldVersion < 5 && tableExists(database, "folio")) {
            // The price columns are added as text and left NULL.
            database.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
            database.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
        }

        if (oldVersion < 6) {
            if (tableExists(database, "folio")) {
                database.execSQL("ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;");
                // ADD leaves NULL on existing rows, so this UPDATE is what marks every existing
                // folio to persist.
                database.execSQL("UPDATE `folio` SET `shouldPersist` = 1;");
                database.execSQL("ALTER TABLE `folio` ADD `volumeId` VARCHAR;");
                // Uninstalled folios (installedVersion -1) lose their localRoot, and installed
                // ones are given the 'internal' volume.
                database.execSQL("UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;");
                database.execSQL("UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;");
            }

            if (tableExists(database, "article")) {
                // article, section and otherfoliopart get the same two columns: shouldPersist
                // becomes 1 and volumeId stays NULL.
                database.execSQL("ALTER TABLE `article` ADD `shouldPersist` SMALLINT;");
                database.execSQL("UPDATE `article` SET `shouldPersist` = 1;");
                database.execSQL("ALTER TABLE `article` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(database, "section")) {
                database.execSQL("ALTER TABLE `section` ADD `shouldPersist` SMALLINT;");
                database.execSQL("UPDATE `section` SET `shouldPersist` = 1;");
                database.execSQL("ALTER TABLE `section` ADD `volumeId` VARCHAR;");
            }

            if (tableExists(database, "otherfoliopart")) {
                database.execSQL("ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;");
                database.execSQL("UPDATE `otherfoliopart` SET `shouldPersist` = 1;");
                database.execSQL("ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;");
            }
        }

        // For any oldVersion below 20, the tables changed by blocks 2 to 6 are dropped here, which
        // discards that earlier work. IF EXISTS makes each drop harmless when the table is already
        // gone.
        if (oldVersion < 20) {
            // wipe the folio store and don't try to save anything
            database.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
            database.execSQL("DROP TABLE IF EXISTS `folio`;");
            database.execSQL("DROP TABLE IF EXISTS `article`;");
            database.execSQL("DROP TABLE IF EXISTS `section`;");
            database.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
            database.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
            database.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
            database.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
            database.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
            database.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
            database.execSQL("DROP TABLE IF EXISTS `subscription`;");
        }

        // Dropping article a second time after block 20 is harmless because of IF EXISTS. For
        // oldVersion 20, this block alone removes it. Later blocks guard on tableExists, so they
        // skip whichever of these tables are absent when they run.
        if (oldVersion < 21) {
            // wipe the stored content tables and don't try to save anything
            database.execSQL("DROP TABLE IF EXISTS `article`;");
            database.execSQL("DROP TABLE IF EXISTS `banner`;");
            database.execSQL("DROP TABLE IF EXISTS `cardtemplate`;");
            database.execSQL("DROP TABLE IF EXISTS `collection`;");
            database.execSQL("DROP TABLE IF EXISTS `collectionelement`;");
            database.execSQL("DROP TABLE IF EXISTS `layout`;");
            database.execSQL("DROP TABLE IF EXISTS `layoutcardtemplate`;");
            database.execSQL("DROP TABLE IF EXISTS `publication`;");
            database.execSQL("DROP TABLE IF EXISTS `pagedchunk`;");
            database.execSQL("DROP TABLE IF EXISTS `tile`;");
        }

        if (oldVersion < 22) {
            // Derives each article's contentHref from its manifestHref.
            updateContentHref(database);
        }

        if (oldVersion < 23) {
            // The two upgrade classes run first, on the schema left by block 22, before the
            // collection columns below are added.
            TypedIdsUpgrade.execute(database);
            UnversionedReferenceUpgrade.execute(database);

            if (tableExists(database, "collection")) {
                // Existing collections get pinState 0 and allowDownload 1 explicitly, since ADD
                // alone would leave NULL.
                database.execSQL("ALTER TABLE `collection` ADD `pinState` INTEGER;");
                database.execSQL("UPDATE `collection` SET `pinState` = 0;");
                database.execSQL("ALTER TABLE `collection` ADD `allowDownload` SMALLINT;");
                database.execSQL("UPDATE `collection` SET `allowDownload` = 1;");
            }
        }

        if (oldVersion < 24) {
            if (tableExists(database, "collection")) {
                // Adds download state to collection with explicit starting values:
                // lastAccessedTime and downloadFlags become 0, and the storage columns stay NULL.
                database.execSQL("ALTER TABLE `collection` ADD `lastAccessedTime` BIGINT;");
                database.execSQL("UPDATE `collection` SET `lastAccessedTime` = 0;");
                database.execSQL("ALTER TABLE `collection` ADD `tempRoot` BLOB;");
                database.execSQL("UPDATE `collection` SET `tempRoot` = NULL;");
                database.execSQL("ALTER TABLE `collection` ADD `localStorageId` VARCHAR;");
                database.execSQL("UPDATE `collection` SET `localStorageId` = NULL;");
                database.execSQL("ALTER TABLE `collection` ADD `localRoot` BLOB;");
                database.execSQL("UPDATE `collection` SET `localRoot` = NULL;");
                database.execSQL("ALTER TABLE `collection` ADD `downloadFlags` INTEGER;");
                database.execSQL("UPDATE `collection` SET `downloadFlags` = 0;");
            }

            // force image cache flush
            DiskCache.Factory diskCacheFactory = new InternalCacheDiskCacheFactory(MainApplication.getAppContext());
            // The factory builds a Glide disk cache with its default name and size under the app's
            // internal cache directory, and clear() empties it. This runs on any upgrade from
            // below 24, whatever tables exist.
            DiskCache diskCache = diskCacheFactory.build();
            diskCache.clear();
        }

        if (oldVersion < 25) {
            if (tableExists(database, "article")) {
                // article gets importance and advertiser, and banner gets importance, all left
                // NULL.
                database.execSQL("ALTER TABLE `article` ADD `importance` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `advertiser` VARCHAR;");
            }

            if (tableExists(database, "banner"))
                database.execSQL("ALTER TABLE `banner` ADD `importance` VARCHAR;");

            if (tableExists(database, "collection")) {
                // latest version update supports a new format
                database.execSQL("ALTER TABLE `collection` ADD `restrictedContentMetadataMap` BLOB;");
                database.execSQL("UPDATE `collection` SET `restrictedContentMetadataMap` = NULL;");
                // Fills a missing latestVersion with id minus its first 14 characters (SQLite
                // SUBSTR counts from 1). This must run before the next statement, which appends
                // the version suffix to id.
                database.execSQL("UPDATE `collection` SET `latestVersion` = SUBSTR(`id`, 15) WHERE `latestVersion` IS NULL;");

                // Example with newVersion 33: id 'Collection::::x' becomes 'Collection::::x-33'.
                // collectionelement and pagedchunk get the same suffix on collectionId below, so
                // their references keep matching.
                database.execSQL("UPDATE `collection` SET `id` = `id` || '-" + newVersion + "';");
            }

            if (tableExists(database, "collectionelement")) {
                database.execSQL("UPDATE `collectionelement` SET `collectionId` = `collectionId` || '-" + newVersion + "';");

                // rename view to filtered collection
                database.execSQL("UPDATE `collectionelement` SET `contentElementType` = 'FILTERED_COLLECTION' WHERE `contentElementType` = 'VIEW';");

                // Element ids gain a type prefix: ARTICLE 'a1' becomes 'Article::::a1' and BANNER
                // 'b1' becomes 'Banner::::b1'. Other types are unchanged.
                database.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Article::::' || `contentElementId` WHERE `contentElementType` = 'ARTICLE';");
                database.execSQL("UPDATE `collectionelement` SET `contentElementId` = 'Banner::::' || `contentElementId` WHERE `contentElementType` = 'BANNER';");
            }

            if (tableExists(database, "pagedchunk"))
                database.execSQL("UPDATE `pagedchunk` SET `collectionId` = `collectionId` || '-" + newVersion + "';");

            if (tableExists(database, "unversionedreference")) {
                // handle changes to auto-update
                database.execSQL("ALTER TABLE `unversionedreference` ADD `tryAutoUpdate` SMALLINT;");
                // Both auto-update flags start at 0 on every row and are then set to 1 only for
                // collection references. These statements must run before the rewrite below, which
                // changes the 'Collection::::' prefix their WHERE clauses match.
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 0;");
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';");
                database.execSQL("ALTER TABLE `unversionedreference` ADD `forceAutoUpdate` SMALLINT;");
                database.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 0;");
                database.execSQL("UPDATE `unversionedreference` SET `forceAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Collection::::%';");

                // turn collection references into filtered collection references with the version and a NO_HASH suffix
                database.execSQL("UPDATE `unversionedreference` SET `currentVersion` = 'Filtered' || `currentVersion` || '-" + newVersion + "' || '::::NO_HASH' WHERE `currentVersion` LIKE 'Collection::::%';");
                // Same rewrite as the line above, applied to latestVersion. Example with
                // newVersion 33: 'Collection::::x' becomes
                // 'FilteredCollection::::x-33::::NO_HASH'. That is the same string the
                // filteredcollectiondata rows below get from collection id 'Collection::::x-33',
                // so references and data rows line up.
                database.execSQL("UPDATE `unversionedreference` SET `latestVersion` = 'Filtered' || `latestVersion` || '-" + newVersion + "' || '::::NO_HASH' WHERE `latestVersion` LIKE 'Collection::::%';");
            }

            if (tableExists(database, "collection")) {
                // Moves pinning and download state out of collection into a new table keyed by
                // collection id. The copy reads ids after the '-' suffix was appended above. It
                // must come before the rebuild that drops these columns from collection.
                database.execSQL("CREATE TABLE `filteredcollectiondata` (`collectionId` VARCHAR , `pinState` INTEGER , `lastAccessedTime` BIGINT , `tempRoot` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , `downloadFlags` INTEGER , `visibilityMap` BLOB , `visibilityHash` VARCHAR , PRIMARY KEY (`collectionId`) );");
                database.execSQL("INSERT INTO 'filteredcollectiondata' (`collectionId`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags`) SELECT `id`, `pinState`, `lastAccessedTime`, `tempRoot`, `localStorageId`, `localRoot`, `downloadFlags` FROM `collection`;");
                // Turns each copied id into its filtered form, for example 'Collection::::x-33'
                // into 'FilteredCollection::::x-33::::NO_HASH'. The visibility columns start NULL.
                database.execSQL("UPDATE `filteredcollectiondata` SET `collectionId` = 'Filtered' || `collectionId` || '::::NO_HASH';");
                database.execSQL("UPDATE `filteredcollectiondata` SET `visibilityMap` = NULL;");
                database.execSQL("UPDATE `filteredcollectiondata` SET `visibilityHash` = NULL;");

                // Rebuilds collection without the columns just moved. The explicit column lists
                // copy by name, so the old column order does not matter. importance and advertiser
                // are in the new table but not in the copy list, so every row gets NULL there.
                database.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , `horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , `readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , `openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , `importance` VARCHAR , `advertiser` VARCHAR , PRIMARY KEY (`id`) );");
                database.execSQL("INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `collection`;");
                database.execSQL("DROP TABLE `collection`;");
                database.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
            }
        }

        if (oldVersion < 26) {
            if (tableExists(database, "publication"))
                database.execSQL("UPDATE `publication` SET `latestVersion` = `latestVersion` || '?deviceSegment=" + _settingsService.getSegmentName() + "';");

            if (tableExists(database, "collection")) {
                // support for additional latest version params
                database.execSQL("UPDATE `collection` SET `latestVersion` = `latestVersion` || '&deviceSegment=" + _settingsService.getSegmentName() + "' WHERE `latestVersion` LIKE '%?%';");
                // The '&' statement runs first. After it, every changed row contains '?', so this
                // NOT LIKE statement only touches rows that had no query string. In the other
                // order, a row would get both parameters. Example with segment s: 'a?p=1' becomes
                // 'a?p=1&deviceSegment=s', and 'a' becomes 'a?deviceSegment=s'.
                database.execSQL("UPDATE `collection` SET `latestVersion` = `latestVersion` || '?deviceSegment=" + _settingsService.getSegmentName() + "' WHERE `latestVersion` NOT LIKE '%?%';");
            }

            if (tableExists(database, "unversionedreference") && tableExists(database, "filteredcollectiondata")) {
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
                // Flags publication references and references to unpinned filtered collections
                // (pinState 0) for auto-update. The IN match depends on references and
                // filteredcollectiondata rows sharing the same id string.
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` IN (SELECT `collectionId` FROM `filteredcollectiondata` WHERE `pinState` == 0);");
            }
        }

        if (oldVersion < 27) {
            if (tableExists(database, "publication")) {
                // searchHref is left NULL and isSearchEnabled starts at 0.
                database.execSQL("ALTER TABLE `publication` ADD `searchHref` VARCHAR;");
                database.execSQL("ALTER TABLE `publication` ADD `isSearchEnabled` SMALLINT;");
                database.execSQL("UPDATE `publication` SET `isSearchEnabled` = 0;");
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
            }

            // auto-update publication references
            if (tableExists(database, "unversionedreference"))
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");

            if (tableExists(database, "collection")) {
                // Rebuilds collection with a new column order, placing advertiser and importance
                // among the shared columns. The explicit lists copy by name, so values land in the
                // right columns.
                database.execSQL("CREATE TABLE `collection_temp` (`openTo` VARCHAR , `allowDownload` SMALLINT , `horizontalNavigation` SMALLINT , `layoutId` VARCHAR , `cardMatrix` BLOB , `readingPosition` VARCHAR , `findElementHref` VARCHAR , `backgroundHref` BLOB , `openCount` INTEGER , `restrictedContentMetadataMap` BLOB , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                database.execSQL("INSERT INTO `collection_temp` (`openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `openTo`, `allowDownload`, `horizontalNavigation`, `layoutId`, `cardMatrix`, `readingPosition`, `findElementHref`, `backgroundHref`, `openCount`, `restrictedContentMetadataMap`, `title`, `shortTitle`, `abstract`, `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `collection`;");
                database.execSQL("DROP TABLE `collection`;");
                database.execSQL("ALTER TABLE `collection_temp` RENAME TO `collection`;");
            }

            if (tableExists(database, "banner")) {
                // rebuild the banner table with the current column layout
                database.execSQL("CREATE TABLE `banner_temp` (`adType` VARCHAR , `adCategory` VARCHAR , `tapAction` VARCHAR , `webLinkUrl` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                // Same name-based rebuild for banner. Only the listed columns survive.
                database.execSQL("INSERT INTO `banner_temp` (`adType`, `adCategory`, `tapAction`, `webLinkUrl`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`) SELECT `adType`, `adCategory`, `tapAction`, `webLinkUrl`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `banner`;");
                database.execSQL("DROP TABLE `banner`;");
                database.execSQL("ALTER TABLE `banner_temp` RENAME TO `banner`;");
            }

            if (tableExists(database, "article")) {
                // Rebuilds article with only the listed columns. Any other column the old table
                // had is discarded along with its values.
                database.execSQL("CREATE TABLE `article_temp` (`downloadSize` BIGINT , `lastAccessedTime` BIGINT , `hideFromBrowsePage` SMALLINT , `pages` INTEGER , `smoothScrolling` SMALLINT , `dimensions` BLOB , `formatVersion` BLOB , `tempRoot` BLOB , `localStorageId` VARCHAR , `migrated` SMALLINT , `localRoot` BLOB , `collectionData` TEXT , `contentHref` VARCHAR , `manifestHref` VARCHAR , `productIdsHref` VARCHAR , `downloadFlags` INTEGER , `accessState` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
                database.execSQL("INSERT INTO `article_temp` (`downloadSize` , `lastAccessedTime` , `hideFromBrowsePage`, `pages` , `smoothScrolling`, `dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, `migrated`, `localRoot`, `collectionData` , `contentHref`, `manifestHref`, `productIdsHref`, `downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell`)SELECT `downloadSize` , `lastAccessedTime` , `hideFromBrowsePage`, `pages` , `smoothScrolling`, `dimensions`, `formatVersion`, `tempRoot`, `localStorageId`, `migrated`, `localRoot`, `collectionData` , `contentHref`, `manifestHref`, `productIdsHref`, `downloadFlags`, `accessState`, `title`, `shortTitle`, `abstract` , `shortAbstract`, `category`, `department`, `author`, `authorUrl`, `advertiser`, `isAd`, `thumbnailHref`, `socialSharingUrl`, `productIds`, `isUpgradePending`, `importance`, `id`, `entityId`, `publicationId`, `latestVersion`, `name`, `version`, `published`, `created`, `modified`, `isShell` from `article`;");
                database.execSQL("DROP TABLE `article`;");
                database.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(database, "article")) {
                // add the new article columns
                database.execSQL("ALTER TABLE `article` ADD `articleText` VARCHAR;");
                // All of the new article columns are NULL on existing rows.
                database.execSQL("ALTER TABLE `article` ADD `adType` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `adCategory` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `socialSharingImageHref` BLOB;");
                database.execSQL("ALTER TABLE `article` ADD `availabilityDate` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `keywords` BLOB;");
                database.execSQL("ALTER TABLE `article` ADD `url` VARCHAR;");
                database.execSQL("ALTER TABLE `article` ADD `isTrustedContent` INTEGER;");
            }

            if (tableExists(database, "collection")) {
                // need to add all the same columns that got added to articles above
                database.execSQL("ALTER TABLE `collection` ADD `socialSharingImageHref` BLOB;");
                database.execSQL("ALTER TABLE `collection` ADD `availabilityDate` VARCHAR;");
                database.execSQL("ALTER TABLE `collection` ADD `keywords` BLOB;");
                database.execSQL("ALTER TABLE `collection` ADD `url` VARCHAR;");
                // isIssue is added only to collection, not to article.
                database.execSQL("ALTER TABLE `collection` ADD `isIssue` INTEGER;");
            }
        }

        // Guarded on the column as well as the table, so it is skipped where banner already has
        // socialSharingImageHref. The four columns are treated as present or absent together.
        if (oldVersion < 28 && tableExists(database, "banner") && !columnExists(database, "banner", "socialSharingImageHref")) {
            // add the sharing and metadata columns missing from banner
            database.execSQL("ALTER TABLE `banner` ADD `socialSharingImageHref` BLOB;");
            database.execSQL("ALTER TABLE `banner` ADD `availabilityDate` VARCHAR;");
            database.execSQL("ALTER TABLE `banner` ADD `keywords` BLOB;");
            database.execSQL("ALTER TABLE `banner` ADD `url` VARCHAR;");
        }

        if (oldVersion < 29) {
            // drop the old tile table and add the new isFitToScreen property
            database.execSQL("DROP TABLE IF EXISTS `tile`;");

            // existing articles default to fit to screen
            if (tableExists(database, "article")) {
                // ADD leaves NULL on existing rows, so the UPDATE below is what sets them to 1.
                database.execSQL("ALTER TABLE `article` ADD `isFitToScreen` INTEGER;");
                database.execSQL("UPDATE `article` SET `isFitToScreen` = 1;");
            }
        }

        if (oldVersion < 30) {
            if (tableExists(database, "publication")) {
                database.execSQL("ALTER TABLE `publication` ADD `pushEndpointHref` VARCHAR;");
                // Appends '-' and newVersion to every publication id: with newVersion 33, 'p'
                // becomes 'p-33'. The references below get the same suffix so they still match.
                database.execSQL("UPDATE `publication` SET `id` = `id` || '-" + newVersion + "';");
            }

            if (tableExists(database, "unversionedreference")) {
                database.execSQL("UPDATE `unversionedreference` SET `tryAutoUpdate` = 1 WHERE `currentVersion` LIKE 'Publication::::%';");
                // add the version suffix to the publication references
                database.execSQL("UPDATE `unversionedreference` SET `currentVersion` = `currentVersion` || '-" + newVersion + "' WHERE currentVersion LIKE 'Publication::::%';");
                // Example with newVersion 33: 'Publication::::p' becomes 'Publication::::p-33',
                // which matches the rewritten publication id.
                database.execSQL("UPDATE `unversionedreference` SET `latestVersion` = `latestVersion` || '-" + newVersion + "' WHERE latestVersion LIKE 'Publication::::%';");
            }

            // Collection ids and the collectionId values in collectionelement and pagedchunk get
            // the same suffix, so links between them stay intact.
            if (tableExists(database, "collection"))
                database.execSQL("UPDATE collection SET id = id || '-" + newVersion + "';");

            if (tableExists(database, "collectionelement"))
                database.execSQL("UPDATE collectionelement SET collectionId = collectionId || '-" + newVersion + "';");

            if (tableExists(database, "pagedchunk"))
                database.execSQL("UPDATE pagedchunk SET collectionId = collectionId || '-" + newVersion + "';");

            // Example with newVersion 33: 'FilteredCollection::::/x::::NO_HASH' becomes
            // 'TEMPORARY_PLACEHOLDERx::::NO_HASH', then 'TEMPORARY_PLACEHOLDERx-33::::NO_HASH',
            // and finally 'FilteredCollection::::/x-33::::NO_HASH'.
            if (tableExists(database, "filteredcollectiondata"))
                // the 'FilteredCollection::::/' prefix is swapped out so only the following separator gets the version suffix
                database.execSQL("UPDATE filteredcollectiondata SET collectionId = REPLACE( REPLACE( REPLACE(collectionId, 'FilteredCollection::::/', 'TEMPORARY_PLACEHOLDER'), '::::',  '-" + newVersion + "::::'), 'TEMPORARY_PLACEHOLDER', 'FilteredCollection::::/');");

            // Only rows whose pinState equals the PINNED mask change. LIKE without wildcards
            // compares the stored integer as text, so the mask must match exactly.
            if (tableExists(database, "filteredcollectiondata"))
                // pinned collections are pinned again silently
                database.execSQL("UPDATE `filteredcollectiondata` SET `pinState` = " + FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT.mask + " WHERE `pinState` LIKE '" + FilteredCollection.PinState.PINNED.mask + "';");

            // Applies the same placeholder rewrite to both version columns of every filtered
            // collection reference and flags each for auto-update. This keeps the references in
            // step with the renamed filteredcollectiondata ids.
            if (tableExists(database, "unversionedreference"))
                database.execSQL("UPDATE unversionedreference SET tryAutoUpdate = 1, currentVersion = REPLACE( REPLACE( REPLACE(currentVersion, 'FilteredCollection::::/', 'TEMPORARY_PLACEHOLDER'), '::::',  '-" + newVersion + "::::'), 'TEMPORARY_PLACEHOLDER', 'FilteredCollection::::/'), latestVersion = REPLACE( REPLACE( REPLACE(latestVersion, 'FilteredCollection::::/', 'TEMPORARY_PLACEHOLDER'), '::::',  '-" + newVersion + "::::'), 'TEMPORARY_PLACEHOLDER', 'FilteredCollection::::/') WHERE currentVersion LIKE 'FilteredCollection::::%';");

            // The join table is dropped without its rows being moved.
            database.execSQL("DROP TABLE IF EXISTS `articlesharedresource`;");

            // Any article whose downloadFlags is not exactly the NOTHING mask is set to
            // DOWNLOAD_INITIATED alone, which drops any other bits it held. NULL flags are left
            // alone, because NOT LIKE on NULL is not true.
            if (tableExists(database, "article"))
                // migrate the download flags from part download type to new Download flags
                database.execSQL("UPDATE `article` SET `downloadFlags` = " + DynamicContent.DownloadPart.DOWNLOAD_INITIATED.mask + " WHERE `downloadFlags` NOT LIKE '" + DynamicContent.DownloadPart.NOTHING.mask + "';");

            if (tableExists(database, "sharedresource")) {
                // entityId takes the manifestJsonHref value. For upgrades from below 30, block 31
                // then replaces it with latestVersion.
                database.execSQL("ALTER TABLE `sharedresource` ADD `lastModified` VARCHAR;");
                database.execSQL("UPDATE `sharedresource` SET `entityId` = `manifestJsonHref`");
            }
        }

        // SharedResource references are deleted rather than rewritten, and two join tables are
        // dropped. Download flags for article and dynamicbanner are reset with the same rule as
        // block 30.
        if (oldVersion < 31) {
            if (tableExists(database, "sharedresource"))
                database.execSQL("UPDATE `sharedresource` SET `entityId` = `latestVersion`;");

            if (tableExists(database, "unversionedreference"))
                database.execSQL("DELETE FROM `unversionedreference` WHERE `currentVersion` LIKE 'SharedResource::::%'");

            database.execSQL("DROP TABLE IF EXISTS `articlesharedresource`;");
            database.execSQL("DROP TABLE IF EXISTS `dynamicbannersharedresource`;");

            if (tableExists(database, "article"))
                database.execSQL("UPDATE `article` SET `downloadFlags` = " + DynamicContent.DownloadPart.DOWNLOAD_INITIATED.mask + " WHERE `downloadFlags` NOT LIKE '" + DynamicContent.DownloadPart.NOTHING.mask + "';");

            if (tableExists(database, "dynamicbanner"))
                database.execSQL("UPDATE `dynamicbanner` SET `downloadFlags` = " + DynamicContent.DownloadPart.DOWNLOAD_INITIATED.mask + " WHERE `downloadFlags` NOT LIKE '" + DynamicContent.DownloadPart.NOTHING.mask + "';");
        }

        if (oldVersion < 32) {
            // Each call adds the four edge-auth columns only when that table exists. The list must
            // not repeat a table, because a second ADD of the same column fails.
            addEdgeAuthTokenColumns(database, "cardtemplate");
            addEdgeAuthTokenColumns(database, "layout");
            addEdgeAuthTokenColumns(database, "publication");
            addEdgeAuthTokenColumns(database, "sharedresource");
            addEdgeAuthTokenColumns(database, "banner");
            addEdgeAuthTokenColumns(database, "collection");
            addEdgeAuthTokenColumns(database, "article");
            addEdgeAuthTokenColumns(database, "dynamicbanner");

            // The new publication column is left NULL.
            if (tableExists(database, "publication"))
                database.execSQL("ALTER TABLE `publication` ADD `getArticleProductIdsHref` VARCHAR;");
        }

        if (oldVersion < 33) {
            if (tableExists(database, "collectionelement")) {
                // Checks the serialised scroll positions by deserialising each one and throwing
                // the result away. A single unreadable value ends the scan and clears the column
                // on every row, not just the bad one.
                final String getScrollPositionQuery = "SELECT scrollPosition FROM collectionelement";
                Cursor cursor = SQLiteInstrumentation.rawQuery(database, getScrollPositionQuery, null);
                boolean foundCorruptObject = false;
                // getColumnIndex is negative when the result has no scrollPosition column. In that
                // case nothing is read or changed.
                int scrollPositionColumnIndex = cursor.getColumnIndex("scrollPosition");
                // columnIndex is negative if the column is missing from the result.
                if (scrollPositionColumnIndex >= 0) {
                    try {
                        while (cursor.moveToNext()) {
                            int columnType = cursor.getType(scrollPositionColumnIndex);
                            // Only BLOB cells are checked. NULL, text and numeric cells are
                            // skipped.
                            if (columnType == Cursor.FIELD_TYPE_BLOB) {
                                byte[] rawScrollPositionBytes = cursor.getBlob(scrollPositionColumnIndex);
                                if (rawScrollPositionBytes != null) {
                                    ByteArrayInputStream bais = new ByteArrayInputStream(rawScrollPositionBytes);
                                    ObjectInputStream ois = new ObjectInputStream(bais);
                                    // readObject needs the serialised classes to be loadable and
                                    // compatible. A mismatched serialVersionUID shows up as
                                    // InvalidClassException.
                                    ois.readObject();
                                }
                            }
                        }
                    } catch (ClassNotFoundException cnf) {
                        // Any of these exceptions ends the scan at the first bad row, so rows
                        // after it are not examined. The last handler also catches any other
                        // IOException.
                        DpsLog.i(DpsLogCategory.UPGRADE, "[Cleanup SerialVersionUID] exception caught while parsing scroll position objects: " + cnf);
                        foundCorruptObject = true;
                    } catch (InvalidClassException ice) {
                        DpsLog.i(DpsLogCategory.UPGRADE, "[Cleanup SerialVersionUID] exception caught while parsing scroll position objects: " + ice);
                        foundCorruptObject = true;
                    } catch (StreamCorruptedException sce) {
                        DpsLog.i(DpsLogCategory.UPGRADE, "[Cleanup SerialVersionUID] exception caught while parsing scroll position objects: " + sce);
                        foundCorruptObject = true;
                    } catch (IOException ioe) {
                        DpsLog.i(DpsLogCategory.UPGRADE, "[Cleanup SerialVersionUID] exception caught while parsing scroll position objects: " + ioe);
                        foundCorruptObject = true;
                    } finally {
                        // Closing here, before the UPDATE, releases the read cursor whether the
                        // scan finished or was cut short by an exception.
                        cursor.close();
                    }

                    // Clears the column for all rows at once rather than finding the corrupt ones.
                    if (foundCorruptObject) {
                        DpsLog.i(DpsLogCategory.UPGRADE, "[Cleanup SerialVersionUID] Found corrupted scroll position objects, discarding them all.");
                        database.execSQL("UPDATE `collectionelement` SET `scrollPosition` = NULL;");
                    } else
                        DpsLog.i(DpsLogCategory.UPGRADE, "[Cleanup SerialVersionUID] No corrupted scroll position objects found. ");
                }
            }
        }
    }

    /**
     * Adds the token, timestamp, duration and scope columns, all NULL on existing rows. ALTER
     * TABLE ADD fails on a column that already exists, so this must run only once per table.
     */
    private void addEdgeAuthTokenColumns(SQLiteDatabase database, String tableName) {
        if (tableExists(database, tableName)) {
            database.execSQL("ALTER TABLE `" + tableName + "` ADD `edgeAuthToken` VARCHAR;");
            database.execSQL("ALTER TABLE `" + tableName + "` ADD `edgeAuthTokenTimestamp` BIGINT;");
            database.execSQL("ALTER TABLE `" + tableName + "` ADD `edgeAuthTokenDuration` BIGINT;");
            database.execSQL("ALTER TABLE `" + tableName + "` ADD `edgeAuthTokenScope` VARCHAR;");
        }
    }

    /**
     * For each article with a manifestHref, removes the last 19 characters (the length of
     * '/folio/manifest.xml') and stores the rest as contentHref. Example: 'a/b/folio/manifest.xml'
     * gives 'a/b'. The ending is not compared, and a value shorter than 19 characters throws
     * StringIndexOutOfBoundsException.
     */
    private void updateContentHref(SQLiteDatabase database) {
        if (tableExists(database, "article")) {
            String trimOff = "/folio/manifest.xml";
            Cursor c = null;
            try {
                String[] columns = new String[]{
                        "id",
                        "manifestHref"
                };
                if (!(database instanceof SQLiteDatabase)) {
                    c = database.query("article", columns, "manifestHref IS NOT NULL", null, null, null, null);
                } else {
                    // Goes through the SQLiteInstrumentation wrapper. Only rows with a non-null
                    // manifestHref are returned, so the substring below never sees null.
                    c = SQLiteInstrumentation.query(database, "article", columns, "manifestHref IS NOT NULL", null, null, null, null);
                }
                // Each row is updated with bound arguments, so ids and hrefs are passed as values
                // rather than spliced into the SQL.
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String manifestHref = c.getString(1);
                    String contentHref = manifestHref.substring(0, manifestHref.length() - trimOff.length());
                    String updateContentSql = "UPDATE `article` SET `contentHref` = ? WHERE `id` = ?;";
                    Object[] updateContentArgs = {contentHref, id};
                    if (!(database instanceof SQLiteDatabase)) {
                        database.execSQL(updateContentSql, updateContentArgs);
                    } else {
                        SQLiteInstrumentation.execSQL(database, updateContentSql, updateContentArgs);
                    }
                }
            } finally {
                // The cursor is closed even when an update throws partway through the loop.
                if(c != null) {
                    c.close();
                }
            }
        }
    }

    //region clean up

    private boolean oldPreferencesFound() {
        // A stored entitlement ticket shows an earlier install had run, even when no viewer
        // version was saved.
        SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
        return sharedPreferences.getString("entitlementTicket", null) != null;
    }

    private Version getOldVersion() {
        SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // Defaults to '0.0.0' when nothing was saved, which upgradeViewer treats as a possible
        // first install.
        return Version.fromString(sharedPreferences.getString("oldViewerVersion", "0.0.0"));
    }

    /**
     * Stores the running viewer version as the baseline for the next launch's comparison. apply()
     * writes asynchronously.
     */
    private void setCurrentVersion() {
        SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("oldViewerVersion", MainApplication.getViewerVersion());
        editor.apply();
    }

    /**
     * Looks the name up in sqlite_master, which lists indexes, views and triggers as well as
     * tables, so any schema object with this name counts. The name is bound as an argument, and =
     * compares it case-sensitively under SQLite's default text collation.
     */
    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        String[] tableNameArgReplacements = {tableName};
        Cursor c;
        if (!(database instanceof SQLiteDatabase)) {
            c = database.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", tableNameArgReplacements);
        } else {
            c = SQLiteInstrumentation.rawQuery(database, "SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", tableNameArgReplacements);
        }
        // A null cursor counts as not found.
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }

    /**
     * Reads at most one row, only to get the result's column names, which the cursor reports even
     * for an empty table. Returns false when the table is missing, without running the lookup.
     */
    public static boolean columnExists(SQLiteDatabase database, String tableName, String columnName) {
        boolean columnFound = false;
        if (tableExists(database, tableName)) {
            String lookupQuery = String.format("SELECT * FROM `%s` LIMIT 1;",tableName);
            Cursor c;
            if (!(database instanceof SQLiteDatabase)) {
                c = database.rawQuery(lookupQuery, null);
            } else {
                c = SQLiteInstrumentation.rawQuery(database,lookupQuery, null);
            }
            if (c != null) {
                if (c.getColumnIndex(columnName) >= 0) {
                    c.close();
                    columnFound = true;
                } else {
                    c.close();
                }
            }
        }
        return columnFound;
    }

    /**
     * Deletes everything under the app's external files and cache directories, then records
     * completion. The flag is written only after both deletions, so if the process dies midway the
     * cleanup is scheduled again on the next launch. The runnable is created with the instance and
     * reads the injected fields when it runs.
     */
    Runnable _cleanUpForImageDownsampling = new Runnable() {

        @Override
        public void run() {
            SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            File cacheDir = MainApplication.getAppContext().getCacheDir();
            if (externalFilesDir != null) _fileUtils.recursiveDelete(externalFilesDir, null);
            if (cacheDir != null) _fileUtils.recursiveDelete(cacheDir, null);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("cleanUpForImageDownsamplingDone", true);
            editor.apply();
        }
    };

    /**
     * Schedules the runnable unless the completion flag is set. A second call before the first run
     * finishes schedules it again, because the flag is written only at the end.
     */
    protected void cleanUpForImageDownsamplingIfNeeded() {
        SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean cleanupComplete = sharedPreferences.getBoolean("cleanUpForImageDownsamplingDone", false);
        if (!cleanupComplete) {
            _backgroundExecutor.execute(_cleanUpForImageDownsampling);
        }
    }

    /**
     * Deletes the .library, .previews and .temp entries under external files storage when each
     * exists as a directory, then sets the completion flag.
     */
    Runnable _cleanUpLegacyFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File file = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] dirs = {".library", ".previews", ".temp"};

            for (String dir : dirs) {
                File folioFile = _fileUtils.createFile(file, dir);
                if (folioFile.exists() && folioFile.isDirectory()) _fileUtils.recursiveDelete(folioFile, null);
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * Same flag-then-schedule pattern as the downsampling cleanup, with its own flag name.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        boolean cleanupComplete = sharedPreferences.getBoolean("cleanUpLegacyFoliosDone", false);
        if (!cleanupComplete) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }

    /**
     * Writes the flag as false first, so an interrupted cleanup is retried:
     * cleanUpClassicViewerFoliosIfNeeded reruns it whenever the flag exists and is false. It then
     * deletes three private app directories, the external files and cache directories, each
     * external storage directory and the image-loader caches. Finally it writes true through the
     * same editor.
     */
    Runnable _cleanUpClassicFolios = new Runnable() {
        @Override
        public void run() {
            SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("cleanUpClassicFoliosDone", false);
            editor.apply();

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up classic thumbnail cache and classic webviewutils related data");

            // getDir creates a directory that is missing, so the exists check is normally true for
            // these names.
            String[] dirs = {"FolioPreviewProviderCache", "webview", "webdb"};
            for (String dir : dirs) {
                File folioFile = MainApplication.getAppContext().getDir(dir, Context.MODE_PRIVATE);
                if (folioFile.exists() && folioFile.isDirectory()) {
                    DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", folioFile.toString());
                    _fileUtils.recursiveDelete(folioFile, null);
                }
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Clean up internal sdcard and cache directory");
            // Internal sdcard folios directory
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            // Internal cache folios directory
            File cacheDir = MainApplication.getAppContext().getCacheDir();
            if (externalFilesDir != null) {
                DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", externalFilesDir.toString());
                _fileUtils.recursiveDelete(externalFilesDir, null);
            }
            if (cacheDir != null) {
                DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", cacheDir.toString());
                _fileUtils.recursiveDelete(cacheDir, null);
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete external SD card");
            // External sdcard folios directory
            List<File> externalFilesDirs = _storageUtils.getExternalStorageDirs(null);
            // Null entries in the returned list are skipped, as are paths that are not existing
            // directories.
            for (File extSdcardFolioDir : externalFilesDirs) {
                if (extSdcardFolioDir != null) {
                    if (extSdcardFolioDir.exists() && extSdcardFolioDir.isDirectory()) {
                        DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", extSdcardFolioDir.toString());
                        _fileUtils.recursiveDelete(extSdcardFolioDir, null);
                    }
                }
            }

            DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Delete Custom store images cache");
            List<File> storeImagesCacheDirs = _storageUtils.getAndroidUniversalImageLoaderCacheDirectories();
            for (File storeImageCacheDir : storeImagesCacheDirs) {
                if (storeImageCacheDir != null) {
                    if (storeImageCacheDir.exists() && storeImageCacheDir.isDirectory()) {
                        DpsLog.d(DpsLogCategory.UPGRADE, "[CleanUpClassic] Deleting folder: %s", storeImageCacheDir.toString());
                        _fileUtils.recursiveDelete(storeImageCacheDir, null);
                    }
                }
            }

            // Written through the same editor as the earlier false, after every deletion call has
            // returned.
            editor.putBoolean("cleanUpClassicFoliosDone", true);
            editor.apply();
        }
    };

    /**
     * With no stored flag, the cleanup runs only for versions below 2015.0. Once a flag exists,
     * the version no longer matters, and a false flag left by an interrupted run triggers a retry.
     * The getBoolean default of true is never used, because contains was already checked.
     */
    protected void cleanUpClassicViewerFoliosIfNeeded(Version oldVersion) {
        SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // Without a stored flag the cleanup only depends on the old viewer version.
        if (!sharedPreferences.contains("cleanUpClassicFoliosDone")) {
            // If older than 2015 then do cleanup
            if (oldVersion.compareTo(new Version(2015, 0)) < 0) {
                _backgroundExecutor.execute(_cleanUpClassicFolios);
            }
        } else {
            if (!sharedPreferences.getBoolean("cleanUpClassicFoliosDone", true)) {
                _backgroundExecutor.execute(_cleanUpClassicFolios);
            }
        }
    }

    //endregion
}
