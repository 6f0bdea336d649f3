/*
 * Shows a card whose content element is a dynamic banner as an HTML web view inside the browse
 * view's recycler list. setCard swaps the banner and, when it changes, cancels the pending banner
 * download and releases the purge blocks held for the old banner and its shared resources. Once
 * attached, downloadAndDisplayDynamicBanner checks install and parse state and resolves the
 * installed shared resources. It then adds a web view, cached or new, or starts a download whose
 * completion handler re-enters the same method on the UI thread. Change signals on shared-resource
 * references start a re-download or rebuild the web view, and layout follows the distilled
 * template.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.OperationTaskType;
import com.bosch.kitchenexperience.droid.operation.download.DynamicBannerDownloadOperationCreator;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.operation.update.SharedResourceUpdateCheckOperationCreator;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.ViewUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class HtmlCardView extends CardView implements HasOnGestureListener {

	@Inject
	ArticleViewUtils _articleViewUtils;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	OperationManager _operationManager;

	@Inject
	PurgeManager _purgeManager;

	@Inject
	SharedResourceUtils _sharedResourceUtils;

	@Inject
	NetworkUtils _networkUtils;

	@Inject
	ViewUtils _viewUtils;

	@Inject
	OperationFactory _operationFactory;

	/**
	 * Owner of the web view cache used by addWebView and of the up-to-date check in
	 * downloadAndDisplayDynamicBanner.
	 */
	private BrowseView _browseView;

	/**
	 * Null whenever no banner is shown; setCard and the currentVersion branch of
	 * _referenceChangeHandler remove it from the view tree before nulling it.
	 */
	private HtmlCardWebView _webView;

	private OnGestureListener _gestureListener;

	private DynamicBanner _dynamicBanner;

	/**
	 * Stored even while no web view exists, so addWebView can replay onInView once one is added.
	 */
	private boolean _isOnFocus = false;

	private CollectionElement _collectionElement;

	/**
	 * Non-null marks a banner download in flight. setCard, downloadAndParseBanner and the
	 * completion handler read and clear it under this view's monitor.
	 */
	private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator;

	/**
	 * Null means not yet resolved, while an empty list is a valid resolved state. Both lists are
	 * set and cleared together, and clearSharedResources relies on that.
	 */
	private List<SharedResource> _sharedResources;
	private List<UnversionedReference<SharedResource>> _unversionedSharedResources;

	/**
	 * No super call here: only the web view child is placed, at the template's metadataGroup
	 * rectangle, and nothing is placed before the template is initialized.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (_distilledTemplate.initialized && _webView != null) {
			_webView.getView().layout(
					_distilledTemplate.metadataGroup.left,
					_distilledTemplate.metadataGroup.top,
					_distilledTemplate.metadataGroup.right,
					_distilledTemplate.metadataGroup.bottom);
		}
	}

	/**
	 * Once initialized, the template's width and height replace the parent's specs exactly. Before
	 * that, the view measures with the parent's specs and registers _cardRefresherHandler, so a
	 * relayout follows once distillation completes.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (_distilledTemplate.initialized) {
			updateTemplateProperties();
			super.onMeasure(
					MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));
		} else {
			_distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

	/**
	 * The comparison is by reference, so passing the same template object again does not reapply
	 * margins or colour.
	 */
	@Override
	public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
		if (distilledTemplate != _distilledTemplate) {
			_distilledTemplate = distilledTemplate;
			updateTemplateProperties();
		}
	}

	/**
	 * The cast holds because the constructor installs RecyclerView.LayoutParams. This runs again
	 * on every initialized measure, reapplying margins and background.
	 */
	private void updateTemplateProperties() {
		if (_distilledTemplate.initialized) {
			// Set the margin and background color on our container.
			RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
			lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop,
					_distilledTemplate.marginRight, _distilledTemplate.marginBottom);
			setLayoutParams(lp);
			setBackgroundColor(_distilledTemplate.backgroundColor);
		}
	}

	public HtmlCardView(BrowseView browseView) {
		super(browseView.getContext());
		_browseView = browseView;
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// RecyclerView params are required by the cast in updateTemplateProperties.
		setLayoutParams(new RecyclerView.LayoutParams(
				RecyclerView.LayoutParams.MATCH_PARENT,
				RecyclerView.LayoutParams.MATCH_PARENT));
		// A simple listener is used until something else replaces it, so getOnGestureListener
		// never returns null.
		_gestureListener = new OnGestureListener.SimpleOnGestureListener();
	}

	/**
	 * A content element that is not a DynamicBanner makes the cast throw ClassCastException.
	 */
	@Override
	public void setCard(Card card) {
		// Clean up any prior state.
		DynamicBanner previousDynamicBanner = _dynamicBanner;

		super.setCard(card);
		if (null != card) {
			_dynamicBanner = (DynamicBanner) card.getContentElement();
			_collectionElement = card.getCollectionElement();
			// The new banner is blocked before the old one is released, so when both are the same
			// object, the unregister step below is skipped and the block stays in place.
			_purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
		} else {
			_dynamicBanner = null;
			_collectionElement = null;
		}

		// If we are currently showing a webview, remove it.
		if (null != _webView) {
			// The web view is detached even when the banner is unchanged; the next attach reuses
			// it through the browse view cache or rebuilds it.
			removeAllViews();
			_webView = null;
		}

		// Clean up the previous card's state.
		if (null != previousDynamicBanner && previousDynamicBanner != _dynamicBanner) { // This is a card we finished showing.
			// This lock is needed because the download completion handler may read and clear the
			// same field on another thread.
			synchronized (this) {
				if (null != _dynamicBannerOperationCreator) {
					_operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
					_dynamicBannerOperationCreator.unregisterRemovedHandler();
					_dynamicBannerOperationCreator = null;
				}
			}
			_purgeManager.unregisterPurgeBlocker(previousDynamicBanner, this, false, true);
			clearSharedResources();
		}
	}

	/**
	 * The change handler is removed from every reference before the lists are nulled, so later
	 * signals no longer reach this view. Each resource's purge block for this view is then
	 * released.
	 */
	private void clearSharedResources() {
		if (_sharedResources != null) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Clearing cached version of shared resources.", hashCode());
			for (UnversionedReference<SharedResource> unversionedReference : _unversionedSharedResources) {
				unversionedReference.getChangedSignal().remove(_referenceChangeHandler);
			}
			_unversionedSharedResources = null;

			for (SharedResource sharedResource : _sharedResources) {
				_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
			}
			_sharedResources = null;
		}

	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	/**
	 * Only a real transition with a web view present reaches the lifecycle delegate. For example,
	 * setOnFocus(true) before any web view exists only stores true, and addWebView later calls
	 * onInView.
	 */
	public void setOnFocus(boolean isOnFocus) {
		if (_isOnFocus != isOnFocus && null != _webView) {
			if (isOnFocus) {
				_webView.getLifecycleDelegate().onInView();
				checkForUpdatesOnSharedResources();
			} else {
				_webView.getLifecycleDelegate().onExitInView();
			}
		}
		_isOnFocus = isOnFocus;
	}

	private void checkForUpdatesOnSharedResources() {
		// Both values are null after setCard(null), so focusing a cleared card only logs an error.
		if (null == _dynamicBanner || null == _collectionElement) {
			DpsLog.e(DpsLogCategory.CARD_VIEW, "Unable to check for shared resource updates. Banner or CollectionElement is null. banner=%s, collectionElement=%s", _dynamicBanner, _collectionElement);
			return;
		}

		List<DynamicContentSharedResource> contentSharedResources = _dynamicBanner.getSharedResources();
		// One SHARED_RESOURCE_UPDATE_CHECK is requested per shared resource listed on the banner,
		// keyed by its reference; any change this causes on a registered reference reaches
		// _referenceChangeHandler.
		for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
			UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Requesting shared resource update check for %s", hashCode(), reference.getEntityId());

			_operationManager.requestOperation(
					OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK,
					reference,
					new SharedResourceUpdateCheckOperationCreator(reference, _collectionElement.getCollection(), _operationFactory),
					false);
		}
	}

	/**
	 * This relies on _dynamicBanner and _collectionElement being set and on _sharedResources
	 * already being resolved by downloadAndDisplayDynamicBanner.
	 */
	private void addWebView() {
		Uri uri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);

		// The cache lookup uses the card and the current shared resources; on a miss, a new web
		// view is built and stored under the card.
		_webView = _browseView.getCachedWebview(_card, _sharedResources);
		if (null == _webView) {
			DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, _dynamicBanner, _sharedResources);
			_webView = new HtmlCardWebView(_collectionContext, contentContext, uri);

			_browseView.addCachedWebview(_card, _webView);
		} else {
			// A cached web view may still be a child of another HtmlCardView. Android rejects
			// adding a view that already has a parent, so that parent is emptied first.
			ViewParent parent = _webView.getView().getParent();
			if (parent instanceof HtmlCardView) {
				((HtmlCardView) parent).removeAllViews();
			}
		}

		View view = _webView.getView();
		// The size here only fills the card; onLayout sets the actual bounds from the template.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		_viewUtils.addView(this, view);

		_webView.loadContent();

		// This replays a focus that arrived before the web view existed.
		if (_isOnFocus) {
			_webView.getLifecycleDelegate().onInView();
		}
	}

	

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onAttachedToWindow()", hashCode());

		// Check to see if the webview exists and is up to date. If so, we can just display that instead of fully refreshing.
		downloadAndDisplayDynamicBanner(true);
	}

	private void downloadAndDisplayDynamicBanner(boolean allowSharedResourceUpdates) {
		// An existing web view that the browse view still judges current needs nothing further.
		if (null != _webView) {
			if (_browseView.isUpToDate(_webView, _card, _sharedResources)) {
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not null. No need to add the WebView.", hashCode());
				return;
			}
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not out of date. Need to update the WebView.", hashCode());
		}

		if (null == _card) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Card is null. Not showing DynamicBanner.", hashCode());
			return;
		}

		// A download can finish after the view has left the window; nothing is shown in that case.
		if (!_viewUtils.isAttachedToWindow(this)) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView is not attached. Returning.", hashCode());
			return;
		}

		boolean isInstalled = _dynamicBanner.isInstalled();
		boolean isParsed = _dynamicBanner.isParsed();
		if (isInstalled && isParsed) {
			ManifestJsonDescriptor manifestJson = _dynamicBanner.getManifestJson();
			// A banner can be installed and parsed yet lack a manifest; that case goes back
			// through the download path.
			if (null == manifestJson) {
				DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Must parse manifest json before getting list of shared resources.", hashCode());
				downloadAndParseBanner();
				return;
			}

			// Shared resources are resolved once per banner and kept until clearSharedResources
			// resets them.
			if (null == _sharedResources) {
				_sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifestJson, this, allowSharedResourceUpdates && _networkUtils.isOnline(), _purgeManager);
				// A null result means the resources are not all available, which again falls back
				// to downloading the banner.
				if (null == _sharedResources) {
					DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Shared resources were null. Shared resources must be non-null (including empty) before showing webview.", hashCode());
					downloadAndParseBanner();
					return;
				}

				// Register for changes on the shared resources. If anything happens, we'll want to clear them here and download them again so that we can pick the most recent shared resources.
				Collection<DynamicContentSharedResource> contentSharedResources = manifestJson.sharedResourcesMap.values();
				_unversionedSharedResources = new ArrayList<>();
				for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
					UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
					_unversionedSharedResources.add(reference);

					reference.getChangedSignal().add(_referenceChangeHandler);
				}
			}

			// setDownloadComplete(true) marks the card as finished only when a web view is
			// actually added here.
			if (null == _webView) {
				DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Showing dynamic banner: %s", hashCode(), _dynamicBanner.getName());
				addWebView();
				setDownloadComplete(true);
			}
		} else {
			// It's not installed or parsed. Download and parse it to get the latest version, then try to add the web view.
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Download needed. installed=%b, parsed=%b.", hashCode(), isInstalled, isParsed);
			downloadAndParseBanner();
		}
	}

	/**
	 * Only one download runs at a time: calls while a creator exists return at once, so repeated
	 * tryAutoUpdate signals start a single download. The creator serves as both the operation key
	 * and its creator.
	 */
	private synchronized void downloadAndParseBanner() {
		if (null != _dynamicBannerOperationCreator) {
			DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation creator was not null. Not re-downloading.", hashCode());
			return;
		}
		_dynamicBannerOperationCreator = new DynamicBannerDownloadOperationCreator(
				_collectionElement.getCollection(),
				_collectionElement,
				_dynamicBanner,
				new Signal.Handler<Operation>() {
					@Override
					public void onDispatch(Operation operation) {
						DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Finished DynamicBanner download operation.", HtmlCardView.this.hashCode());

						synchronized (HtmlCardView.this) {
							// Comparing handler identity drops callbacks from a creator that was
							// replaced. For example, setCard cancels creator A and nulls the
							// field, then a later download creates B; when A's late callback
							// arrives, B's handler is not this one, so it returns.
							if (null == _dynamicBannerOperationCreator || _dynamicBannerOperationCreator.getRemovedHandler() != this) {
								DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation dispatched for the wrong download (%s)", HtmlCardView.this.hashCode(), _dynamicBannerOperationCreator);
								return;
							}
							_dynamicBannerOperationCreator.unregisterRemovedHandler();
							_dynamicBannerOperationCreator = null;
						}

						// The card is marked complete even when the download fails; only a
						// COMPLETED state re-enters display, on the UI thread and with updates
						// disabled.
						setDownloadComplete(true);

						if (operation.getState() == OperationState.COMPLETED) {
							_threadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									downloadAndDisplayDynamicBanner(false);
								}
							});
						}
					}
				},
				_operationFactory);

		_operationManager.requestOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator, _dynamicBannerOperationCreator, false);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onDetachedFromWindow()", hashCode());

		// Detaching forgets the creator, so the next attach can start a fresh download.
		_operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
		_dynamicBannerOperationCreator = null;
	}

	private final Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {

		@Override
		public void onDispatch(Void data) {
			// post queues requestLayout on the view's UI thread, whichever thread dispatches the
			// distillation signal.
			post(new Runnable() {

				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	};

	private final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> _referenceChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {

		@Override
		public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> data) {
			// tryAutoUpdate set to true starts a banner download. A change of currentVersion tears
			// down the shown web view and redisplays it, and the non-installed case returns from
			// the whole dispatch, skipping later changes in the list.
			for (PropertyChange<UnversionedReference<SharedResource>> change : data) {
				if ("tryAutoUpdate".equals(change.getPropertyName()) && (Boolean) change.getNewValue()) {
					DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update is available for our banner. Downloading new version.", HtmlCardView.this.hashCode());

					downloadAndParseBanner();
				} else if ("currentVersion".equals(change.getPropertyName())) {
					DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update was downloaded for our banner. Unloading view to display new version.", HtmlCardView.this.hashCode());

					if (!((SharedResource) change.getNewValue()).isInstalled()) {
						DpsLog.e(DpsLogCategory.CARD_VIEW, "[%x] New version of the banner's shared resource is not installed. This should not happen.", HtmlCardView.this.hashCode());
						return;
					}

					_threadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (null != _webView) {
								DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] We're displaying an old version of the banner. Removing view so that we can show the new version.", HtmlCardView.this.hashCode());
								removeAllViews();
								_webView = null;
							}

							// Clearing the shared resources forces downloadAndDisplayDynamicBanner
							// to resolve them again and so pick up the newly installed version.
							clearSharedResources();
							downloadAndDisplayDynamicBanner(false);
						}
					});
				}
			}
		}
	};

	
}
