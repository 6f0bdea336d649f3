/*
 * Turns an incoming Intent into a LoadAt that describes what to open, and turns a LoadAt into the
 * CollectionElement, Publication or top-level element to start from. getLoadAtFromIntent picks a
 * single load type from the Intent extras. getCollectionElementFromLoadAt then either queries the
 * CollectionElement table under its database lock or builds in-memory collections through the
 * injected EntityFactory; the sideloading and phonegapServer loads also replace the
 * application-wide Publication. getNavToFromIntent separately turns a "dps."-scheme deep link into
 * a navto string. The instance fields and the static ArticleViewUtils must all be injected before
 * any of these methods is called.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.PublicationDescriptor;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.utils.DownloadAndParseArticlesJsonOperation;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionViewUtils {

    /**
     * These four fields are filled by the inject adapter's injectMembers right after construction
     * and stay null until then.
     */
    @Inject HttpUtils _httpUtils;
    @Inject EntityFactory _entityFactory;
    @Inject SettingsService _settingsService;
    @Inject OperationFactory _operationFactory;
    /**
     * The static field is shared by every instance and is set by
     * CollectionViewUtils$$StaticInjection.inject. Only the sideloaded directory scan reads it, so
     * that scan fails with NullPointerException if static injection has not run.
     */
    @Inject static ArticleViewUtils _articleViewUtils;

    @Inject
    public CollectionViewUtils() {}

    /**
     * Retrieves a LoadAt from the Intent which contains information
     * about what Collection or Topic to load.
     */
    public LoadAt getLoadAtFromIntent(final Intent intent) {
        // The extras are checked in a fixed precedence order: phonegapServer, then sideload_dir,
        // then load_at, then query. For example, an Intent that carries both sideload_dir and
        // query produces a sideloading LoadAt, and the query is ignored.
        LoadAt loadAt = null;
        final Bundle bundle = intent.getExtras();

        if (bundle != null) {
            final Object sideloadedDirExtra = bundle.get("sideload_dir");
            final Object phonegapServerExtra = bundle.get("phonegapServer");

            if (phonegapServerExtra != null) {
                // The operation is executed here, before the LoadAt is returned. Its descriptor
                // list travels inside the LoadAt and is consumed later by the
                // LOAD_VIA_PHONEGAP_SERVER branch of getCollectionElementFromLoadAt.
                final DownloadAndParseArticlesJsonOperation op = _operationFactory.createDownloadAndParseArticlesJsonOperation();
                final ArrayList<ArticleDescriptor> articleDescriptors = op.execute((String) phonegapServerExtra);

                // The extra is cast to String. A value stored under phonegapServer with any other
                // type throws ClassCastException here instead of falling through to the other
                // cases.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, (String) phonegapServerExtra, articleDescriptors);
            // If present, and we have a sideloaded directory, then load
            // content by going directly to the specified directory
            } else if (sideloadedDirExtra != null) {
                final ArrayList<String> sideloadDirs = new ArrayList<String>();
                // The single directory path is wrapped in a list because the sideloading LoadAt
                // holds a list of directories.
                sideloadDirs.add((String) sideloadedDirExtra);

                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, sideloadDirs);
            }
            // If present, check for the incoming LoadAt
            else if (bundle.containsKey("load_at")) {
                // If load_at is present but maps to null, loadAt stays null and the top-level
                // fallback below applies.
                loadAt = (LoadAt) bundle.getSerializable("load_at");

                // Process search if present in the intent bundle
            } else if (bundle.containsKey("query")) {
                // Get the search string from the intent
                final String query = intent.getStringExtra("query");

                // The null is cast to LoadAt.Target so that the compiler picks the intended
                // constructor overload.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, query, (LoadAt.Target)null);
            }

        }



        // If we were not supplied with a LoadAt, load the top level content
        if (loadAt == null) {
            // The fallback also covers an Intent with no extras at all. The -1 means no element id
            // was given, and getCollectionElementFromLoadAt treats it as "use the current
            // Publication's top-level content".
            loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
        }

        return loadAt;
    }

    public String getNavToFromIntent(Intent intent) {
        String navToValue = null;
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String scheme = data.getScheme();
                if (scheme != null && scheme.startsWith("dps.")) {

                    String entityId = null;
                    String viewId = null;


                    String entityRef = intent.getData().getQueryParameter("entityRef");
                    String viewRef = intent.getData().getQueryParameter("viewRef");

                    if (entityRef != null) {
                        final Splitter splitter = Splitter.on('/').omitEmptyStrings();
                        final List<String> pathSegments = splitter.splitToList(entityRef);

                        // A ref must split into exactly four segments. Because omitEmptyStrings
                        // drops leading and trailing slashes, "/publication/P/article/x/" still
                        // counts, while a ref with a fifth segment is ignored.
                        if (pathSegments.size() == 4
                                && pathSegments.get(0).equals("publication")
                                && pathSegments.get(1).equals(_settingsService.getProjectId())
                                && pathSegments.get(2).equals("article")) {
                            Splitter semiColonSplitter = Splitter.on(';');
                            final List<String> entityIdSegs = semiColonSplitter.splitToList(pathSegments.get(3));
                            // Splitting on ';' always yields at least one element, so get(0) never
                            // throws. Everything after the first ';' is dropped, so "abc;v=2"
                            // becomes "abc".
                            entityId = entityIdSegs.get(0);
                        }
                    }

                    if (viewRef != null) {
                        final Splitter splitter = Splitter.on('/').omitEmptyStrings();
                        final List<String> pathSegments = splitter.splitToList(viewRef);

                        if (pathSegments.size() == 4
                                && pathSegments.get(0).equals("publication")
                                && pathSegments.get(1).equals(_settingsService.getProjectId())
                                && pathSegments.get(2).equals("view")) {
                            Splitter semiColonSplitter = Splitter.on(';');
                            final List<String> viewIdSegs = semiColonSplitter.splitToList(pathSegments.get(3));
                            viewId = viewIdSegs.get(0);
                        }
                    }

                    // An empty id also counts as absent. For example, a fourth segment of ";x"
                    // splits to an empty first part, and no navto value is built from it.
                    if (!Strings.isNullOrEmpty(viewId) || !Strings.isNullOrEmpty(entityId)) {
                        // The prefix "navto:/" plus the "/collection/" or "/article/" part gives a
                        // double slash after the colon. The collection part always comes before
                        // the article part.
                        navToValue = "navto:/";
                        if (!Strings.isNullOrEmpty(viewId)) {
                            navToValue += "/collection/" + viewId;
                        }
                        if (!Strings.isNullOrEmpty(entityId)) {
                            navToValue += "/article/" + entityId;
                        }
                    }
                }
            }
        }

        return navToValue;
    }



    /**
     * Retrieves a CollectionElement model object which represents what CollectionElement
     * we should begin loading from.  The logic for this code is:
     *
     * - for top level content, the CollectionElement with the given id is used if it
     *   exists, otherwise the top level content of the current Publication.
     *
     * - for element id based loads with a valid id, the CollectionElement is retrieved
     *   from the database by id.
     *
     * - for entity, local cache, search, sideloading and PhoneGap loads, a dummy
     *   CollectionElement is created which points to the content to load.
     *
     * If we can't find a CollectionElement to load from, then we simply return null.
     */
    public CollectionElement getCollectionElementFromLoadAt(final LoadAt loadAt) {
        // Returns null whenever no element can be found or built. Callers must check the result
        // before they use it.
        CollectionElement collectionElement = null;
        final LoadAt.Type loadAtType = loadAt.getType();

        // Top level content was requested: use the given element id if it can be found,
        // otherwise fall back to the top level content of the current Publication.
        if (loadAtType == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {


            // A CollectionElement id was specified; look it up
            if (loadAt.getCollectionElementId() != -1) {
                // Every database read of CollectionElement in this class holds
                // CollectionElement.DATABASE_LOCK, which serializes these reads against other
                // users of the same lock.
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        collectionElement = CollectionElement.getDao().queryForId(loadAt.getCollectionElementId());
                        DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() == (%s) id(%s) ", loadAt.getCollectionElementId(), collectionElement != null ? collectionElement.getId() : null);
                    } catch (final java.sql.SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s", loadAt.getCollectionElementId());
                    }

                }
            }

            // Both a missing row and a SQLException leave collectionElement null, so either one
            // falls back to the current Publication's top-level content.
            if (collectionElement == null) {
                collectionElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
                if (collectionElement != null) {
                    // The chosen id is written back into the caller's LoadAt. A later call with
                    // the same LoadAt then takes the id lookup above instead of this fallback.
                    loadAt.setCollectionElementId(collectionElement.getId());
                }
            }

        } else {

            // Get the element id, sideload directories and PhoneGap server from the LoadAt
            final int colElementId = loadAt.getCollectionElementId();
            // sideloadDirs is used only as a non-null guard for the sideloading branch. That
            // branch reads the list from the LoadAt again.
            final ArrayList<String> sideloadDirs = loadAt.getSideloadDirs();

            final String phonegapServer = loadAt.getPhonegapServer();


            // Load the requested CollectionElement from the database
            if ((loadAtType == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT
                    || loadAtType == LoadAt.Type.LOAD_VIA_ELEMENT_ID_INDIRECT
                    || loadAtType == LoadAt.Type.LOAD_VIA_FIND_ELEMENT) && colElementId != -1) {
                try {
                    synchronized (CollectionElement.DATABASE_LOCK) {
                        collectionElement = CollectionElement.getDao().queryForId(colElementId);
                    }

                    // We didn't find the CollectionElement - log an error and return null
                    if (collectionElement == null) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d", colElementId);
                    }
                }
                catch (final java.sql.SQLException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s", colElementId);
                }
            } else if (loadAtType == LoadAt.Type.LOAD_VIA_GET_ENTITY || loadAtType == LoadAt.Type.LOAD_VIA_LOCAL_CACHE) {


                // A GET_ENTITY or LOCAL_CACHE load gets a fresh non-search dummy collection with
                // an empty element list, wrapped in a root element whose parent is null.
                final Collection collection = createDummyCollection(false);
                final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
                collection.setSideloadedCollectionElements(collectionElements);

                collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);

            } else if (loadAtType == LoadAt.Type.LOAD_VIA_SEARCH) {

                // The search load builds three levels: a root element with a null parent points to
                // a dummy search collection, whose only element points to a new search collection
                // for the query.
                final Collection collection = createDummyCollection(true);

                final Collection search = createSearchCollection(loadAt.getSearchString());
                final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
                final CollectionElement searchCollectionElement = _entityFactory.createCollectionElementForSideloading(collection, search, 0, 0);
                collectionElements.add(searchCollectionElement);
                collection.setSideloadedCollectionElements(collectionElements);

                collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);

            } else if (loadAtType == LoadAt.Type.LOAD_VIA_SEARCH_RESULT) {

                final Collection collection = createDummyCollection(true);

                // The result load goes through getSearchCollection, which gives no entity id and
                // uses getOrCreateFilteredCollection. The search load instead uses
                // createSearchCollection, which gives a random id and uses createSearch.
                final Collection search = getSearchCollection(loadAt.getSearchString());
                collectionElement = _entityFactory.createCollectionElementForSideloading(collection, search, 0, 0);

                if (loadAt.getChildTarget() != null) {
                    // When the LoadAt names a child target, the element's scroll position is set
                    // from that target's name.
                    collectionElement.setScrollPosition(new CollectionScrollPosition(loadAt.getChildTarget().name), new NavigationController.ScrollDescriptor(this, false), false);
                }

            } else if (loadAtType == LoadAt.Type.LOAD_VIA_SIDELOADING && sideloadDirs != null) {
                final ArrayList<String> sideloadedDirsExtra = loadAt.getSideloadDirs();
                List<SideloadedArticle> articles = getSideloadingArticlesFromExtras(sideloadedDirsExtra);

                // A null or empty article list, for example when no directory holds an article, is
                // logged and leaves the result null.
                if (articles != null && !articles.isEmpty()) {

                    // Create a new Collection
                    final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
                    collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
                    // A new random UUID is drawn on every call, so this collection's id never
                    // matches the id from an earlier sideload.
                    collectionDescriptor.entityId = UUID.randomUUID().toString();
                    collectionDescriptor.selfHref = collectionDescriptor.entityId;
                    collectionDescriptor.name = collectionDescriptor.entityId;
                    collectionDescriptor.isSideloaded = true;

                    // Create a new Publication and say that we have loaded it
                    final PublicationDescriptor publicationDescriptor = new PublicationDescriptor();
                    publicationDescriptor.links = new HashMap<String, LinkDescriptor>();

                    final LinkDescriptor selfLink = new LinkDescriptor();
                    selfLink.name = "self";
                    selfLink.href = _settingsService.getPublicationHref();

                    final LinkDescriptor latestVersionLink = new LinkDescriptor();
                    latestVersionLink.name = "latestVersion";
                    latestVersionLink.href = _settingsService.getPublicationHref();

                    publicationDescriptor.links.put(selfLink.name, selfLink);

                    publicationDescriptor.isShell = false;
                    publicationDescriptor.topLevelContent = new HashMap<String, CollectionDescriptor>();
                    // The sideloaded collection is stored under the "topLevelContent" key, which
                    // makes it the new Publication's top-level content.
                    publicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
                    publicationDescriptor.name = _settingsService.getProjectId();
                    publicationDescriptor.publicationId = _settingsService.getProjectId();
                    // The entity id is "urn:" followed by the project id; for example, project id
                    // P gives "urn:P". The same value is the key for the unversioned reference on
                    // the next lines.
                    publicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
                    publicationDescriptor.selfHref = _settingsService.getPublicationHref();

                    final Publication publication = _entityFactory.getOrCreatePublication(publicationDescriptor);
                    // This replaces the application-wide Publication. Later
                    // LOAD_VIA_TOP_LEVEL_CONTENT calls read MainApplication.getPublication() and
                    // therefore see the sideloaded content.
                    MainApplication.setPublication(_entityFactory.getOrCreateUnversionedReference(publicationDescriptor.entityId, publication));
                    // Create a collection for the articles that we found within the directories.
                    final Collection sideloadedCollection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);

                    final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
                    // The loop index is passed as the element's last argument. Because the
                    // articles are sorted by URI, index 0 goes to the first path in that order.
                    for (int i = 0; i < articles.size(); i++) {

                        final SideloadedArticle article = articles.get(i);

                        // Create a descriptor for the article we sideloaded
                        final ArticleDescriptor articleDescriptor = new ArticleDescriptor();
                        // The article root is the directory's file path. The name and title below
                        // are its last path component, so a directory ending in /Recipe1 is titled
                        // "Recipe1".
                        articleDescriptor.root             = new File(article.uri.getPath());
                        articleDescriptor.entityId = UUID.randomUUID().toString();
                        articleDescriptor.selfHref = articleDescriptor.entityId;
                        articleDescriptor.isLegacyFolioFormat     = article.isLegacyFolioFormat;
                        articleDescriptor.isSideloaded = true;
                        articleDescriptor.name             = articleDescriptor.root.getName();
                        articleDescriptor.title             = articleDescriptor.name;

                        articleDescriptor.links = new HashMap<String, LinkDescriptor>();

                        final LinkDescriptor linkDescriptor = new LinkDescriptor();
                        // Both links are file names relative to the article root: "manifest.xml"
                        // for articleFolio and "Article.xml" for contentUrl.
                        linkDescriptor.href = "manifest.xml";
                        articleDescriptor.links.put("articleFolio", linkDescriptor);

                        final LinkDescriptor linkDescriptorTwo = new LinkDescriptor();
                        linkDescriptorTwo.href = "Article.xml";
                        articleDescriptor.links.put("contentUrl", linkDescriptorTwo);

                        // Get or create the Article from the cache
                        final Article foliaArticle = _entityFactory.getOrCreateArticle(articleDescriptor);

                        // Create a CollectionElement that points to the Article we found
                        final CollectionElement collectionElementTwo = _entityFactory.createCollectionElementForSideloading(sideloadedCollection, foliaArticle, 0, i);
                        collectionElements.add(collectionElementTwo);
                    }

                    // The element list is attached only after every article has been added, so the
                    // collection is never seen with a partial list from this loop.
                    sideloadedCollection.setSideloadedCollectionElements(collectionElements);

                    // Create a CollectionElement that points to the sideloaded Collection
                    collectionElement = _entityFactory.createCollectionElementForSideloading(null, sideloadedCollection, 0, 0);
                } else {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get article list from the activity extras or from the model.");
                }


            } else if (loadAtType == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {

                // These descriptors were downloaded in getLoadAtFromIntent. An empty or null list
                // leaves the result null, with no error logged.
                final ArrayList<ArticleDescriptor> articleDescriptors = loadAt.getArticleDescriptors();
                if (articleDescriptors != null && !articleDescriptors.isEmpty()) {

                    // Create a new Collection
                    final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
                    collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
                    collectionDescriptor.entityId = UUID.randomUUID().toString();
                    collectionDescriptor.selfHref = collectionDescriptor.entityId;
                    collectionDescriptor.name = collectionDescriptor.entityId;
                    collectionDescriptor.isSideloaded = true;

                    // Create a new Publication and say that we have loaded it
                    final PublicationDescriptor publicationDescriptor = new PublicationDescriptor();
                    publicationDescriptor.links = new HashMap<String, LinkDescriptor>();

                    final LinkDescriptor selfLink = new LinkDescriptor();
                    selfLink.name = "self";
                    selfLink.href = _settingsService.getPublicationHref();

                    final LinkDescriptor latestVersionLink = new LinkDescriptor();
                    latestVersionLink.name = "latestVersion";
                    latestVersionLink.href = _settingsService.getPublicationHref();

                    publicationDescriptor.links.put(selfLink.name, selfLink);

                    publicationDescriptor.isShell = false;
                    publicationDescriptor.topLevelContent = new HashMap<String, CollectionDescriptor>();
                    publicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
                    publicationDescriptor.name = _settingsService.getProjectId();
                    publicationDescriptor.publicationId = _settingsService.getProjectId();
                    publicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
                    publicationDescriptor.selfHref = _settingsService.getPublicationHref();

                    final Publication publication = _entityFactory.getOrCreatePublication(publicationDescriptor);
                    MainApplication.setPublication(_entityFactory.getOrCreateUnversionedReference(publicationDescriptor.entityId, publication));
                    // Create a collection for the articles served by the PhoneGap server.
                    final Collection sideloadedCollection = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);

                    final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
                    for (int i = 0; i < articleDescriptors.size(); i++) {

                        // The descriptors held by the LoadAt are changed in place, so a second
                        // call with the same LoadAt sees flags and links already set.
                        final ArticleDescriptor articleDescriptor = articleDescriptors.get(i);

                        // Mark the descriptor as sideloaded content served from PhoneGap
                        articleDescriptor.isLegacyFolioFormat  = false;
                        articleDescriptor.isSideloaded = true;
                        articleDescriptor.isParsed = true;
                        articleDescriptor.isTrustedContent = true;
                        articleDescriptor.isServedFromPhoneGap = true;

                        // Any links the downloaded descriptor carried are replaced, leaving
                        // contentUrl as the only link.
                        articleDescriptor.links = new HashMap<String, LinkDescriptor>();

                        final LinkDescriptor linkDescriptorTwo = new LinkDescriptor();
                        linkDescriptorTwo.href = "http://" + phonegapServer + "/" + articleDescriptor.name + "/";
                        articleDescriptor.links.put("contentUrl", linkDescriptorTwo);

                        // Get or create the Article from the cache
                        final Article foliaArticle = _entityFactory.getOrCreateArticle(articleDescriptor);

                        // Create a CollectionElement that points to the Article we found
                        final CollectionElement collectionElementTwo = _entityFactory.createCollectionElementForSideloading(sideloadedCollection, foliaArticle, 0, i);
                        collectionElements.add(collectionElementTwo);
                    }

                    sideloadedCollection.setSideloadedCollectionElements(collectionElements);

                    // Create a CollectionElement that points to the sideloaded Collection
                    collectionElement = _entityFactory.createCollectionElementForSideloading(null, sideloadedCollection, 0, 0);
                }

            } else {
                // This branch also catches an element-id type with id -1 and a sideloading type
                // whose directory list is null, not just unknown types.
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
            }
        }

        return collectionElement;
    }


    /**
     * Retrieves the Publication from a LoadAt.
     */
    public UnversionedReference<Publication> getPublicationFromLoadAt(final LoadAt loadAt) {
        // Returns null when the LoadAt has no publication id, when no row matches, or when the
        // query throws. Reads are serialized on Publication.DATABASE_LOCK.
        UnversionedReference<Publication> unversionedReference = null;

        // Check to see that we have been given a publicationId.  If not,
        // return null
        final String publicationId = loadAt.getPublicationId();
        if (publicationId != null) {
            Publication publication = null;
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    publication = Publication.getDao().queryForId(publicationId);
                } catch (final SQLException e) {
                    // eat this exception - we'll return null
                }
            }

            if (publication != null) {
                // The Publication is wrapped through getOrCreateUnversionedReference, keyed by its
                // entity id rather than the publication id used for the query.
                unversionedReference = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
            }
        }

        return unversionedReference;
    }


    /**
     * Retrieves the TopLevelCollectionElement from a LoadAt.
     * @return a CollectionElement or null if it can't be found
     */
    public CollectionElement getTopLevelCollectionElementFromLoadAt(final LoadAt loadAt) {
        // Returns null when the LoadAt carries no top-level element id, when no row matches, or
        // when the query throws. A null Integer is how the LoadAt marks "not given".
        CollectionElement topLevelCollectionElement = null;

        // Check to see that we have been given a topLevelCollectionElementId.  If not,
        // return null
        final Integer topLevelCollectionElementId = loadAt.getTopLevelCollectionElementId();
        if (topLevelCollectionElementId != null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    topLevelCollectionElement = CollectionElement.getDao().queryForId(topLevelCollectionElementId);
                } catch (final java.sql.SQLException e) {
                    // eat this exception - we'll return null
                }
            }
        }

        return topLevelCollectionElement;
    }

    /**
     * Each call creates a collection under a fresh random id with CONTENT_VIEW as its openTo
     * value. The isSearch flag separates the search wrappers from the GET_ENTITY and LOCAL_CACHE
     * wrappers.
     */
    private Collection createDummyCollection(boolean isSearch) {

        // Create a new Collection
        final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        collectionDescriptor.entityId = UUID.randomUUID().toString();
        collectionDescriptor.selfHref = collectionDescriptor.entityId;
        collectionDescriptor.name = collectionDescriptor.entityId;
        collectionDescriptor.isSideloaded = true;
        collectionDescriptor.isSearch = isSearch;
        return _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
    }

    /**
     * The shell search collection takes its selfHref from HttpUtils.createSearchHref for the query
     * and keeps the raw query as searchKeyword.
     */
    private Collection createSearchCollection(String query) {

        // Create a new Collection
        final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.isShell = true;
        collectionDescriptor.entityId = UUID.randomUUID().toString();
        collectionDescriptor.selfHref = _httpUtils.createSearchHref(query);
        collectionDescriptor.name = collectionDescriptor.entityId;
        collectionDescriptor.isSearch = true;
        collectionDescriptor.searchKeyword = query;

        return _entityFactory.createSearch(collectionDescriptor);
    }

    /**
     * No entity id or shell flag is set, so the collection is identified only by its search href
     * and keyword when passed to getOrCreateFilteredCollection.
     */
    private Collection getSearchCollection(String query) {

        // Create a new Collection
        final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.selfHref = _httpUtils.createSearchHref(query);
        collectionDescriptor.isSearch = true;
        collectionDescriptor.searchKeyword = query;

        return _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
    }

    /**
     * Retrieves a list of articles we found in the sideloading Intent extra sideload_dir.
     * @return The list of articles, or null if no directory was given
     */
    private List<SideloadedArticle> getSideloadingArticlesFromExtras(Object dir) {

        // Returns null only when dir is null. An ArrayList is treated as a list of paths, each
        // taken from toString(); any other value is treated as a single path.
        List<SideloadedArticle> articles = null;

        if (dir == null) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
        } else {
            articles = new ArrayList<SideloadedArticle>();

            // Extract a potential list of String absolute paths from the extra
            if (dir instanceof ArrayList) {

                for (Object d : (ArrayList) dir) {
                    File directory = new File(d.toString());
                    articles.addAll(getSideloadedArticlesFromFile(directory));
                }

            } else {
                File directory = new File(dir.toString());
                articles.addAll(getSideloadedArticlesFromFile(directory));
            }

            // The list is sorted with SideloadedArticle.compareTo, which fixes the position index
            // each article receives in getCollectionElementFromLoadAt.
            Collections.sort(articles);
        }

        return articles;
    }

    private List<SideloadedArticle> getSideloadedArticlesFromFile(File directory) {
        ArrayList<SideloadedArticle> articles = new ArrayList<SideloadedArticle>();
        // The directory type is read through the static _articleViewUtils field, so static
        // injection must have run before this call.
        ArticleViewUtils.DirectoryType type = _articleViewUtils.getSideloadedDirectoryType(directory);

        switch (type) {
            // A directory that is itself an article yields exactly one entry. FOLIO_ARTICLE marks
            // it as legacy Folio format and JUPITER_ARTICLE does not.
            case JUPITER_ARTICLE:
            case FOLIO_ARTICLE:
                Uri articleRoot = Uri.fromFile(directory);
                articles.add(new SideloadedArticle(articleRoot, type == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE));
                break;
            case ARTICLE_COLLECTION:
                // Only the direct children are examined, with no recursion, so a collection nested
                // inside another collection contributes nothing. listFiles returns null for a
                // non-directory or on an I/O error, and the result is then empty.
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        switch (_articleViewUtils.getSideloadedDirectoryType(file)) {
                            case FOLIO_ARTICLE:
                                articles.add(new SideloadedArticle(Uri.fromFile(file), true));
                                break;
                            case JUPITER_ARTICLE:
                                articles.add(new SideloadedArticle(Uri.fromFile(file), false));
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            // Every other directory type yields an empty list. Such a directory adds no articles,
            // rather than causing a failure.
            default:
                //do nothing
                break;
        }
        return articles;
    }

    /**
     * Pojo class to represent a collection of information about
     * articles which have been sideloaded into the app.  In this
     * case, we must also know whether the Article is in legacy
     * Folio format.
     */
    private final class SideloadedArticle implements Comparable<SideloadedArticle> {
        /**
         * The uri locates the article root and is also the sort key. isLegacyFolioFormat is copied
         * into ArticleDescriptor.isLegacyFolioFormat.
         */
        public final Uri     uri;
        public final boolean isLegacyFolioFormat;

        public SideloadedArticle(final Uri _uri, final boolean _isLegacyFolioFormat) {
            uri                  = _uri;
            isLegacyFolioFormat  = _isLegacyFolioFormat;
        }

        @Override
        public int compareTo(final SideloadedArticle another) {
            // The ordering is delegated entirely to Uri.compareTo, so two articles with the same
            // uri compare as equal.
            return uri.compareTo(another.uri);
        }
    }
}
