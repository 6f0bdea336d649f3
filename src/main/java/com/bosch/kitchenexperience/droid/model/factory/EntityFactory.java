/*
 * Central factory that turns descriptors, names and ids into model objects, reusing a stored row
 * when one exists and building a new object otherwise. Most getOrCreate methods hold a per-type
 * lock object, take the type's static DATABASE_LOCK only for the DAO query, and look up by an id
 * made of the type name, "::::" and the self href; an SQLException counts as a miss. Most new
 * objects go through the same steps: construct from the descriptor, inject through the application
 * ObjectGraph, then postConstruct. Helper methods build shell descriptors from a bare entity name,
 * and build urn ids and versioned hrefs from the injected settings and HTTP helpers.
 */
package com.bosch.kitchenexperience.droid.model.factory;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.Entitlement;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementDescriptor;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionChunks;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollectionChunks;
import com.bosch.kitchenexperience.droid.model.FilteredCollectionData;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.PagedChunk;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.enums.EntityType;
import com.bosch.kitchenexperience.droid.model.joins.ArticleSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicBannerSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.preflight.MasterAccount;
import com.bosch.kitchenexperience.droid.model.preflight.PreflightPublication;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.BannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.DynamicBannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ElementsDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LayoutDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.PublicationDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.model.vo.SharedResourceDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope gives one factory, and so one set of the lock objects below, per graph, so the
 * synchronized blocks serialize creation for every caller that shares that graph.
 */
@Singleton
public class EntityFactory {
	/**
	 * These fields are filled by the generated adapter after the constructor returns, so none of
	 * them can be used in the constructor.
	 */
	@Inject ObjectGraph _applicationGraph;
	@Inject OperationFactory _operationFactory;
	@Inject SettingsService _settingsService;
	@Inject HttpUtils _httpUtils;
	/**
	 * The per-type locks are held across both the lookup and the creation, so two threads asking
	 * for the same entity cannot both miss and each build an object. The type's DATABASE_LOCK is
	 * nested inside and held only for the query.
	 */
	private final Object _articleLock = new Object();
	private final Object _bannerLock = new Object();
	private final Object _dynamicBannerLock = new Object();
	private final Object _cardLock = new Object();
	private final Object _layoutCardTemplateLock = new Object();
	private final Object _collectionLock = new Object();
	private final Object _filteredCollectionDataLock = new Object();
	private final Object _filteredCollectionLock = new Object();
	private final Object _collectionElementLock = new Object();
	private final Object _layoutLock = new Object();
	private final Object _publicationLock = new Object();
	private final Object _preflightMasterAccountsLock = new Object();
	private final Object _sharedResourceLock = new Object();
	private final Object _articleSharedResourceLock = new Object();

	@Inject
	public EntityFactory() {
	}
	
	/**
	 * Dispatches on the descriptor's runtime class. A CollectionDescriptor yields the
	 * FilteredCollection view rather than the stored Collection. Any other descriptor type,
	 * including null, falls through and returns null.
	 */
	public Entity<?> getOrCreateEntity(EntityDescriptor desc)
	{
		Entity<?> result = null;
		
		if (desc instanceof PublicationDescriptor)
			result = getOrCreatePublication((PublicationDescriptor)desc);
		else if (desc instanceof ArticleDescriptor)
			result = getOrCreateArticle((ArticleDescriptor)desc);
		else if (desc instanceof BannerDescriptor)
			result = getOrCreateBanner((BannerDescriptor)desc);
		else if (desc instanceof DynamicBannerDescriptor)
			result = getOrCreateDynamicBanner((DynamicBannerDescriptor)desc);
		else if (desc instanceof CollectionDescriptor)
			result = getOrCreateFilteredCollection((CollectionDescriptor)desc);
		else if (desc instanceof LayoutDescriptor)
			result = getOrCreateLayout((LayoutDescriptor)desc);
		else if (desc instanceof CardTemplateDescriptor)
			result = getOrCreateCardTemplate((CardTemplateDescriptor)desc);
		
		return result;
	}

    /**
     * Checks only whether the id exists, without loading the row. Only the seven listed descriptor
     * types are checked; any other type gives false. A database error is logged and also gives
     * false.
     */
    public boolean hasEntity(EntityDescriptor desc){
        boolean exists = false;

        try{

            if(desc instanceof PublicationDescriptor){
                synchronized (Publication.DATABASE_LOCK) {
                    // Each id prefix matches the one used by the corresponding getOrCreate lookup,
                    // so hasEntity and getOrCreate agree on which row they mean.
                    exists = Publication.getDao().idExists("Publication::::" + desc.selfHref);
                }
            } else if (desc instanceof ArticleDescriptor) {
                synchronized (Article.DATABASE_LOCK) {
                    exists = Article.getDao().idExists("Article::::" + desc.selfHref);
                }
            } else if (desc instanceof CollectionDescriptor) {
                synchronized (Collection.DATABASE_LOCK) {
                    exists = Collection.getDao().idExists("Collection::::" + desc.selfHref);
                }
            } else if (desc instanceof LayoutDescriptor) {
                synchronized (Layout.DATABASE_LOCK) {
                    exists = Layout.getDao().idExists("Layout::::" + desc.selfHref);
                }
            } else if (desc instanceof CardTemplateDescriptor) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    exists = CardTemplate.getDao().idExists("CardTemplate::::" + desc.selfHref);
                }
            } else if (desc instanceof BannerDescriptor) {
                synchronized (Banner.DATABASE_LOCK) {
                    exists = Banner.getDao().idExists("Banner::::" + desc.selfHref);
                }
            } else if (desc instanceof DynamicBannerDescriptor){
                synchronized(DynamicBanner.DATABASE_LOCK){
                    exists = DynamicBanner.getDao().idExists("DynamicBanner::::" + desc.selfHref);
                }
            }

        }catch (SQLException ex){
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to request Entity for the database");
        }
        return exists;
    }

    /**
     * Returns true only when the stored unfiltered collection exists and reports a filtered view
     * for the descriptor's visibility hash. A descriptor that is not filterable passes null
     * instead of a hash.
     */
    public boolean hasFilteredCollection(final CollectionDescriptor desc){

        boolean hasCollection = false;
        try{
                synchronized(Collection.DATABASE_LOCK){
                Collection unfilteredCollection =  Collection.getDao().queryForId("Collection::::" + desc.selfHref);
                if(unfilteredCollection!=null) {
                   hasCollection = unfilteredCollection.hasFilteredCollection(desc.isFilterable() ? desc.contentVisibilityResponse.hash : null);

                   }
                }
            }
        catch (SQLException ex){
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to request Collection for the database");

        }

        return hasCollection;

    }
	
	/**
	 * Builds a shell publication descriptor from just a project id and a self href. The name and
	 * publicationId are both the project id, the entity id is "urn:" plus the project id, and the
	 * href is stored under "self" in links. Example: project "p1" gives entityId "urn:p1". This
	 * always creates a new object and never checks the database.
	 */
	public Publication createPublication(String projectId, String selfHref)
	{
		PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
		shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
		LinkDescriptor ld = new LinkDescriptor();
		ld.name = "self";
		ld.href = selfHref;
		shellPublicationDescriptor.links.put(ld.name, ld);
		shellPublicationDescriptor.isShell = true;
		shellPublicationDescriptor.name = projectId;
		shellPublicationDescriptor.entityId = "urn:" + projectId;
		shellPublicationDescriptor.publicationId = projectId;
		shellPublicationDescriptor.selfHref = selfHref;
		
		return createPublication(shellPublicationDescriptor);
	}

	/**
	 * Queries under the database lock only. On a miss or a query error it builds a new Publication
	 * from the descriptor, and that creation is serialized by _publicationLock.
	 */
	public Publication getOrCreatePublication(PublicationDescriptor desc)
	{
		Publication result = null;
		
		synchronized(Publication.DATABASE_LOCK)
		{
			try
			{
				result = Publication.getDao().queryForId("Publication::::" + desc.selfHref);
			} catch (SQLException ex)
			{
				// A failed lookup is treated as no result
			}
		}
		
		if (result == null)
		{
			result = createPublication(desc);
		}
		
		return result;
	}

	private Publication createPublication(PublicationDescriptor publicationDescriptor)
	{
		synchronized (_publicationLock)
		{
			// Construct, inject, then postConstruct: the injected fields are set before
			// postConstruct runs. The other create helpers repeat this order.
			Publication newPublication = new Publication(publicationDescriptor);
			_applicationGraph.inject(newPublication);
			newPublication.postConstruct();
			
			return newPublication;
		}
	}

	/**
	 * Builds a shell article for a bare name: the self href comes from the ARTICLE type, the name
	 * and the current segment, and the entity id comes from generateEntityId. It is called with
	 * _articleLock already held; Java monitors are reentrant, so taking it again does not block.
	 */
	private Article createArticle(String entityName)
	{
		synchronized(_articleLock)
		{
			ArticleDescriptor descriptor = new ArticleDescriptor();
			descriptor.isShell = true;
			descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
			descriptor.entityId = generateEntityId(EntityType.ARTICLE, entityName);
			descriptor.name = entityName;
			
			return createArticle(descriptor);
		}
	}

	/**
	 * A null name skips the query and goes straight to a new shell, whose entity id is null
	 * because generateEntityId returns null for a null name. The lookup id uses the same href that
	 * createArticle(String) puts in the shell's descriptor, so the two agree for a given name and
	 * segment.
	 */
	public Article getOrCreateArticle(String entityName)
	{
		Article result = null;
		
		synchronized(_articleLock)
		{
			if (entityName != null)
			{
				synchronized (Article.DATABASE_LOCK)
				{
					try
					{
						result = Article.getDao().queryForId(
							"Article::::" + _httpUtils.createGetEntityHref(EntityType.ARTICLE,
								entityName, _settingsService.getSegmentName()));
					} catch (SQLException ex)
					{
						// A failed lookup is treated as no result
					}
				}
			}
			
			if (result == null)
			{
				result = createArticle(entityName);
			}
		}
		
		return result;
	}

	/**
	 * Takes no lock of its own; both public callers hold _articleLock around it.
	 */
	private Article createArticle(ArticleDescriptor articleDescriptor) {
		Article newArticle = new Article(articleDescriptor);
		_applicationGraph.inject(newArticle);
		newArticle.postConstruct();

		return newArticle;
	}

	/**
	 * Sideloaded descriptors never query the database and always get a fresh Article. Other
	 * descriptors reuse the stored row when its id is found.
	 */
	public Article getOrCreateArticle(ArticleDescriptor articleDescriptor) {
		Article result = null;

		synchronized(_articleLock) {
			if (!articleDescriptor.isSideloaded) {
				synchronized (Article.DATABASE_LOCK) {
					try {
						result = Article.getDao().queryForId(
							"Article::::" + articleDescriptor.selfHref);
					} catch (SQLException ex) {
						// A failed lookup is treated as no result
					}
				}
			}
	
			if (result == null) {
				result = createArticle(articleDescriptor);
			}
		}

		return result;
	}

	/**
	 * Takes no lock of its own; getOrCreateCollection calls it under _collectionLock and
	 * createSearch calls it under _filteredCollectionLock.
	 */
	private Collection createCollection(CollectionDescriptor collectionDescriptor)
	{
		Collection newCollection = new Collection(collectionDescriptor);
		_applicationGraph.inject(newCollection);
		newCollection.postConstruct();
		
		return newCollection;
	}

	/**
	 * Pairs an unfiltered collection with its filter data. There is no lookup and no lock; every
	 * call builds a new object.
	 */
	public FilteredCollection createFilteredCollection(Collection unfilteredCollection, FilteredCollectionData data)
	{
		FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, data);
		_applicationGraph.inject(newCollection);
		newCollection.postConstruct();

		return newCollection;
	}

	/**
	 * Returns the stored Collection, possibly after an in-place shell update, or a new Collection
	 * when there is no stored row or the descriptor is sideloaded.
	 */
	public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor)
	{
		Collection result = null;
		
		synchronized(_collectionLock)
		{
			if (!collectionDescriptor.isSideloaded) {
				synchronized (Collection.DATABASE_LOCK)
				{
					try
					{
						result = Collection.getDao().queryForId(
							"Collection::::" + collectionDescriptor.selfHref);
					}
					catch (SQLException ex)
					{
						// A failed lookup is treated as no result
					}
				}
			}
			
			if (result != null)
			{
				// Check for the need to update.

				Operation<?> currentStateChangingOperation = result.getCurrentStateChangingOperation();

				// Updates in place only when the stored row and the incoming descriptor are both
				// shells, their versions differ (compared null-safely), and the collection is not
				// already running a refresh or update-check operation. Example: a stored shell at
				// version "1", an incoming shell at "2" and no running operation trigger the
				// update. A matching version or a non-shell descriptor returns the stored object
				// unchanged.
				if(result.isShell()
					&& collectionDescriptor.isShell
					&& !Objects.equals(collectionDescriptor.version, result.getVersion())
					&& !(currentStateChangingOperation instanceof EntityRefreshOperation)
					&& !(currentStateChangingOperation instanceof EntityUpdateCheckOperation))
				{
					try
					{
						// The update runs synchronously while _collectionLock is held, so other
						// collection lookups wait for it to finish. Any exception is logged and
						// the stored object is still returned.
						CollectionShellInPlaceUpdateOperation op = _operationFactory.createCollectionShellInPlaceUpdateOperation(result, collectionDescriptor);
						op.start();
						op.waitForCompletion();
					}
					catch (Exception ex)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, ex);
					}
				}
			}
			else
			{
				result = createCollection(collectionDescriptor);
			}
		}

		return result;
	}

	/**
	 * Resolves the unfiltered Collection first, then asks it for the filtered view that matches
	 * the descriptor. _filteredCollectionLock is taken before _collectionLock, which
	 * getOrCreateCollection takes inside.
	 */
	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor)
	{
		synchronized(_filteredCollectionLock)
		{
			Collection unfilteredCollection = getOrCreateCollection(collectionDescriptor);

			return unfilteredCollection.getOrCreateFilteredCollection(collectionDescriptor);
		}
	}

	/**
	 * Shell descriptor for a view name, built with EntityType.VIEW in the same way as the article
	 * and banner shells.
	 */
	public FilteredCollection getOrCreateFilteredCollection(String entityName)
	{
		CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
		collectionDescriptor.isShell = true;
		collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, entityName, _settingsService.getSegmentName());
		collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, entityName);
		collectionDescriptor.name = entityName;
		
		return getOrCreateFilteredCollection(collectionDescriptor);
	}

	/**
	 * Always builds a fresh Collection and skips the database, so each search gets its own object
	 * even when a row with the same self href exists.
	 */
	public FilteredCollection createSearch(CollectionDescriptor collectionDescriptor)
	{
		synchronized(_filteredCollectionLock)
		{
			Collection unfilteredCollection = createCollection(collectionDescriptor);
			return unfilteredCollection.getOrCreateFilteredCollection(collectionDescriptor);
		}
	}

	private FilteredCollectionData createFilteredCollectionData(CollectionDescriptor collectionDescriptor)
	{
		FilteredCollectionData filteredCollectionData = new FilteredCollectionData(collectionDescriptor);
		_applicationGraph.inject(filteredCollectionData);
		filteredCollectionData.postConstruct();

		return filteredCollectionData;
	}

	/**
	 * Keyed by FilteredCollection.generateId of the descriptor rather than by a type-prefixed
	 * href. Sideloaded descriptors skip the lookup and always get new data.
	 */
	public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor collectionDescriptor)
	{
		FilteredCollectionData result = null;

		synchronized (_filteredCollectionDataLock)
		{
			if (!collectionDescriptor.isSideloaded)
			{
				synchronized (FilteredCollectionData.DATABASE_LOCK)
				{
					try
					{
						result = FilteredCollectionData.getDao().queryForId(
							FilteredCollection.generateId(collectionDescriptor));
					} catch (SQLException ex)
					{
						// A failed lookup is treated as no result
					}
				}
			}

			if (result == null)
			{
				result = createFilteredCollectionData(collectionDescriptor);
			}
		}

		return result;
	}

	private Banner createBanner(BannerDescriptor bannerDescriptor)
	{
		Banner newBanner = new Banner(bannerDescriptor);
		_applicationGraph.inject(newBanner);
		newBanner.postConstruct();
		
		return newBanner;
	}

	/**
	 * Looks up by "Banner::::" plus the self href; a miss or a query error creates a banner from
	 * the descriptor.
	 */
	public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor)
	{
		Banner result = null;
		
		synchronized(_bannerLock)
		{
			synchronized (Banner.DATABASE_LOCK)
			{
				try
				{
					result = Banner.getDao().queryForId("Banner::::" + bannerDescriptor.selfHref);
				} catch (SQLException ex)
				{
					// A failed lookup is treated as no result
				}
			}
			
			if (result == null)
			{
				result = createBanner(bannerDescriptor);
			}
		}
		
		return result;
	}

	/**
	 * Shell banner for a bare name, built like the article shell but with the BANNER type for both
	 * the href and the entity id.
	 */
	private Banner createBanner(String entityName)
	{
		synchronized(_bannerLock)
		{
			BannerDescriptor descriptor = new BannerDescriptor();
			descriptor.isShell = true;
			descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
			descriptor.entityId = generateEntityId(EntityType.BANNER, entityName);
			descriptor.name = entityName;
			
			return createBanner(descriptor);
		}
	}

	/**
	 * Same shape as getOrCreateArticle(String): a null name skips the query, and the lookup id
	 * uses the href that createBanner(String) would give the shell.
	 */
	public Banner getOrCreateBanner(String entityName)
	{
		Banner result = null;
		
		synchronized(_bannerLock)
		{
			if (entityName != null)
			{
				synchronized (Article.DATABASE_LOCK)
				{
					try
					{
						result = Banner.getDao().queryForId(
							"Banner::::" + _httpUtils.createGetEntityHref(EntityType.BANNER,
								entityName, _settingsService.getSegmentName()));
					} catch (SQLException ex)
					{
						// A failed lookup is treated as no result
					}
				}
			}
			
			if (result == null)
			{
				result = createBanner(entityName);
			}
		}
		
		return result;
	}

	/**
	 * Shell dynamic banner for a bare name, using the DYNAMIC_BANNER type for both the href and
	 * the entity id.
	 */
	private DynamicBanner createDynamicBanner(String entityName){
		synchronized(_dynamicBannerLock)
		{
			DynamicBannerDescriptor descriptor = new DynamicBannerDescriptor();
			descriptor.isShell = true;
			descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName());
			descriptor.entityId = generateEntityId(EntityType.DYNAMIC_BANNER, entityName);
			descriptor.name = entityName;

			return createDynamicBanner(descriptor);
		}
	}


	/**
	 * A null name skips the query and creates a shell with a null entity id; otherwise the lookup
	 * id uses the same href the shell would receive.
	 */
	public DynamicBanner getOrCreateDynamicBanner(String entityName)
	{
		DynamicBanner result = null;
		
		synchronized(_dynamicBannerLock)
		{
			if (entityName != null)
			{
				synchronized (DynamicBanner.DATABASE_LOCK)
				{
					try
					{
						result = DynamicBanner.getDao().queryForId(
							"DynamicBanner::::" + _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER,
								entityName, _settingsService.getSegmentName()));
					} catch (SQLException ex)
					{
						// A failed lookup is treated as no result
					}
				}
			}
			
			if (result == null)
			{
				result = createDynamicBanner(entityName);
			}
		}
		
		return result;
	}

	private DynamicBanner createDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor){
		DynamicBanner newDynamicBanner = new DynamicBanner(dynamicBannerDescriptor);
		_applicationGraph.inject(newDynamicBanner);
		newDynamicBanner.postConstruct();

		return newDynamicBanner;
	}

	/**
	 * Sideloaded descriptors skip the database and always get a fresh DynamicBanner.
	 */
	public DynamicBanner getOrCreateDynamicBanner(DynamicBannerDescriptor dynamicBanner) {
		DynamicBanner result = null;

		synchronized(_dynamicBannerLock) {
			if (!dynamicBanner.isSideloaded) {
				synchronized (DynamicBanner.DATABASE_LOCK) {
					try {
						result = DynamicBanner.getDao().queryForId("DynamicBanner::::" + dynamicBanner.selfHref);
					} catch (SQLException ex) {
						// A failed lookup is treated as no result
					}
				}
			}

			if (result == null) {
				result = createDynamicBanner(dynamicBanner);
			}
		}

		return result;
	}

	private Layout createLayout(LayoutDescriptor layoutDescriptor)
	{
		Layout newLayout = new Layout(layoutDescriptor);
		_applicationGraph.inject(newLayout);
		newLayout.postConstruct();
		
		return newLayout;
	}

	/**
	 * Looks up by "Layout::::" plus the self href under _layoutLock; a miss creates a new layout.
	 */
	public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor)
	{
		Layout result = null;
		
		synchronized(_layoutLock)
		{
			synchronized (Layout.DATABASE_LOCK)
			{
				try
				{
					result = Layout.getDao().queryForId("Layout::::" + layoutDescriptor.selfHref);
				} catch (SQLException ex)
				{
					// A failed lookup is treated as no result
				}
			}
			
			if (result == null)
			{
				result = createLayout(layoutDescriptor);
			}
		}
		
		return result;
	}

	/**
	 * A stored resource whose entity id is null takes the descriptor's entity id and is passed to
	 * backgroundPersist before it is returned. A stored row that already has an id is returned
	 * untouched, even if it differs from the descriptor's id.
	 */
	public SharedResource getOrCreateSharedResource(SharedResourceDescriptor descriptor)
	{
		SharedResource result = null;

		synchronized(_sharedResourceLock)
		{
			synchronized (SharedResource.DATABASE_LOCK)
			{
				try
				{
					result = SharedResource.getDao().queryForId(
						"SharedResource::::" + descriptor.selfHref);
				} catch (SQLException ex)
				{
					// A failed lookup is treated as no result
				}
			}

			if (result != null)
			{
				if(result.getEntityId() == null)
				{
					// Repair stored shared resources that are missing their entityId.
					DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Updating entityId on shared resource that was missing an entityId. This should only happen after updating the database to version 31. %s", descriptor.entityId);
					result.setEntityId(descriptor.entityId);
					result.backgroundPersist();
				}
			}
			else
			{
				result = createSharedResource(descriptor);
			}
		}

		return result;
	}

	private SharedResource createSharedResource(SharedResourceDescriptor descriptor)
	{
		SharedResource newSharedResource = new SharedResource(descriptor);
		_applicationGraph.inject(newSharedResource);
		newSharedResource.postConstruct();

		return newSharedResource;
	}

	/**
	 * Join object linking an owner article to a shared resource through an unversioned reference.
	 * It is created fresh on each call, with no lookup or lock.
	 */
	public ArticleSharedResource createArticleSharedResource(Article ownerArticle, Resource resource, UnversionedReference<SharedResource> sharedResourceUnversionedReference)
	{
		ArticleSharedResource newArticleSharedResource = new ArticleSharedResource(ownerArticle, resource, sharedResourceUnversionedReference);
		_applicationGraph.inject(newArticleSharedResource);
		newArticleSharedResource.postConstruct();

		return newArticleSharedResource;
	}

	public DynamicBannerSharedResource createDynamicBannerSharedResource(DynamicBanner ownerDynamicBanner, Resource resource, UnversionedReference<SharedResource> sharedResourceUnversionedReference)
	{
		DynamicBannerSharedResource newDynamicBannerSharedResource = new DynamicBannerSharedResource(ownerDynamicBanner, resource, sharedResourceUnversionedReference);
		_applicationGraph.inject(newDynamicBannerSharedResource);
		newDynamicBannerSharedResource.postConstruct();

		return newDynamicBannerSharedResource;
	}

	/**
	 * Passes true as the final constructor flag along with the type and card template, and takes
	 * no lock. The sideloading variant passes false with a null type and card template, and holds
	 * _collectionElementLock.
	 */
	public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int pageIndex, int chunkIndex, String type, CardTemplate cardTemplate)
	{
		CollectionElement collectionElement = new CollectionElement(collection, contentElement, pageIndex, chunkIndex, type, cardTemplate,true);
		_applicationGraph.inject(collectionElement);
		collectionElement.postConstruct();
		
		return collectionElement;
	}

	public CollectionElement createCollectionElementForSideloading(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex){

		synchronized(_collectionElementLock){
			CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null, null, false);
			_applicationGraph.inject(collectionElement);
			collectionElement.postConstruct();

			return collectionElement;
		}
	}

	private CardTemplate createCardTemplate(CardTemplateDescriptor desc)
	{
		CardTemplate cardTemplate = new CardTemplate(desc);
		_applicationGraph.inject(cardTemplate);
		cardTemplate.postConstruct();
		return cardTemplate;
	}

	/**
	 * Looks up by "CardTemplate::::" plus the self href under _cardLock; a miss creates a new
	 * template.
	 */
	public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc)
	{
		CardTemplate result = null;
		
		synchronized(_cardLock)
		{
			synchronized (CardTemplate.DATABASE_LOCK)
			{
				try
				{
					result = CardTemplate.getDao().queryForId("CardTemplate::::" + desc.selfHref);
				} catch (SQLException ex)
				{
					// A failed lookup is treated as no result
				}
			}
			
			if (result == null)
			{
				result = createCardTemplate(desc);
			}
		}
		return result;
	}

	private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		LayoutCardTemplate newLayoutCardTemplate = new LayoutCardTemplate(layout, cardTemplate);
		_applicationGraph.inject(newLayoutCardTemplate);
		newLayoutCardTemplate.postConstruct();
		
		return newLayoutCardTemplate;
	}

	/**
	 * Matches on the layoutId and cardTemplateId columns and takes the first hit, rather than
	 * querying by an id string. A miss or a query error creates a new join.
	 */
	public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate cardTemplate)
	{
		LayoutCardTemplate result = null;
		
		synchronized(_layoutCardTemplateLock)
		{
			synchronized (LayoutCardTemplate.DATABASE_LOCK)
			{
				try
				{
					result = LayoutCardTemplate
						.getDao()
						.queryBuilder().where()
						.eq("layoutId", layout).and()
						.eq("cardTemplateId", cardTemplate).queryForFirst();
				} catch (SQLException ex)
				{
					// A failed lookup is treated as no result
				}
			}
			
			if (result == null)
			{
				result = createLayoutCardTemplate(layout, cardTemplate);
			}
		}
		
		return result;
	}

	/**
	 * Built directly, with no injection and no postConstruct.
	 */
	public FilteredCollectionChunks createFilteredCollectionChunks(CollectionChunks unfilteredCollectionChunks,
	                                                               Map<String, Boolean> contentVisibilityResponse, SignalFactory mainThreadSignalFactory) {
		return new FilteredCollectionChunks(unfilteredCollectionChunks, contentVisibilityResponse, mainThreadSignalFactory);
	}

	/**
	 * Injected, but postConstruct is not called.
	 */
	public CollectionChunks createCollectionChunks(Collection collection) {
		CollectionChunks chunks = new CollectionChunks(collection);
		_applicationGraph.inject(chunks);
		return chunks;
	}

	/**
	 * Shared setup for the public overloads: builds a PagedChunk with the true flag, injects it,
	 * runs postConstruct and persists it. A persist failure is only logged, and the chunk is still
	 * returned.
	 */
	private PagedChunk createSignalingChunk(CollectionChunks chunks)
	{
		PagedChunk chunk = new PagedChunk(chunks, true);
		_applicationGraph.inject(chunk);
		chunk.postConstruct();
		try {
			chunk.persist();
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex, "Persist PagedChunk failed.");
		}
		return chunk;
	}

	/**
	 * Persists again after init(desc), so the stored row includes what init set from the
	 * descriptor. A failure is logged only.
	 */
	public PagedChunk createSignalingChunk(CollectionChunks chunks, ElementsDescriptor desc)
	{
		PagedChunk chunk = createSignalingChunk(chunks);
		chunk.init(desc);
		try {
			chunk.persist();
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex, "Persist PagedChunk failed.");
		}
		return chunk;
	}

	/**
	 * Same as the descriptor overload, but initialises the chunk from an existing element list
	 * before the second persist.
	 */
	public PagedChunk createSignalingChunk(CollectionChunks chunks, List<CollectionElement> elements)
	{
		PagedChunk chunk = createSignalingChunk(chunks);
		chunk.init(elements);
		try {
			chunk.persist();
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex, "Persist PagedChunk failed.");
		}
		return chunk;
	}

	/**
	 * Builds an entitlement from its descriptor, with injection and postConstruct.
	 */
	public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor)
	{
		Entitlement entitlement = new Entitlement(entitlementDescriptor);
		_applicationGraph.inject(entitlement);
		entitlement.postConstruct();
		return entitlement;
	}
	
	/**
	 * Uses a null descriptor, and injects without calling postConstruct.
	 */
	public Entitlement createNonEntitlement()
	{
		Entitlement entitlement = new Entitlement(null);
		_applicationGraph.inject(entitlement);
		return entitlement;
	}

	/**
	 * Always creates a new reference without querying for an existing one;
	 * getOrCreateUnversionedReference wraps it with a lookup.
	 */
	public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T currentVersion)
	{
		UnversionedReference<T> ref = new UnversionedReference<T>(entityId, currentVersion);
		_applicationGraph.inject(ref);
		ref.postConstruct();
		return ref;
	}

	/**
	 * Returns the stored reference for entityId when there is one. Otherwise it creates a
	 * reference only if currentVersion is non-null, and returns null if not. A query error also
	 * returns null. The cast is unchecked because the DAO is not typed to T.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T currentVersion)
	{
		synchronized (UnversionedReference.DATABASE_LOCK)
		{
			try
			{
				UnversionedReference<T> ref = UnversionedReference.getDao().queryForId(entityId);
				if (ref != null)
				{
					return ref;
				}
				
				if (currentVersion == null)
				{
					return null;
				}
				
				ref = createUnversionedReference(entityId, currentVersion);
				
				return ref;
			}
			catch (SQLException e)
			{
				return null;
			}
		}
	}

	/**
	 * Loads the reference for the entity's id; a query failure is logged and the method then
	 * returns null. When a reference is found and its latest version differs from the entity's
	 * (compared null-safely), it is repointed to the entity and update(true) is called outside the
	 * database lock. Example: latest at "3" and entity at "4" causes the repoint; equal versions
	 * return the reference unchanged.
	 */
	public <T extends Entity> UnversionedReference<T>  getAndUpdateUnversionedReference(Entity entity){
        UnversionedReference ref = null;
        synchronized (UnversionedReference.DATABASE_LOCK)
        {
            try
            {
                ref = UnversionedReference.getDao().queryForId(entity.getEntityId());
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }

        }

	    if(ref!=null&&!Objects.equals(entity.getVersion(), ref.getLatest().getVersion())){
	        // here we update exiting ux reference to reference a new version of entity
	        // updating this version reference will result in ux references pointing to latest actual state of this entity
	        ref.setLatest(entity);
	        ref.update(true);
        }
        return ref;
    }

	public MasterAccount createMasterAccount(String entityId, String name, ArrayList<String> entitlements,
			ArrayList<PreflightPublication> publications) {
		MasterAccount masterAccount = new MasterAccount(entityId, name, entitlements, publications);
		_applicationGraph.inject(masterAccount);
		masterAccount.postConstruct();
		return masterAccount;
	}

	public PreflightPublication createPreflightPublication(String defaultAppTitle, String name, String entityId,
			String publicationStorageId, ArrayList<String> entitlements) {
		return new PreflightPublication(defaultAppTitle, name, entityId, publicationStorageId, entitlements);
	}

	/**
	 * Returns all master accounts sorted by their natural order. The result is null when the query
	 * fails, and an empty list is returned as is.
	 */
	public List<MasterAccount> getPreflightMasterAccounts() {
		List<MasterAccount> result = null;
		
		synchronized(_preflightMasterAccountsLock)
		{
			synchronized (MasterAccount.DATABASE_LOCK)
			{
				try
				{
					result = MasterAccount.getDao().queryForAll();
				} catch (SQLException ex)
				{
					// A failed lookup is treated as no result
				}
			}
			
			if (!(result == null || result.isEmpty()))
			{
				Collections.sort(result);
			}
		}
		
		return result;
	}
	
	/**
	 * Splits the entity id on ':' and needs exactly four parts (urn, project, type, name); any
	 * other count returns null, including names that contain ':'. Example: "urn:p1:T:a1" with
	 * version "5" fills the template with publicationId p1, entityName a1, version 5, the
	 * lowercased id string of the parsed type and the current segment. Views also get the
	 * embed-all parameter.
	 */
	public String generateVersionedHref(String entityId, String version) {
		String result = null;
		
		String[] stringTokens = entityId.split(":");
		
		if (stringTokens == null || stringTokens.length != 4)
			return result;
		
		String projectId = stringTokens[1];
		EntityType type = EntityType.parse(stringTokens[2]);
		String entityName = stringTokens[3];

		Map<String, String> vars = new HashMap<String, String>();
		vars.put("publicationId", projectId);
		vars.put("entityType", type.toEdsIdString().toLowerCase());
		vars.put("entityName", entityName);
		vars.put("deviceSegment", _settingsService.getSegmentName());
		vars.put("version", version);
		
		result = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}", vars);
		
		if (type == EntityType.VIEW)
		{
			result = _httpUtils.includeEmbedAllParam(result);
		}
		
		return result;
	}
	
	/**
	 * Fills urn:{publicationId}:{entityType}:{entityName} from the configured project id, the
	 * type's id string in lowercase, and the name. A null type or a null name returns null. The
	 * result has the four-part shape that generateVersionedHref parses.
	 */
	public String generateEntityId(EntityType type, String entityName) {
		String result = null;
		
		if (type != null && entityName != null)
		{
			Map<String, String> vars = new HashMap<String, String>();
			vars.put("publicationId", _settingsService.getProjectId());
			vars.put("entityType", type.toEdsIdString().toLowerCase());
			vars.put("entityName", entityName);
			
			result = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", vars);
		}
		
		return result;
	}
}
