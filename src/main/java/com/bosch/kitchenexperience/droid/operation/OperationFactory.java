/*
 * Builds the operation objects the app runs, among them sign-in and sign-out, manifest and
 * shared-resource download and parse, refresh, update checks, purge, purchasing, entitlements and
 * collection pinning. Each create method constructs the operation from its arguments plus the
 * injected collaborators its constructor needs. It then lets the application graph inject the
 * operation's own fields, calls postConstruct, and calls setOwner to tie the operation to the
 * object it acts on. The injected fields are filled once, when the graph provides this singleton,
 * so an instance made with plain new would fail at the first _applicationGraph.inject call.
 * Several list, bucket and check operations receive the factory itself as a constructor argument.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.DynamicContentManifestXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.FolioXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAtTarget;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation.DownloadTaskProgressListener;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionElementsDownloadOperationBucket;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadElementsOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.bosch.kitchenexperience.droid.operation.download.DynamicContentDownloadAndParseOperation;
import com.bosch.kitchenexperience.droid.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.bosch.kitchenexperience.droid.operation.download.DynamicContentDownloadAndParseOperationList;
import com.bosch.kitchenexperience.droid.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.bosch.kitchenexperience.droid.operation.download.DynamicContentUpdateOperationList;
import com.bosch.kitchenexperience.droid.operation.download.ManifestJsonDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.download.ManifestJsonParseOperation;
import com.bosch.kitchenexperience.droid.operation.download.ManifestXmlDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.download.ManifestXmlParseOperation;
import com.bosch.kitchenexperience.droid.operation.download.RefreshProductIdsOperation;
import com.bosch.kitchenexperience.droid.operation.download.SetSharedResourcesOperation;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourceDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourceDownloadOperationList;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourceJsonDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourceJsonParseOperation;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourcesDownloadOperationBucket;
import com.bosch.kitchenexperience.droid.operation.download.SharedResourcesDownloadOperationList;
import com.bosch.kitchenexperience.droid.operation.pinning.ClearPinFlagsOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionArticlesOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionBrowsePageOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionOperationList;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionPagedChunksOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.SetPinInProgressOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.SetPinnedOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.SetPinnedWithErrorOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.UnpinCollectionOperation;
import com.bosch.kitchenexperience.droid.operation.pinning.UnpinCollectionOperationList;
import com.bosch.kitchenexperience.droid.operation.prefetch.PrefetchCardOperationList;
import com.bosch.kitchenexperience.droid.operation.purge.AbstractPurgeOperation;
import com.bosch.kitchenexperience.droid.operation.purge.CollectionPurgeOperation;
import com.bosch.kitchenexperience.droid.operation.purge.DynamicContentPurgeOperation;
import com.bosch.kitchenexperience.droid.operation.purge.SharedResourcePurgeOperation;
import com.bosch.kitchenexperience.droid.operation.purge.UpdateAccessedTimeOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.CollectionRefreshOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.LayoutRefreshOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.SearchRefreshOperation;
import com.bosch.kitchenexperience.droid.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.bosch.kitchenexperience.droid.operation.update.CollectionUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.operation.update.CollectionVisibilityCheckOperation;
import com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.operation.update.PublicationUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.operation.update.SharedResourceUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk.LoadMoreOption;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DownloadAndParseArticlesJsonOperation;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class for all operations
 *
 */
@Singleton
public class OperationFactory {
	
	/**
	 * Every create method calls inject on this graph; for operations whose constructors take no
	 * collaborators, it is the only way they get their dependencies.
	 */
	@Inject
	ObjectGraph _applicationGraph;
	
	/**
	 * Passed to every download operation built here, always together with _threadUtils and
	 * _settingsService: manifest XML and JSON, dynamic content, shared resource JSON and files,
	 * and the browse page pin.
	 */
	@Inject
	DpsDownloadManager _downloadManager;
	
	@Inject
	ThreadUtils _threadUtils;
	
	/**
	 * Given, along with _streamFactory, to the manifest XML and JSON parse operations, the shared
	 * resource JSON parse, DynamicContentDownloadAndParseOperation and
	 * SharedResourceDownloadOperation.
	 */
	@Inject
	FileUtils _fileUtils;
	
	/**
	 * Handed only to PinCollectionBrowsePageOperation.
	 */
	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	StreamFactory _streamFactory;
	
	/**
	 * The article and folio readers are handed only to DynamicContentDownloadAndParseOperation.
	 */
	@Inject
	ArticleXmlReader _articleXmlReader;
	
	@Inject
	FolioXmlReader _folioXmlReader;
	
	/**
	 * Used only by ManifestXmlParseOperation.
	 */
	@Inject
	DynamicContentManifestXmlReader _manifestXmlReader;
	
	/**
	 * Shared by the manifest JSON parse, the shared resource JSON parse and
	 * SharedResourceDownloadOperation.
	 */
	@Inject
	ManifestJsonReader _manifestJsonReader;
	
	/**
	 * Passed to the shared resource JSON and file downloads and to the browse page pin.
	 */
	@Inject
	BackgroundExecutor _executor;
	
	@Inject
	SettingsService _settingsService;
	
	/**
	 * Passed only to ManifestXmlParseOperation and SharedResourceDownloadOperation.
	 */
	@Inject
	DatabaseUtils _databaseUtils;
	
	/**
	 * Handed only to DynamicContentDownloadAndParseOperation.
	 */
	@Inject
	ArticleViewUtils _articleViewUtils;
	
	/**
	 * Handed only to PinCollectionArticlesOperation.
	 */
	@Inject
	SignalFactory _signalFactory;
	
	/**
	 * This and _collectionEvents go only to SearchRefreshOperation; the other refresh operations
	 * receive no analytics objects.
	 */
	@Inject
	SearchEvents _searchEvents;
	
	@Inject
	CollectionEvents _collectionEvents;
	
	/**
	 * Passed to both collection shared-resource update check operations, together with the factory
	 * itself.
	 */
	@Inject
	SharedResourceUtils _sharedResourceUtils;
	
	/**
	 * Sole public constructor.
	 */
	@Inject
	public OperationFactory() {}
	
	/**
	 * Creates {@link SignInOperation}
	 * 
	 * @param owner
	 * @param username
	 * @param password
	 * @return
	 */
	public SignInOperation createSignIn(
			AuthenticationModel owner, String username, String password) {
		// The credentials go straight to the constructor. The owner is the AuthenticationModel
		// passed in rather than a model entity, and it is set only after postConstruct.
		SignInOperation op = new SignInOperation(username, password);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(owner);
		return op;
	}
	
	/**
	 * Creates {@link SignOutOperation}
	 * 
	 * @param owner
	 * @return
	 */
	public SignOutOperation createSignOut(
			AuthenticationModel owner) {
		// Takes no constructor arguments, so everything it uses must come from graph injection.
		SignOutOperation op = new SignOutOperation();
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(owner);
		return op;
	}
	
	/**
	 * Creates {@link ManifestXmlParseOperation}
	 * 
	 * @param dynamicContent
	 * @return
	 */
	public ManifestXmlParseOperation createManifestXmlParse(DynamicContent dynamicContent) {
		// Gets its file, database, stream and XML reader collaborators from this factory by
		// constructor, so they are set before inject and postConstruct run.
		ManifestXmlParseOperation op = new ManifestXmlParseOperation(
				dynamicContent, _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
		_applicationGraph.inject(op);
		op.postConstruct();
		// The two-argument setOwner with true is used here and by most single operations; list and
		// bucket operations mostly use the one-argument form.
		op.setOwner(dynamicContent, true);
		return op;
	}
	
	/**
	 * Creates {@link ManifestXmlDownloadOperation}
	 * 
	 * @param dynamicContent
	 * @param parentCollection
	 * @return
	 */
	public ManifestXmlDownloadOperation createManifestXmlDownload(
			DynamicContent dynamicContent, Collection parentCollection) throws IOException {
		// The declared IOException reaches the caller unchanged, and no operation is returned in
		// that case.
		ManifestXmlDownloadOperation op = new ManifestXmlDownloadOperation(
				dynamicContent, parentCollection, _downloadManager, _threadUtils, _settingsService);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent, true);
		return op;
	}
	
	/**
	 * Creates {@link DynamicContentDownloadAndParseOperation}
	 * 
	 * @param dynamicContent
	 * @param parentCollection
	 * @param listener
	 * @return
	 */
	public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(
			DynamicContent dynamicContent, Collection parentCollection, 
			DownloadTaskProgressListener listener) throws IOException {
		// Has the largest set of collaborators built here: the download, thread and settings
		// objects for fetching, plus file, stream, both XML readers and ArticleViewUtils for
		// parsing. The listener is passed through as given.
		DynamicContentDownloadAndParseOperation op = new 
				DynamicContentDownloadAndParseOperation(
						dynamicContent, 
						parentCollection, 
						listener,
						_downloadManager, 
						_threadUtils, 
						_settingsService,
						_fileUtils,
						_streamFactory,
						_articleXmlReader,
						_folioXmlReader,
						_articleViewUtils);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent, true);
		return op;
	}
	
	/**
	 * Creates {@link EntityRefreshOperation}
	 * 
	 * @param entity
	 * @return
	 */
	public EntityRefreshOperation createEntityRefreshOperation(Entity<?> entity) {
		// Accepts an Entity of any type parameter; only this entity is passed to the constructor
		// and used as owner.
		EntityRefreshOperation op = new EntityRefreshOperation(entity);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(entity, true);
		return op;
	}
	
	/**
	 * Creates {@link CollectionRefreshOperation}
	 * 
	 * @param collection
	 * @return
	 */
	public CollectionRefreshOperation createCollectionRefreshOperation(Collection collection) {
		CollectionRefreshOperation op = new CollectionRefreshOperation(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link SearchRefreshOperation}
	 * 
	 * @param searchCollection
	 * @return
	 */
	public SearchRefreshOperation createSearchRefreshOperation(Collection searchCollection) {
		// The only refresh operation given search and collection analytics objects.
		SearchRefreshOperation op = new SearchRefreshOperation(searchCollection, _searchEvents, _collectionEvents);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(searchCollection, true);
		return op;
	}
	
	/**
	 * Creates {@link LayoutRefreshOperation}
	 * 
	 * @param layout
	 * @return
	 */
	public LayoutRefreshOperation createLayoutRefreshOperation(Layout layout) {
		LayoutRefreshOperation op = new LayoutRefreshOperation(layout);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(layout, true);
		return op;
	}
	
	/**
	 * Creates {@link EntityUpdateCheckOperation}
	 * 
	 * @param entity
	 * @return
	 */
	public EntityUpdateCheckOperation createEntityUpdateCheckOperation(
			UnversionedReference<?> entity) {
		// The diamond infers the type argument from the wildcard reference, while the method
		// returns the raw EntityUpdateCheckOperation type.
		EntityUpdateCheckOperation op = new EntityUpdateCheckOperation<>(entity);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(entity, true);
		return op;
	}
	
	/**
	 * Creates {@link PublicationUpdateCheckOperation}
	 * 
	 * @param publication
	 * @return
	 */
	public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(
			UnversionedReference<Publication> publication) {
		PublicationUpdateCheckOperation op = new PublicationUpdateCheckOperation(publication);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(publication, true);
		return op;
	}
	
	/**
	 * Creates {@link CollectionUpdateCheckOperation}
	 * 
	 * @param collection
	 * @param isTopLevelCollection
	 * @param forceVisibilityCheck
	 * @return
	 */
	public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(
			UnversionedReference<FilteredCollection> collection,
			boolean isTopLevelCollection, boolean forceVisibilityCheck) {
		// Both flags go through unchanged, and the unversioned reference itself, not a resolved
		// collection, becomes the owner.
		CollectionUpdateCheckOperation op = 
				new CollectionUpdateCheckOperation(
						collection, isTopLevelCollection, forceVisibilityCheck);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link CollectionVisibilityCheckOperation}
	 * 
	 * @param collection
	 * @return
	 */
	public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(
			UnversionedReference<FilteredCollection> collection) {
		CollectionVisibilityCheckOperation op = 
				new CollectionVisibilityCheckOperation(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link CollectionShellInPlaceUpdateOperation}
	 * 
	 * @param originCollection
	 * @param newCollectionShell
	 * @return
	 */
	public CollectionShellInPlaceUpdateOperation createCollectionShellInPlaceUpdateOperation(
			Collection originCollection, CollectionDescriptor newCollectionShell) {
		// The origin collection owns the operation; the descriptor carrying the new shell is only
		// given to the constructor.
		CollectionShellInPlaceUpdateOperation op = new CollectionShellInPlaceUpdateOperation(
				originCollection, newCollectionShell);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(originCollection, true);
		return op;
	}
	
	/**
	 * Creates {@link CollectionLoadMoreElementsOperation}
	 * 
	 * @param elements
	 * @param loadMoreOption
	 * @return
	 */
	public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(
			ISignalingPagedChunk elements, LoadMoreOption loadMoreOption) {
		// The owner is the paged chunk of elements, not a collection, so ownership follows the
		// chunk being extended.
		CollectionLoadMoreElementsOperation op = new CollectionLoadMoreElementsOperation(
				elements, loadMoreOption);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(elements, true);
		return op;
	}
	
	/**
	 * Creates {@link CollectionLoadElementsOperation}
	 * 
	 * @param collection
	 * @param loadAtTarget
	 * @return
	 */
	public CollectionLoadElementsOperation createCollectionLoadElementsOperation(
			Collection collection, LoadAtTarget loadAtTarget) {
		// The collection and load target go to the constructor, and the collection is also the
		// owner.
		CollectionLoadElementsOperation op = new CollectionLoadElementsOperation(collection, loadAtTarget);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link DynamicContentUpdateAndDownloadOperationList}
	 * 
	 * @param parentCollection
	 * @param collectionElement
	 * @param dynamicContent
	 * @param isPrefetch
	 * @return
	 */
	public OperationList createDynamicContentUpdateAndDownloadOperationList(
			Collection parentCollection, CollectionElement collectionElement, 
			DynamicContent dynamicContent, boolean isPrefetch) {
		// Returned as the base OperationList type, so callers cannot reach list-specific methods
		// without a cast. The dynamic content, not the parent collection, owns it.
		DynamicContentUpdateAndDownloadOperationList op = 
				new DynamicContentUpdateAndDownloadOperationList(
						parentCollection, collectionElement, dynamicContent, isPrefetch);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent);
		return op;
	}
	
	/**
	 * Creates {@link DynamicContentUpdateOperationList}
	 * 
	 * @param dynamicContent
	 * @param parentCollection
	 * @return
	 */
	public OperationList createDynamicContentUpdateOperationList(
			DynamicContent dynamicContent, Collection parentCollection) {
		// Built from the dynamic content and parent collection only; the dynamic content is owner
		// through the one-argument setOwner.
		DynamicContentUpdateOperationList op = new DynamicContentUpdateOperationList(
				dynamicContent, parentCollection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent);
		return op;
	}
	
	/**
	 * Creates {@link DynamicContentDownloadAndParseOperationBucket}
	 * 
	 * @param dynamicContent
	 * @param collectionElement
	 * @param isPrefetch
	 * @return
	 */
	public OperationBucket createDynamicContentDownloadAndParseOperationBucket(
			DynamicContent dynamicContent, CollectionElement collectionElement, boolean isPrefetch) {
		// The constructor takes the collection element before the dynamic content, the reverse of
		// this method's parameters, so changing either signature needs care to keep the two in
		// step.
		DynamicContentDownloadAndParseOperationBucket op = 
				new DynamicContentDownloadAndParseOperationBucket(
						collectionElement, dynamicContent, isPrefetch);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent);
		return op;
	}
	
	/**
	 * Creates {@link DynamicContentDownloadAndParseOperationList}
	 * 
	 * @param dynamicContent
	 * @param element
	 * @param listener
	 * @param isPrefetch
	 * @return
	 */
	public OperationList createDynamicContentDownloadAndParseOperationList(
			DynamicContent dynamicContent, CollectionElement element,
			DownloadTaskProgressListener listener, boolean isPrefetch) {
		// Receives this factory as its last constructor argument, alongside the listener and
		// prefetch flag.
		DynamicContentDownloadAndParseOperationList op = 
				new DynamicContentDownloadAndParseOperationList(
						dynamicContent, element, listener, isPrefetch, this);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent);
		return op;
	}
	
	/**
	 * Creates {@link AbstractPurgeOperation}; specific instances created depending on the 
	 * concrete type of the {@code purgeable} instance
	 * 
	 * @param purgeable
	 * @return
	 */
	public AbstractPurgeOperation createPurgeOperation(Purgeable purgeable) {
		// The first matching instanceof wins, checked in this order: DynamicContent,
		// SharedResource, Collection.
		AbstractPurgeOperation op;
		if (purgeable instanceof DynamicContent) {
			op = new DynamicContentPurgeOperation((DynamicContent) purgeable);
		} else if (purgeable instanceof SharedResource) {
			op = new SharedResourcePurgeOperation((SharedResource) purgeable);
		} else if (purgeable instanceof Collection) {
			// The Collection check is followed by a cast to FilteredCollection, so this branch
			// needs the purgeable to be a FilteredCollection at runtime.
			op = new CollectionPurgeOperation((FilteredCollection) purgeable);
		} else {
			// Any other type throws before inject is reached. A null purgeable fails all three
			// checks and throws NullPointerException from getClass() here, not
			// IllegalArgumentException.
			throw new IllegalArgumentException("Unhandled purgeable type " 
					+ purgeable.getClass().getSimpleName());
		}
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(purgeable, true);
		return op;
	}
	
	/**
	 * Creates {@link UpdateAccessedTimeOperation}
	 * 
	 * @param purgeable
	 * @param time
	 * @return
	 */
	public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable purgeable, long time) {
		// The time value is passed through as given; nothing here checks or converts it.
		UpdateAccessedTimeOperation op = new UpdateAccessedTimeOperation(purgeable, time);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(purgeable, true);
		return op;
	}
	
	/**
	 * Creates {@link RefreshEntitlementsOperation}
	 * 
	 * @param element
	 * @return
	 */
	public RefreshEntitlementsOperation createRefreshEntitlementsOperation(
			ContentElement<?> element) {
		// Uses the two-argument setOwner with true, while the offers refresh below uses the
		// one-argument form on the same kind of element.
		RefreshEntitlementsOperation op = new RefreshEntitlementsOperation(element);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(element, true);
		return op;
	}
	
	/**
	 * Creates {@link RefreshOffersOperation}
	 * 
	 * @param element
	 * @return
	 */
	public RefreshOffersOperation createRefreshOffersOperation(
			ContentElement<?> element) {
		RefreshOffersOperation op = new RefreshOffersOperation(element);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(element);
		return op;
	}
	
	/**
	 * Creates {@link PurchaseOperation}
	 * 
	 * @param purchasingService
	 * @param productId
	 * @param dpsActivity
	 * @return
	 */
	public PurchaseOperation createPurchaseOperation(PurchasingService purchasingService,
			String productId, DpsActivity dpsActivity) {
		// The purchasing service is not given to the operation's constructor; its only role is to
		// be the owner.
		PurchaseOperation op = new PurchaseOperation(productId, dpsActivity);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(purchasingService);
		return op;
	}
	
	/**
	 * Creates {@link RefreshProductIdsOperation}
	 * 
	 * @param article
	 * @return
	 */
	public RefreshProductIdsOperation createRefreshProductIdsOperation(Article article) {
		// The article is both the constructor argument and the owner.
		RefreshProductIdsOperation op = new RefreshProductIdsOperation(article);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(article, true);
		return op;
	}
	
	/**
	 * Creates {@link SharedResourcesDownloadOperationList}
	 * 
	 * @param dynamicContent
	 * @param element
	 * @param listener
	 * @param isPrefetch
	 * @return
	 */
	public OperationList createDynamicContentSharedResourcesDownloadOperationList(
			DynamicContent dynamicContent, CollectionElement element,
			DownloadTaskProgressListener listener, boolean isPrefetch) {
		// Despite the dynamic-content name of the method, this builds a
		// SharedResourcesDownloadOperationList owned by the dynamic content.
		SharedResourcesDownloadOperationList op = 
				new SharedResourcesDownloadOperationList(dynamicContent, element, listener, isPrefetch);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent);
		return op;
	}
	
	/**
	 * Creates {@link ManifestJsonDownloadOperation}
	 * 
	 * @param dynamicContent
	 * @param parentCollection
	 * @return
	 */
	public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(
			DynamicContent dynamicContent, Collection parentCollection) throws IOException {
		// Takes the same collaborators as the manifest XML download, but is owned through the
		// one-argument setOwner rather than with true. The declared IOException propagates to the
		// caller.
		ManifestJsonDownloadOperation op = new ManifestJsonDownloadOperation(
				dynamicContent, parentCollection, _downloadManager, _threadUtils, _settingsService);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent);
		return op;
	}
	
	/**
	 * Creates {@link ManifestJsonParseOperation}
	 * 
	 * @param element
	 * @param dynamicContent
	 * @return
	 */
	public ManifestJsonParseOperation createManifestJsonParseOperation(
			CollectionElement element, DynamicContent dynamicContent) {
		// The collection element comes first in the constructor; the manifest JSON reader does the
		// parsing.
		ManifestJsonParseOperation op = new ManifestJsonParseOperation(
				element, dynamicContent, _fileUtils, _streamFactory, _manifestJsonReader);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent);
		return op;
	}
	
	/**
	 * Creates {@link SharedResourcesDownloadOperationBucket}
	 * 
	 * @param parentCollection
	 * @param dynamicContent
	 * @param sharedResources
	 * @param listener
	 * @return
	 */
	public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(
			Collection parentCollection, DynamicContent dynamicContent, 
			List<SharedResource> sharedResources, DownloadTaskProgressListener listener) {
		// The whole shared resource list goes into one bucket, owned by the dynamic content rather
		// than by any single resource.
		SharedResourcesDownloadOperationBucket op = 
				new SharedResourcesDownloadOperationBucket(
						parentCollection, dynamicContent, sharedResources, listener);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent);
		return op;
	}
	
	/**
	 * Creates {@link SharedResourceDownloadOperationList}
	 * 
	 * @param parentCollection
	 * @param dynamicContent
	 * @param sharedResource
	 * @param listener
	 * @return
	 */
	public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(
			Collection parentCollection, DynamicContent dynamicContent, 
			SharedResource sharedResource, DownloadTaskProgressListener listener) {
		// Unlike the bucket above, this list is owned by the single shared resource it handles.
		SharedResourceDownloadOperationList op = 
				new SharedResourceDownloadOperationList(
						parentCollection, dynamicContent, sharedResource, listener);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(sharedResource);
		return op;
	}
	
	/**
	 * Creates {@link SharedResourceJsonDownloadOperation}
	 * 
	 * @param parentCollection
	 * @param dynamicContent
	 * @param sharedResource
	 * @return
	 */
	public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(
			Collection parentCollection, DynamicContent dynamicContent, SharedResource sharedResource
			) throws IOException {
		// Adds the background executor to the usual download collaborators; the shared resource is
		// the owner.
		SharedResourceJsonDownloadOperation op = new SharedResourceJsonDownloadOperation(
				parentCollection, dynamicContent, sharedResource, 
				_downloadManager, _threadUtils, _executor, _settingsService
				);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(sharedResource, true);
		return op;
	}
	
	/**
	 * Creates {@link SharedResourceJsonParseOperation}
	 * 
	 * @param sharedResource
	 * @return
	 */
	public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(
			SharedResource sharedResource) {
		// Reuses the manifest JSON reader to parse the shared resource's JSON.
		SharedResourceJsonParseOperation op = 
				new SharedResourceJsonParseOperation(
						sharedResource, _fileUtils, _streamFactory, _manifestJsonReader);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(sharedResource, true);
		return op;
	}
	
	/**
	 * Creates {@link SharedResourceDownloadOperation}
	 * 
	 * @param sharedResource
	 * @param listener
	 * @return
	 */
	public SharedResourceDownloadOperation createSharedResourceDownloadOperation(
			SharedResource sharedResource, DownloadTaskProgressListener listener) throws IOException {
		// Takes both download collaborators and parse collaborators, ten arguments in all, and may
		// throw the declared IOException to the caller.
		SharedResourceDownloadOperation op = 
				new SharedResourceDownloadOperation(
						sharedResource, listener, _downloadManager, _executor, _threadUtils, 
						_settingsService, _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(sharedResource, true);
		return op;
	}
	
	/**
	 * Creates {@link SetSharedResourcesOperation}
	 * 
	 * @param dynamicContent
	 * @return
	 */
	public SetSharedResourcesOperation createSetSharedResourcesOperation(DynamicContent dynamicContent) {
		// Only the dynamic content is passed; other dependencies come from graph injection.
		SetSharedResourcesOperation op = 
				new SetSharedResourcesOperation(dynamicContent);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(dynamicContent, true);
		return op;
	}
	
	/**
	 * Creates {@link PinCollectionBrowsePageOperation}
	 * 
	 * @param collection
	 * @param listener
	 * @return
	 */
	public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(
			FilteredCollection collection, DownloadTaskProgressListener listener
			) throws IOException {
		// The only operation given DeviceUtils, next to the download, executor, thread and
		// settings collaborators.
		PinCollectionBrowsePageOperation op = 
				new PinCollectionBrowsePageOperation(
						collection, listener, _downloadManager, _executor, 
						_threadUtils, _settingsService, _deviceUtils
						);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link PinCollectionOperationList}
	 * 
	 * @param parentCollectionElement
	 * @param collection
	 * @param silently
	 * @return
	 */
	public PinCollectionOperationList createPinCollectionOperationList(
			CollectionElement parentCollectionElement, FilteredCollection collection, boolean silently) {
		// The silently flag is passed through unchanged; the collection is owner through the
		// one-argument setOwner.
		PinCollectionOperationList op = 
				new PinCollectionOperationList(parentCollectionElement, collection, silently);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection);
		return op;
	}
	
	/**
	 * Creates {@link SetPinInProgressOperation}
	 * 
	 * @param collection
	 * @param isSilent
	 * @return
	 */
	public SetPinInProgressOperation createSetCollectionPinInProgressOperation(
			FilteredCollection collection, boolean isSilent) {
		// The isSilent flag goes to the constructor as is.
		SetPinInProgressOperation op = new SetPinInProgressOperation(
				collection, isSilent);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link SetPinnedOperation}
	 * 
	 * @param collection
	 * @return
	 */
	public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {
		// Built from the collection alone and owned by it.
		SetPinnedOperation op = new SetPinnedOperation(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link SetPinnedWithErrorOperation}
	 * 
	 * @param collection
	 * @return
	 */
	public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {
		// Same shape as the pinned operation: the collection is the only argument and the owner.
		SetPinnedWithErrorOperation op = new SetPinnedWithErrorOperation(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link ClearPinFlagsOperation}
	 * 
	 * @param collection
	 * @return
	 */
	public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {
		// Built from the collection alone and owned by it.
		ClearPinFlagsOperation op = new ClearPinFlagsOperation(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link PinCollectionArticlesOperation}
	 * 
	 * @param parentCollectionElement
	 * @param collection
	 * @return
	 */
	public PinCollectionArticlesOperation createPinCollectionArticlesOperation(
			CollectionElement parentCollectionElement, FilteredCollection collection) {
		// Receives the SignalFactory by constructor, the only operation built here that does.
		PinCollectionArticlesOperation op = new PinCollectionArticlesOperation(
				parentCollectionElement, collection, _signalFactory);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates {@link PinCollectionDynamicBannersOperationList}
	 * 
	 * @param collection
	 * @return
	 */
	public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(
			FilteredCollection collection) {
		// Owned through the one-argument setOwner.
		PinCollectionDynamicBannersOperationList op = 
				new PinCollectionDynamicBannersOperationList(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection);
		return op;
	}
	
	/**
	 * Creates PinCollectionPagedChunksOperation
	 * 
	 * @param collection
	 * @return
	 */
		public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(
				FilteredCollection collection) {
		// Built from the collection alone and owned by it with the two-argument setOwner.
		PinCollectionPagedChunksOperation op = new PinCollectionPagedChunksOperation(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates UnpinCollectionOperation 
	 * 
	 * @param collection
	 * @return
	 */
	public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {
		// Built from the collection alone and owned by it.
		UnpinCollectionOperation op = new UnpinCollectionOperation(collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection, true);
		return op;
	}
	
	/**
	 * Creates UnpinCollectionOperationList 
	 * 
	 * @param collection
	 * @param isUserInitiated
	 * @return
	 */
	public UnpinCollectionOperationList createUnpinCollectionOperationList(
			FilteredCollection collection, boolean isUserInitiated) {
		UnpinCollectionOperationList op = new UnpinCollectionOperationList(collection, isUserInitiated);
		_applicationGraph.inject(op);
		op.postConstruct();
		// The only call in this factory that passes false to the two-argument setOwner.
		op.setOwner(collection, false);
		return op;
	}
	
	/**
	 * Creates {@link CollectionElementsDownloadOperationBucket}
	 * 
	 * @param parentElement
	 * @param collection
	 * @return
	 */
	public OperationBucket createCollectionElementsDownloadOperationBucket(
			CollectionElement parentElement, FilteredCollection collection) {
		// Returned as the base OperationBucket type; the collection, not the parent element, is
		// the owner.
		CollectionElementsDownloadOperationBucket op = 
				new CollectionElementsDownloadOperationBucket(parentElement, collection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection);
		return op;
	}
	
	/**
	 * Creates {@link OperationList}
	 * 
	 * @param card
	 * @return
	 */
	public OperationList createPrefetchCardOperationsList(Card card) {
		// Receives this factory so it can build operations for the card.
		PrefetchCardOperationList op = new PrefetchCardOperationList(card, this);
		_applicationGraph.inject(op);
		op.postConstruct();
		// The owner is the card's content element, not the card. A null card reaches this call at
		// the latest and throws NullPointerException.
		op.setOwner(card.getContentElement());
		return op;
	}
	
	/**
	 * The only create method that neither calls postConstruct nor sets an owner; the operation
	 * gets graph injection and nothing else.
	 */
	public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
		DownloadAndParseArticlesJsonOperation op = new DownloadAndParseArticlesJsonOperation();
		_applicationGraph.inject(op);
		return op;
	}
	
	/**
	 * Creates {@link CollectionSharedResourceUpdateCheckOperationBucket}
	 * 
	 * @param collection
	 * @return
	 */
	public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(
			Collection collection) {
		// Gets this factory and the shared resource utilities by constructor.
		CollectionSharedResourceUpdateCheckOperationBucket op = 
				new CollectionSharedResourceUpdateCheckOperationBucket(
						collection, this, _sharedResourceUtils);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection);
		return op;
	}
	
	/**
	 * Creates {@link CollectionSharedResourceUpdateCheckOperation}
	 * 
	 * @param collection
	 * @return
	 */
	public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(
			Collection collection) {
		// Takes the same constructor arguments as the bucket above; the collection is the owner
		// through the one-argument setOwner.
		CollectionSharedResourceUpdateCheckOperation op = 
				new CollectionSharedResourceUpdateCheckOperation(
						collection, this, _sharedResourceUtils);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(collection);
		return op;
	}
	
	/**
	 * Creates {@link SharedResourceUpdateCheckOperation}
	 * 
	 * @param actualSharedResourceRef
	 * @param parentCollection
	 * @return
	 */
	public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(
			UnversionedReference<SharedResource> actualSharedResourceRef, Collection parentCollection) {
		// The owner is the unversioned reference itself, not the parent collection, and it is set
		// with the one-argument setOwner.
		SharedResourceUpdateCheckOperation op = new SharedResourceUpdateCheckOperation(
				actualSharedResourceRef, parentCollection);
		_applicationGraph.inject(op);
		op.postConstruct();
		op.setOwner(actualSharedResourceRef);
		return op;
	}

}
