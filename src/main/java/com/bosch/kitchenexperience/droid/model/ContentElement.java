/*
 * Holds the database-mapped metadata shared by content items (titles, abstracts, author, ad flags,
 * links, product ids, keywords, dates) on top of Entity, and finds items by id and type name.
 * Lookups try the static ModelObjectCache first, then the per-type DAO under that type's
 * DATABASE_LOCK, and filtered collections are resolved through their parent collection. Descriptor
 * data comes in through the constructor or through updateWith, which records a PropertyChange for
 * each differing field under the write lock, clears the persisted flag and dispatches the list
 * after unlocking. Getters read under the read lock. The entitlement checks use the injected
 * EntitlementService, and the two refresh methods reuse a running operation or start a new one on
 * the inherited executor.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.Entitlement;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.vo.ContentDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.RefreshEntitlementsOperation;
import com.bosch.kitchenexperience.droid.operation.RefreshOffersOperation;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * T is the concrete subclass type; the unchecked (T) this casts in updateWith depend on each
 * subclass declaring itself as T.
 */
public class ContentElement<T extends ContentElement> extends Entity<T>
{
	/**
	 * Set by ContentElement$$InjectAdapter.injectMembers; isEntitled and hasEntitlement
	 * dereference it, so it must be injected before they are called.
	 */
	@Inject
	EntitlementService _entitlementService;

	/**
	 * Resolves an element by id, where type is one of the five type names in the switch; returns
	 * null when neither the cache nor the database has it.
	 */
	public static ContentElement<?> queryById(String id, String type) throws SQLException
	{
        ContentElement<?> element = null;
		// A cache hit skips the database entirely, so a cached object wins over its stored row.
		ContentElement<?> fromCache = queryByIdFromCache(id, type);
        if (fromCache != null) {
            element = fromCache;
        } else {
            // Switching on a String throws NullPointerException for a null type; an unmatched name
            // such as "Issue" leaves element null.
            switch (type) {
                case "Banner":
                    // Each DAO query holds that class's own DATABASE_LOCK, so it is serialized
                    // with other database work that uses the same lock.
                    synchronized (Banner.DATABASE_LOCK) {
                        element = Banner.getDao().queryForId(id);
                    }
                    break;

                case "DynamicBanner":
                    synchronized (DynamicBanner.DATABASE_LOCK) {
                        element = DynamicBanner.getDao().queryForId(id);
                    }
                    break;

                case "Collection":
                    synchronized (Collection.DATABASE_LOCK) {
                        element = Collection.getDao().queryForId(id);
                    }
                    break;

                case "FilteredCollection":
                    // A filtered collection has no table of its own here: the parent collection id
                    // is derived from the filtered id, and the parent builds or returns the
                    // filtered view.
                    String collectionId =
                            Collection.getCollectionIdFromFilteredCollectionId(id);
                    // The cast of a null result is allowed, so a missing parent leaves element
                    // null instead of throwing.
                    Entity entity = Entity.queryForId(collectionId, "Collection");
                    Collection collection = (Collection)entity;
                    if (collection != null) {
                        element = collection.getOrCreateFilteredCollection(id);
                    }
                    break;

                case "Article":
                    synchronized (Article.DATABASE_LOCK) {
                        element = Article.getDao().queryForId(id);
                    }
                    break;
            }
        }
        return element;
	}



	/**
	 * Static, so it is shared by every instance; ContentElement$$StaticInjection.inject fills it,
	 * and queryByIdFromCache throws NullPointerException if that has not run first.
	 */
	@Inject
	static ModelObjectCache _modelObjectCache;

	/**
	 * Cache-only counterpart of queryById with the same type names; a miss or an unknown type
	 * returns null, which sends queryById to the database.
	 */
	private static ContentElement<?> queryByIdFromCache(String id, String type) throws SQLException
	{
        ContentElement<?> element = null;
		switch (type) {
            case "Banner":
                element = _modelObjectCache.get(Banner.class, id);
                break;

            case "DynamicBanner":
                element = _modelObjectCache.get(DynamicBanner.class, id);
                break;

            case "Collection":
                element = _modelObjectCache.get(Collection.class, id);
                break;

            case "FilteredCollection":
                String collectionId =
                        Collection.getCollectionIdFromFilteredCollectionId(id);
                // Only the parent collection is looked up in the cache; if it is absent, null is
                // returned and queryById then loads the parent through Entity.queryForId.
                Collection collection = _modelObjectCache.get(Collection.class, collectionId);
                if (collection != null) {
                    element = collection.getOrCreateFilteredCollection(id);
                }
                break;

            case "Article":
                element = _modelObjectCache.get(Article.class, id);
                break;
        }
        return element;
	}

	@DatabaseField(columnName = "title")
	private String _title = null;

	@DatabaseField(columnName = "shortTitle")
	private String _shortTitle = null;

	/**
	 * LONG_STRING lets the abstract exceed the default string column length.
	 */
	@DatabaseField(columnName = "abstract", dataType = DataType.LONG_STRING)
	private String _abstract = null;

	@DatabaseField(columnName = "shortAbstract")
	private String _shortAbstract = null;

	@DatabaseField(columnName = "category")
	private String _category = null;

	@DatabaseField(columnName = "department")
	private String _department;

	@DatabaseField(columnName = "author")
	private String _author = null;

    @DatabaseField(columnName = "authorUrl")
    private String _authorUrl;

    @DatabaseField(columnName = "advertiser")
	private String _advertiser = null;

	@DatabaseField(columnName = "isAd")
	private boolean _isAd = false;

	/**
	 * Stored as a serialized object, so DynamicSizedImageHref must stay serializable for existing
	 * rows to load.
	 */
	@DatabaseField(columnName = "thumbnailHref", dataType = DataType.SERIALIZABLE)
	private DynamicSizedImageHref _thumbnailHref = null;

	@DatabaseField(columnName = "socialSharingUrl")
	private String _socialSharingUrl = null;

	@DatabaseField(columnName = "socialSharingImageHref", dataType = DataType.SERIALIZABLE)
	private DynamicSizedImageHref _socialSharingImageHref = null;

	/**
	 * For example, ids ["p1","p2"] are stored as "p1,p2" and read back by getProductIds; ids that
	 * contain a comma would not come back as one entry.
	 */
	@DatabaseField(columnName = "productIds")
	private String _productIds = null; // Stored as a comma-delimited string

	@DatabaseField(columnName = "isUpgradePending")
	private boolean _isUpgradePending = false;

	@DatabaseField(columnName = "importance")
	private String _importance = null;

	@DatabaseField(columnName = "availabilityDate")
	private Date _availabilityDate = null;

	/**
	 * The list is serialized as a whole into one column, so the field type stays ArrayList rather
	 * than List.
	 */
	@DatabaseField(columnName = "keywords", dataType = DataType.SERIALIZABLE)
	private ArrayList<String> _keywords = null;

    @DatabaseField(columnName = "url")
    private String _url = null;

	/**
	 * The injection adapter's get() creates instances through this constructor and then injects
	 * their members.
	 */
	ContentElement()
	{
	}

	/**
	 * Copies descriptor values, joins product ids into one string, and builds image hrefs from the
	 * "thumbnail" and "socialSharing" links; an absent link or a null links map leaves that href
	 * null.
	 */
	protected ContentElement(ContentDescriptor desc)
	{
		super(desc);

		_title = desc.title;
		_shortTitle = desc.shortTitle;
		_abstract = desc.longAbstract;
		_shortAbstract = desc.shortAbstract;
		_category = desc.category;
		_department = desc.department;
		_author = desc.author;
        _authorUrl = desc.authorUrl;
		_isAd = PrimitiveUtils.safeAssign(desc.isAd);
		// A null id list stays null, while an empty list joins to an empty string.
		_productIds = desc.productIds != null ? Joiner.on(',').join(desc.productIds) : null;
		_importance = desc.importance;
		_advertiser = desc.advertiser;
		_keywords = desc.keywords;
        _url = desc.url;

		_availabilityDate = desc.availabilityDate;

		_socialSharingUrl = desc.socialShareUrl;

		if (desc.links != null)
		{
			Map<String, LinkDescriptor> links = desc.links;

			if(links.containsKey("thumbnail"))
			{
				_thumbnailHref = new DynamicSizedImageHref(links.get("thumbnail"));
			}

			if(links.containsKey("socialSharing"))
			{
				_socialSharingImageHref = new DynamicSizedImageHref(links.get("socialSharing"));
			}
		}

	}

	/**
	 * Merges a ContentDescriptor into this element and returns one PropertyChange per field whose
	 * value differs, with the Entity base changes listed first.
	 */
	@Override
	public List<PropertyChange<T>> updateWith(ModificationKey modificationKey, Object caller, EntityDescriptor desc, boolean suppressChangeSignal)
	{
		// The type check runs before the write lock is taken, so a wrong descriptor throws without
		// locking.
		if (!(desc instanceof ContentDescriptor))
		{
			throw new IllegalArgumentException("You must provide a ContentDescriptor to update a ContentElement");
		}

		ContentDescriptor contentDescriptor = (ContentDescriptor) desc;

		_writeLock.lock();

		// Created before the try block so the finally block always has a list; if super.updateWith
		// throws, it stays empty and nothing is dispatched.
		List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
		try
		{
			// Passing true suppresses the base class's own signal, so base and content changes go
			// out together in the single dispatch below.
			changeList = super.updateWith(modificationKey, caller, desc, true);
			// A null descriptor field means "no change", so an update can never clear a stored
			// value back to null; the same rule applies to every field below.
			if (contentDescriptor.title != null && !contentDescriptor.title.equals(_title))
			{
				changeList.add(new PropertyChange<T>((T) this, "title", _title, contentDescriptor.title, null));
				_title = contentDescriptor.title;
			}

			if (contentDescriptor.shortTitle != null && !contentDescriptor.shortTitle.equals(_shortTitle))
			{
				changeList.add(new PropertyChange<T>((T) this, "shortTitle", _shortTitle, contentDescriptor.shortTitle, null));
				_shortTitle = contentDescriptor.shortTitle;
			}

			if (contentDescriptor.longAbstract != null && !contentDescriptor.longAbstract.equals(_abstract))
			{
				changeList.add(new PropertyChange<T>((T) this, "abstract", _abstract, contentDescriptor.longAbstract, null));
				_abstract = contentDescriptor.longAbstract;
			}

			if (contentDescriptor.shortAbstract != null && !contentDescriptor.shortAbstract.equals(_shortAbstract))
			{
				changeList.add(new PropertyChange<T>((T) this, "shortAbstract", _shortAbstract, contentDescriptor.shortAbstract, null));
				_shortAbstract = contentDescriptor.shortAbstract;
			}

			if (contentDescriptor.category != null && !contentDescriptor.category.equals(_category))
			{
				changeList.add(new PropertyChange<T>((T) this, "category", _category, contentDescriptor.category, null));
				_category = contentDescriptor.category;
			}

			if (contentDescriptor.department != null && !contentDescriptor.department.equals(_department))
			{
				changeList.add(new PropertyChange<T>((T) this, "department", _department, contentDescriptor.department, null));
				_department = contentDescriptor.department;
			}

			if (contentDescriptor.author != null && !contentDescriptor.author.equals(_author))
			{
				changeList.add(new PropertyChange<T>((T) this, "author", _author, contentDescriptor.author, null));
				_author = contentDescriptor.author;
			}

            if (contentDescriptor.authorUrl != null && !contentDescriptor.authorUrl.equals(_authorUrl))
            {
                changeList.add(new PropertyChange<T>((T) this, "authorUrl", _authorUrl, contentDescriptor.authorUrl, null));
                _authorUrl = contentDescriptor.authorUrl;
            }

            if (contentDescriptor.advertiser != null && !contentDescriptor.advertiser.equals(_advertiser))
			{
				changeList.add(new PropertyChange<T>((T) this, "advertiser", _advertiser, contentDescriptor.advertiser, null));
				_advertiser = contentDescriptor.advertiser;
			}

			// The Boolean is unboxed for the comparison only after the null check, so a missing
			// isAd keeps the current value.
			if (contentDescriptor.isAd != null && _isAd != contentDescriptor.isAd)
			{
				changeList.add(new PropertyChange<T>((T) this, "isAd", _isAd, contentDescriptor.isAd, null));
				_isAd = contentDescriptor.isAd;
			}

			// The join is compared as a string: stored "a,b" against new ["a","b"] gives no
			// change, while ["b","a"] gives "b,a" and is recorded as a change.
			if (contentDescriptor.productIds != null)
			{
				String newProductIds = Joiner.on(',').join(contentDescriptor.productIds);
				if(!newProductIds.equals(_productIds))
				{
					// Old and new values are both reported as lists, the old one rebuilt from the
					// stored comma string.
					changeList.add(new PropertyChange<T>((T) this, "productIds", getProductIds(), contentDescriptor.productIds, null));
					_productIds = newProductIds;
				}
			}

			if (contentDescriptor.keywords != null)
			{
				// Lists are compared through their string form; for example, a stored null becomes
				// "null" and a new empty list becomes "[]", so that case counts as a change.
				String strNewKeywords = String.valueOf(contentDescriptor.keywords);
				String strOldKeywords = String.valueOf(getKeywords());
				if(!strNewKeywords.equals(strOldKeywords))
				{					
					changeList.add(new PropertyChange<T>((T) this, "keywords", getKeywords(), contentDescriptor.keywords, null));
					_keywords = contentDescriptor.keywords;
				}
			}
			
			if (contentDescriptor.importance != null && !contentDescriptor.importance.equals(_importance))
			{
				changeList.add(new PropertyChange<T>((T) this, "importance", _importance, contentDescriptor.importance, null));
				_importance = contentDescriptor.importance;
			}

			if (contentDescriptor.socialShareUrl != null && !contentDescriptor.socialShareUrl.equals(_socialSharingUrl))
			{
				changeList.add(new PropertyChange<T>((T) this, "socialSharingUrl", _socialSharingUrl, contentDescriptor.socialShareUrl, null));
				_socialSharingUrl = contentDescriptor.socialShareUrl;
			}

			if (contentDescriptor.links != null)
			{
				Map<String, LinkDescriptor> links = contentDescriptor.links;

				if (links.containsKey("thumbnail"))
				{
					// A fresh href is built from the link and compared with equals, so change
					// detection depends on how DynamicSizedImageHref defines equals.
					DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("thumbnail"));
					if(!newValue.equals(_thumbnailHref))
					{
						changeList.add(new PropertyChange<T>((T) this, "thumbnailHref", _thumbnailHref, newValue, null));
						_thumbnailHref = newValue;
					}
				}

				if (links.containsKey("socialSharing"))
				{
					DynamicSizedImageHref newValue = new DynamicSizedImageHref(links.get("socialSharing"));
					if(!newValue.equals(_socialSharingImageHref))
					{
						changeList.add(new PropertyChange<T>((T) this, "socialSharingImageHref", _socialSharingImageHref, newValue, null));
						_socialSharingImageHref = newValue;
					}
				}
			}

			if (contentDescriptor.url != null && !contentDescriptor.url.equals(_url))
			{
				changeList.add(new PropertyChange<T>((T) this, "url", _url, contentDescriptor.url, null));
				_url = contentDescriptor.url;
			}

			if (contentDescriptor.availabilityDate != null && !contentDescriptor.availabilityDate.equals(_availabilityDate))
			{
				changeList.add(new PropertyChange<T>((T) this, "availabilityDate", _availabilityDate, contentDescriptor.availabilityDate, null));
				_availabilityDate = contentDescriptor.availabilityDate;
			}
			
			// Any recorded change, including one from the base class, marks the element as needing
			// to be saved again.
			if (!changeList.isEmpty())
			{
				_persisted.set(false);
			}
		}
		finally
		{
			// The lock is released before dispatching, so listeners run without this element's
			// write lock held.
			_writeLock.unlock();
			if (!changeList.isEmpty() && !suppressChangeSignal)
			{
				_changedSignal.dispatch(changeList);
			}
		}

		// The list is returned even when the signal was suppressed, so a caller can dispatch it
		// itself.
		return changeList;
	}
	
	// Getters
	public String getTitle()
	{
		// Every getter follows this pattern: read the field under the read lock so it does not
		// observe a half-finished updateWith.
		_readLock.lock();
		try
		{
			return _title;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getShortTitle()
	{
		_readLock.lock();
		try
		{
			return _shortTitle;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getAbstract()
	{
		_readLock.lock();
		try
		{
			return _abstract;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getShortAbstract()
	{
		_readLock.lock();
		try
		{
			return _shortAbstract;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getCategory()
	{
		_readLock.lock();
		try
		{
			return _category;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	public String getDepartment()
	{
		_readLock.lock();
		try
		{
			return _department;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getAuthor()
	{
		_readLock.lock();
		try
		{
			return _author;
		}
		finally
		{
			_readLock.unlock();
		}
	}

    public String getAuthorUrl()
    {
        _readLock.lock();
        try
        {
            return _authorUrl;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAdvertiser()
	{
		_readLock.lock();
		try
		{
			return _advertiser;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public boolean isAd()
	{
		_readLock.lock();
		try
		{
			return _isAd;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public DynamicSizedImageHref getDynamicThumbnailHref()
	{
		_readLock.lock();
		try
		{
			return _thumbnailHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public String getSocialSharingUrl()
	{
		_readLock.lock();
		try
		{
			return _socialSharingUrl;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public DynamicSizedImageHref getDynamicSocialSharingImageHref()
	{
		_readLock.lock();
		try
		{
			return _socialSharingImageHref;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public List<String> getKeywords()
	{
		_readLock.lock();
		try
		{
			return _keywords;
		}
		finally
		{
			_readLock.unlock();
		}
	}

    public String getUrl()
    {
        _readLock.lock();
        try
        {
            return _url;
        }
        finally
        {
            _readLock.unlock();
        }
    }
	
	public List<String> getProductIds()
	{
		_readLock.lock();
		try
		{
			// Splits the stored string into a new list on each call, for example "p1,p2" becomes
			// ["p1","p2"]; a null column gives an empty list.
			if (_productIds != null)
			{
				return Lists.newArrayList(Splitter.on(',').split(_productIds));
			}
			else
			{
				return new ArrayList<String>();
			}
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public String getImportance()
	{
		_readLock.lock();
		try
		{
			return _importance;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public Date getAvailabilityDate()
	{
		_readLock.lock();
		try
		{
			return _availabilityDate;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<T, String> getInternalDao() throws SQLException
	{
		return null;
	}

	@Override
	protected Object getDatabaseLock()
	{
		DpsLog.e(DpsLogCategory.DATABASE, "Attempting to get a database lock from an Abstract class: ContentElement");
		return null;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
	{
		return null;
	}
	
	public boolean isEntitled()
	{
		// Expired entitlements are rejected by default.
		return isEntitled(false);
	}

	public boolean isEntitled(boolean acceptExpiredEntitlements)
	{
		// True only when an entitlement exists for one of the product ids and its isEntitlement()
		// is also true.
		Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), acceptExpiredEntitlements);
		return entitlement != null && entitlement.isEntitlement();
	}
	
	public boolean hasEntitlement()
	{
		// Weaker check than isEntitled: any existing entitlement counts, whatever isEntitlement()
		// returns.
		return _entitlementService.getExistingEntitlement(getProductIds()) != null;
	}

	/**
	 * Guards refreshEntitlements so two concurrent callers cannot both create and start an
	 * operation.
	 */
	private final Object _refreshEntitlementsLock = new Object();

	public RefreshEntitlementsOperation refreshEntitlements()
	{
		synchronized (_refreshEntitlementsLock)
		{
			// Only the current state-changing operation is checked; if it is a refresh, callers
			// share that running operation.
			Operation op = getCurrentStateChangingOperation();
			if(op instanceof RefreshEntitlementsOperation)
			{
				return (RefreshEntitlementsOperation)op;
			}
			else
			{
				op = _operationFactory.createRefreshEntitlementsOperation(this);
				try
				{
					// The new operation is started on the inherited executor before it is
					// returned.
					op.start(_executor);
				}
				catch (Operation.DoubleStartException e)
				{
					// The failure is only logged, and the operation is still returned to the
					// caller.
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				return (RefreshEntitlementsOperation)op;
			}
		}
	}

	/**
	 * Guards refreshOffers so concurrent callers do not both start a refresh.
	 */
	private final Object _refreshOffersLock = new Object();

	public RefreshOffersOperation refreshOffers()
	{
		synchronized (_refreshOffersLock)
		{
			// Unlike refreshEntitlements, this scans every current operation, and the first
			// RefreshOffersOperation it finds is reused.
			Map<String, Operation<?>> operationMap = getCurrentOperations();
			for(Operation<?> op : operationMap.values())
			{
				if(op instanceof RefreshOffersOperation)
				{
					return (RefreshOffersOperation) op;
				}
			}
			// A new operation is created only when none is running; a DoubleStartException is
			// logged and the operation is still returned.
			RefreshOffersOperation op = _operationFactory.createRefreshOffersOperation(this);
			try
			{
				op.start(_executor);
			} 
			catch (Operation.DoubleStartException e)
			{
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return op;
		}
	}
}
