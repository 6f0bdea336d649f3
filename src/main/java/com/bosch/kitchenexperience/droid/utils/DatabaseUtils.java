package com.bosch.kitchenexperience.droid.utils;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollectionData;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds no state; every method reads or writes through the static DAO of a model class and locks
 * on that class's DATABASE_LOCK, so one shared instance serves all callers.
 */
@Singleton
public class DatabaseUtils {

    @Inject
    public DatabaseUtils() {}

    /**
     * Returns every FilteredCollectionData whose collectionId is "Filtered" + baseCollectionId +
     * "::::" followed by anything. For base id "c1" the pattern is "Filteredc1::::%". Returns null
     * if the query throws, and an empty list if nothing matches.
     */
    public List<FilteredCollectionData> getFilteredCollectionDataRelatedWith(String baseCollectionId) {
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                filteredCollectionDataList =
                        FilteredCollectionData.getDao().queryBuilder().where().like("collectionId", "Filtered" + baseCollectionId + "::::%").query();
            } catch (SQLException e) {
                // Unlike the other queries, this failure only goes to the stack trace and not to
                // DpsLog.
                e.printStackTrace();
            }
            return filteredCollectionDataList;
        }
    }

    public Article getLatestArticleByName(String articleName) {
        return getLatestArticleByName(articleName, true);
    }


    /**
     * Picks one article out of all rows that share a name. When prioritizeNonShell is true, the
     * rows are ordered by isShell ascending first, so a non-shell row wins over a shell row even
     * if the shell row is newer. Within that, the newest published row comes first. Returns null
     * on no match or on a query failure.
     */
    public Article getLatestArticleByName(String articleName, boolean prioritizeNonShell) {
        List<Article> articles = null;
        try {
            synchronized (Article.DATABASE_LOCK) {
                QueryBuilder<Article, String> articleStringQueryBuilder = Article.getDao().queryBuilder();
                if (prioritizeNonShell) {
                    // This sort key must be added before "published", because ORMLite applies
                    // orderBy clauses in the order they are added.
                    articleStringQueryBuilder.orderBy("isShell", true);
                }

                articles = articleStringQueryBuilder.orderBy("published", false).where().eq("name",
                        articleName).query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get articles");
        }

        return articles == null || articles.isEmpty() ? null : articles.get(0);
    }

    /**
     * Always prefers non-shell rows, then the newest published row. There is no flag here, unlike
     * the article lookup. Returns null on no match or on failure.
     */
    public Collection getLatestCollectionByName(String collectionName) {
        List<Collection> collections = null;
        try {
            synchronized (Collection.DATABASE_LOCK) {
                collections = Collection.getDao().queryBuilder().orderBy("isShell", true).orderBy("published", false).where().eq("name", collectionName).query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collections");
        }

        return collections == null || collections.isEmpty() ? null : collections.get(0);
    }

    /**
     * Orders by published only, newest first. Returns null on no match or on a query failure.
     */
    public Banner getLatestBannerByName(String bannerName) {
        List<Banner> banners = null;
        try {
            synchronized (Banner.DATABASE_LOCK) {
                banners = Banner.getDao().queryBuilder().orderBy("published", false).where().eq("name", bannerName).query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get banners");
        }

        return banners == null || banners.isEmpty() ? null : banners.get(0);
    }

    /**
     * Orders by published only, newest first. Returns null on no match or on a query failure.
     */
    public DynamicBanner getLatestDynamicBannerByName(String dynamicBannerName) {
        List<DynamicBanner> dynamicBanners = null;
        try {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                dynamicBanners =
                        DynamicBanner.getDao().queryBuilder().orderBy("published", false).where().eq("name", dynamicBannerName).query();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get dynamicBanners");
        }

        return dynamicBanners == null || dynamicBanners.isEmpty() ? null : dynamicBanners.get(0);
    }

    /**
     * Fetches the Collection from the persistence layer as specified by the collectionId
     *
     * @param collectionId the collectionId of the Collection to get
     * @return the Collection object from the persistence layer
     */
    public Collection getCollection(String collectionId) {
        Collection collection = null;
        try {
            // Ids with this prefix have no row of their own in the Collection table. They are
            // resolved through their base collection instead. A null collectionId throws
            // NullPointerException here, because only SQLException is caught.
            if (collectionId.startsWith("FilteredCollection")) {
                collection = getFilteredCollection(collectionId);
            } else {
                synchronized (Collection.DATABASE_LOCK) {
                    collection = Collection.getDao().queryForId(collectionId);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get Collection");
        }
        return collection;
    }

    /**
     * Gets or creates the FilteredCollection from the persistence layer
     *
     * @param filteredCollectionId the collectionId of the Collection to get
     * @return the FilteredCollection object from base Collection
     */
    public FilteredCollection getFilteredCollection(String filteredCollectionId) {
        FilteredCollection filteredCollection = null;
        try {
            Collection baseCollection;
            synchronized (Collection.DATABASE_LOCK) {
                baseCollection = Collection.getDao().queryForId(FilteredCollection.getCollectionIdFromFilteredCollectionId(filteredCollectionId));
            }
            if (baseCollection != null) {
                // Called outside the Collection lock, so only the base lookup is serialised.
                filteredCollection = baseCollection.getOrCreateFilteredCollection(filteredCollectionId);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get FilteredCollection");
        }
        return filteredCollection;
    }

    /**
     * Selects references whose currentVersion starts with "FilteredCollection::::" and does not
     * end in "::::NO_HASH", i.e. those that carry a hash. Returns null on failure.
     */
    public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
        List<UnversionedReference> referenceList = null;
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                referenceList = UnversionedReference.getDao().queryBuilder().where().like("currentVersion", "FilteredCollection::::%").and().not().like(
                        "currentVersion", "%::::NO_HASH").query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get UnversionedReference");
            }
            return referenceList;
        }
    }

    /**
     * Fetches FilteredCollections that are not marked with the provided PinState,
     * in the specified order base on the given column/direction.
     *
     * @param pinState  the pin state to match
     * @param column    the column to sort on
     * @param ascending true for ascending order, false for descending order
     * @param entityId  the entityId of Collections requested
     * @return a List containing the resulting FilteredCollection objects from the persistence layer
     */
    public List<FilteredCollection> getCollectionsWithoutPinState(
            FilteredCollection.PinState pinState, String column,
            String entityId, boolean ascending) {
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                // The column name goes straight into ORDER BY, so it must be a real column of
                // FilteredCollectionData. pinState must not be null, since its mask is read
                // directly.
                filteredCollectionDataList = FilteredCollectionData.getDao().queryBuilder().orderBy(column, ascending).where().ne("pinState", pinState.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getCollectionsWithoutPinState failed");
            }
        }
        if (null != filteredCollectionDataList) {
            for (FilteredCollectionData filteredCollectionData : filteredCollectionDataList) {
                FilteredCollection filteredCollection = getFilteredCollection(filteredCollectionData.getCollectionId());
                if (null != filteredCollection) {
                    if (entityId == null || entityId.equals(filteredCollection.getEntityId())) {
                        collections.add(filteredCollection);
                    }
                } else {
                    DpsLog.w(DpsLogCategory.PINNING,
                            "Failed to query FilteredCollection even when FilteredCollectionData %s exists",
                            filteredCollectionData.getCollectionId());
                }
            }
        }
        return collections;

    }

    /**
     * Fetches collections eligible for purging, ordered by the specified column description
     *
     * @param column    from which to order query by
     * @param ascending true for ascending order, false for descending order
     * @return a List containing the collections objects from the persistence layer
     */
    public List<FilteredCollection> getPurgeableCollections(String column,
                                                            boolean ascending) {
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                filteredCollectionDataList = FilteredCollectionData.getDao().queryBuilder().orderBy(column, ascending).where().ne("downloadFlags", FilteredCollection.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableCollections failed");
            }
        }
        if (null != filteredCollectionDataList) {
            for (FilteredCollectionData filteredCollectionData : filteredCollectionDataList) {
                FilteredCollection filteredCollection = getFilteredCollection(filteredCollectionData.getCollectionId());
                if (null != filteredCollection) {
                    collections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING,
                            "Failed to query FilteredCollection even when FilteredCollectionData %s exists",
                            filteredCollectionData.getCollectionId());
                }

            }
        }
        return collections;
    }

    /**
     * Fetches articles eligible for purging, ordered by the specified column description
     *
     * @param column    from which to order query by
     * @param ascending true for ascending order, false for descending order
     * @return a List containing the article objects from the persistence layer
     */
    public List<Article> getPurgeableArticles(String column, boolean ascending) {
        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder().orderBy(column, ascending).where().ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableArticles failed");
            }
            return articles;
        }
    }

    /**
     * Fetches dynamicBanners eligible for purging, ordered by the specified column description
     *
     * @param column    from which to order query by
     * @param ascending true for ascending order, false for descending order
     * @return a List containing the dynamicBanner objects from the persistence layer
     */
    public List<DynamicBanner> getPurgeableDynamicBanners(String column, boolean ascending) {
        List<DynamicBanner> dynamicBanners = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                dynamicBanners = DynamicBanner.getDao().queryBuilder().orderBy(column, ascending).where().ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
            return dynamicBanners;
        }
    }

    /**
     * Fetches sharedResources eligible for purging, ordered by the specified column description
     *
     * @param column    from which to order query by
     * @param ascending true for ascending order, false for descending order
     * @return a List containing the sharedResource objects from the persistence layer
     */
    public List<SharedResource> getPurgeableSharedResources(String column, boolean ascending) {
        List<SharedResource> sharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao().queryBuilder().orderBy(column, ascending).where().ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeableSharedResources failed");
            }
            return sharedResources;
        }
    }

    /**
     * Fetches collections in-progress for purging, ordered by the specified column description
     *
     * @param column    from which to order query by
     * @param ascending true for ascending order, false for descending order
     * @return a List containing the collection in-progress for purging objects from the persistence layer
     */
    public List<FilteredCollection> getPurgeInProgressCollections(String column, boolean ascending) {
        List<FilteredCollection> collections = new ArrayList<>();
        List<FilteredCollectionData> filteredCollectionDataList = null;
        synchronized (FilteredCollectionData.DATABASE_LOCK) {
            try {
                filteredCollectionDataList = FilteredCollectionData.getDao().queryBuilder().orderBy(column, ascending).where().eq("downloadFlags", FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressCollections failed");
            }
        }
        if (null != filteredCollectionDataList) {
            for (FilteredCollectionData filteredCollectionData : filteredCollectionDataList) {
                FilteredCollection filteredCollection = getFilteredCollection(filteredCollectionData.getCollectionId());
                if (null != filteredCollection) {
                    collections.add(filteredCollection);
                } else {
                    DpsLog.w(DpsLogCategory.PINNING,
                            "Failed to query FilteredCollection even when FilteredCollectionData %s exists",
                            filteredCollectionData.getCollectionId());
                }
            }
        }
        return collections;
    }

    /**
     * Fetches articles in-progress for purging, ordered by the specified column description
     *
     * @param column    from which to order query by
     * @param ascending true for ascending order, false for descending order
     * @return a List containing the in-progress for purging, ordered article objects from the persistence layer
     */
    public List<Article> getPurgeInProgressArticles(String column, boolean ascending) {
        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder().orderBy(column, ascending).where().eq("downloadFlags", DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
            return articles;
        }
    }

    /**
     * Fetches dynamicBanners in-progress for purging, ordered by the specified column description
     *
     * @param column    from which to order query by
     * @param ascending true for ascending order, false for descending order
     * @return a List containing the dynamicBanners in-progress for purging, ordered dynamicBanner objects from the persistence layer
     */
    public List<DynamicBanner> getPurgeInProgressDynamicBanners(String column, boolean ascending) {
        List<DynamicBanner> dynamicBanners = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                dynamicBanners = DynamicBanner.getDao().queryBuilder().orderBy(column, ascending).where().eq("downloadFlags", DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
            return dynamicBanners;
        }
    }

    /**
     * Fetches sharedResources in-progress for purging, ordered by the specified column description
     *
     * @param column    from which to order query by
     * @param ascending true for ascending order, false for descending order
     * @return a List containing the sharedResources in-progress for purging, ordered sharedResource objects from the persistence layer
     */
    public List<SharedResource> getPurgeInProgressSharedResources(String column, boolean ascending) {
        List<SharedResource> sharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao().queryBuilder().orderBy(column, ascending).where().eq("downloadFlags", SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getPurgeInProgressSharedResources failed");
            }
            return sharedResources;
        }
    }

    /**
     * Fetches CollectionElements that have the specified ContentElement as their contentElement
     *
     * @param contentElement the contentElement query parameter
     * @return a List containing the resulting CollectionElement object from the persistence layer
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(ContentElement contentElement) {
        List<CollectionElement> collectionElements = null;
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                String queryString;
                // Join rows point to a collection by its entityId, but to any other element by its
                // versioned id. Keep this split in step with how CollectionElement stores
                // contentElementId.
                if (contentElement instanceof Collection) {
                    queryString = contentElement.getEntityId();
                } else {
                    queryString = contentElement.getId();
                }
                collectionElements = CollectionElement.getDao().queryBuilder().where().eq("contentElementId", queryString).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get collection elements");
            }
            return collectionElements;
        }
    }

    /**
     * Gets cached articles with the same entity id excluding the one specified
     *
     * @param entityId          the entity id to query
     * @param articleIdExcluded the id of article to exclude from result
     */
    public List<Article> getOtherVersionArticles(String entityId, String articleIdExcluded) {
        List<Article> articles = null;
        synchronized (Article.DATABASE_LOCK) {
            try {
                articles = Article.getDao().queryBuilder().where().eq("entityId", entityId).and().ne("id", articleIdExcluded).and().ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionArticles failed");
            }
            return articles;
        }
    }

    /**
     * Gets cached dynamicBanners with the same entity id excluding the one specified
     *
     * @param entityId          the entity id to query
     * @param idExcluded          the id of the dynamicBanner to exclude from result
     */
    public List<DynamicBanner> getOtherVersionDynamicBanners(String entityId, String idExcluded) {
        List<DynamicBanner> dynamicBanners = null;
        synchronized (DynamicBanner.DATABASE_LOCK) {
            try {
                dynamicBanners = DynamicBanner.getDao().queryBuilder().where().eq("entityId", entityId).and().ne("id", idExcluded).and().ne("downloadFlags", DynamicContent.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
            return dynamicBanners;
        }
    }

    /**
     * Get other version of dynamic content
     *
     * @param dynamicContent the dynamicContent provided
     * @return list of other versions of the dynamic content
     */

    public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent) {
        List<DynamicContent> otherContent = new ArrayList<>();

        if (dynamicContent instanceof Article) {
            List<Article> articles = getOtherVersionArticles(dynamicContent.getEntityId(), dynamicContent.getId());
            if (articles != null) {
                otherContent.addAll(articles);
            }

        } else if (dynamicContent instanceof DynamicBanner) {
            List<DynamicBanner> dynamicBanners = getOtherVersionDynamicBanners(dynamicContent.getEntityId(), dynamicContent.getId());
            if (dynamicBanners != null) {
                otherContent.addAll(dynamicBanners);
            }
        } else {
            throw new IllegalArgumentException("Unknown content: " + dynamicContent);
        }

        return otherContent;
    }

    /**
     * Only versions with downloadFlags not NOTHING are returned. Returns null if the query fails;
     * a null argument throws.
     */
    public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource) {
        List<SharedResource> sharedResources = null;
        synchronized (SharedResource.DATABASE_LOCK) {
            try {
                sharedResources = SharedResource.getDao().queryBuilder().where().eq("entityId", sharedResource.getEntityId()).and().ne("id", sharedResource.getId()).and().ne("downloadFlags", SharedResource.DownloadPart.NOTHING.mask).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
            return sharedResources;
        }
    }

    /**
     * The reference is keyed by entityId. A query failure is swallowed and returns null without
     * logging, the same result as a missing row.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    public <T extends Entity> UnversionedReference<T> getUnversionedReference(
            String entityId) {
        synchronized (UnversionedReference.DATABASE_LOCK) {
            UnversionedReference unversionedReference;
            try {
                unversionedReference = UnversionedReference.getDao().queryForId(entityId);
            } catch (SQLException e) {
                unversionedReference = null;
            }

            return unversionedReference;
        }
    }

    /**
     * Get other versions of filteredCollection
     *
     * @param baseCollectionEntityId       the baseCollectionEntityId provided
     * @param filteredCollectionIdExcluded the filteredCollection id to exclude
     * @return list of other version of filteredCollections
     */

    public List<FilteredCollection> getOtherVersionFilteredCollections(
            String baseCollectionEntityId, String filteredCollectionIdExcluded) {
        List<FilteredCollection> filteredCollections = new ArrayList<>();

        List<Collection> collections = null;
        synchronized (Collection.DATABASE_LOCK) {
            try {
                collections = Collection.getDao().queryBuilder().where().eq("entityId", baseCollectionEntityId).query();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "getOtherVersionFilteredCollections failed");
            }
        }
        if (null != collections && !collections.isEmpty()) {
            for (Collection collection : collections) {
                List<FilteredCollectionData> filteredCollectionDatas = getFilteredCollectionDataRelatedWith(collection.getId());
                if (null != filteredCollectionDatas) {
                    for (FilteredCollectionData filteredCollectionData : filteredCollectionDatas) {
                        String collectionId = filteredCollectionData.getCollectionId();
                        if (collectionId == null ? filteredCollectionIdExcluded != null : !collectionId.equals(filteredCollectionIdExcluded)) {
                            FilteredCollection filteredCollection = getFilteredCollection(collectionId);
                            if (filteredCollection != null) {
                                filteredCollections.add(filteredCollection);
                            }
                        }
                    }
                }
            }
        }
        return filteredCollections;
    }

    /**
     * Persists the items back to front inside one ORMLite batch, so the last element is written
     * first. Keep that order if persist side effects depend on it. A failure is logged and not
     * rethrown, and items persisted before the failure are not reported to the caller.
     */
    public void persistCollectionElementsInBatch(final LinkedList<CollectionElement> list) {
        if (null != list && !list.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    //Create a new callable that uses the connection provided to perform task.
                    //Expects an object to be return but,
                    //it does not really matter for this operation since it is your job to process the return.
                    CollectionElement.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            for (Iterator<CollectionElement> x = list.descendingIterator(); x.hasNext(); ) {
                                CollectionElement cc = x.next();
                                cc.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Unpersists the items in list order within one batch. Failures are logged only.
     */
    public void unPersistCollectionElementsInBatch(final List<CollectionElement> list) {
        if (null != list && !list.isEmpty()) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    //Create a new callable that uses the connection provided to perform task.
                    //Expects an object to be return but,
                    //it does not really matter for this operation since it is your job to process the return.
                    CollectionElement.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            for (Iterator<CollectionElement> x = list.iterator(); x.hasNext(); ) {
                                CollectionElement cc = x.next();
                                cc.unpersist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionElementsInBatch failed");
                }
            }
        }
    }

    /**
     * Back to front, one batch, failures logged only.
     */
    public void persistArticlesInBatch(final LinkedList<Article> list) {
        if (null != list && !list.isEmpty()) {
            synchronized (Article.DATABASE_LOCK) {
                try {
                    //Create a new callable that uses the connection provided to perform task.
                    //Expects an object to be return but,
                    //it does not really matter for this operation since it is your job to process the return.
                    Article.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            for (Iterator<Article> x = list.descendingIterator(); x.hasNext(); ) {
                                Article cc = x.next();
                                cc.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistArticlesInBatch failed");
                }
            }
        }
    }

    /**
     * Back to front, failures logged only. Each collection's persist takes its read lock before
     * Collection.DATABASE_LOCK and the database, as a refresh holding a collection's write lock
     * does, so no lock or transaction is held around it: a refresh of a listed collection can then
     * finish its database work while this waits for its read lock.
     */
    public void persistCollectionsInBatch(final LinkedList<Collection> list) {
        if (null != list && !list.isEmpty()) {
            try {
                for (Iterator<Collection> x = list.descendingIterator(); x.hasNext(); ) {
                    Collection cc = x.next();
                    cc.persist();
                }
            } catch (Exception e) {
                DpsLog.w(DpsLogCategory.DATABASE, e, "persistCollectionsInBatch failed");
            }
        }
    }

    /**
     * Back to front, one batch, failures logged only.
     */
    public void persistBannersInBatch(final LinkedList<Banner> list) {
        if (null != list && !list.isEmpty()) {
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    //Create a new callable that uses the connection provided to perform task.
                    //Expects an object to be return but,
                    //it does not really matter for this operation since it is your job to process the return.
                    Banner.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            for (Iterator<Banner> x = list.descendingIterator(); x.hasNext(); ) {
                                Banner cc = x.next();
                                cc.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistBannersInBatch failed");
                }
            }
        }
    }

    /**
     * Back to front, one batch, failures logged only.
     */
    public void persistDynamicBannersInBatch(final LinkedList<DynamicBanner> list) {
        if (null != list && !list.isEmpty()) {
            synchronized (DynamicBanner.DATABASE_LOCK) {
                try {
                    //Create a new callable that uses the connection provided to perform task.
                    //Expects an object to be return but,
                    //it does not really matter for this operation since it is your job to process the return.
                    DynamicBanner.getDao().callBatchTasks(new Callable<Object>() {
                        @Override
                        public Object call() throws SQLException {
                            for (Iterator<DynamicBanner> x = list.descendingIterator(); x.hasNext(); ) {
                                DynamicBanner cc = x.next();
                                cc.persist();
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "persistDynamicBannersInBatch failed");
                }
            }
        }
    }

    /**
     * Splits the input by type and keeps the relative order within each type. Each type is
     * persisted in its own batch and under its own lock, so the four writes are not atomic
     * together. Unknown types are logged and skipped.
     */
    public void persistContentElementsInBatch(
            List<ContentElement> contentElementList) {
        if (null != contentElementList && !contentElementList.isEmpty()) {
            LinkedList<Article> articleList = new LinkedList<>();
            LinkedList<Collection> collectionList = new LinkedList<>();
            LinkedList<Banner> bannerList = new LinkedList<>();
            LinkedList<DynamicBanner> dynamicBannerList = new LinkedList<>();

            for (ContentElement contentElement : contentElementList) {
                // The instanceof checks run in this order, so an element matching more than one
                // type goes to the first matching list.
                if (contentElement instanceof Article) {
                    articleList.add((Article) contentElement);
                } else if (contentElement instanceof Collection) {
                    collectionList.add((Collection) contentElement);
                } else if (contentElement instanceof Banner) {
                    bannerList.add((Banner) contentElement);
                } else if (contentElement instanceof DynamicBanner) {
                    dynamicBannerList.add((DynamicBanner) contentElement);
                } else {
                    DpsLog.w(DpsLogCategory.DATABASE,
                            "persistContentElementsInBatch unrecognized ContentElement type");
                }
            }

            persistArticlesInBatch(articleList);
            persistCollectionsInBatch(collectionList);
            persistBannersInBatch(bannerList);
            persistDynamicBannersInBatch(dynamicBannerList);
        }
    }
}
