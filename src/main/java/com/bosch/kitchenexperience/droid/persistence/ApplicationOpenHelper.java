/*
 * Opens the app's SQLite database through OrmLite, with a fixed file name, schema version and
 * table config from a raw resource. A static counter lets only one instance be constructed. Table
 * creation is left empty. Upgrades go to the injected UpgradeHelper, which is set only after
 * construction by member injection.
 */
package com.bosch.kitchenexperience.droid.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bosch.kitchenexperience.droid.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "com.bosch.kitchenexperience.droid.db";
    /**
     * When a stored database has a lower version than this, Android calls onUpgrade with both
     * versions.
     */
    private static final int DATABASE_VERSION = 33;

    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
        // A second construction moves the counter from 1 to 2, undoes that and throws. Because the
        // counter is static and nothing shown lowers it after success, only the first construction
        // can succeed.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
    }
}
