/*
 * Models an article entity stored through ORMLite, holding persisted columns plus tile and format
 * data kept only in memory. The constructor fills the fields from a descriptor, and updateWith
 * merges later descriptors under the write lock. It records each changed field as a PropertyChange
 * and dispatches them once after unlocking, unless the caller delays the signal. Getters read
 * under the read lock, while the DAO and the database lock are class-wide and the shared resources
 * are loaded lazily. isParsed combines the parent's manifest state with the Article.xml flag, and
 * refreshProductIds reuses a running refresh before starting a new one.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.model.joins.ArticleSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.download.RefreshProductIdsOperation;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.PrimitiveUtils;
import com.bosch.kitchenexperience.droid.utils.Version;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

/**
 * An article: dynamic content read as fixed-layout pages, PDF or HTML. Its descriptor comes from
 * the delivery service, from a product ids request, or from its parsed Article.xml.
 */
@DatabaseTable
public class Article extends DynamicContent<Article> {

	/**
	 * Shared by all Article instances; it stays null until getDao() first runs.
	 */
	static Dao<Article, String> _dao = null;

	/**
	 * The DAO is created on first use and reused afterwards. This needs _persistenceManager to
	 * have been statically injected first.
	 */
	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class, "Article");
		}
		return _dao;
	}

	/**
	 * Shared by every Article and returned by getDatabaseLock().
	 */
	public static final Object DATABASE_LOCK = new Object();

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Injected per instance and used only by jsonToDescriptor, so it is null until injection has
	 * run on this object.
	 */
	@Inject
	EntityDeliveryServiceParser _entityParser;

	/**
	 * ORMLite persists the columns below under these names; updateWith reports changes under names
	 * that differ in places, such as "migrated" and "smoothScrolling".
	 */
	@DatabaseField(columnName = "hideFromBrowsePage")
	private boolean _hideFromBrowsePage = false;

	@DatabaseField(columnName = "pages")
	private int _pages = 0;

	@DatabaseField(columnName = "smoothScrolling")
	private boolean _isSmoothscrolling = false;

	@DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE)
	private Dimension _dimensions = null;

	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	private Version _formatVersion = null;

	@DatabaseField(columnName = "migrated")
	private boolean _isMigrated = false;

	@DatabaseField(columnName = "productIdsHref")
	private String _productIdsHref = null;

	@DatabaseField(columnName = "articleText", dataType = DataType.LONG_STRING)
	private String _articleText = null;

	@DatabaseField(columnName = "isFitToScreen")
	private boolean _isFitToScreen = false;

	/**
	 * The tiles, layout policy and format flags come from the parsed Article.xml or the sideload
	 * and live in memory only.
	 */
	private List<Tile> _tiles = new ArrayList<Tile>();
	private LayoutType _layoutPolicy = null;
	private boolean _isLegacyFolioFormat = false;
	private boolean _isServedFromPhoneGap = false;

	/**
	 * Set once Article.xml and its overlays have been parsed, or found to need no parsing. In
	 * memory only, like the manifest that isParsed() also needs.
	 */
	private boolean _isArticleAndOverlaysXmlParsed = false;

	/**
	 * Guards only refreshProductIds, so the check for a running refresh and the start of a new one
	 * happen as one step per article.
	 */
	private final Object _refreshProductIdsLock = new Object();

	/**
	 * No-argument constructor used by dependency injection, which injects fields after
	 * construction. ORMLite also needs one to load rows.
	 */
	Article() {
	}

	/**
	 * Takes every value from the descriptor: boxed flags and the page count go through
	 * PrimitiveUtils.safeAssign, while dimensions, format version, layout policy and article text
	 * are taken as given, null included.
	 */
	public Article(ArticleDescriptor articleDescriptor) {
		super(articleDescriptor);

		// Sideloaded content is already FREE; otherwise the descriptor's state applies, and
		// content that names none is free.
		if (!isSideloaded()) {
			AccessState accessState = AccessState.parse(articleDescriptor.accessState);
			_accessState = (accessState != null) ? accessState : AccessState.FREE;
		}
		_hideFromBrowsePage = PrimitiveUtils.safeAssign(articleDescriptor.hideFromBrowsePage);
		_articleText = articleDescriptor.articleText;
		_isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen);
		_isMigrated = PrimitiveUtils.safeAssign(articleDescriptor.isMigrated);
		_isLegacyFolioFormat = PrimitiveUtils.safeAssign(articleDescriptor.isLegacyFolioFormat);
		_isServedFromPhoneGap = PrimitiveUtils.safeAssign(articleDescriptor.isServedFromPhoneGap);
		_pages = PrimitiveUtils.safeAssign(articleDescriptor.pages);
		_isSmoothscrolling = PrimitiveUtils.safeAssign(articleDescriptor.isSmoothscrolling);
		_dimensions = articleDescriptor.dimensions;
		_formatVersion = articleDescriptor.formatVersion;
		_layoutPolicy = articleDescriptor.layoutPolicy;
		// A null tile list keeps the initial empty list, so getTiles never returns null.
		if (articleDescriptor.tiles != null) {
			_tiles = articleDescriptor.tiles;
		}
		// Comes from the descriptor's isParsed value, so a new article can start out already
		// parsed.
		_isArticleAndOverlaysXmlParsed = PrimitiveUtils.safeAssign(articleDescriptor.isParsed);

		if (articleDescriptor.links != null) {
			Map<String, LinkDescriptor> links = articleDescriptor.links;
			// The "articleFolio" link is the manifest, as "folio" is for a DynamicBanner.
			if (links.containsKey("articleFolio")) {
				// Only the href string is kept from each link descriptor.
				_manifestHref = links.get("articleFolio").href;
			}
			if (links.containsKey("productIds")) {
				_productIdsHref = links.get("productIds").href;
			}
		}
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		try {
			// The cast assumes the DAO was set up with a ModelObjectCache as its object cache.
			ModelObjectCache objectCache = (ModelObjectCache) getInternalDao().getObjectCache();
			// Registers this instance in the DAO's object cache under its id. A failure is only
			// logged, and the object stays usable but uncached.
			objectCache.silentPut(Article.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
		}
	}

	@Override
	public String getType() {
		return "Article";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		// Delegates JSON parsing to the injected parser; parse failures propagate as
		// EntityDeliveryServiceParserException.
		return _entityParser.parseArticle(json);
	}

	/**
	 * Applies a delivery-service descriptor, a product-ids-only one or one parsed from
	 * Article.xml; fields the descriptor leaves null stay as they are.
	 */
	@Override
	public List<PropertyChange<Article>> updateWith(
			ModificationKey source, Object caller, EntityDescriptor desc, boolean shouldDelaySignal) {
		// Any other descriptor type is rejected before the lock is taken, so nothing is changed or
		// signalled.
		if (!(desc instanceof ArticleDescriptor)) {
			throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
		}
		ArticleDescriptor articleDescriptor = (ArticleDescriptor) desc;
		List<PropertyChange<Article>> changeList = null;
		_writeLock.lock();
		try {
			// Passing true stops the parent from dispatching a signal. Its changes land in
			// changeList and are dispatched once, below.
			changeList = super.updateWith(source, caller, desc, true);
			// Sideloaded articles keep their access state whatever the descriptor says. An
			// unparseable state is ignored here, whereas the constructor falls back to FREE.
			if (articleDescriptor.accessState != null && !isSideloaded()) {
				AccessState accessState = AccessState.parse(articleDescriptor.accessState);
				if (accessState != null && accessState != _accessState) {
					changeList.add(new PropertyChange<Article>(this, "accessState", _accessState, accessState, caller));
					_accessState = accessState;
				}
			}
			// Comparing the boxed Boolean with the boolean field unboxes it, which the null check
			// before it makes possible.
			if (articleDescriptor.hideFromBrowsePage != null && articleDescriptor.hideFromBrowsePage != _hideFromBrowsePage) {
				changeList.add(new PropertyChange<Article>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, caller));
				_hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
			}
			if (articleDescriptor.articleText != null && !articleDescriptor.articleText.equals(_articleText)) {
				changeList.add(new PropertyChange<Article>(this, "articleText", _articleText, articleDescriptor.articleText, caller));
				_articleText = articleDescriptor.articleText;
			}
			if (articleDescriptor.isFitToScreen != null && articleDescriptor.isFitToScreen != _isFitToScreen) {
				changeList.add(new PropertyChange<Article>(this, "isFitToScreen", _isFitToScreen, articleDescriptor.isFitToScreen, caller));
				_isFitToScreen = articleDescriptor.isFitToScreen;
			}
			if (articleDescriptor.isMigrated != null && articleDescriptor.isMigrated != _isMigrated) {
				changeList.add(new PropertyChange<Article>(this, "migrated", _isMigrated, articleDescriptor.isMigrated, caller));
				_isMigrated = articleDescriptor.isMigrated;
			}
			if (articleDescriptor.pages != null && articleDescriptor.pages != _pages) {
				changeList.add(new PropertyChange<Article>(this, "pages", _pages, articleDescriptor.pages, caller));
				_pages = articleDescriptor.pages;
			}
			if (articleDescriptor.isSmoothscrolling != null && articleDescriptor.isSmoothscrolling != _isSmoothscrolling) {
				changeList.add(new PropertyChange<Article>(this, "smoothScrolling", _isSmoothscrolling, articleDescriptor.isSmoothscrolling, caller));
				_isSmoothscrolling = articleDescriptor.isSmoothscrolling;
			}
			// Objects.equals lets equality of the serializable dimension and version values follow
			// their own equals methods.
			if (articleDescriptor.dimensions != null && !Objects.equals(articleDescriptor.dimensions, _dimensions)) {
				changeList.add(new PropertyChange<Article>(this, "dimensions", _dimensions, articleDescriptor.dimensions, caller));
				_dimensions = articleDescriptor.dimensions;
			}
			if (articleDescriptor.formatVersion != null && !Objects.equals(articleDescriptor.formatVersion, _formatVersion)) {
				changeList.add(new PropertyChange<Article>(this, "formatVersion", _formatVersion, articleDescriptor.formatVersion, caller));
				_formatVersion = articleDescriptor.formatVersion;
			}
			if (articleDescriptor.layoutPolicy != null && articleDescriptor.layoutPolicy != _layoutPolicy) {
				changeList.add(new PropertyChange<Article>(this, "layoutPolicy", _layoutPolicy, articleDescriptor.layoutPolicy, caller));
				_layoutPolicy = articleDescriptor.layoutPolicy;
			}
			// List.equals compares the tiles element by element, so an equal new list is not
			// swapped in and reports no change.
			if (articleDescriptor.tiles != null && !articleDescriptor.tiles.equals(_tiles)) {
				changeList.add(new PropertyChange<Article>(this, "tiles", _tiles, articleDescriptor.tiles, caller));
				_tiles = articleDescriptor.tiles;
			}
			// These two format flags change without a PropertyChange, so listeners are never told
			// about them.
			if (articleDescriptor.isLegacyFolioFormat != null) {
				_isLegacyFolioFormat = articleDescriptor.isLegacyFolioFormat;
			}
			if (articleDescriptor.isServedFromPhoneGap != null) {
				_isServedFromPhoneGap = articleDescriptor.isServedFromPhoneGap;
			}
			// The descriptor can only move the flag from false to true; clearing it needs
			// setArticleAndOverlaysXmlParsed.
			if (PrimitiveUtils.safeAssign(articleDescriptor.isParsed) && !_isArticleAndOverlaysXmlParsed) {
				changeList.add(new PropertyChange<Article>(this, "isParsed", false, true, caller));
				_isArticleAndOverlaysXmlParsed = true;
			}

			if (articleDescriptor.links != null) {
				Map<String, LinkDescriptor> links = articleDescriptor.links;
				// An absent key leaves the stored href as it is, so a descriptor cannot clear a
				// link.
				if (links.containsKey("articleFolio")) {
					String newManifestHref = links.get("articleFolio").href;
					if (!newManifestHref.equals(_manifestHref)) {
						changeList.add(new PropertyChange<Article>(this, "manifestHref", _manifestHref, newManifestHref, caller));
						_manifestHref = newManifestHref;
					}
				}
				if (links.containsKey("productIds")) {
					String newProductIdsHref = links.get("productIds").href;
					if (!newProductIdsHref.equals(_productIdsHref)) {
						changeList.add(new PropertyChange<Article>(this, "productIdsHref", _productIdsHref, newProductIdsHref, caller));
						_productIdsHref = newProductIdsHref;
					}
				}
			}

			if (!changeList.isEmpty()) {
				// Any change at all marks the object as not persisted.
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
			// Dispatch happens after unlocking, so listeners never run under the write lock.
			if (changeList != null && !changeList.isEmpty() && !shouldDelaySignal) {
				_changedSignal.dispatch(changeList);
			}
		}

		// The same list is returned whether or not it was dispatched, so a caller that delayed the
		// signal can dispatch it itself.
		return changeList;
	}

	/**
	 * Marks Article.xml and its overlays as handled when there was nothing to parse, as for HTML
	 * articles.
	 */
	public void setArticleAndOverlaysXmlParsed(ModificationKey key, Object caller, boolean parsed) {
		// The key is checked before any lock is taken; a wrong key throws and changes nothing.
		if (!validateKey(key)) {
			throw new IllegalArgumentException(
					"You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<Article>> changeList = new ArrayList<PropertyChange<Article>>();
		_writeLock.lock();
		try {
			// Unlike updateWith, this can also set the flag back to false, which then makes
			// isParsed() false as well.
			if (_isArticleAndOverlaysXmlParsed != parsed) {
				changeList.add(new PropertyChange<Article>(this, "isParsed", _isArticleAndOverlaysXmlParsed, parsed, caller));
				_isArticleAndOverlaysXmlParsed = parsed;
			}
		} finally {
			_writeLock.unlock();
		}
		// Dispatched after unlocking and always at once, since this method has no option to delay
		// the signal.
		if (!changeList.isEmpty()) {
			_changedSignal.dispatch(changeList);
		}
	}

	/**
	 * Parsed once both the manifest and Article.xml with its overlays have been handled; a legacy
	 * Folio article has no manifest, only its Folio.xml.
	 */
	@Override
	public boolean isParsed() {
		_readLock.lock();
		try {
			// For example, a legacy Folio article whose Article.xml has been handled counts as
			// parsed even when the parent reports no parsed manifest. Any article whose
			// Article.xml flag is still false does not.
			return (super.isParsed() || _isLegacyFolioFormat) && _isArticleAndOverlaysXmlParsed;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Reuses a product ids refresh that is already running, else starts one.
	 */
	public RefreshProductIdsOperation refreshProductIds() {
		synchronized (_refreshProductIdsLock) {
			// A refresh already among this article's current operations is returned as is, so
			// concurrent callers share it.
			for (Operation<?> operation : getCurrentOperations().values()) {
				if (operation instanceof RefreshProductIdsOperation) {
					return (RefreshProductIdsOperation) operation;
				}
			}
			// The factory builds the operation for this article, and it runs on the shared
			// executor.
			RefreshProductIdsOperation operation = _operationFactory.createRefreshProductIdsOperation(this);
			try {
				operation.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
			}
			return operation;
		}
	}

	public boolean canPreview() {
		// The entitlement service decides preview rights, and the call is made without taking this
		// article's lock.
		return _entitlementService.canPreview(this);
	}

	public boolean hideFromBrowsePage() {
		_readLock.lock();
		try {
			return _hideFromBrowsePage;
		} finally {
			_readLock.unlock();
		}
	}

	public String getArticleText() {
		_readLock.lock();
		try {
			return _articleText;
		} finally {
			_readLock.unlock();
		}
	}

	public Dimension getDimensions() {
		_readLock.lock();
		try {
			return _dimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLayoutPolicy() {
		_readLock.lock();
		try {
			return _layoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Never null; empty until Article.xml has been parsed.
	 */
	public List<Tile> getTiles() {
		_readLock.lock();
		try {
			// Returns the held list itself, not a copy; a later updateWith swaps in a new list
			// rather than changing this one.
			return _tiles;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFitToScreen() {
		_readLock.lock();
		try {
			return _isFitToScreen;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSmoothscrolling() {
		_readLock.lock();
		try {
			return _isSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isMigrated() {
		_readLock.lock();
		try {
			return _isMigrated;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLegacyFolioFormat() {
		_readLock.lock();
		try {
			return _isLegacyFolioFormat;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isServedFromPhoneGap() {
		_readLock.lock();
		try {
			return _isServedFromPhoneGap;
		} finally {
			_readLock.unlock();
		}
	}

	public String getProductIdsHref() {
		_readLock.lock();
		try {
			return _productIdsHref;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public String toString() {
		return "[Article " + getId() + " -- " + this.hashCode() + "]";
	}

	@Override
	public List<DynamicContentSharedResource> getSharedResources() {
		// Synchronizing on the flag object makes a second caller wait until the first has finished
		// the query.
		synchronized (_haveLoadedSharedResources) {
			// getAndSet lets the query run at most once per instance.
			if (!_haveLoadedSharedResources.getAndSet(true)) {
				try {
					synchronized (ArticleSharedResource.DATABASE_LOCK) {
						// Loads the join rows whose dynamicContent column points at this article,
						// under the join table's own lock.
						_sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("dynamicContent", this).query());
					}
				} catch (SQLException e) {
					// After a failure the flag stays set, so the query is not retried for this
					// instance and the list keeps what it had.
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ArticleSharedResource from Database");
				}
			}
		}
		_readLock.lock();
		try {
			// The query runs outside the read lock, and the returned list is the held one, not a
			// copy.
			return _sharedResources;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		// Routes the parent's database work to the class-wide Article DAO.
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		// Lets the parent serialize database access for all Articles on one shared lock.
		return DATABASE_LOCK;
	}
}
