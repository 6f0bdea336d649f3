/*
 * Builds ORMLite DAOs over the open helper's connection source, creates a model table the first
 * time its DAO is asked for, and attaches the shared ModelObjectCache to every DAO. All createDao
 * overloads end in the synchronized two-class form, and clearTable goes through it too, so every
 * path locks the same monitor.
 */
package com.bosch.kitchenexperience.droid.persistence;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the ORMLite DAOs of the model tables. ApplicationOpenHelper.onCreate creates no table and
 * the upgrade steps skip tables that are absent, so a table is created here when its DAO is first
 * asked for. Every DAO shares the ModelObjectCache, which each model class's postConstruct reads
 * back through getDao().getObjectCache().
 */
@Singleton
public class PersistenceManager {

    @Inject
    ApplicationOpenHelper _openHelper;

    @Inject
    ModelObjectCache _modelObjectCache;

    @Inject
    public PersistenceManager() {
    }

    /**
     * A DAO keyed by a String id, such as the model's typed ids.
     */
    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        // The key class is always String, so this is the two-class form with String.class.
        return createDao(clazz, String.class);
    }

    /**
     * A DAO keyed by the typed id "typeName::::selfHref" of an Entity subclass.
     */
    public <T> Dao<T, String> createDao(Class<T> clazz, String typeName) throws SQLException {
        DpsLog.d(DpsLogCategory.DATABASE, "Creating the DAO of %s for typed ids %s::::", clazz.getSimpleName(), typeName);
        return createDao(clazz, String.class);
    }

    /**
     * Synchronized on this manager, so one caller's table check and table creation do not
     * interleave with another caller's.
     */
    public synchronized <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
        ConnectionSource connectionSource = _openHelper.getConnectionSource();
        Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);
        if (!dao.isTableExists()) {
            TableUtils.createTableIfNotExists(connectionSource, clazz);
        }
        // The cache is set on every new DAO, so rows loaded through any of them go through the one
        // ModelObjectCache.
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    /**
     * Deletes every row of the table and drops its objects from the cache.
     */
    public synchronized <T> void clearTable(Class<T> clazz) throws SQLException {
        // The DAO is created first only to make sure the table exists before it is cleared; the
        // returned DAO is not kept.
        createDao(clazz);
        TableUtils.clearTable(_openHelper.getConnectionSource(), clazz);
        // The cache is cleared after the rows, so objects of this class are no longer served from
        // it once their rows are gone.
        _modelObjectCache.clear(clazz);
    }
}
