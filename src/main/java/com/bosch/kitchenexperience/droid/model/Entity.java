/*
 * Holds the shared state of a delivered content entity: its identity, name, version, dates,
 * publication link and edge auth token, mapped to a database row through ORMLite field
 * annotations. Instances come either from the no-argument constructor, used by the inject adapter
 * and counted as already stored, or from an EntityDescriptor. postConstruct must run before
 * updateWith can dispatch changes, because it creates the change signal. updateWith merges later
 * descriptors under a write lock, reports each differing field as a PropertyChange and marks the
 * entity dirty, so persist or backgroundPersist writes it once. Refresh and other operations are
 * tracked by an OperationOwnerDelegate, whose key check gates updateWith.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EdgeAuthToken;
import com.bosch.kitchenexperience.droid.model.enums.EntityType;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationOwner;
import com.bosch.kitchenexperience.droid.operation.OperationOwnerDelegate;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.persistence.Persistent;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base model class for all objects, includes many of the common entity fields
 */
@SuppressWarnings("unused")
public class Entity<T extends Entity> implements OperationOwner, Persistent {
    /**
     * Composite key made of the type, four colons and the self href; splitId derives _type and
     * _selfHref from it lazily. Starting as an empty string gives splitId a non-null monitor to
     * lock on.
     */
    @DatabaseField(columnName = "id", id = true)
    protected String _id = "";

    /**
     * Foreign reference to the owning publication. It is replaced by a freshly loaded row on the
     * first getPublication call and rebuilt from _publicationId in postConstruct or updateWith.
     */
    @DatabaseField(columnName = "publicationId", foreign = true)
    private UnversionedReference<Publication> _publication;

    /**
     * Token issue time in seconds, since setEdgeAuthToken compares it with
     * System.currentTimeMillis() / 1000; the token expires at this value plus
     * _edgeAuthTokenDuration.
     */
    @DatabaseField(columnName = "edgeAuthTokenTimestamp")
    private long _edgeAuthTokenTimestamp = 0;
    @DatabaseField(columnName = "edgeAuthTokenDuration")
    private long _edgeAuthTokenDuration = 0;
    /**
     * For a shell, the descriptor constructor pins _modified to the epoch.
     */
    @DatabaseField(columnName = "isShell")
    private boolean _isShell = false;
    /**
     * Guards the mutable descriptor fields: getters take the read lock, while updateWith and
     * setEdgeAuthToken take the write lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected boolean _hasPostConstructed = false;
    /**
     * True while the stored row matches memory. Every change clears it, and persist sets it again
     * before writing, so concurrent persist calls write at most once per change.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Set for sideloaded entities so persist never writes them to the database.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Both lazy-load flags start false for instances made by the no-argument constructor; the
     * descriptor constructor sets them true because its state already came from the descriptor.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    private AtomicBoolean _haveLoadedPublication = new AtomicBoolean(false);
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * Serialises refresh so two callers cannot both find no running refresh and each start one.
     */
    protected final Object _refreshLock = new Object();
    /**
     * Cached EdgeAuthToken built from the four token columns. It is nulled whenever those columns
     * change, so getEdgeAuthToken rebuilds it.
     */
    private EdgeAuthToken _edgeAuthTokenWrapper = null;
    private final boolean _isSideloaded;

    /**
     * The injected fields stay null until injection, so refresh, backgroundPersist and
     * postConstruct need an injected instance.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    EntityFactory _entityFactory;

    /**
     * Created in postConstruct and null before that.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    @DatabaseField(columnName = "entityId", indexName = "entityQueryIndex")
    protected String _entityId;

    /**
     * Not a database column; splitId fills it from _id.
     */
    protected String _type;

    /**
     * Kept only in memory; the stored link to the publication is _publication.
     */
    private String _publicationId;

    @DatabaseField(columnName = "latestVersion")
    protected String _latestVersionHref;

    @DatabaseField(columnName = "name")
    private String _name;

    @DatabaseField(columnName = "version")
    private String _version;
    @DatabaseField(columnName = "published", indexName = "entityQueryIndex")
    private Date _published;
    @DatabaseField(columnName = "created")
    private Date _created;
    @DatabaseField(columnName = "modified", indexName = "entityQueryIndex")
    private Date _modified;

    @DatabaseField(columnName = "edgeAuthToken")
    private String _edgeAuthToken;
    @DatabaseField(columnName = "edgeAuthTokenScope")

    private String _edgeAuthTokenScope;

    protected String _selfHref;


    /**
     * Content elements are tried first. Only when that lookup gives null does the type name select
     * one of four DAOs, and any other type name returns null. Example: type Layout with no content
     * match reads the Layout table by id.
     */
    public static Entity<?> queryForId(String id, String type) throws SQLException {
        Entity<?> content = ContentElement.queryById(id, type);

        if(content != null) {
            return content;
        }

        switch(type) {
            case "Publication":
                return Publication.getDao().queryForId(id);
            case "Layout":
                return Layout.getDao().queryForId(id);
            case "CardTemplate":
                return CardTemplate.getDao().queryForId(id);
            case "SharedResource":
                return SharedResource.getDao().queryForId(id);

        }

        return null;
    }

    /**
     * Marks the instance as already stored, so persist does nothing until a change clears the
     * flag.
     */
    public Entity() {
        _persisted.set(true);
        _isSideloaded = false;
    }

    /**
     * A descriptor-built entity has nothing left to load lazily, so both lazy-load flags are set
     * up front.
     */
    public Entity(EntityDescriptor desc){
        _haveLoadedCurrentStateChangingOperation.set(true);
        _haveLoadedPublication.set(true);

        // The id joins the type and the descriptor's selfHref with four colons, the same form that
        // isSame rebuilds for comparison.
        _id = getType() + "::::" +  desc.selfHref;
        _entityId = desc.entityId;
        _publicationId = desc.publicationId;

        if(desc.links != null) {
            // The browse-page link wins when both links exist, whereas updateWith later reads only
            // latestVersion.
            if(desc.links.containsKey("browsePageLatestVersion")) {
                _latestVersionHref = desc.links.get("browsePageLatestVersion").href;
            }
            else if(desc.links.containsKey("latestVersion")) {
                _latestVersionHref = desc.links.get("latestVersion").href;
            }
        }
        _name = desc.name;
        _version = desc.version;
        _published = desc.published;
        _created = desc.created;

        _isShell = PrimitiveUtils.safeAssign(desc.isShell);
        // A missing published date becomes the epoch, so descriptor-built entities never hold a
        // null publish date.
        if(_published == null) {
            _published = new Date(0);
        }

        // A shell gets an epoch modified date whatever the descriptor says.
        if(_isShell){
            _modified = new Date(0);
        } else {
            _modified = desc.modified;
        }

        _edgeAuthToken = desc.edgeAuthToken;
        _edgeAuthTokenTimestamp = PrimitiveUtils.safeAssign(desc.edgeAuthTokenTimestamp);
        _edgeAuthTokenDuration = PrimitiveUtils.safeAssign(desc.edgeAuthTokenDuration);
        _edgeAuthTokenScope = desc.edgeAuthTokenScope;

        _isSideloaded = desc.isSideloaded;
        // Sideloaded entities are flagged here so persist never writes them.
        _unpersisted.set(desc.isSideloaded);
    }

    /**
     * If the current state-changing operation is already a refresh, that same operation is
     * returned, so repeated calls share it. Otherwise a new refresh is created and started on the
     * background executor. Holding _refreshLock keeps the check and the start together.
     */
    public EntityRefreshOperation refresh() {
        synchronized(_refreshLock) {
            Operation op = getCurrentStateChangingOperation();

            if(op instanceof EntityRefreshOperation) {
                return (EntityRefreshOperation)(op);
            }
            op = _operationFactory.createEntityRefreshOperation(this);
            try {
                op.start(_executor);
            } catch(Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return (EntityRefreshOperation)op;
        }
    }

    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException{
        return null;
    }

    /**
     * The key must pass the operation delegate's check, or IllegalArgumentException is thrown
     * before any lock is taken. Each non-null descriptor field that differs from the current value
     * is recorded with its old and new values and then assigned, so null descriptor fields never
     * clear a value. Example: name Foo arriving over Bar adds one change, name Bar to Foo. The
     * returned list is empty when nothing changed.
     */
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
                                              boolean suppressChangeSignal) {
        if(!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        List<PropertyChange<T>> changeList = new ArrayList<>();
        try {
            // entityId and publicationId also count as changed when the current value is null.
            if(desc.entityId != null && (_entityId == null || !_entityId.equals(desc.entityId))) {
               changeList.add(new PropertyChange<>((T)this, "entityId", _entityId, desc.entityId, caller));
               _entityId = desc.entityId;
            }

            // A new publication id also swaps the publication reference for one keyed by urn: plus
            // the id, matching postConstruct for entities that are not shared resources.
            if(desc.publicationId != null && (_publicationId == null || !_publicationId.equals(desc.publicationId))) {
               changeList.add(new PropertyChange<>((T)this, "publicationId", _publicationId, desc.publicationId, caller));
               _publicationId = desc.publicationId;

               //now update the publication reference
                _publication = _entityFactory.getOrCreateUnversionedReference("urn:" + _publicationId, null);
            }

            if(desc.links != null && desc.links.get("latestVersion") != null){
                String newUri = desc.links.get("latestVersion").href;
                if(!newUri.equals(_latestVersionHref)) {
                    changeList.add(new PropertyChange<>((T)this, "latestVersion", _latestVersionHref, newUri,
                                                        caller));
                    _latestVersionHref = newUri;
                }
            }

            if(desc.name != null && !desc.name.equals(_name)) {
                changeList.add(new PropertyChange<>((T)this, "name", _name, desc.name, caller));
                _name = desc.name;
            }

            if(desc.version != null && !desc.version.equals(_version)) {
                changeList.add(new PropertyChange<>((T)this, "version", _version, desc.version, caller));
                _version = desc.version;
            }

            if(desc.published != null && !desc.published.equals(_published)) {
                changeList.add(new PropertyChange<>((T)this, "published", _published, desc.published, caller));
                _published = desc.published;
            }

            if(desc.created != null && !desc.created.equals(_created)) {
                changeList.add(new PropertyChange<>((T)this, "created", _created, desc.created, caller));
                _created = desc.created;
            }

            if(desc.modified != null && !desc.modified.equals(_modified)) {
                changeList.add(new PropertyChange<>((T)this, "modified", _modified, desc.modified, caller));
                _modified = desc.modified;
            }

            if(desc.edgeAuthToken != null && !desc.edgeAuthToken.equals(_edgeAuthToken)) {
                changeList.add(new PropertyChange<>((T)this, "edgeAuthToken", _edgeAuthToken,
                        desc.edgeAuthToken, caller));
                _edgeAuthToken = desc.edgeAuthToken;
            }

            // The boxed descriptor values are unboxed here and compared as numbers with the
            // primitive fields.
            if(desc.edgeAuthTokenTimestamp != null && _edgeAuthTokenTimestamp != desc.edgeAuthTokenTimestamp) {
                changeList.add(new PropertyChange<>((T)this, "edgeAuthTokenTimestamp", _edgeAuthTokenTimestamp,
                        desc.edgeAuthTokenTimestamp, caller));
                _edgeAuthTokenTimestamp = desc.edgeAuthTokenTimestamp;
            }

            if(desc.edgeAuthTokenDuration != null && _edgeAuthTokenDuration != desc.edgeAuthTokenDuration) {
                changeList.add(new PropertyChange<>((T)this, "edgeAuthTokenDuration", _edgeAuthTokenDuration,
                        desc.edgeAuthTokenDuration, caller));
                _edgeAuthTokenDuration = desc.edgeAuthTokenDuration;
            }

            if(desc.edgeAuthTokenScope != null && !desc.edgeAuthTokenScope.equals(_edgeAuthTokenScope)) {
                changeList.add(new PropertyChange<>((T)this, "edgeAuthTokenScope",
                        _edgeAuthTokenScope, desc.edgeAuthTokenScope, caller));
                _edgeAuthTokenScope = desc.edgeAuthTokenScope;
            }

            // Boolean.equals boxes _isShell, so a flip from false to true is detected by value.
            if(desc.isShell != null && !desc.isShell.equals(_isShell)) {
                changeList.add(new PropertyChange<>((T)this, "isShell", _isShell, desc.isShell, caller));
                _isShell = desc.isShell;
            }

            // Any change drops the cached token wrapper and marks the row dirty for the next
            // persist.
            if(!changeList.isEmpty()) {
                _edgeAuthTokenWrapper = null; //clear the auth token wrapper in case that has changed.
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            //do this after we unlock the lock
            if(!changeList.isEmpty() && !suppressChangeSignal) {
                // Dispatched after the unlock so listeners never run while the write lock is held.
                // Because this sits in finally, changes gathered before an exception are still
                // sent. It needs postConstruct to have created the signal.
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    public String getId() {
        splitId();
        return _id;
    }

    public String getType() {
        splitId();
        return _type;

    }

    public String getSelfHref() {
        splitId();
        return _selfHref;
    }

    /**
     * The split runs once: after _selfHref is set it is skipped. An id without the separator
     * leaves _type and _selfHref null. Example: Publication::::/p/1 gives type Publication and
     * self href /p/1.
     */
    protected void splitId(){

        // Locking on the current _id string stops concurrent getters from splitting it twice.
        synchronized (_id){
            if(_selfHref == null && _id.contains("::::")){
                String[] idParts = _id.split("::::");
                _type = idParts[0];
                _selfHref = idParts[1];
            }
        }
    }

    /**
     * Each getter below holds the read lock, so it never sees a field partway through updateWith.
     */
    public String getEntityId() {
        _readLock.lock();
        try {
            return _entityId;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getLatestVersionHref() {
        _readLock.lock();
        try {
            return _latestVersionHref;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getVersion() {
        _readLock.lock();
        try {
            return _version;
        }
        finally {
            _readLock.unlock();
        }
    }

    public Date getPublished() {
        _readLock.lock();
        try {
            return _published;
        }
        finally {
            _readLock.unlock();
        }
    }

    public Date getCreated() {
        _readLock.lock();
        try {
            return _created;
        }
        finally {
            _readLock.unlock();
        }
    }

    public Date getModified() {
        _readLock.lock();
        try {
            return _modified;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * A null token clears all four token fields; otherwise they are replaced unless one of the two
     * checks below keeps the current token. Either way the row is marked dirty. Example for the
     * second check: a held token with timestamp 1000 and duration 600 lasts until 1600, so a new
     * token with 900 and 600 ends at 1500 and is ignored while the held one is valid.
     * getEdgeAuthToken and getName take the read lock while the write lock is held, which
     * ReentrantReadWriteLock allows.
     */
    public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken) {
        _writeLock.lock();
        try {
            // These defaults apply when clearing: null strings and zero times.
            String token = null;
            long timestamp = 0, duration = 0;
            String scope = null;
            if(edgeAuthToken != null) {
                // check if we have a contents token with time remaining, and now a thumbnail is being put in.  If so,
                // do nothing...

                if(Objects.equals(_edgeAuthTokenScope, "contents") &&
                        Objects.equals(edgeAuthToken.scope, "thumbnail") &&
                        System.currentTimeMillis() / 1000 < this._edgeAuthTokenTimestamp + _edgeAuthTokenDuration) {
                    // don't take it
                    return;
                }

                // check if we have a valid token and the one being put in expires before us, again do nothing
                // don't take it
                if(this.getEdgeAuthToken() != null && this.getEdgeAuthToken().isValid() &&
                        (edgeAuthToken.timestamp + edgeAuthToken.duration) <
                                (_edgeAuthTokenTimestamp + _edgeAuthTokenDuration)) {
                    return;
                }

                token = edgeAuthToken.token;
                timestamp = edgeAuthToken.timestamp;
                duration = edgeAuthToken.duration;
                scope = edgeAuthToken.scope;
                DpsLog.d(DpsLogCategory.ENTITLEMENT,
                        "Setting edgeAuthToken on %s: %d:%d:%s",
                        getName(), timestamp, duration, scope);
            } else {
                DpsLog.d(DpsLogCategory.ENTITLEMENT,
                        "Clearing edgeAuthToken on %s",
                        getName());
            }
            // The passed object itself becomes the cached wrapper, so getEdgeAuthToken returns it
            // without rebuilding.
            _edgeAuthTokenWrapper = edgeAuthToken;
            _edgeAuthToken = token;
            _edgeAuthTokenTimestamp = timestamp;
            _edgeAuthTokenDuration = duration;
            _edgeAuthTokenScope = scope;
            _persisted.set(false);
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * When nothing is cached, the wrapper is built from the stored columns, for example after a
     * database load or after updateWith cleared it. The result is null when no token string is
     * stored.
     */
    public EdgeAuthToken getEdgeAuthToken() {
        _readLock.lock();
        try {
            if(_edgeAuthTokenWrapper == null && _edgeAuthToken != null) {
                _edgeAuthTokenWrapper = new EdgeAuthToken(_edgeAuthToken, _edgeAuthTokenTimestamp,
                        _edgeAuthTokenDuration, _edgeAuthTokenScope);
            }
            return _edgeAuthTokenWrapper;
        }
        finally {
            _readLock.unlock();
        }
    }

    public Boolean isShell() {
        _readLock.lock();
        try{
            return _isShell;
        }
        finally {
            _readLock.unlock();
        }
    }

    public boolean isSideloaded() {
        _readLock.lock();
        try {
            return _isSideloaded;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * On the first call the publication reference is reloaded from the database by its entity id.
     * The lookup uses the entity id of the current reference and is skipped when no reference is
     * set.
     */
    public UnversionedReference<Publication> getPublication() {
        // Synchronising on the flag makes concurrent first callers wait for the load instead of
        // reading the old reference. On SQLException the old reference is kept.
        synchronized (_haveLoadedPublication) {
            if(!_haveLoadedPublication.getAndSet(true) && _publication != null) {
                try {
                    synchronized (UnversionedReference.DATABASE_LOCK) {
                        _publication = UnversionedReference.getDao().queryForId(_publication.getEntityId());
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                            "Unable to load Unversioned Publication reference from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _publication;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Null until postConstruct runs.
     */
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Creates the change signal and, when no publication reference is set, builds one. A
     * Publication points at itself by its entity id, a SharedResource uses the bare publication
     * id, and any other entity uses urn: plus the id. Example: publicationId abc gives urn:abc for
     * a Layout but abc for a SharedResource. With no publication id, an entity that is not a
     * Publication keeps a null reference.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();

        if(_publication == null) {

            if(this instanceof Publication) {
                _publication = _entityFactory.getOrCreateUnversionedReference(this.getEntityId(), (Publication)this);
            }
            else if(this._publicationId != null) {
                if(this instanceof SharedResource) {
                    _publication = _entityFactory.getOrCreateUnversionedReference(this._publicationId, null);
                }
                else {
                    _publication = _entityFactory.getOrCreateUnversionedReference("urn:"+ this._publicationId,
                                                                                  null);
                }
            }

        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException{
        _readLock.lock();
        try {
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (getDatabaseLock()) {
                    getInternalDao().createOrUpdate((T) this);
                }

                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.",
                        getClass().getSimpleName(),
                        _id, hashCode());
            }
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * This should always be used when persisting, except in very rare cases where you know the operation is quick
     * and you have a need for the content being guaranteed on disk when this returns
     */
    public void backgroundPersist() {
        // persist runs on the background executor. An SQLException is logged and not rethrown, so
        // the caller gets no failure signal.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch(SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        });
    }

    //effectively abstract; makes it easier to handle defaults in the base classes.
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    /**
     * Subclasses return the monitor that serialises writes to their table; persist synchronises on
     * it.
     */
    protected Object getDatabaseLock() {
        return null;
    }

    /**
     * Operation bookkeeping is delegated: refresh uses getCurrentStateChangingOperation to reuse a
     * running refresh, and updateWith uses validateKey.
     */
    public Map<String,Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }


    @Override
    public String toString() {
        // Example: a shell Publication with id Publication::::/p prints its class name, a colon,
        // that id and [shell].
        String ret = getClass().getName() + ":" + getId();
        if(isShell()) {
            ret += " [shell]";
        }
        return ret;
    }

    /**
     * Checks if the passed-in object is similar to this one; currently the same check as isSame.
     * @param desc the descriptor to compare
     * @return true if similar
     */
    public boolean isSimilar(EntityDescriptor desc){
        return isSame(desc);
    }

    /**
     * Checks if the passed in object is the exact same version.
     * @param desc the descriptor to compare
     * @return true if same.
     */
    public boolean isSame(EntityDescriptor desc){
        // Rebuilds the id that the descriptor constructor would create and compares it along with
        // the version. Objects.equals treats two null versions as equal.
        return getId().equals(getType() + "::::" +  desc.selfHref) &&
                Objects.equals(getVersion(),desc.version);
    }

    public boolean isVersioned() {
        // Filtered collections, views, publications and shared resources are unversioned; every
        // other EntityType value counts as versioned.
        switch(EntityType.parse(this)) {
            case FILTERED_COLLECTION:
            case VIEW:
            case PUBLICATION:
            case SHARED_RESOURCE:
                return false;
        }
        return true;
    }
}
