package com.bosch.kitchenexperience.droid.model;

import android.content.Context;

import com.bosch.kitchenexperience.droid.browseview.LayoutAlgorithm;
import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAtTarget;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.Entitlement;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.ElementsDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LayoutDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadElementsOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.CollectionRefreshOperation;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The data model implementation for a collection.
 */
@DatabaseTable
public class Collection extends ContentElement<Collection> {

	/**
	 * Static, so it is filled once per class by the static injection binding, not per instance.
	 */
	@Inject static PersistenceManager _persistenceManager;

	/**
	 * Database Stuff.
	 */
	// _dao is created lazily in getDao().
	static Dao<Collection, String> _dao = null;

	public static Dao<Collection, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Collection.class, "Collection");
		}
		return _dao;
	}

	/**
	 * Lock guarding database access for collections.
	 */
	static final public Object DATABASE_LOCK = new Object();

	@Inject SignalFactory _signalFactory;
	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject EntityFactory _entityFactory;
	@Inject FileUtils _fileUtils;
	@Inject DeviceUtils _deviceUtils;

	/**
	 * Composition of chunks of data, including a set of chunks of collection elements.
	 */
	private CollectionChunks _chunks;

	/**
	 * Reference to the Layout this collection is based on.
	 */
	@DatabaseField(columnName="layoutId", foreign=true) private Layout _layout;

	/**
	 * Takes the second "::::"-separated part of the id and prefixes it with "Collection::::". An
	 * id without "::::" has no second part, so split yields a single element and the index throws
	 * ArrayIndexOutOfBoundsException. Null input returns null.
	 */
	public static String getCollectionIdFromFilteredCollectionId(String fcid){
		if(fcid == null) return null;
		return "Collection::::" + fcid.split("::::")[1];
	}

	@Inject EntitlementService _entitlementService;

	@DatabaseField(columnName="allowDownload") private Boolean _allowDownload = null;

	@DatabaseField(columnName="horizontalNavigation") private Boolean _isHorizontalNavigationEnabled = null;

	@DatabaseField(columnName="openTo") private OpenTo _openTo;

	@DatabaseField(columnName="cardMatrix", dataType=DataType.SERIALIZABLE) private CardMatrix _matrix = null;

	@DatabaseField(columnName="readingPosition") private ReadingPosition _readingPosition = null;

	@DatabaseField(columnName="findElementHref") private String _findElementHref = null;

	@DatabaseField(columnName="backgroundHref", dataType=DataType.SERIALIZABLE) private DynamicSizedImageHref _backgroundHref = null;

	@DatabaseField(columnName="openCount") private int _openCount = 0;

	@DatabaseField(columnName="restrictedContentMetadataMap", dataType=DataType.SERIALIZABLE) protected HashMap<String, String> _restrictedContentMetadataMap = null;

	@DatabaseField(columnName="isIssue") protected Boolean _isIssue = null;

	// if there are any filtered collections associated with this collection, keep
	// track of them in a map keyed by the FilteredCollectionData's hash of user visibilities
	private Map<String, FilteredCollection> _filteredCollection = new HashMap<String, FilteredCollection>();
	/**
	 * True means _layout already holds a live Layout and getLayout must not reload it from the
	 * database. Rows loaded by ORMLite start false; the descriptor constructor sets it true.
	 */
	private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

	final private Object _matrixLock = new Object();

	/**
	 * Created at most once and kept so the same instance can be moved between chunks and removed
	 * from the old one.
	 */
	private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;
	private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;

	/*
	 * Temporary references to the links and layout for deferred loading.
	 */
	private LinkDescriptor _layoutLink = null;
	private ElementsDescriptor _elementsDescriptor = null;
	private LayoutDescriptor _layoutDescriptor = null;

	/**
	 * Indicates whether or not the collection represents a search operation or not.
	 */
	private boolean _isSearch = false;
	private String _searchKeyword = null;

	/**
	 * Default constructor to satisfy the ORMLite framework.
	 */
	public Collection() {
		// Do nothing else. We have getters and setters for a reason.
	}

	/**
	 * Creates this collection from the data of a collection descriptor.
	 *
	 * @param descriptor A CollectionDescriptor that includes the data for populating this object.
	 */
	public Collection(CollectionDescriptor descriptor) {
		super(descriptor);

		// A missing isSearch flag counts as not a search.
		_isSearch = PrimitiveUtils.safeAssign(descriptor.isSearch);
		_searchKeyword = descriptor.searchKeyword;
		_allowDownload = descriptor.allowDownload;
		_openTo = OpenTo.parse(descriptor.openTo);
		_readingPosition = ReadingPosition.parse(descriptor.readingPosition);
		// A missing horizontalNavigation value defaults to enabled, so this field is never null
		// after this constructor.
		_isHorizontalNavigationEnabled = descriptor.horizontalNavigation == null || descriptor.horizontalNavigation.booleanValue();

		// The layout here comes from the descriptor, not from a database reference, so getLayout
		// must not reload it.
		_hasLoadedLayout.set(true);

		// Cache the descriptor and properly parsed links
		_layoutDescriptor = descriptor.layout;
		if (descriptor.elements != null)
			_elementsDescriptor = descriptor.elements;

		if (descriptor.links != null) {
			Map<String, LinkDescriptor> links = descriptor.links;

			if (links.containsKey("findElement"))
				_findElementHref = links.get("findElement").href;

			if (links.containsKey("background"))
				_backgroundHref = new DynamicSizedImageHref(links.get("background"));

			if (links.containsKey("layout"))
				_layoutLink = links.get("layout");

			// The browsePage link fills _latestVersionHref only when the superclass left it null,
			// so an existing value wins.
			if (_latestVersionHref == null && descriptor.links.containsKey("browsePage"))
				_latestVersionHref = descriptor.links.get("browsePage").href;
		}

		_restrictedContentMetadataMap = descriptor.restrictedCollectionMap;
	}

	@Override
	public void postConstruct() {
		// The instance is put into the DAO object cache first, so lookups by id during the rest of
		// setup return this object instead of loading another copy.
		super.postConstruct();
		try {
			((ModelObjectCache)getDao().getObjectCache()).silentPut(Collection.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
		}

		// Build a default implementation of collection chunks
		_chunks = _entityFactory.createCollectionChunks(this);

		// Load the layout (which may be required by loadCardsIntoMatrix).
		if (_layout == null) {
			// A full embedded layout is preferred. A shell layout descriptor is ignored in favour
			// of the layout link, if there is one.
			if (_layoutDescriptor != null && _layoutDescriptor.isShell == false)
				_layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
			else
				if (_layoutLink != null)
					_layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
		}

		// If any elements are present in the descriptor, create a paged chunk from them.
		if (_elementsDescriptor != null && _elementsDescriptor.elements != null)
			_chunks.createPagedChunk(_elementsDescriptor);

		createElementAddedSignal();
	}

	/**
	 * Attaches each handler at most once, because each is guarded by its null check. Calling it
	 * again after the leading chunk appears attaches the elements-added handler that was skipped
	 * before.
	 */
	protected void createElementAddedSignal() {
		// No signals are set up while this collection is a shell.
		if (this.isShell())
			return;

		// Listen for new elements being added to the leading chunk, so that we can turn them into cards.
		if (_elementsAddedHandler == null && getLeadingChunk() != null) {
			_elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>(){
				@Override
				public void onDispatch(ChunkElementsAddedData data) {
					// Cards are built only from elements added to the leading chunk. Other chunks
					// are filtered out inside loadCardsIntoMatrix.
					loadCardsIntoMatrix(data);
				}
			};

			Signal<ChunkElementsAddedData> signal = getLeadingChunk().getElementsAddedSignal();
			signal.add(_elementsAddedHandler);
		}

		if (_chunkMergedHandler == null && getChunks() != null) {
			_chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
				@Override
				public void onDispatch(PropertyChange<IChunkList> change) {
					// When chunks merge, the elements-added handler follows the new leading chunk.
					updateElementsAddedSignalToNewChunk(change);
				}
			};

			Signal< PropertyChange<IChunkList> > signal = getChunks().getChunkMergedSignal();
			signal.add(_chunkMergedHandler);
		}
	}

	@Override
	public String getType() {
		return "Collection";
	}

	@Override
	public List<PropertyChange<Collection>> updateWith(ModificationKey modKey, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
		// Only a CollectionDescriptor is accepted, because the fields below are read from its
		// concrete type.
		if (!(descriptor instanceof CollectionDescriptor)) {
			throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
		}

		CollectionDescriptor cd = (CollectionDescriptor)descriptor;

		// All field comparisons and assignments run under the write lock, so readers never see
		// half of an update.
		_writeLock.lock();
		try {
			List<PropertyChange<Collection>> changes = super.updateWith(modKey, caller, descriptor, suppressChangeSignal);

			if (cd.openTo != null) {
				OpenTo openTo = OpenTo.parse(cd.openTo);
				if (openTo != null && !openTo.equals(_openTo)) {
					changes.add(new PropertyChange<Collection>(this, "openTo", this._openTo, openTo, caller));
					_openTo = openTo;
				}
			}

			// This compares Boolean references with !=, so equal values held in different Boolean
			// objects also count as a change.
			if (cd.allowDownload != null && _allowDownload != cd.allowDownload) {
				changes.add(new PropertyChange<Collection>(this, "allowDownload", this._allowDownload, cd.allowDownload, caller));
				_allowDownload = cd.allowDownload;
			}

			// Unboxes _isHorizontalNavigationEnabled, which assumes it is non-null. A row loaded
			// with a null column would throw here.
			if ((cd.horizontalNavigation != null) && (cd.horizontalNavigation != _isHorizontalNavigationEnabled.booleanValue())) {
				changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", this._isHorizontalNavigationEnabled, cd.horizontalNavigation, caller));
				_isHorizontalNavigationEnabled = cd.horizontalNavigation.booleanValue();
			}

			if (cd.readingPosition != null) {
				ReadingPosition readingPosition = ReadingPosition.parse(cd.readingPosition);
				if (readingPosition != null && !readingPosition.equals(_readingPosition)) {
					changes.add(new PropertyChange<Collection>(this, "readingPosition", this._readingPosition, readingPosition, caller));
					_readingPosition = readingPosition;
				}
			}

			if (cd.layout != null) {
				Layout layout = _entityFactory.getOrCreateLayout(((CollectionDescriptor) descriptor).layout);
				if (layout != null && !layout.equals(_layout)) {
					changes.add(new PropertyChange<Collection>(this, "layoutId", this._layout, layout, caller));
					_layout = layout;
				}
			}

			if (cd.elements != null) {
				// Incoming elements always create a new paged chunk. They are not recorded as a
				// property change.
				_chunks.createPagedChunk(cd.elements);
			}

			if (cd.links != null) {
				Map<String, LinkDescriptor> links = cd.links;

				if (links.containsKey("findElement")) {
					String findElement = links.get("findElement").href;
					// Assumes the link has a non-null href, otherwise this throws a
					// NullPointerException.
					if (!findElement.equals(_findElementHref)) {
						changes.add(new PropertyChange<Collection>(this, "findElementHref", this._findElementHref, findElement, caller));
						_findElementHref = findElement;
					}
				}

				if (links.containsKey("background")) {
					DynamicSizedImageHref backgroundHref = new DynamicSizedImageHref(links.get("background"));
					if (!backgroundHref.equals(_backgroundHref)) {
						changes.add(new PropertyChange<Collection>(this, "backgroundHref", this._backgroundHref, backgroundHref, caller));
						_backgroundHref = backgroundHref;
					}
				}
			}

			/*
			 * Resolve the layout either from the embedded layout or from the layout link.
			 */
			LayoutDescriptor layoutDescriptor = null;
			// The embedded layout takes priority over the layout link. When an embedded layout was
			// already applied above, this block finds the same layout, so a second change is
			// recorded only if getOrCreateLayout returns a different instance.
			if (cd.layout != null)
				layoutDescriptor = cd.layout;
			else if (cd.links != null && cd.links.containsKey("layout"))
				layoutDescriptor = _entityParser.linkToLayoutDescriptor(cd.links.get("layout"));

			if (layoutDescriptor != null) {
				Layout layout = _entityFactory.getOrCreateLayout(layoutDescriptor);
				if (layout != _layout) {
					changes.add(new PropertyChange<Collection>(this, "layoutId", this._layout, layout, caller));
					_layout = layout;
				}
			}

			// Any change marks the entity unpersisted. It also builds the matrix if it does not
			// exist yet, now that a layout or elements may be available.
			if (!changes.isEmpty()) {
				_persisted.set(false);

				if (_matrix == null)
					initializeMatrix();
			}

			// Callers that batch updates can suppress the dispatch and still receive the change
			// list.
			if (!suppressChangeSignal)
				_changedSignal.dispatch(changes);

			return changes;
		}
		finally {
			_writeLock.unlock();
		}
	}

	@Override
	public EntityRefreshOperation refresh() {
		// At most one refresh runs at a time. A refresh already in progress is returned instead of
		// starting another.
		synchronized (_refreshLock) {
			Operation op = getCurrentStateChangingOperation();
			if (op instanceof CollectionRefreshOperation) {
				return (CollectionRefreshOperation)op;
			} else {
				// create the appropriate refresh operation depending on whether this is a
				// regular collection or a search operation
				if (isSearch()) {
					op = _operationFactory.createSearchRefreshOperation(this);
				} else {
					op = _operationFactory.createCollectionRefreshOperation(this);
				}
				try {
					// The operation was just created, so a DoubleStartException is not expected
					// and is only logged.
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				return (EntityRefreshOperation)op;
			}
		}
	}

	/**
	 * Returns the leading chunk of this collection's chunks.
	 * @return may be null, e.g. if there are no collection chunks loaded
	 */
	public ISignalingPagedChunk getLeadingChunk() {
		return (getChunks() != null) ? getChunks().getLeadingChunk() : null;
	}

	/**
	 * Creates the matrix of cards, turning them into visual items
	 */
	public void initializeMatrix() {
		// The matrix is checked again inside the lock, so only one thread builds it. The matrix
		// needs both a leading chunk and a layout; without either it stays null.
		synchronized (_matrixLock) {
			if (_matrix == null) {
				ISignalingPagedChunk leadingChunk = getLeadingChunk();
				if (leadingChunk != null && getLayout() != null) {
					// The number of columns comes from the layout, so a change in cellsPerRow
					// discards the matrix (see _layoutChangeHandler).
					_matrix = new CardMatrix(getLayout().getCellsPerRow());

					LinkedList<CollectionElement> elementsAdded = leadingChunk.getElements();

					if (elementsAdded != null) {
						// Existing elements are loaded as if appended at the back, so the matrix
						// is not cleared.
						ChunkElementsAddedData addedData = new ChunkElementsAddedData(leadingChunk, elementsAdded, ChunkElementsAddedData.LocationAdded.BACK);
						this.loadCardsIntoMatrix(addedData);
					}

					_changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));
				}

				// Runs even when the matrix could not be built, so handlers are attached once
				// chunks exist.
				createElementAddedSignal();
			}
		}
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseCollection(json);
	}

	public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk pagedChunk, ISignalingPagedChunk.LoadMoreOption loadDirection) {
		// The in-flight check is not synchronized, unlike refresh(), so two callers can race to
		// start operations.
		Operation op = getCurrentStateChangingOperation();
		if (op instanceof CollectionLoadMoreElementsOperation) {
			DpsLog.d(DpsLogCategory.CHUNKS, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
			return (CollectionLoadMoreElementsOperation)op;
		} else {
			op = _operationFactory.createCollectionLoadMoreElementsOperation(pagedChunk, loadDirection);
			if (op != null) {
				try {
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException");
				}
			}
			// Returns null when the factory returned null.
			return (CollectionLoadMoreElementsOperation)op;
		}
	}

	private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> change) {
		// move the elementsAddedHandler, which loads cards into the matrix,
		// from the old chunk to the new leading chunk
		if (_elementsAddedHandler == null) {
			// No handler was attached yet, so attach it to the current leading chunk instead.
			createElementAddedSignal();
			ISignalingPagedChunk mergedChunk = (ISignalingPagedChunk) change.getNewValue();
			if (_elementsAddedHandler != null && mergedChunk == getLeadingChunk())
				this.loadCardsIntoMatrix(new ChunkElementsAddedData(mergedChunk, mergedChunk.getElements(), ChunkElementsAddedData.LocationAdded.FRONT));
			return;
		}
		synchronized(_elementsAddedHandler) {
			ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
			ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
			ISignalingPagedChunk leadingChunk = getLeadingChunk();

			DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s", oldChunk, newChunk, leadingChunk);
			// Only a merge that produced the current leading chunk moves the handler. FRONT makes
			// loadCardsIntoMatrix rebuild the matrix from all of that chunk's elements.
			if (newChunk == leadingChunk) {
				newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
				oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);

				ChunkElementsAddedData addedData = new ChunkElementsAddedData(newChunk, newChunk.getElements(), ChunkElementsAddedData.LocationAdded.FRONT);
				this.loadCardsIntoMatrix(addedData);
			}
		}
	}

	/**
	 * Generates cards in the matrix. Elements added at the front replace the previous matrix contents,
	 * elements added at the back are appended.
	 *
	 * @param addedData the chunk and the elements that were added to it
	 */
	private void loadCardsIntoMatrix(ChunkElementsAddedData addedData) {
		// initializeMatrix can leave _matrix null, for example when there is no layout. No
		// cards are loaded then.
		if (_matrix == null) {
			initializeMatrix();
		}
		if (_matrix == null)
			return;

		synchronized(_matrix) {
			// Only the leading chunk is turned into cards.
			if (addedData.chunk == getLeadingChunk()) {
				// Get all the items in the chunk...
				List<CollectionElement> chunkElements = addedData.chunk.getElements();

				// The matrix is assumed to hold one card per element already seen. When the chunk
				// has no more elements than the matrix has cards, nothing is added. For example,
				// 20 elements and 20 cards means no work.
				if (chunkElements.size() <= _matrix.getCount()) {
					DpsLog.w(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"",getName());
				} else {
					List<CollectionElement> elementsToAdd = null;

					// Clear out the cards and use all the elements of the 1st chunk
					if (addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT)) {
						_matrix.clear();
						elementsToAdd = addedData.chunk.getElements();
					}

					// Just append the items which were added
					else {
						elementsToAdd = addedData.elementsAdded;
					}

					ContentElement<?> content;
					List<Card> cards = new ArrayList<Card>();

					// ... and ready them for the browse view
					for (CollectionElement element : elementsToAdd) {
						boolean isShowable = true;

						// determine which template to use
						content = element.getContentElement();
						Layout layout = null;
						com.bosch.kitchenexperience.droid.model.Collection parent = element.getCollection();
						if (parent != null)
							layout = parent.getLayout();

						CardTemplate ct = element.getCardTemplate();

						// Check for articles to also check the 'hideFromBrowsePage' boolean value
						if (content instanceof Article) {
							// Articles skip the template check. In search results, articles hidden
							// from the browse page are still shown.
							isShowable = isSearch() || !((Article)content).hideFromBrowsePage();
						}
						else if (ct == null || layout == null || !layout.hasTemplate(ct)) {
							isShowable = false;
							DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
						}

						if (isShowable) {
							cards.add(new Card(element));
						}
					}

					DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".",cards.size(), getName());
					if (cards.size() > 0) {
						// Layout and persistence happen only when at least one card survived
						// filtering.
						LayoutAlgorithm.apply(_matrix, cards, null);
						_persisted.set(false);

						backgroundPersist();
					}
				}
			}
		}
	}

	/**
	 * The returned operation may be one already running for a different target, or null if the
	 * factory returned null.
	 */
	public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget target) {
		Operation op = getCurrentStateChangingOperation();
		if (op instanceof CollectionLoadElementsOperation) {
			DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
			return (CollectionLoadElementsOperation)op;
		} else {
			op = _operationFactory.createCollectionLoadElementsOperation(collection, target);
			if (op != null) {
				try {
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
			}

			return (CollectionLoadElementsOperation)op;
		}
	}

	public void loadAtSync(LoadAtTarget target) throws Throwable {
		getChunks().loadAt(target);
	}

	/**
	 * Sets the initial collection elements in order to handle CollectionElements that are side-loaded in the Issue related
	 * entity delivery payload and therefore have no associated Collection object.
	 *
	 * Do not use for Collection objects outside of Issue related deliveries.
	 */
	public void setSideloadedCollectionElements(List<CollectionElement> elements) {
		// Replaces any existing chunks, and does not re-register the signal handlers on the new
		// leading chunk.
		_chunks = _entityFactory.createCollectionChunks(this);
		_chunks.createPagedChunk(elements);
	}

	/**
	 * Returns an interface which manages all the bits of data which are associated with this collection.
	 */
	public IChunkList getChunks() {
		// Chunks are created lazily under the read lock only, so two readers can each create a
		// set. One of them is lost.
		_readLock.lock();
		try {
			if (_chunks == null)
				_chunks = _entityFactory.createCollectionChunks(this);

			return _chunks;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns the matrix of cards that is part of this collection.
	 *
	 * @return The card matrix with all the cards.
	 */
	public CardMatrix getMatrix() {
		_readLock.lock();
		try {
			// Builds the matrix on demand while holding the read lock. May still return null if
			// there is no leading chunk or layout.
			if (_matrix == null)
				initializeMatrix();

			return _matrix;
		}
		finally {
			_readLock.unlock();
		}
	}

	public OpenTo getOpenTo() {
		_readLock.lock();
		try {
			return _openTo;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return whether or not it is allowed to pin articles in the collection
	 */
	public boolean isPinnable() {
		_readLock.lock();
		try {
			return (_allowDownload != null && _allowDownload.booleanValue());
		}
		finally {
			_readLock.unlock();
		}
	}

	public boolean isHorizontalNavigationEnabled() {
		_readLock.lock();
		try {
			// Unboxes the Boolean, so a null value from the database throws here.
			return _isHorizontalNavigationEnabled;
		}
		finally {
			_readLock.unlock();
		}
	}

	public ReadingPosition getReadingPosition() {
		_readLock.lock();
		try {
			return _readingPosition;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the _findElementHref
	 */
	public String getFindElementHref() {
		_readLock.lock();
		try {
			return _findElementHref;
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * @return the _backgroundHref
	 */
	public DynamicSizedImageHref getDynamicBackgroundHref() {
		_readLock.lock();
		try {
			return _backgroundHref;
		}
		finally {
			_readLock.unlock();
		}
	}

	public String getBackgroundHref() {
		_readLock.lock();
		try {
			if (_backgroundHref == null)
				return null;

			return _backgroundHref.getDefaultHref();
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns the Layout of this collection, loading it from the database on first access.
	 *
	 * @return a layout object
	 */
	public Layout getLayout() {
		// Runs only on first access for database-loaded rows. It swaps the foreign-key stub for
		// the full Layout and subscribes to its changes and invalidation. getAndSet makes only one
		// caller do this.
		if (!_hasLoadedLayout.getAndSet(true)) {
			if (_layout != null) {
				try {
					synchronized (Layout.DATABASE_LOCK) {
						_layout = Layout.getDao().queryForId(_layout.getId());
					}
					// If queryForId finds no row, _layout becomes null and this line throws. That
					// is not a SQLException, so the catch does not handle it.
					_layout.getChangedSignal().add(_layoutChangeHandler);
					_layout.getInvalidateSignal().add(_layoutInvalidateHandler);
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
				}
			}
		}

		_readLock.lock();
		try {
			return _layout;
		}
		finally {
			_readLock.unlock();
		}
	}

	public boolean isIssue() {
		_readLock.lock();
		try {
			return (_isIssue == null) ? false : _isIssue.booleanValue();
		}
		finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns a boolean indicating whether or not the collection is distilled.
	 * @param context used to determine the usable screen dimensions
	 */
	public boolean isDistilled(Context context) {
		// A collection counts as distilled only when it and its layout are full entities, the
		// matrix exists, and every card template is distilled for the current usable screen size.
		if ((this.isShell() == false) && (_matrix != null) && (this.getLayout() != null) && (this.getLayout().isShell() == false)) {
			for (LayoutCardTemplate lct : this.getLayout().getCardTemplates()) {
				CardTemplate ct = lct.getCardTemplate();
				if (!ct.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(context)))
					return false;
			}

			return true;
		}
		return false;
	}

	public boolean isSearch() {
		return _isSearch;
	}

	public String getSearchKeyword() {
		return _searchKeyword;
	}

	public HashMap<String, String> getRestrictedContentMetadataMap() {
		return this._restrictedContentMetadataMap;
	}

	@Override
	protected Dao<Collection, String> getInternalDao() throws SQLException {
		return Collection.getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return Collection.DATABASE_LOCK;
	}

	public int incrementViewCount() {
		_writeLock.lock();
		try {
			// The count is read after the lock is released, so a concurrent increment can make the
			// returned value differ from this call's own result.
			_openCount++;

		} finally {
			_writeLock.unlock();
		}

		return _openCount;
	}

	public boolean hasFilteredCollection(final String visibilityHash) {
		_readLock.lock();
		try {
			// A null hash maps to the same "NO_HASH" key that getOrCreateFilteredCollection uses.
			String key = (visibilityHash != null) ? visibilityHash : "NO_HASH";
			return _filteredCollection.containsKey(key);
		}
		finally {
			_readLock.unlock();
		}
	}

	public FilteredCollection getOrCreateFilteredCollection(final String filteredCollectionDataId) {
		_readLock.lock();
		try {
			FilteredCollectionData fcd = null;

			if (filteredCollectionDataId != null) {
				try {
					synchronized(FilteredCollectionData.DATABASE_LOCK) {
						fcd = FilteredCollectionData.getDao().queryForId(filteredCollectionDataId);
					}
				}
				catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
				}
			}

			// An unknown id, or a database failure, yields null rather than a default filtered
			// collection.
			return (fcd == null) ? null : getOrCreateFilteredCollection(fcd);
		}
		finally {
			_readLock.unlock();
		}
	}

	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor descriptor) {
		_readLock.lock();
		try {
			if (descriptor != null) {
				FilteredCollectionData fcd = _entityFactory.getOrCreateFilteredCollectionData(descriptor);
				return getOrCreateFilteredCollection(fcd);
			}
			else
				return null;
		}
		finally {
			_readLock.unlock();
		}
	}

	public FilteredCollection getOrCreateFilteredCollection(final FilteredCollectionData data) {
		_readLock.lock();
		try {
			// All FC:s are stored in _filteredCollection by the hash they are marked with (if present).
			// If the data is null or no hash is provided, the special "NO_HASH" is used for the key.
			String key;

			if (data != null && data.getVisibilityHash() != null)
				key = data.getVisibilityHash();
			else
				key = "NO_HASH";


			// Synchronized separately, because only the read lock is held here and many readers
			// may enter at once. This makes get-or-create atomic per key.
			synchronized (_filteredCollection) {
				FilteredCollection fc = _filteredCollection.get(key);

				if (fc == null) {
					// A null data value still creates a filtered collection, stored under
					// "NO_HASH".
					fc = _entityFactory.createFilteredCollection(this, data);
					_filteredCollection.put(key, fc);
				}

				return fc;
			}
		}
		finally {
			_readLock.unlock();
		}
	}

	@Override
	public void persist() throws SQLException {
		// Search collections are never written to the database.
		if (! isSearch())
			super.persist();
	}

	public Entitlement getEntitlement() {
		Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), true);

		// Only a real entitlement is returned. Other results become null.
		if (entitlement != null && entitlement.isEntitlement() == false)
			entitlement = null;

		return entitlement;
	}

	/**
	 * Listener for layout updates
	 */
	private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Layout>> changedProperties) {
			for (PropertyChange<Layout> changedProperty : changedProperties) {
				if ("cellsPerRow".equals(changedProperty.getPropertyName())) {
					// Dropping the matrix makes the next getMatrix rebuild it with the new column
					// count.
					Collection.this._matrix = null;
				}
			}
		}
	};

	private Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void v) {
			// Any layout invalidation forces the matrix to be rebuilt on next access.
			Collection.this._matrix = null;
		}
	};

	/**
	 * The configuration of how the contents of a collection should reset, or not,
	 * when the collection is opened.
	 */
	public enum ReadingPosition {
		RESET("reset"),
		RETAIN("retain");

		public final String parseValue;

		private ReadingPosition(String value) {
			this.parseValue = value;
		}

		public static ReadingPosition parse(String value) {
			for (ReadingPosition readingPosition : values()) {
				if (readingPosition.parseValue.equals(value)) {
					return readingPosition;
				}
			}
			DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s",value);
			// Unknown or null values fall back to RETAIN. The debug log records the bad value.
			return RETAIN;
		}

		@Override public String toString() { return parseValue; }
	}

	/**
	 * There are basically two options on one tap is used on a collection.
	 * - Speed reading - straight into the content.
	 * - Full collection - navigate a collection.
	 *
	 */
	public enum OpenTo {
		CONTENT_VIEW("contentView"),
		BROWSE_PAGE("browsePage");

		public final String parseValue;

		private OpenTo(String value) {
			this.parseValue = value;
		}

		public static OpenTo parse(String value) {
			for (OpenTo openTo : values()) {
				if (openTo.parseValue.equals(value)) {
					return openTo;
				}
			}
			DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s",value);
			// Unknown or null values fall back to BROWSE_PAGE.
			return BROWSE_PAGE;
		}

		@Override public String toString() { return parseValue; }
	}
}
