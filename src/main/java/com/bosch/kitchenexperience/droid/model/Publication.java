package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.PublicationDescriptor;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Represents a publication in the DPS system.
 */
@DatabaseTable
public class Publication extends Entity<Publication> {

	/**
	 * Dependency injection - The persistence manager
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * The DAO used to access Publications from the database.
	 */
	static Dao<Publication, String> _dao = null;
	
	/**
	 * Get the DAO used to access Publications from the database.
	 */
	public static Dao<Publication, String> getDao() throws SQLException
	{
		// Created lazily on first call; there is no synchronization, so two threads arriving at
		// the same time may each create a DAO, and the later assignment wins.
		if (_dao == null)
		{
			// Needs _persistenceManager to have been set by the static injection first, otherwise
			// this throws a NullPointerException.
			_dao = _persistenceManager.createDao(Publication.class, "Publication");
		}
		return _dao;
	}

	/**
	 * A lock used to synchronize on the database.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	/**
	 * Default empty constructor - used by ORMLite - do not use.
	 */
	@SuppressWarnings("unused")
	Publication()
	{
	}
	
	/**
	 * Creates a publication from the descriptor provided by the backend server.
	 * @param desc PublicationDescriptor received from the server.
	 */
	public Publication(PublicationDescriptor desc)
	{
		super(desc);
		
		_title = desc.title;
		_isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);

		// A publication built from a descriptor already holds its live top-level element, so the
		// lazy database reload in getTopLevelContent must not run for it.
		_hasLoadedTopLevelContent.set(true);
		if (desc.links != null)
		{					
			Map<String, LinkDescriptor> links = desc.links;

			// Each link is optional; a missing key leaves the matching href null instead of
			// failing.
			if (links.containsKey("getEntity"))
			{
				_getEntityHref = links.get("getEntity").href;
			}
			
			if (links.containsKey("logo"))
			{
				_logoHref = desc.links.get("logo").href;
			}
			
			if (links.containsKey("search"))
			{
				_searchHref = desc.links.get("search").href;
			}
			
			if (links.containsKey("registerDeviceForPushNotifications"))
			{
				_pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
			}
			
			if (links.containsKey("getArticleProductIds"))
			{
				_getArticleProductIdsHref = links.get("getArticleProductIds").href;
			}
		}
		
		_isSearchEnabled = getIsSearchEnabledFromDesc(desc);
		
		// get the descriptor.  the logic to determine whether we should look inside topLevelPhoneContent, topLevelTabletContent, or just topLevelContent
		// is handled in a static method.
		_topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
		
		// A shell descriptor is expected to lack top-level content, so only a non-shell one is
		// logged as a parsing error.
		if (_topLevelContentDescriptor == null)
		{
            if(!desc.isShell)
            {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
		}
		else
		{
			// Tags the content descriptor with its owning publication before postConstruct builds
			// a collection from it.
			_topLevelContentDescriptor.publicationId = getId();
		}
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		try
		{
			// The cast assumes the DAO was created with a ModelObjectCache; any other cache type
			// throws ClassCastException here.
			ModelObjectCache moc = (ModelObjectCache)getDao().getObjectCache();
			// Registers this instance under its id so later DAO lookups return this object and not
			// a second copy.
			moc.silentPut(Publication.class, this.getId(), this);
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
		}
		
		if (_topLevelContentDescriptor != null)
		{
			Collection collection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)_topLevelContentDescriptor);
			// The top-level element has no parent and uses -1 as its position, while the
			// replacement built in updateWith uses 0.
			_topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);
			try
			{
				// The collection is persisted before the element that refers to it as a foreign
				// key.
				collection.persist();
				_topLevelContent.persist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
			}
		}
	}
	
	/**
	 * Get the type of Entity represented by this subclass of Entity. 
	 * This is used during signal propagation and resolving links.
	 * @see com.bosch.kitchenexperience.droid.model.Entity#getType()
	 */
	@Override
	public String getType()
	{
		return "Publication";
	}
	
	/** 
	 * getGetEntityHref - This is read to get thread-safe access to the _getEntityHref
	 * variable
	 */
	public String getGetEntityHref()
	{
		_readLock.lock();
		try
		{
			return _getEntityHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/** 
	 * isSearchEnabled - This is read to get thread-safe access to the 
	 * _isSearchEnabled variable
	 */
	public boolean isSearchEnabled()
	{
		_readLock.lock();
		try
		{
			return _isSearchEnabled;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/** 
	 * isSocialSharingEnabled - This is read to get thread-safe access to the 
	 * _isSocialSharingEnabled variable
	 */
	public boolean isSocialSharingEnabled()
	{
		_readLock.lock();
		try
		{
			return _isSocialSharingEnabled;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);

	/** 
	 * getTopLevelContent - This is read to get thread-safe access to the 
	 * _topLevelContent variable
	 */
	public CollectionElement getTopLevelContent()
	{
		// Because Publication contains only an ID we should try to load objects lazily the first time they are accessed
		if (!_hasLoadedTopLevelContent.getAndSet(true) && _topLevelContent != null)
		{
			try
			{
				_topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
			}
		}
				
		_readLock.lock();
		try
		{
			return _topLevelContent;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/** 
	 * getLogoHref - This is read to get thread-safe access to the 
	 * _logoHref variable
	 */
	public String getLogoHref()
	{
		_readLock.lock();
		try
		{
			return _logoHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/** 
	 * getSearchHref - This is read to get thread-safe access to the 
	 * _searchHref variable
	 */
	public String getSearchHref()
	{
		_readLock.lock();
		try
		{
			return _searchHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/** 
	 * getPushEndpointHref - This is read to get thread-safe access to the 
	 * _pushEndpointHref variable
	 */
	public String getPushEndpointHref()
	{
		_readLock.lock();
		try
		{
			return _pushEndpointHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/** 
	 * getGetArticleProductIdsHref - This is read to get thread-safe access to the 
	 * _getArticleProductIdsHref variable
	 */
	public String getGetArticleProductIdsHref()
	{
		_readLock.lock();
		try
		{
			return _getArticleProductIdsHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Applies the properties of the provided PublicationDescriptor to this object.
	 * @param key ModificationKey of the modification
	 * @param caller Origin of the modification (used in signals)
	 * @param desc EntityDescriptor containing new/updated properties of this Publication
	 * @param suppressChangeSignal Whether change signals should be suppressed
	 * @return List of Property Changes.
	 */
	@Override
	public List<PropertyChange<Publication>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
	{
		if (!(desc instanceof PublicationDescriptor))
		{
			throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
		}

		PublicationDescriptor publicationDescriptor = (PublicationDescriptor)desc;
		
		_writeLock.lock();
		// Called after taking the write lock so the base fields and the fields below change as a
		// single step. The base changes are collected with signals suppressed and then returned
		// together with the ones added here.
		List<PropertyChange<Publication>> changes = super.updateWith(key, caller, desc, true); // Base class changes are collected with signals suppressed
		try {
			// A null title or null flag in the descriptor means the field is left unchanged. It is
			// not cleared.
			if (publicationDescriptor.title != null && !publicationDescriptor.title.equals(_title))
			{
				changes.add(new PropertyChange<Publication>(this, "title", _title, publicationDescriptor.title, caller));
				_title = publicationDescriptor.title;
			}
			
			if (publicationDescriptor.socialSharingEnabled != null && !publicationDescriptor.socialSharingEnabled.equals(_isSocialSharingEnabled))
			{
				changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled", _isSocialSharingEnabled, publicationDescriptor.socialSharingEnabled, caller));
				_isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
			}
		
			if (publicationDescriptor.links != null)
			{
				Map<String, LinkDescriptor> links = publicationDescriptor.links;
				// Once getEntity is present, the search, push and product-id links are read too; a
				// missing one, which the constructor also allows, clears its href.
				if (links.containsKey("getEntity"))
				{
					String getEntityHref = publicationDescriptor.links.get("getEntity").href;
					if (!getEntityHref.equals(_getEntityHref))
					{
						changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, getEntityHref, caller));
						_getEntityHref = getEntityHref;
					}
					
					String searchHref = getSeachHrefFromDesc(publicationDescriptor);
					if (!Objects.equal(searchHref, _searchHref))
					{
						changes.add(new PropertyChange<Publication>(this, "searchHref", _searchHref, searchHref, caller));
						_searchHref = searchHref;
					}				
					
					String pushHref = getPushEndpointHrefFromDesc(publicationDescriptor);
					if (!Objects.equal(pushHref, _pushEndpointHref))
					{
						changes.add(new PropertyChange<Publication>(this, "pushEndpointHref", _pushEndpointHref, pushHref, caller));
						_pushEndpointHref = pushHref;
					}
					
					String getArticleProductIdsHref = links.containsKey("getArticleProductIds") ? links.get("getArticleProductIds").href : null;
					if (!Objects.equal(getArticleProductIdsHref, _getArticleProductIdsHref))
					{
						changes.add(new PropertyChange<Publication>(this, "getArticleProductIdsHref", _getArticleProductIdsHref, getArticleProductIdsHref, caller));
						_getArticleProductIdsHref = getArticleProductIdsHref;
					}
				}
			}
			
			// Recomputed on every update, because the result depends on the descriptor flags, the
			// search link and the preflight mode.
			boolean isSearchEnabled = getIsSearchEnabledFromDesc(publicationDescriptor);
			if (isSearchEnabled != _isSearchEnabled)
			{
				changes.add(new PropertyChange<Publication>(this, "isSearchEnabled", _isSearchEnabled, isSearchEnabled, caller));
				_isSearchEnabled = isSearchEnabled;
			}
						
			CollectionDescriptor cd = getTopLevelContentDescriptor(publicationDescriptor);
			
			if (cd == null)
			{
				DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
			}
			
			
			// The element is rebuilt only when there is none yet or when the entity id of its
			// collection has changed. Otherwise, or without a descriptor, the existing one, with its
			// loaded state, is kept.
			if (cd != null && (getTopLevelContent() == null || !cd.entityId.equals(getTopLevelContent().getContentElement().getEntityId())))
			{
				CollectionElement oldTopLevel = getTopLevelContent();
				Collection collection = _entityFactory.getOrCreateFilteredCollection(cd);
				_topLevelContent = _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);
				try
				{
					collection.persist();
					_topLevelContent.persist();
				}
				catch (SQLException e)
				{
					DpsLog .e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
				}
				changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel, _topLevelContent, caller));
			}
		
			String newLogoHref = getLogoHrefFromDesc((PublicationDescriptor)desc);
			if (newLogoHref != null && !newLogoHref.equals(_logoHref))
			{
				changes.add(new PropertyChange<Publication>(this, "logo", _logoHref, newLogoHref, caller));
				_logoHref = newLogoHref;
			}
			
			// Any change marks the entity as dirty so that the next persist writes it.
			if (!changes.isEmpty())
			{
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		return changes;
	}

	/**
	 * Returns whether the search feature should be enabled for this publication.
	 * Does not check any local feature flags that might be disabling search capability.
	 * @param desc the descriptor to read the search settings from
	 * @return true if search is enabled by this publication, otherwise false.
	 */
	private boolean getIsSearchEnabledFromDesc(PublicationDescriptor desc)
	{
		boolean isSearchEnabled;
		
		String searchHref = getSeachHrefFromDesc(desc);
		// Preflight builds are gated by searchPreflightEnabled and production builds by
		// searchProductionEnabled. In both modes the general searchEnabled flag and a search link
		// must also be present. A null flag counts as disabled.
		if (MainApplication.isPreflight())
		{
			isSearchEnabled = 	PrimitiveUtils.safeAssign(desc.searchEnabled) && 
								PrimitiveUtils.safeAssign(desc.searchPreflightEnabled) &&
								searchHref != null;
		}
		else
		{
			isSearchEnabled = 	PrimitiveUtils.safeAssign(desc.searchEnabled) && 
								PrimitiveUtils.safeAssign(desc.searchProductionEnabled) &&
								searchHref != null;
		}
		
		return isSearchEnabled;
	}
	
	private String getSeachHrefFromDesc(PublicationDescriptor desc)
	{
		String href = null;
		
		if (desc.links != null && desc.links.containsKey("search"))
		{
			href = desc.links.get("search").href;
		}
		
		return href;
	}
	
	private String getPushEndpointHrefFromDesc(PublicationDescriptor desc)
	{
		String href = null;
		
		if (desc.links != null && desc.links.containsKey("registerDeviceForPushNotifications"))
		{
			href = desc.links.get("registerDeviceForPushNotifications").href;
		}
		
		return href;
	}
	
	/**
	 * Parses the JSON stream into a PublicationDescriptor.
	 */
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
	{
		return _entityParser.parsePublication(json);
	}

	@Override
	protected Dao<Publication, String> getInternalDao() throws SQLException
	{
		return getDao();
	}

	@Override
	protected Object getDatabaseLock()
	{
		return DATABASE_LOCK;
	}
	
	@Override
	public boolean isSimilar(EntityDescriptor desc)
	{
		// An extra comparison runs only when the base class reports that the descriptor differs.
		// In that case the descriptor still counts as similar if all of these derived values
		// match.
		if (super.isSimilar(desc) == false)
		{
			PublicationDescriptor pubDesc = (PublicationDescriptor)desc;
			CollectionDescriptor topLevelContentDescriptor = getTopLevelContentDescriptor(pubDesc);

			return (
				Objects.equal(getLogoHref(), getLogoHrefFromDesc(pubDesc)) &&
				Objects.equal(_topLevelContentDescriptor == null ? null : _topLevelContentDescriptor.selfHref, topLevelContentDescriptor == null ? null : topLevelContentDescriptor.selfHref) &&
				Objects.equal(isSearchEnabled(), getIsSearchEnabledFromDesc(pubDesc)) &&
				Objects.equal(getSearchHref(), getSeachHrefFromDesc(pubDesc)) &&
				Objects.equal(getPushEndpointHref(), getPushEndpointHrefFromDesc(pubDesc))
			);
		}

		return true;
	}
	
	/**
	 * The order of the checks decides the result. An embedded descriptor wins over a browse-page
	 * link, and the generic key wins over the tablet and phone keys. The tablet variant is used
	 * only on tablets, and the phone variant serves as the fallback on any device. The result is
	 * null when no key matches.
	 */
	public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor desc)
	{
		CollectionDescriptor descriptor = null;
		
		/**
		 * The content specific contentDescriptor overrides the link, so check these first
		 */
		if (desc.topLevelContent.containsKey("topLevelContent"))
		{
			descriptor = desc.topLevelContent.get("topLevelContent");
		}
		else if (MainApplication.isTablet() && desc.topLevelContent.containsKey("topLevelTabletContent"))
		{
			descriptor = desc.topLevelContent.get("topLevelTabletContent");
		}
		else if (desc.topLevelContent.containsKey("topLevelPhoneContent"))
		{
			descriptor = desc.topLevelContent.get("topLevelPhoneContent");
		}
		else if (desc.links != null && desc.links.containsKey("topLevelContentBrowsePage"))
		{
			descriptor = linkToCollectionDesc(desc.links.get("topLevelContentBrowsePage"));
		}
		else if (MainApplication.isTablet() && desc.links != null && desc.links.containsKey("topLevelTabletContentBrowsePage"))
		{
			descriptor = linkToCollectionDesc(desc.links.get("topLevelTabletContentBrowsePage"));
		}
		else if (desc.links != null && desc.links.containsKey("topLevelPhoneContentBrowsePage"))
		{
			descriptor = linkToCollectionDesc(desc.links.get("topLevelPhoneContentBrowsePage"));
		}
		
		return descriptor;
	}

	/**
	 * Builds a shell descriptor from a link alone. Both "self" and "latestVersion" point to the
	 * same href, so that the collection can be fetched from there later.
	 */
	private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink)
	{
		CollectionDescriptor cDesc = new CollectionDescriptor();
		cDesc.selfHref = tlcLink.href;
		cDesc.entityId = (String)tlcLink.otherData.get("entityId");
		cDesc.name = (String)tlcLink.otherData.get("entityName");
		
		Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
		LinkDescriptor linkDesc = new LinkDescriptor();
		linkDesc.name = "self";
		linkDesc.href = tlcLink.href;
		links.put("self", linkDesc);
		links.put("latestVersion", linkDesc);
		cDesc.links = links;
		cDesc.isShell = true;
		
		return cDesc;	
	}
	
	private String getLogoHrefFromDesc(PublicationDescriptor desc)
	{
		String href = null;
		
		if (desc.links != null && desc.links.containsKey("logo"))
		{
			LinkDescriptor logoLink = desc.links.get("logo");
			href = logoLink.href;
		}
		
		return href;
	}

	/**
	 * The href used to get an entity.  
	 */
	@DatabaseField(columnName = "getEntityHref")
	private String _getEntityHref = null;
	
	/**
	 * Whether social sharing is enabled for this Publication
	 */
	@DatabaseField(columnName = "isSocialSharingEnabled")
	private boolean _isSocialSharingEnabled;
	
	/**
	 * The top level content element of this Publication.
	 */
	@DatabaseField(columnName = "topLevelContent", foreign = true)
	private CollectionElement _topLevelContent;
	/**
	 * Not a database column, so it is null on instances loaded from the database and set only by
	 * the descriptor constructor.
	 */
	private ContentDescriptor _topLevelContentDescriptor = null;
		
	/**
	 * The href used to get the logo for this Publication.  This is a copy of an href in the links table.
	 */
	@DatabaseField(columnName = "logo")
	private String _logoHref;
	
	/**
	 * The title of this Publication
	 */
	@DatabaseField(columnName = "title")
	private String _title;
	
	/**
	 * The href used to access search for this Publication.  This is a copy of an href in the links table.
	 */
	@DatabaseField(columnName = "searchHref")
	private String _searchHref;
	
	/**
	 * A flag for whether search is enabled for this Publication, derived from the PublicationDescriptor.
	 */
	@DatabaseField(columnName = "isSearchEnabled")
	private boolean _isSearchEnabled;
	
	/**
	 * The href used to register for push notifications.
	 */
	@DatabaseField(columnName = "pushEndpointHref")
	private String _pushEndpointHref;
	
	/**
	 * The href used to get the article product IDs
	 */
	@DatabaseField(columnName = "getArticleProductIdsHref")
	private String _getArticleProductIdsHref;
	
	@Inject
	EntityDeliveryServiceParser _entityParser;
	
	@Inject
	EntityFactory _entityFactory;
}
