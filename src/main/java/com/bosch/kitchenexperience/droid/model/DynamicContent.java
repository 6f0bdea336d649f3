package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.download.ManifestJsonParseOperation;
import com.bosch.kitchenexperience.droid.signal.ChangeSignalMessage;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Direct db model for ContentElements.
 */
public class DynamicContent<T extends DynamicContent> extends ContentElement<T>
		implements Purgeable
{
	/**
	 * Each part owns one bit of _downloadFlags, and NOTHING is the empty mask 0. OR-ing every mask
	 * gives 63, which is what sideloaded content starts with.
	 */
	public enum DownloadPart
	{
		NOTHING(0), 
		DOWNLOAD_INITIATED(1<<0), 
		MANIFEST_XML(1<<1), 
		ARTICLE_AND_OVERLAYS_XML(1<<2),
		PRE_DOWNLOADED_ASSETS(1<<3),
		/**
		 * We had an install started but now we're currently purging. Thus we're removing
		 * what gets installed.
		 */
		PURGE_IN_PROGRESS(1<<4), 
		SHARED_RESOURCE_OBJECTS(1<<5)
		;
		
		private DownloadPart(int mask)
		{
			this.mask = mask;
		}
		public final int mask;
	}
	
	@Inject SignalFactory _signalFactory;
	
	/**
	 * Local ID of this content.
	 */
	@DatabaseField(columnName = "localStorageId")
	protected String _localStorageId;

	/**
	 * Access state of this content.
	 */
	@DatabaseField(columnName = "accessState")
	protected AccessState _accessState;

	/**
	 * The Ad Type of this content.
	 */
	@DatabaseField(columnName = "adType")
	protected String _adType;

	/**
	 * The Ad Category of this content.
	 */
	@DatabaseField(columnName = "adCategory")
	protected String _adCategory;

	/**
	 * The timestamp of the last time this entity was accessed.
	 */
	@DatabaseField(columnName = "lastAccessedTime")
	protected long _lastAccessedTime;

	/**
	 * The temporary root directory for this content.
	 */
	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
	protected File _tempRoot = null;

	/**
	 * The root directory for this content.
	 */
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
	protected File _root = null;


	/**
	 * Field for content href.
	 */
	@DatabaseField(columnName = "contentHref")
	protected String _contentHref = null;

	/**
	 * Field for manifest href.
	 */
	@DatabaseField(columnName = "manifestHref")
	protected String _manifestHref = null;

	/**
	 * Bitmask of DownloadPart masks, stored as a plain int column. Changing a mask value changes
	 * the meaning of rows already saved.
	 */
	@DatabaseField(columnName = "downloadFlags")
	protected int _downloadFlags = DownloadPart.NOTHING.mask;

	@DatabaseField(columnName = "isTrustedContent")
	protected boolean _isTrustedContent = false;
	
	/**
	 * Not a database column. It is filled only through setSharedResources. Because the list is
	 * final, it is cleared and refilled in place rather than replaced.
	 */
	protected final List<DynamicContentSharedResource> _sharedResources = new ArrayList<DynamicContentSharedResource>();

	/**
	 * The content manifest.
	 */
	protected DynamicContentManifestDescriptor _manifest = null;
	
	/**
	 * Held in memory only. It has no column, and setting it does not mark the entity dirty.
	 */
	private ManifestJsonDescriptor _manifestJson = null;

	/**
	 * The named anchor (if it exists) for this content.
	 */
	private final AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
	/**
	 * Stays null until postConstruct runs, because _signalFactory is injected after construction.
	 * setNamedAnchor and getNamedAnchorChangedSignal rely on it being set.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

	/** Flag for ensuring the _root file is only loaded once. */
	private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);

	/** Flag for ensuring the _tempRoot file is only loaded once. */
	private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);

	/** Flag for ensuring the shared resources list is loaded only once. */
	protected final AtomicBoolean _haveLoadedSharedResources = new AtomicBoolean(false);
	
	/** The lock object to synchronize around to ensure no duplicate operation creation */
	private final Object _operationLock = new Object(); 

	/**
	 * Default constructor, for ORMLite
	 */
	DynamicContent()
	{
		// nothing
	}

	/**
	 * Constructor that takes a content descriptor
	 * 
	 * @param dynamicContentDescriptor descriptor of the content for its static properties
	 */
	public DynamicContent(DynamicContentDescriptor dynamicContentDescriptor)
	{
		super(dynamicContentDescriptor);

		// A new random id for each new item. It names both the root and the temp directories. Rows
		// loaded through the ORMLite constructor keep their stored id.
		_localStorageId = UUID.randomUUID().toString();
		
		// Sideloads need to override certain member properties.
		if (isSideloaded())
		{
			// Every part is considered installed
			for (DownloadPart p : DownloadPart.values())
			{
				// Sideloaded content is treated as fully present, so every bit is set,
				// PURGE_IN_PROGRESS included.
				this._downloadFlags |= p.mask;
			}
			
			_accessState = AccessState.FREE;
		}

		_root = dynamicContentDescriptor.root;
		_adType = dynamicContentDescriptor.adType;
		_adCategory = dynamicContentDescriptor.adCategory;
		// Sideloaded content is always trusted, whatever the descriptor says.
		_isTrustedContent = isSideloaded()
				|| PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
		
		// Only a "contentUrl" link sets the href. Without one it stays null.
		if (dynamicContentDescriptor.links != null && dynamicContentDescriptor.links.containsKey("contentUrl"))
		{
			this._contentHref = dynamicContentDescriptor.links.get("contentUrl").href;
		}
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();
		// Created here and not in the constructor because the factory field is only filled by
		// injection.
		_namedAnchorChangedSignal = _signalFactory.createSignal();
	}

	/**
	 * Returns true only if every listed part's bit is set. For example, with flags 3
	 * (DOWNLOAD_INITIATED | MANIFEST_XML), (MANIFEST_XML) gives true, but (MANIFEST_XML,
	 * PRE_DOWNLOADED_ASSETS) gives false. NOTHING returns true at once when no bit is set. Passing
	 * no parts throws.
	 */
	public boolean isDownloaded(DownloadPart... parts)
	{
		_readLock.lock();
		try
		{
			if (parts.length == 0)
			{
				throw new IllegalArgumentException("Must specify at least one part");
			}

			for (DownloadPart part : parts)
			{
				switch (part)
				{
					case NOTHING:
						if (_downloadFlags == 0)
						{
							return true;
						}
						break;
					case DOWNLOAD_INITIATED:
					case MANIFEST_XML:
					case SHARED_RESOURCE_OBJECTS:
					case ARTICLE_AND_OVERLAYS_XML:
					case PRE_DOWNLOADED_ASSETS:
					case PURGE_IN_PROGRESS:
						if ((_downloadFlags & part.mask) == 0)
						{
							return false;
						}
						break;
					default:
						throw new IllegalArgumentException("Unhandled download part: " + part);
				}
			}
		}
		finally
		{
			_readLock.unlock();
		}

		return true;
	}

	/**
	 * Parts are applied in argument order, so order matters. NOTHING, DOWNLOAD_INITIATED and
	 * PURGE_IN_PROGRESS overwrite the whole mask, while the rest OR in their bit. For example,
	 * (MANIFEST_XML, DOWNLOAD_INITIATED) ends with only 1. No change signal is sent, only the
	 * dirty flag.
	 */
	public void setDownloaded(ModificationKey key, Object caller, DownloadPart... parts)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		try {
			int preUpdate = this._downloadFlags;
			// Iterate through the parts.
			for (DownloadPart part : parts)
			{
				switch (part)
				{
					case NOTHING:
					case DOWNLOAD_INITIATED:
					case PURGE_IN_PROGRESS:
						// These parts replace all other flags
						this._downloadFlags = part.mask;
						break;
					
					case MANIFEST_XML:
					case SHARED_RESOURCE_OBJECTS:
					case ARTICLE_AND_OVERLAYS_XML:
					case PRE_DOWNLOADED_ASSETS:
						// Adding a content part while a purge is recorded first drops every flag.
						// For example, flags 16 plus MANIFEST_XML gives 0 | 2 = 2, not 18.
						if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0)
						{
							this._downloadFlags = DownloadPart.NOTHING.mask;
						}
						
						this._downloadFlags |= part.mask;
						break;
					default:
						throw new IllegalArgumentException("Unhandled install part: " + part);
				}
			}
			
			// Only update our persistance status if we changed something...
			if (preUpdate != this._downloadFlags)
			{
				this._persisted.set(false);
			}
		}
		finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Indicates that this content is downloaded and ready to view 
	 * 
	 * @return true if the pre-downloaded assets are downloaded
	 */
	public boolean isInstalled()
	{
		// Installed means only that the PRE_DOWNLOADED_ASSETS bit is set; the other bits are not
		// checked.
		_readLock.lock();
		try
		{
			// if we've downloaded the PRE_DOWNLOADED_ASSETS content, then we are installed.
			return (this._downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) != 0;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns the root temp directory for the article's downloads. The location is assigned the
	 * first time it is requested if it is not set yet.
	 * 
	 * @return the temp root directory
	 */
	public File getTempRoot()
	{
		_readLock.lock();
		try
		{
			// The directory must only be loaded once, and only in this method.
			// We synchronize on _haveLoadedTempRoot because it's final.
	
			synchronized (_haveLoadedTempRoot)
			{
				// getAndSet means only the first call ever considers assigning. A stored, non-null
				// value is kept as is.
				if (!_haveLoadedTempRoot.getAndSet(true) && null == _tempRoot)
				{
					// Beware of Android deleting this directory when it runs out of disk
					// space.
					File dpsCacheDir = MainApplication.getAppContext().getExternalCacheDir();
					if (null == dpsCacheDir)
					{
						DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
						// Falls back to internal cache storage when external storage is
						// unavailable. The resulting path is <cacheDir>/<localStorageId>.
						dpsCacheDir = MainApplication.getAppContext().getCacheDir();
					}
					_tempRoot = new File(dpsCacheDir, getLocalStorageId());
					
					// Note that the changeSignal is not dispatched here.
					_persisted.set(false);
				}
	
				return _tempRoot;
			}
		}
		finally {
			_readLock.unlock();
		}
	}

	@Override
	public File getRoot()
	{
		_readLock.lock();
		try
		{
			// The directory must only be loaded once, and only in this method.
			// We synchronize on _haveLoadedRoot because it's final.
	
			synchronized (_haveLoadedRoot)
			{
				// A root already set from the descriptor or the database is kept. Otherwise it
				// becomes <externalFilesDir>/<localStorageId>.
				if (!_haveLoadedRoot.getAndSet(true) && null == _root)
				{
					File dataDir = MainApplication.getAppContext().getExternalFilesDir(null);
					if (null == dataDir)
					{
						DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
						dataDir = MainApplication.getAppContext().getFilesDir();
					}
					_root = new File(dataDir, getLocalStorageId());
					_persisted.set(false);
				}
	
				return _root;
			}
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getContentHref()
	{
		_readLock.lock();
		try {
			return _contentHref;
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getManifestHref()
	{
		_readLock.lock();
		try {
			return _manifestHref;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	@Override
	public String getLocalStorageId() 
	{
		_readLock.lock();
		try {
			return _localStorageId;
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getAdType()
	{
		_readLock.lock();
		try {
			return _adType;
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getAdCategory()
	{
		_readLock.lock();
		try {
			return _adCategory;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Update this element based on the provided descriptor.
	 */
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller,
			EntityDescriptor desc, boolean suppressChangeSignal) {
		// Checked before any lock is taken, so a wrong descriptor type leaves the entity
		// untouched.
		if (!(desc instanceof DynamicContentDescriptor))
		{
			throw new IllegalArgumentException(
					"You must provide a DynamicContentDescriptor to update a DynamicContent");
		}

		DynamicContentDescriptor dynamicContentDescriptor = (DynamicContentDescriptor) desc;
		
		_writeLock.lock();
		
		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();

		try
		{
			// The superclass is told to suppress its own signal, so all changes, its own and these, go
			// out in one dispatch below.
			changeList = super.updateWith(key, caller, desc, true);

			//Monitor properties that are calculated from other properties once we're done.
			Queue<Object> calculatedValues = getCalculatedPropertyValues();

			// A missing "contentUrl" link leaves the current href as it is; it is never cleared
			// here.
			if (dynamicContentDescriptor.links != null && dynamicContentDescriptor.links.containsKey("contentUrl"))
			{
				String newValue = dynamicContentDescriptor.links.get("contentUrl").href;
				if (!newValue.equals(this._contentHref)) 
				{
					changeList.add(new PropertyChange(this, "contentHref", this._contentHref, newValue, caller));
					this._contentHref = newValue;
				}
			}
			
			// A null flag in the descriptor means "unchanged", not false.
			if (dynamicContentDescriptor.isTrustedContent != null)
			{
				if (this._isTrustedContent != dynamicContentDescriptor.isTrustedContent)
				{
					changeList.add(new PropertyChange(this, "isTrustedContent", this._isTrustedContent, dynamicContentDescriptor.isTrustedContent, caller));
					this._isTrustedContent = PrimitiveUtils.safeAssign(dynamicContentDescriptor.isTrustedContent);
				}
			}

			// Fire all of our property change events for calculated changes
			changeList.addAll(getCalculatedChanges(calculatedValues, caller));

			// If we have any changes, we should issue a dirty signal.
			if (!changeList.isEmpty()) 
			{
				this._persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();

			// Indicate what's changed...
			if (!changeList.isEmpty() && !suppressChangeSignal)
			{
				// Dispatched after the write lock is released, so listeners can read this entity
				// without blocking.
				_changedSignal.dispatch(changeList);
			}
		}

		return changeList;
	}
	
	/**
	 * This method gathers the values of all properties that are calculated based on other properties.
	 * 
	 * When updateWith() is called it will compare values either dynamically, or via a cached method like this one, and
	 * call getCalculatedChanges(oldValues, Object) with these preserved old values.
	 * 
	 * Note: The peer method must agree on the order the values are returned/compared so a queue is used to impose order.
	 *  
	 * @return the current values of the calculated properties
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		// The base class has no calculated properties. Subclasses append values in the same order
		// that getCalculatedChanges polls them.
		return new LinkedList<Object>();
	}
	

	/**
	 * This method gathers compares cached values of properties that are calculated based on other properties. This is so we can fire
	 * the property change events for an object with a single change signal instead of having to fire lots of individual change signals.
	 * 
	 * @param  oldValues  The old values of the calculated properties so we can compare equality.
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues, Object caller) {
		return new ArrayList<PropertyChange<T>>();
	}

	public void setManifest(ModificationKey key, Object caller, DynamicContentManifestDescriptor manifest)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}

		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try 
		{
			// Compared by reference, not equals. Passing null clears the manifest, and isParsed
			// then returns false.
			if (manifest != this._manifest)
			{
				changeList.add(new PropertyChange(this, "manifest", this._manifest, manifest, caller));
				this._manifest = manifest;
			}
		}
		finally {
			_writeLock.unlock();
		}
		// The manifest has no column, so only a change signal is sent and the dirty flag is not
		// touched.
		if (!changeList.isEmpty())
		{
			_changedSignal.dispatch(changeList);
		}
	}

	public DynamicContentManifestDescriptor getManifest()
	{
		_readLock.lock();
		try {
			return _manifest;
		}
		finally {
			_readLock.unlock();
		}
	}

	public boolean isParsed()
	{
		_readLock.lock();
		try {
			return _manifest != null;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Unlike the other setters, this needs no key and sends no signal.
	 */
	public void setManifestJson(ManifestJsonDescriptor manifestJson)
	{
		_writeLock.lock();
		try {
			this._manifestJson = manifestJson;
		}
		finally {
			_writeLock.unlock();
		}
	}
	public ManifestJsonDescriptor getManifestJson()
	{
		_readLock.lock();
		try {
			return this._manifestJson;
		}
		finally {
			_readLock.unlock();
		}
	}
	
	
	/**
	 * Sets the list of shared resources associated with this element.
	 */
	public void setSharedResources(ModificationKey key, List<DynamicContentSharedResource> sharedResources)
	{
		if (!validateKey(key))
		{
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}

		_writeLock.lock();
		try
		{
			this._sharedResources.clear();
			this._sharedResources.addAll(sharedResources);
			// Marks the list as loaded so it is not loaded again.
			_haveLoadedSharedResources.set(true);
		}
		finally
		{
			_writeLock.unlock();
		}

	}
	
	/**
	 * Gets a list of shared resources associated with this element.
	 * 
	 * @throws IllegalStateException always, because this method must be overridden by the subclass.
	 * @return the list of shared resources
	 */
	public List<DynamicContentSharedResource> getSharedResources()
	{
		// Subclasses must override this; the base class has no way to load the list.
		throw new IllegalStateException("Method must be overridden by subclass.");
	}
	
	/**
	 * Flag to indicate if the content is from a trusted source.
	 */
	public boolean isTrusted()
	{
		_readLock.lock();
		try
		{
			return this._isTrustedContent;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal()
	{
		return this._namedAnchorChangedSignal;
	}

	public AccessState getAccessState()
	{
		_readLock.lock();
		try {
			return this._accessState;
		}
		finally {
			_readLock.unlock();
		}
	}

	public void setNamedAnchor(String namedAnchor)
	{
		// The atomic swap needs no entity lock. The signal is sent on every call, even when the
		// anchor is unchanged.
		String oldNamedAnchor = this._namedAnchor.getAndSet(namedAnchor);
		ChangeSignalMessage<String> signalMsg = new ChangeSignalMessage<String>(oldNamedAnchor, namedAnchor, this);
		_namedAnchorChangedSignal.dispatch(signalMsg);
	}

	public String getAndResetNamedAnchor()
	{
		// Reads the anchor once: a second call returns null until setNamedAnchor runs again.
		return this._namedAnchor.getAndSet(null);
	}

	public ManifestJsonParseOperation getOrCreateManifestJsonParseOperation(CollectionElement parentCollectionElement)
	{
		// Lookup and creation share one lock, so concurrent callers cannot each create an
		// operation.
		synchronized (_operationLock)
		{
			Map<String, Operation<?>> operations = getCurrentOperations();

			// Need to find the operation that matches our interests.
			for (Operation<?> operation : operations.values())
			{
				// The first ManifestJsonParseOperation found is reused, whatever its parent
				// collection element.
				if (operation instanceof ManifestJsonParseOperation)
				{
					return (ManifestJsonParseOperation) operation;
				}
			}
	
			return _operationFactory.createManifestJsonParseOperation(
					parentCollectionElement, this);
		}
	}

	@Override
	public void setLastAccessedTime(ModificationKey key, long lastAccessedTime) {
		if (!validateKey(key))
		{
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		try {
			// Marks the entity dirty only when the time actually changes. No change signal is
			// sent.
			if (this._lastAccessedTime != lastAccessedTime)
			{
				this._lastAccessedTime = lastAccessedTime;
				this._persisted.set(false);
			}
		}
		finally {
			_writeLock.unlock();
		}
	}
	
	@Override
	public long getLastAccessedTime() {
		_readLock.lock();
		try {
			return this._lastAccessedTime;
		}
		finally {
			_readLock.unlock();
		}
	}
}
