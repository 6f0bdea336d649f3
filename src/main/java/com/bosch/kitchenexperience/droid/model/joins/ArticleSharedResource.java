/*
 * Persists rows that join an article, a resource and a shared resource through ORMLite. The static
 * getDao creates this table's DAO once through the injected PersistenceManager, and persist writes
 * the instance under the inherited read lock and flags. Writes are serialized across instances by
 * the table-wide DATABASE_LOCK.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Bridge table for adding Articles to Shared Resources and vice versa.
 */
@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource
{
    /**
     * Cached DAO for this table, created on the first getDao() call.
     */
    static Dao<ArticleSharedResource, Integer> _dao = null;

    /** Lock for operations on the ArticleSharedResource table. */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Filled by static injection before getDao() is used.
     */
    @Inject
    static PersistenceManager _persistenceManager = null;

    public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException
    {
        // The DAO is built on first use, so the static PersistenceManager must be injected before
        // then; later calls return the cached DAO.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
        }

        return _dao;
    }

    /**
     * Used by ORMLite and by dependency injection.
     */
    ArticleSharedResource()
    {
        super();
    }

    /**
     * Creates a join between the given article, resource and shared resource.
     */
    public ArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> sharedResource)
    {
        super(article, resource, sharedResource);
    }

    @Override
    public void persist() throws SQLException
    {
        // Follows the same dirty and unpersisted rules as CollectionElement, but has no search
        // check, and uses this table's DAO and DATABASE_LOCK. The lock and flags come from
        // DynamicContentSharedResource.
        _readLock.lock();
        try
        {
            // getAndSet lets only the call that finds the flag false write; repeated or concurrent
            // calls return without writing until the flag is cleared again.
            if (!_persisted.getAndSet(true))
            {
                // An instance flagged unpersisted is marked persisted but never written.
                if (!_unpersisted.get())
                {
                    synchronized (DATABASE_LOCK)
                    {
                        // createOrUpdate inserts a new row or updates the row with the same id.
                        getDao().createOrUpdate(this);
                    }
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }
}
