/*
 * Models a banner entity stored through ORMLite, with its ad type, ad category, tap action and web
 * link URL. The constructor fills these from a descriptor, and updateWith merges later descriptors
 * under the write lock. It collects each change as a PropertyChange and dispatches them once after
 * unlocking, unless the caller delays the signal. Getters read under the read lock, and
 * isFunctional combines shell state, tap action and URL to tell whether the banner can be used.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.BannerDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParserException;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A static banner card: an image and, for a web link, the page a tap opens.
 */
@DatabaseTable
public class Banner extends ContentElement<Banner> {

	/**
	 * What a tap on the banner does.
	 */
	public enum TapAction {
		WEB_LINK,
		NONE;

		/**
		 * The delivery service's "webLink" (in any case) is WEB_LINK; anything else is NONE.
		 */
		static TapAction parse(String tapAction) {
			// For example, "WebLink" becomes WEB_LINK, while null or "none" becomes NONE, since
			// equalsIgnoreCase returns false for a null argument.
			return "webLink".equalsIgnoreCase(tapAction) ? WEB_LINK : NONE;
		}
	}

	/**
	 * Shared by all Banner instances; it stays null until getDao() first runs.
	 */
	static Dao<Banner, String> _dao = null;

	/**
	 * The DAO is created on first use and reused afterwards. This needs _persistenceManager to
	 * have been statically injected first.
	 */
	public static Dao<Banner, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Banner.class, "Banner");
		}
		return _dao;
	}

	/**
	 * Shared by every Banner and returned by getDatabaseLock().
	 */
	public static final Object DATABASE_LOCK = new Object();

	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Injected per instance and used only by jsonToDescriptor.
	 */
	@Inject
	EntityDeliveryServiceParser _entityParser;

	/**
	 * Ad type and category are stored and kept current by updateWith, but this class has no
	 * getters for them.
	 */
	@DatabaseField(columnName = "adType")
	private String _adType;

	@DatabaseField(columnName = "adCategory")
	private String _adCategory;

	/**
	 * Stays NONE unless a descriptor carries a web link action.
	 */
	@DatabaseField(columnName = "tapAction")
	private TapAction _tapAction = TapAction.NONE;

	/**
	 * From the descriptor's "webLink" link.
	 */
	@DatabaseField(columnName = "webLinkUrl")
	private String _webLinkUrl;

	/**
	 * No-argument constructor used by dependency injection, which injects fields after
	 * construction. ORMLite also needs one to load rows.
	 */
	Banner() {
	}

	public Banner(BannerDescriptor bannerDescriptor) {
		super(bannerDescriptor);
		_adType = bannerDescriptor.adType;
		_adCategory = bannerDescriptor.adCategory;
		// A missing tap action parses to NONE, so the field is never null.
		_tapAction = TapAction.parse(bannerDescriptor.tapAction);
		// The URL stays null when the descriptor has no webLink link; isFunctional then rejects a
		// WEB_LINK banner.
		if (bannerDescriptor.links != null && bannerDescriptor.links.containsKey("webLink")) {
			_webLinkUrl = bannerDescriptor.links.get("webLink").href;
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
			objectCache.silentPut(Banner.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Banner to the ModelObjectCache");
		}
	}

	@Override
	public String getType() {
		return "Banner";
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseBanner(json);
	}

	@Override
	public List<PropertyChange<Banner>> updateWith(
			ModificationKey source, Object caller, EntityDescriptor desc, boolean shouldDelaySignal) {
		// Rejected before the lock is taken, so nothing changes.
		if (!(desc instanceof BannerDescriptor)) {
			throw new IllegalArgumentException("You must provide a BannerDescriptor to update a Banner");
		}
		BannerDescriptor bannerDescriptor = (BannerDescriptor) desc;
		List<PropertyChange<Banner>> changeList = null;
		_writeLock.lock();
		try {
			// Passing true stops the parent from dispatching a signal. Its changes land in
			// changeList and are dispatched once, below.
			changeList = super.updateWith(source, caller, desc, true);
			// Null descriptor values leave fields untouched; only a differing non-null value adds
			// a change.
			if (bannerDescriptor.adType != null && !bannerDescriptor.adType.equals(_adType)) {
				changeList.add(new PropertyChange<Banner>(this, "adType", _adType, bannerDescriptor.adType, caller));
				_adType = bannerDescriptor.adType;
			}
			if (bannerDescriptor.adCategory != null && !bannerDescriptor.adCategory.equals(_adCategory)) {
				changeList.add(new PropertyChange<Banner>(this, "adCategory", _adCategory, bannerDescriptor.adCategory, caller));
				_adCategory = bannerDescriptor.adCategory;
			}
			// An unrecognised action string parses to NONE, so it can turn a WEB_LINK banner back
			// to NONE.
			if (bannerDescriptor.tapAction != null) {
				TapAction tapAction = TapAction.parse(bannerDescriptor.tapAction);
				if (tapAction != _tapAction) {
					changeList.add(new PropertyChange<Banner>(this, "tapAction", _tapAction, tapAction, caller));
					_tapAction = tapAction;
				}
			}
			if (bannerDescriptor.links != null) {
				Map<String, LinkDescriptor> links = bannerDescriptor.links;
				// An absent webLink key keeps the old URL, so a descriptor cannot clear it.
				if (links.containsKey("webLink")) {
					String webLinkUrl = links.get("webLink").href;
					if (!webLinkUrl.equals(_webLinkUrl)) {
						changeList.add(new PropertyChange<Banner>(this, "webLinkUrl", _webLinkUrl, webLinkUrl, caller));
						_webLinkUrl = webLinkUrl;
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

		// Returned even when dispatch was delayed, so the caller can dispatch the changes later.
		return changeList;
	}

	public TapAction getTapAction() {
		_readLock.lock();
		try {
			return _tapAction;
		} finally {
			_readLock.unlock();
		}
	}

	public String getWebLinkUrl() {
		_readLock.lock();
		try {
			return _webLinkUrl;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * A banner can be shown once it is no shell, and a web link banner once it has its URL.
	 */
	public boolean isFunctional() {
		_readLock.lock();
		try {
			// For example, a WEB_LINK banner with no URL yet is not functional, while a NONE
			// banner only needs to be no shell.
			return !isShell() && (_tapAction != TapAction.WEB_LINK || _webLinkUrl != null);
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	public String toString() {
		return "[Banner " + getId() + " -- " + this.hashCode() + "]";
	}

	@Override
	protected Dao<Banner, String> getInternalDao() throws SQLException {
		// Routes the parent's database work to the class-wide Banner DAO.
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}
}
