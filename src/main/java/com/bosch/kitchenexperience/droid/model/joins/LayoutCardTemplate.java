/*
 * Stores one link between a Layout and a CardTemplate as an ORMLite row, with both foreign columns
 * sharing the queryIndex index and unique as a pair. The DAO is built lazily through the
 * statically injected PersistenceManager. Rows loaded by ORMLite hold id-only foreign objects,
 * which getLayout and getCardTemplate replace with full database copies on first access; the
 * public constructor passes full objects and skips that step. postConstruct subscribes to the card
 * template's change signal so that size changes invalidate the layout, and persist writes the row
 * once.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * A book keeping class which connects Layouts and CardTemplates.
 * 
 * See {@link Persistent}
 * 
 */
@DatabaseTable
public class LayoutCardTemplate implements Persistent
{
    /**
     * Shared by all instances and created on the first getDao call, which needs the static
     * PersistenceManager injected by then.
     */
    static Dao<LayoutCardTemplate, Integer> _dao = null;
    /**
     * persist writes through the DAO while holding this monitor.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    static PersistenceManager _persistenceManager;

    public static Dao<LayoutCardTemplate, Integer> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(LayoutCardTemplate.class, Integer.class);
        }
        return _dao;
    }

    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(columnName = "layoutId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private Layout _layout;

    @DatabaseField(columnName = "cardTemplateId", foreign = true, indexName = "queryIndex", uniqueCombo = true)
    private CardTemplate _cardTemplate;

    private boolean _hasPostConstructed = false;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Invalidates the layout once per width or height entry in a dispatched batch. For example, a
     * batch with a width and a title change invalidates once, while one with a width and a height
     * change invalidates twice. getPropertyName must not return null.
     */
    private Signal.Handler<List<PropertyChange<CardTemplate>>> _cardTemplateChangeHandler = new Signal.Handler<List<PropertyChange<CardTemplate>>>() {

        @Override
        public void onDispatch(List<PropertyChange<CardTemplate>> data)
        {
            for (PropertyChange<CardTemplate> change : data)
            {
                if (change.getPropertyName().equals("width") || change.getPropertyName().equals("height"))
                {
                    getLayout().invalidate();
                }
            }
        }
    };

    /**
     * Used by ORMLite and the Dagger adapter; the loaded flags stay false, so the first call to
     * each getter reloads that foreign object.
     */
    LayoutCardTemplate()
    {
        _persisted.set(true);
    }

    public LayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
    {
        _layout = layout;
        _cardTemplate = cardTemplate;
        // Both objects are passed in complete, so marking them loaded avoids a database reload.
        _hasLoadedLayout.set(true);
        _hasLoadedCardTemplate.set(true);
    }

    /**
     * @return the layout in which {@link #getCardTemplate()} is a card template
     */
    public Layout getLayout()
    {
        // Only the first call queries. A failed query logs and keeps the id-only Layout, and a
        // missing row makes the result null from then on.
        if (!_hasLoadedLayout.getAndSet(true))
        {
            if (_layout != null)
            {
                synchronized (Layout.DATABASE_LOCK)
                {
                    try
                    {
                        _layout = Layout.getDao().queryForId(_layout.getId());
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                    }
                }
            }
        }

        _readLock.lock();
        try
        {
            return _layout;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return the {@link CardTemplate} joined to {@link #getLayout()}
     */
    public CardTemplate getCardTemplate()
    {
        // Same one-time lazy load as getLayout, but against the CardTemplate table and its lock.
        if (!_hasLoadedCardTemplate.getAndSet(true))
        {
            if (_cardTemplate != null)
            {
                synchronized (CardTemplate.DATABASE_LOCK)
                {
                    try
                    {
                        _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }

        _readLock.lock();

        try
        {
            return _cardTemplate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;

        // Going through getCardTemplate loads an ORMLite row's template first, so the handler is
        // attached to the full object from the database.
        getCardTemplate().getChangedSignal().add(_cardTemplateChangeHandler);
    }

    @Override
    public void persist() throws SQLException
    {
        _readLock.lock();
        try
        {
            // Writes only on the first call, and only if the row was not unpersisted; rows loaded
            // by ORMLite start persisted and are never written here. The flag is set before the
            // write, so a thrown SQLException leaves it set and a later call does not retry.
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
            {
                synchronized (DATABASE_LOCK)
                {
                    getDao().createOrUpdate(this);
                }
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }
}
