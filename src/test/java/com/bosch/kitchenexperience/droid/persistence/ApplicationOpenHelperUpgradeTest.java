/*
 * Builds by hand a database at version 31, with one article row and one collection element row,
 * and then lets ApplicationOpenHelper open it at version 33. The scroll position is serialized
 * with Java serialization before the old tables are written. Closing the raw database before the
 * ModelTestGraph is created means the first DAO query opens the file through the helper, which
 * runs the upgrade. The test then checks the version, the mapped article fields, and that the
 * stored scroll-position blob still deserializes to an equal object.
 */
package com.bosch.kitchenexperience.droid.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ArticleScrollPosition;
import com.bosch.kitchenexperience.droid.model.ModelTestGraph;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A database left at version 31, with the article and collection element tables as
 * UpgradeHelper's SQL leaves them there, opened through ApplicationOpenHelper at version 33.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationOpenHelperUpgradeTest {

    /**
     * This id is the key for both the article row and the collection element that refers to it.
     */
    private static final String ARTICLE_ID = "Article::::/publication/P/article/a1;version=2";

    private ModelTestGraph _graph;

    @After
    public void tearDown() throws Exception {
        // The graph is created partway through the test, so a failure before that point leaves it
        // null.
        if (_graph != null) {
            _graph.close();
        }
    }

    @Test
    public void version31DatabaseIsUpgradedTo33KeepingItsRows() throws Exception {
        // Serialized before the database is built, so the blob stored in the old table is exactly
        // what must come back after the upgrade.
        ArticleScrollPosition position = new ArticleScrollPosition(120, 1, 2, 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(position);
        out.close();

        Application context = RuntimeEnvironment.getApplication();
        // Opened under the same file name the app's helper uses, so the helper finds this old
        // database rather than creating a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("com.bosch.kitchenexperience.droid.db"), null);
        // The article table of version 27, then the columns versions 27 and 29 add.
        old.execSQL("CREATE TABLE `article` (`downloadSize` BIGINT , `lastAccessedTime` BIGINT , `hideFromBrowsePage` SMALLINT , `pages` INTEGER , `smoothScrolling` SMALLINT , `dimensions` BLOB , `formatVersion` BLOB , `tempRoot` BLOB , `localStorageId` VARCHAR , `migrated` SMALLINT , `localRoot` BLOB , `collectionData` TEXT , `contentHref` VARCHAR , `manifestHref` VARCHAR , `productIdsHref` VARCHAR , `downloadFlags` INTEGER , `accessState` VARCHAR , `title` VARCHAR , `shortTitle` VARCHAR , `abstract` TEXT , `shortAbstract` VARCHAR , `category` VARCHAR , `department` VARCHAR , `author` VARCHAR , `authorUrl` VARCHAR , `advertiser` VARCHAR , `isAd` SMALLINT , `thumbnailHref` BLOB , `socialSharingUrl` VARCHAR , `productIds` VARCHAR , `isUpgradePending` SMALLINT , `importance` VARCHAR , `id` VARCHAR , `entityId` VARCHAR , `publicationId` VARCHAR , `latestVersion` VARCHAR , `name` VARCHAR , `version` VARCHAR , `published` VARCHAR , `created` VARCHAR , `modified` VARCHAR , `isShell` SMALLINT , PRIMARY KEY (`id`) )");
        for (String column : new String[] {"`articleText` VARCHAR", "`adType` VARCHAR", "`adCategory` VARCHAR",
                "`socialSharingImageHref` BLOB", "`availabilityDate` VARCHAR", "`keywords` BLOB", "`url` VARCHAR",
                "`isTrustedContent` INTEGER", "`isFitToScreen` INTEGER"}) {
            // The later columns are added one ALTER TABLE at a time, the same way an existing
            // table would have grown.
            old.execSQL("ALTER TABLE `article` ADD " + column + ";");
        }
        old.execSQL("CREATE TABLE `collectionelement` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `chunkId` INTEGER, `index` INTEGER, `collectionId` VARCHAR, `contentElementId` VARCHAR, `contentElementType` VARCHAR, `sortValue` VARCHAR, `cardTemplateId` VARCHAR, `scrollPosition` BLOB)");
        // Booleans are written as 1 and 0 into SMALLINT and INTEGER columns; the columns not
        // listed are left NULL.
        old.execSQL("INSERT INTO `article` (`id`, `entityId`, `name`, `version`, `title`, `accessState`, `hideFromBrowsePage`, `isFitToScreen`, `isShell`, `downloadFlags`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {ARTICLE_ID, "urn:P:article:a1", "a1", "2", "Ovens", "PROTECTED", 1, 1, 0, 0});
        old.execSQL("INSERT INTO `collectionelement` (`contentElementId`, `contentElementType`, `sortValue`, `scrollPosition`) VALUES (?, ?, ?, ?)",
                new Object[] {ARTICLE_ID, "ARTICLE", "0001", bytes.toByteArray()});
        // Setting the user version to 31 is what makes the helper treat the file as old and
        // upgrade it. The database is closed so the helper opens it fresh.
        old.setVersion(31);
        old.close();

        _graph = new ModelTestGraph();
        // The DAO reads every column Article maps, so this also needs the columns versions 32 adds.
        Article article = Article.getDao().queryForId(ARTICLE_ID);

        // Asked after the query, when the helper has already opened and upgraded the file.
        assertEquals(33, _graph.openHelper().getReadableDatabase().getVersion());
        assertEquals("Ovens", article.getTitle());
        assertEquals(AccessState.PROTECTED, article.getAccessState());
        assertTrue(article.hideFromBrowsePage());
        assertTrue(article.isFitToScreen());

        Cursor cursor = _graph.openHelper().getReadableDatabase().rawQuery(
                "SELECT `scrollPosition` FROM `collectionelement` WHERE `contentElementId` = ?", new String[] {ARTICLE_ID});
        assertTrue(cursor.moveToFirst());
        byte[] stored = cursor.getBlob(0);
        cursor.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(stored));
        // Deserializing the bytes and getting an equal object shows the blob survived the upgrade
        // unchanged.
        assertEquals("version 33 keeps scroll positions that deserialize", position, in.readObject());
    }
}
