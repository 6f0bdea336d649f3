/*
 * Drives one article page in a collection view, choosing between a splash screen, a paywall and a
 * content controller that renders the article. The constructor injects dependencies, subscribes to
 * article, authentication and entitlement signals, decides whether an update is needed and makes a
 * first display attempt. updateArticleDisplay runs only on the main thread and does one of three
 * things: starts an update operation, shows the paywall, or builds the content controller once the
 * article is installed and parsed. When it cannot build the controller, it starts a download.
 * Operation and signal handlers can run on other threads; they record results under the lock on
 * this instance and post _updateArticleContentRunnable to retry on the UI thread. The article and
 * its shared resources are registered as purge blockers for as long as the controller lives, and
 * unloadController releases them and unsubscribes every handler.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.ARTICLE_CONTROLLER;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.ARTICLE_UPDATE;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.CONTENT_PROCESSING;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.PERFORMANCE;
import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.VIEW_CONTROLLER;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.view.ArticleView;
import com.bosch.kitchenexperience.droid.collectionview.view.EntityView;
import com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.vo.ManifestJsonDescriptor;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationBucket;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationList;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal.Handler;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PerformanceLogger;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * An AbstractEntityViewController for Article objects.
 */
public class ArticleViewController extends AbstractEntityViewController {
	/****************************************************************
	 * private static variables
	 ****************************************************************/
	private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap = new HashMap<OperationState, String>();
	static {
		// Runs at class load, so the application context must already exist. ACTIVE and COMPLETED
		// share the "downloading" text, PAUSED gets its own text, and no other state has an entry.
		Resources res = MainApplication.getAppContext().getResources();
		String downloadingText = res.getString(R.string.downloading);
		_splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloadingText);
		_splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloadingText);
		_splashScreenDownloadingTextMap.put(OperationState.PAUSED, res.getString(R.string.download_paused));
	}

	/****************************************************************
	 * dependency injected members
	 ****************************************************************/
	@Inject ViewControllerFactory _controllerFactory;
	/**
	 * These fields stay null until the constructor injects this instance through the application
	 * graph.
	 */
	@Inject MemoryManager _memoryManager;
	@Inject PurgeManager _purgeManager;
	@Inject PeekabooManager _peekabooManager;
	@Inject OperationFactory _operationFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject EntitlementService _entitlementService;
	@Inject CollectionEvents _collectionEvents;
	@Inject SharedResourceUtils _sharedResourceUtils;

	/****************************************************************
	 * private members
	 ****************************************************************/
	private final ArticleView _articleView;
	/**
	 * Null means not yet resolved, and sideloaded articles get an empty list. Each entry is
	 * registered as a purge blocker, and all access goes through the lock on this instance.
	 */
	private List<SharedResource> _sharedResources = null;
	private final Article _article;
	/**
	 * Stays null until the article is installed and parsed. Most overrides below forward to it
	 * only when it is set.
	 */
	private AbstractArticleContentViewController _contentController = null;
	/**
	 * Overwritten by the constructor, so the sentinel is never read in practice.
	 */
	private int _distanceFromFocusElement = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;
	/**
	 * Non-null only while an update is in flight or until its removal handler sees it done. This
	 * keeps a second update from starting.
	 */
	private OperationList _articleUpdateOperation = null;
	/**
	 * Guarded by the lock on this instance and cleared by the removal handler once the operation
	 * is done, which allows at most one download request at a time.
	 */
	private OperationBucket _downloadAndParseOperation = null;
	/**
	 * Volatile because signal handlers on other threads write it and updateArticleDisplay reads it
	 * on the main thread. The constructor replaces the initial value.
	 */
	private volatile boolean _needsArticleUpdate = true;

	/****************************************************************
	 * private methods / event handlers
	 ****************************************************************/
	private final Runnable _updateArticleContentRunnable = new Runnable() {
		@Override
		public void run() {
			// updateArticleDisplay returns true only when it just created a content controller,
			// which changes the memory footprint of the lifecycle windows.
			if (updateArticleDisplay()) {
				_memoryManager.onLifecycleWindowsInvalidated();
			}
		}
	};

	private final Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Handler<Operation<OperationProgress>>(){
		@Override
		public void onDispatch(final Operation<OperationProgress> operation) {
			OperationState state = operation.getState();
			if (state == OperationState.COMPLETED) {
				DpsLog.d(ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());

				// Clearing the flag before posting makes the retry take the display branch, unless
				// the article is still a shell.
				_needsArticleUpdate = false;
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
			}
			else if (state == OperationState.FAILED) {
				// Failures only go to the splash screen if one exists, and nothing is retried
				// automatically.
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getSplashScreenView() != null) {
							getSplashScreenView().setThrowable(operation.getThrowable());
						}
					}
				});
			}
			// Detaches only once the operation reports done, so a removal signal for an unfinished
			// operation keeps the reference.
			synchronized(ArticleViewController.this) {
				if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
					_articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
					_articleUpdateOperation = null;
				}
			}
		}
	};

	private final Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Handler<Operation<OperationProgress>>(){
		@Override
		public void onDispatch(final Operation<OperationProgress> operation) {
			boolean finished = false;
			OperationState state = operation.getState();
			if (state == OperationState.COMPLETED) {
				DpsLog.i(PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
				DpsLog.d(CONTENT_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());

				if (MainApplication.isPerformance()) {
					PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD",
							"Article download for " + DpsLog.getName(_article)
							+ PerformanceLogger.ENTITY_ID + _article.getEntityId());
				}
				// A destroyed controller skips installing resources and redisplaying, but still
				// detaches below.
				if (!_isDestroyed) {

					synchronized(ArticleViewController.this) {
						// Only the first completion fills the list. Registering each resource as a
						// purge blocker keeps it from being purged until unloadController releases
						// it.
						if (_sharedResources == null) {
							_sharedResources = new ArrayList<SharedResource>();
							// Relies on the download manager having returned this bucket type, and
							// the cast throws otherwise.
							Map<String, SharedResource> sharedResources = ((DynamicContentDownloadAndParseOperationBucket)operation).getSharedResources();
							for (SharedResource sharedResource : sharedResources.values()) {
								_sharedResources.add(sharedResource);
								_purgeManager.registerPurgeBlocker(sharedResource, ArticleViewController.this, false);
							}
						} else {
							DpsLog.d(ARTICLE_CONTROLLER, "Shared resources were not null for article \"%s\"",
									_article.getId());
						}
					}

					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
				}
			}
			else if (state == OperationState.FAILED) {
				DpsLog.i(PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));

				if (MainApplication.isPerformance()) {
					PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD",
							"Article download for " + DpsLog.getName(_article)
							+ PerformanceLogger.ENTITY_ID + _article.getEntityId());
				}
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getSplashScreenView() != null) {
							getSplashScreenView().setThrowable(operation.getThrowable());
						}
					}
				});
			}
			synchronized(ArticleViewController.this) {
				if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone()) {
					finished = true;
					_downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
					_downloadAndParseOperation = null;
				}
			}
			// onFinishedDownloading is called outside the lock, and only when this call is the one
			// that detached the operation.
			if (finished) {
				onFinishedDownloading();
			}
		}
	};

	private final Handler<Boolean> _articleContentReadyToDisplayHandler = new Handler<Boolean>(){
		@Override
		public void onDispatch(final Boolean isReady) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Without a splash screen nothing covers the content, so the page is marked
					// ready even when isReady is false.
					if (isReady || getSplashScreenView() == null) {
						getCollectionElement().setReady(true);
						DpsLog.i(PERFORMANCE, "Article Rendered: %s",_article.getTitle());

						if (MainApplication.isPerformance()) {
							PerformanceLogger.timeStamp("ARTICLE_RENDER",
									"Render of " + DpsLog.getName(_article)
									+ PerformanceLogger.ENTITY_ID + _article.getEntityId());
						}
						hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
						_collectionContext.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
						// Removing itself makes the ready path run at most once per content
						// controller.
						_contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
						onFinishedLoading();
					}
				}
			});
		}
	};

	private final Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Handler<List<PropertyChange<Article>>> () {
		@Override
		public void onDispatch(final List<PropertyChange<Article>> changes) {

			for (PropertyChange<Article> change : changes) {
				// Only an accessState change matters here, because it can flip between paywall and
				// content.
				if ("accessState".equals(change.getPropertyName())) {
					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
				}
			}
		}
	};

	private final Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Handler<List<PropertyChange<AuthenticationModel>>> () {
		@Override
		public void onDispatch(final List<PropertyChange<AuthenticationModel>> data) {
			for (final PropertyChange<AuthenticationModel> change : data) {

				if ("isSignedIn".equals(change.getPropertyName())) {
					_collectionEvents.updateMetrics(_collectionContext.getCollection());
					// Signing in while the article is not free forces an update to fetch content
					// the user may now be entitled to. Any sign-in change still refreshes metrics.
					if (_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE) {
						_needsArticleUpdate = true;
						_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
					}
				} else if ("hasAuthentication".equals(change.getPropertyName())) {
					_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
				}
			}

		}
	};

	private final Handler<List<String>> _entitlementsChangedHandler = new Handler<List<String>> () {
		@Override
		public void onDispatch(final List<String> data) {
			// The copy keeps addAll from changing the article's own list. For example, data ["p1"]
			// with article ["p2"] and collection ["p1"] is not disjoint, so an update is queued.
			List<String> productIds = new ArrayList<String>(_article.getProductIds());
			productIds.addAll(_collectionElement.getCollection().getProductIds());
			if (!Collections.disjoint(data, productIds)) {
				_needsArticleUpdate = true;
				_collectionEvents.updateMetrics(_collectionContext.getCollection());
				_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
			}
		}
	};

	private final Handler<Boolean> _previewsDepletedHandler = new Handler<Boolean>() {

		@Override
		public void onDispatch(final Boolean previewsDepleted) {
			_threadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (previewsDepleted) {
						// Acts only when previews are depleted and this article can no longer be
						// previewed. It stops any download, removes the content view, clears the
						// ready flag and drops the controller.
						if (!_article.canPreview()) {
							cancelDownloadAndParse();
							if (_contentController != null) {
								//remove this view's _contentController's view from the ArticleView
								View contentView = _contentController.getView();
								_articleView.removeView(contentView);
								_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
								if (_collectionElement != null) {
									_collectionElement.setReady(false);
								}
								_contentController.unloadController();
								_contentController = null;
								// The content controller is gone, so the memory manager must
								// recompute its windows.
								_memoryManager.onLifecycleWindowsInvalidated();
							}
						}
					}
				}
			});
		}
	};

	/****************************************************************
	 * constructor / initialization
	 ****************************************************************/
	ArticleViewController(final CollectionContext collectionContext, final CollectionElement rootElement, final Article article,
							final int distanceFromFocusElement, final int viewableElementIndex, final boolean visibleToUser,
							final boolean preventLoadingContent, final ViewFactory viewFactory, final BackgroundExecutor executor,
							final ThreadUtils threadUtils, final DeviceUtils deviceUtils, final SignalFactory signalFactory,
							final ArticleViewUtils articleViewUtils) {
		// super runs before the null check, so the base class also receives rootElement before it
		// is validated.
		super(collectionContext, rootElement, article, distanceFromFocusElement, viewableElementIndex, preventLoadingContent, viewFactory,
				executor, threadUtils, deviceUtils, signalFactory);

		if (rootElement == null) {
			throw new IllegalArgumentException("Article must not be null");
		}
		// Must come before the lines below, which use _purgeManager, _entitlementService and the
		// other injected fields.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_distanceFromFocusElement = distanceFromFocusElement;
		_visibleToUser = visibleToUser;
		//Create a view to contain the article content.
		_articleView = _viewFactory.createArticleView(_collectionContext.getActivity());
		// Keeps the article from being purged while this controller exists, and unloadController
		// undoes it.
		_purgeManager.registerPurgeBlocker(_article, this, false);
		_article.getChangedSignal().add(_articleChangeHandler);
		_authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
		// _collectionElement is set by the superclass constructor.
		_needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());
		_entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
		_entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

		// Makes the constructor itself main-thread only, because updateArticleDisplay throws on
		// any other thread.
		updateArticleDisplay();
	}

	/****************************************************************
	 * overrides of AbstractEntityViewController
	 ****************************************************************/
	@Override
	public void setMaxDimensions(final Dimension maxDimension, final int viewableElementIndex) {
		super.setMaxDimensions(maxDimension, viewableElementIndex);

		if (_contentController != null) {
			// _maxDimension was just stored by super, so the content controller receives the
			// updated value.
			_contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
		}
	}

	/**
	 * Returns true only when this call created the content controller. It does nothing once a
	 * controller exists or after destruction, and every other outcome shows a splash screen or
	 * paywall or starts an operation.
	 */
	boolean updateArticleDisplay() {
		boolean online;
		boolean displayArticle = false;
		if (!_threadUtils.isMainThread()) {
			throw new CalledFromWrongThreadException("Must update display on main thread");
		}
		if (_contentController == null && !_isDestroyed) {
			online = _networkUtils.isOnline();
			// A shell article always needs an update. Otherwise an update runs only when flagged
			// and online, so offline users fall through to whatever is cached.
			if (_article.isShell() || (_needsArticleUpdate && online)) {
				if (_articleUpdateOperation == null) {
					showSplashScreen(true);
					_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
					_articleUpdateOperation = _operationFactory.createDynamicContentUpdateOperationList(_article, _collectionElement.getCollection());
					if (getSplashScreenView() != null) {
						getSplashScreenView().setOperation(_articleUpdateOperation, null);
					}
					// The handler is attached before start, so completion cannot be missed.
					_articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);
					try {
						_articleUpdateOperation.start(_backgroundExecutor);
					} catch (Operation.DoubleStartException e) {
						// A double start is only logged, and the operation stays referenced.
						DpsLog.wtf(ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
					}
				}
			}
			else {
				AccessState accessState = _article.getAccessState();
				// Entitlement checks receive true when offline. The paywall shows only when
				// neither collection nor article is entitled and the article is PROTECTED or
				// METERED with no previews left. For example, a METERED article whose canPreview
				// is true falls through to content.
				boolean userNotEntitledToDynamicContent = (!(_collectionElement.getCollection().isEntitled(!_networkUtils.isOnline()))
															&& !_article.isEntitled(!_networkUtils.isOnline()));
				if (userNotEntitledToDynamicContent
						&& (accessState == AccessState.PROTECTED || (accessState == AccessState.METERED && !_article.canPreview()))) {
					showPaywall();
					_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
				} else {
					hidePaywall();
					boolean articleInstalled = false;

					boolean readyToShowController = false;
					ManifestJsonDescriptor manifestJson = _article.getManifestJson();

					articleInstalled = _article.isInstalled()
							&& _article.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
					// Content can be shown only when the article and its shared-resource objects
					// are installed, a manifest exists or the article is sideloaded, and parsing
					// is done.
					readyToShowController = articleInstalled && (manifestJson != null || _article.isSideloaded()) && _article.isParsed();
					if (readyToShowController && !_preventContentLoading) {

						// Locked because the download handler may fill _sharedResources on another
						// thread.
						synchronized (this) {
							if (_sharedResources == null) {
								if (_article.isSideloaded()) {
									_sharedResources = new ArrayList<SharedResource>();
								} else {
									_sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifestJson, this, online,
											_purgeManager);

									// Null means some shared resources are not installed, so the
									// article is treated as not installed and a download starts
									// below.
									if (_sharedResources == null) {
										readyToShowController = false;
										articleInstalled = false;
									}
								}
							}
						}
						if (readyToShowController) {
							DynamicContentContext recommendationContext = new DynamicContentContext(_collectionElement, _article, _sharedResources);
							_contentController = _controllerFactory.createArticleContentViewController(_collectionContext, recommendationContext,
									_distanceFromFocusElement, _visibleToUser);
							if (_contentController instanceof HtmlArticleContentViewController) {
								showSplashScreen(false);
							}
							_contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
							// Handle the case where the content controller is already ready to display
							_articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());

							_contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());
							_articleView.addView(_contentController.getView(), 0);
							// Posting delays the layout signal until after the content view has
							// been added in this pass.
							_threadUtils.postOnUiThread(new Runnable() {
								@Override
								public void run() {
									_finishedLayoutSignal.dispatch(ArticleViewController.this);
								}
							}, 0L, true);
							displayArticle = true;
						}
					}
					// When content loading is prevented and the article is ready, neither branch
					// runs and nothing is shown. When installed but unparsed, no splash screen is
					// forced before downloading.
					if (!readyToShowController) {
						if (!articleInstalled) {
							showSplashScreen(true);
						}
						downloadAndParseArticle();
					}
				}
			}
		}
		return displayArticle;
	}

	private void downloadAndParseArticle() {
		// Does nothing while content loading is prevented. The performance timestamp starts even
		// when a request is already pending.
		if (!_preventContentLoading) {
			DpsLog.i(PERFORMANCE, "Article download started: %s",DpsLog.getName(_article));
			if (MainApplication.isPerformance()) {
				PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD",
						"Article download for " + DpsLog.getName(_article)
						+ PerformanceLogger.ENTITY_ID + _article.getEntityId());
			}
			synchronized(ArticleViewController.this) {
				if (_downloadAndParseOperation == null) {
					// Only one request is made, and it is tied to this element's viewable index
					// for prioritisation by the download manager.
					_downloadAndParseOperation = ((OperationBucket)_collectionContext.getCollectionDownloadManager().requestArticleDownload(_collectionContext.getCollection(), _collectionElement, _article, getViewableElementIndex(), false));
					_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
					if (getSplashScreenView() != null) {
						getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
					}
					_downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
					// Calling the handler right after attaching covers an operation that finished
					// before the handler was added. For an unfinished operation the call changes
					// nothing.
					_downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation); // In case the operation fires its removal signal before we have the chance to add the handler
				}
			}
		}
	}

	private void cancelDownloadAndParse() {
		synchronized (this) {
			if (_downloadAndParseOperation != null) {
				// The handler is detached first so that a late completion cannot install
				// resources. The request is cancelled only if it is still running.
				_downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
				if (!_downloadAndParseOperation.isDone()) {
					_collectionContext.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
				}
				_downloadAndParseOperation = null;
			}
		}
	}

	@Override
	public void unloadController() {
		// Unsubscribing every handler keeps signals from reaching the controller after unload.
		// Shared resources are released last, under the same lock used to fill them.
		super.unloadController();
		_article.getChangedSignal().remove(_articleChangeHandler);
		_authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
		_entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
		_entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
		_collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
		cancelDownloadAndParse();
		if (_contentController != null) {
			_contentController.unloadController();
		}
		_purgeManager.unregisterPurgeBlocker(_article, this, false, true);
		synchronized(this) {
			if (_sharedResources != null) {
				for (SharedResource sharedResource : _sharedResources) {
					_purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
				}
				_sharedResources = null;
			}
		}
	}

	@Override
	void setDistanceFromFocusCollectionElement(final int distanceFromFocusElement, final boolean visibleToUser) {
		super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);

		_distanceFromFocusElement = distanceFromFocusElement;
		_visibleToUser = visibleToUser;
		if (_contentController != null) {
			_contentController.setDistanceFromFocusArticle(distanceFromFocusElement, visibleToUser);
		} else {
			// Without a content controller, a move toward focus may now justify loading, so
			// display is retried.
			_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
		}
	}

	@Override
	public void setFragmentAdded(boolean isFragmentAttached) {
		super.setFragmentAdded(isFragmentAttached);
		if (_contentController != null) {
			_contentController.setFragmentAdded(isFragmentAttached);
		}
	}

	@Override
	void updateFlattenedArticlePosition(int distanceFromCurrentEntity) {
		// A horizontal article that is not current is positioned at its last page when it lies
		// before the current entity (negative distance) and at its first page when it lies after.
		// For example, -1 gives LAST.
		if (distanceFromCurrentEntity != 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
			NavigationController navController = _collectionContext.getNavigationController();
			NavigationController.ArticleBoundary boundary = (distanceFromCurrentEntity < 0) ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST;
			navController.setArticlePosition(_collectionElement, boundary);
		}
	}

	@Override
	void setImmediateVisibility(final boolean visibileToUser) {
		super.setImmediateVisibility(visibileToUser);

		// Forwards only real changes, so repeated calls with the same value are ignored.
		if (_visibleToUser != visibileToUser) {
			_visibleToUser = visibileToUser;
			if (_contentController != null) {
				_contentController.setImmediateVisibility(visibileToUser);
			}
		}
	}

	@Override
	void onLifecycleUpdateStarting() {
		if (_contentController != null) {
			_contentController.onLifecycleUpdateStarting();
		}
	}

	@Override
	void updateWindowSize(final WindowSize maxSize) {
		if (_contentController == null) {
			// A page without content still takes one vertical slice of the window.
			maxSize.consumeVerticalSlice();
		}
		else {
			_contentController.updateWindowSize(maxSize);
		}
	}

	@Override
	boolean addMemoryEstimate(final WindowLocation windowLocation) {
		// Returns true when there is no content controller, and otherwise returns the content
		// controller's answer.
		return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
	}

	@Override
	void setContentLifecycle(final WindowLocation windowLocation, final IContentLifecycle.LifecycleState state) {
		if (_contentController != null) {
			_contentController.setContentLifecycle(windowLocation, state);
		}
	}

	@Override
	boolean hasFinishedDownloading() {
		// "Downloaded" here means a content controller exists, not only that the files are
		// present.
		return _contentController != null;
	}

	@Override
	boolean hasFinishedLoading() {
		// The ready flag is set by the ready-to-display handler and cleared when previews are
		// depleted.
		return _collectionElement != null && _collectionElement.isReady();
	}

	@Override
	void setPreventContentLoading(final boolean preventContentLoading) {
		// Computed before super overwrites the field. A reload happens only on a change from
		// prevented to allowed.
		boolean shouldReload = _preventContentLoading && !preventContentLoading;
		super.setPreventContentLoading(preventContentLoading);
		// Reconstruct window in case we need to load the window now
		if (shouldReload) {
			_threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
		}
	}

	/****************************************************************
	 * overrides of AbstractEntityViewController
	 ****************************************************************/
	@Override
	protected String getSplashScreenTitle() {
		return _article.getTitle();
	}
	@Override
	protected String getPaywallTitle() {
		return _article.getTitle();
	}
	@Override
	protected String getAuthor() {
		return _article.getAuthor();
	}
	@Override
	public void setArticleScaleToDefault() {
		if (_contentController != null) {
			_contentController.setContentScaleToDefault();
		}
	}

	/****************************************************************
	 * view and instance state overrides
	 ****************************************************************/
	@Override
	public EntityView getView() {
		return _articleView;
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		if (_contentController != null) {
			// super may return null, so a bundle is created only when there is content-controller
			// state to store under the key read back in onRestoreInstanceState.
			if (state == null) {
				state = new Bundle();
			}
			state.putBundle("content_controller_state", _contentController.onSaveInstanceState());
		}
		DpsLog.d(VIEW_CONTROLLER, "ArticleViewController(%x).onSaveInstanceState(%x)", this.hashCode(), (state != null ? state.hashCode() : 0));
		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DpsLog.d(VIEW_CONTROLLER, "ArticleViewController(%x).onRestoreInstanceState(%x)", this.hashCode(), (savedInstanceState != null ? savedInstanceState.hashCode() : 0));
		// Nested state is forwarded only if the content controller already exists, and is dropped
		// otherwise.
		if (_contentController != null && savedInstanceState != null) {
			_contentController.onRestoreInstanceState(savedInstanceState.getBundle("content_controller_state"));
		}
	}
}
