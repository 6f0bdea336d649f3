package com.bosch.kitchenexperience.droid;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsAppEvents;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.BannerEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.OverlayTracker;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.analytics.VideoOverlayTracker;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.DynamicContentManifestXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.FolioXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonParser;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader;
import com.bosch.kitchenexperience.droid.auth.AuthProgressDialogFactory;
import com.bosch.kitchenexperience.droid.auth.AuthenticationHandler;
import com.bosch.kitchenexperience.droid.auth.AuthenticationHandlerFactory;
import com.bosch.kitchenexperience.droid.auth.AuthenticationProvider;
import com.bosch.kitchenexperience.droid.auth.NativeAuthenticationFragment;
import com.bosch.kitchenexperience.droid.auth.WebViewAuthenticationFragment;
import com.bosch.kitchenexperience.droid.browseview.view.BrowseView;
import com.bosch.kitchenexperience.droid.browseview.view.HtmlCardView;
import com.bosch.kitchenexperience.droid.browseview.view.HtmlCardWebView;
import com.bosch.kitchenexperience.droid.browseview.view.ImageCardView;
import com.bosch.kitchenexperience.droid.browseview.view.UpdatePill;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionFragment;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.controller.BrowseViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.controller.FixedLayoutArticleContentViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.HtmlArticleContentViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.collectionview.controller.PdfFitWidthArticleContentViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory;
import com.bosch.kitchenexperience.droid.collectionview.drawer.DrawerItemHolder;
import com.bosch.kitchenexperience.droid.collectionview.drawer.DrawerView;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureDetector;
import com.bosch.kitchenexperience.droid.collectionview.gesture.DpsGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.model.VideoOverlayViewModel;
import com.bosch.kitchenexperience.droid.collectionview.paywall.MeteringDwellManager;
import com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallDialogFragment;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinCollectionDialogFragment;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinNotificationService;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinUtils;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionDrawerLayout;
import com.bosch.kitchenexperience.droid.collectionview.view.InvalidateLifecycleButton;
import com.bosch.kitchenexperience.droid.collectionview.view.OperationProgressBar;
import com.bosch.kitchenexperience.droid.collectionview.view.OperationProgressWheel;
import com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.content.AssetView;
import com.bosch.kitchenexperience.droid.content.ContentFactory;
import com.bosch.kitchenexperience.droid.content.CrossfadeView;
import com.bosch.kitchenexperience.droid.content.HtmlAssetView;
import com.bosch.kitchenexperience.droid.content.MediaPlaybackManager;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.content.PdfAssetView;
import com.bosch.kitchenexperience.droid.content.RendererFactory;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegateFactory;
import com.bosch.kitchenexperience.droid.content.overlays.AnimatorSetFactory;
import com.bosch.kitchenexperience.droid.content.overlays.BackgroundAudioService;
import com.bosch.kitchenexperience.droid.content.overlays.ButtonOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.CrossfadeOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.CustomVideoControls;
import com.bosch.kitchenexperience.droid.content.overlays.CustomVideoView;
import com.bosch.kitchenexperience.droid.content.overlays.FullscreenCustomVideoControls;
import com.bosch.kitchenexperience.droid.content.overlays.FullscreenVideoActivity;
import com.bosch.kitchenexperience.droid.content.overlays.ImageOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.ImagePanOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.ImageSequenceOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.MultiStateOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.ScrollableFrameOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.SlideshowAnimator;
import com.bosch.kitchenexperience.droid.content.overlays.VideoOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.binding.BindingsFactory;
import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayActionTasks;
import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayBindingActionService;
import com.bosch.kitchenexperience.droid.content.overlays.web.WebOverlayView;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadRunnable;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadRunnableFactory;
import com.bosch.kitchenexperience.droid.entitlement.Entitlement;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementParser;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.extensibility.application.CQMApplication;
import com.bosch.kitchenexperience.droid.extensibility.context.CQMContext;
import com.bosch.kitchenexperience.droid.extensibility.entitlement.CQMEntitlement;
import com.bosch.kitchenexperience.droid.extensibility.user.CQMUser;
import com.bosch.kitchenexperience.droid.glide.DpsContentElementFetcher;
import com.bosch.kitchenexperience.droid.glide.DpsOkHttpFetcher;
import com.bosch.kitchenexperience.droid.glide.DpsSafeKeyGenerator;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.image.BitmapPool;
import com.bosch.kitchenexperience.droid.library.settings.AcknowledgementActivity;
import com.bosch.kitchenexperience.droid.library.settings.SettingsActivity;
import com.bosch.kitchenexperience.droid.library.settings.SettingsFragment;
import com.bosch.kitchenexperience.droid.library.settings.StorageSelectorFragment;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.CardMatrix;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionChunks;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.FilteredCollectionData;
import com.bosch.kitchenexperience.droid.model.Layout;
import com.bosch.kitchenexperience.droid.model.PagedChunk;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.enums.Marketplace;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.ArticleSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.DynamicBannerSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.DynamicContentSharedResource;
import com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.preflight.MasterAccount;
import com.bosch.kitchenexperience.droid.model.preflight.PreflightPublication;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.operation.PersistenceUtils;
import com.bosch.kitchenexperience.droid.operation.PurchaseOperation;
import com.bosch.kitchenexperience.droid.operation.RefreshEntitlementsOperation;
import com.bosch.kitchenexperience.droid.operation.RefreshOffersOperation;
import com.bosch.kitchenexperience.droid.operation.SignInOperation;
import com.bosch.kitchenexperience.droid.operation.SignOutOperation;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionElementsDownloadOperationBucket;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadElementsOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager;
import com.bosch.kitchenexperience.droid.operation.download.CollectionDownloadManager;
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
import com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper;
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
import com.bosch.kitchenexperience.droid.operation.purge.CollectionPurgeOperation;
import com.bosch.kitchenexperience.droid.operation.purge.DynamicContentPurgeOperation;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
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
import com.bosch.kitchenexperience.droid.pdf.MuPdfLibrary;
import com.bosch.kitchenexperience.droid.pdf.PdfManager;
import com.bosch.kitchenexperience.droid.persistence.ApplicationOpenHelper;
import com.bosch.kitchenexperience.droid.persistence.ModelObjectCache;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.persistence.UpgradeHelper;
import com.bosch.kitchenexperience.droid.placeholder.SdcardBrowserFragment;
import com.bosch.kitchenexperience.droid.placeholder.TestDpsDownloadTaskFragment;
import com.bosch.kitchenexperience.droid.placeholder.TestService;
import com.bosch.kitchenexperience.droid.placeholder.TestSettingsFragment;
import com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager;
import com.bosch.kitchenexperience.droid.preflightview.PreflightDrawerActivity;
import com.bosch.kitchenexperience.droid.preflightview.PreflightLoginActivity;
import com.bosch.kitchenexperience.droid.preflightview.PreflightModel;
import com.bosch.kitchenexperience.droid.preflightview.PreflightProfileActivity;
import com.bosch.kitchenexperience.droid.preflightview.PreflightProjectsAdapter;
import com.bosch.kitchenexperience.droid.preflightview.PreflightProjectsFragment;
import com.bosch.kitchenexperience.droid.proofing.ProofingService;
import com.bosch.kitchenexperience.droid.proofing.ProofingUtils;
import com.bosch.kitchenexperience.droid.purchasing.GooglePurchasingService;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.push.DpsGcmListenerService;
import com.bosch.kitchenexperience.droid.push.PushService;
import com.bosch.kitchenexperience.droid.push.RegistrationIntentService;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.SignalingArrayList;
import com.bosch.kitchenexperience.droid.signal.collection.SignalingHashMap;
import com.bosch.kitchenexperience.droid.socialshare.SocialShareService;
import com.bosch.kitchenexperience.droid.utils.ActivityLifecycleService;
import com.bosch.kitchenexperience.droid.utils.AlertUtils;
import com.bosch.kitchenexperience.droid.utils.AmasParser;
import com.bosch.kitchenexperience.droid.utils.ArticlesJsonParser;
import com.bosch.kitchenexperience.droid.utils.BackdoorUtils;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DownloadAndParseArticlesJsonOperation;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.ExceptionUtils;
import com.bosch.kitchenexperience.droid.utils.ExtensibilityUtils;
import com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.LoggingInterceptor;
import com.bosch.kitchenexperience.droid.utils.MediaUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.NotificationHelper;
import com.bosch.kitchenexperience.droid.utils.PdfUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.SharedPreferencesFactory;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.StorageLocation;
import com.bosch.kitchenexperience.droid.utils.StorageLocationFactory;
import com.bosch.kitchenexperience.droid.utils.StorageUtils;
import com.bosch.kitchenexperience.droid.utils.TimeUtils;
import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.ViewUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.NetworkExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ScrollerFactory;
import com.bosch.kitchenexperience.droid.utils.factories.StreamFactory;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;
import com.bosch.kitchenexperience.droid.web.WebViewUtils;
import com.bosch.kitchenexperience.droid.webview.DpsCordovaWebViewFactory;
import com.bosch.kitchenexperience.droid.webview.DpsPluginJSInterceptor;
import com.bosch.kitchenexperience.droid.webview.DpsSystemWebView;
import com.bosch.kitchenexperience.droid.webview.DpsSystemWebViewClient;
import com.bosch.kitchenexperience.droid.webview.DpsWebViewGestureListener;
import com.bosch.kitchenexperience.droid.webview.DpsWebViewJavascriptInterface;
import com.bosch.kitchenexperience.droid.webview.InAppBrowserClient;
import com.bosch.kitchenexperience.droid.webview.InAppBrowserFragment;
import com.bosch.kitchenexperience.droid.webview.JavascriptEventToViewerGesture;
import com.bosch.kitchenexperience.droid.webview.JupiterHtmlContract;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import okhttp3.OkHttpClient;

@dagger.Module(
        injects = { // the lists of files/classes that will inject things
                AcknowledgementActivity.class,
                ActivityLifecycleService.class,
                AlertUtils.class,
                AmasParser.class,
                AnalyticsAppEvents.class,
                AnalyticsTracker.class,
                ApplicationDownloadManager.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleSharedResource.class,
                ArticleEvents.class,
                ArticlesJsonParser.class,
                ArticleViewController.class,
                ArticleViewUtils.class,
                ArticleXmlReader.class,
                AssetView.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,
                BackdoorUtils.class,
                BackgroundAudioService.class,
                BackgroundExecutor.class,
                Banner.class,
                BannerEvents.class,
                BindingsFactory.class,
                BitmapFactory.class,
                BitmapPool.class,
                BitmapUtils.class,
                BrowseView.class,
                BrowseViewController.class,
                ButtonOverlayView.class,
                CardTemplate.class,
                ChromeCustomization.class,
                ClearPinFlagsOperation.class,
                Collection.class,
                CollectionActivity.class,
                CollectionChunks.class,
                CollectionDependencyHelper.class,
                CollectionDownloadManager.class,
                CollectionDrawerLayout.class,
                CollectionElement.class,
                CollectionElementsDownloadOperationBucket.class,
                CollectionEvents.class,
                CollectionFragment.class,
                CollectionLoadElementsOperation.class,
                CollectionLoadMoreElementsOperation.class,
                CollectionUpdateCheckOperation.class,
                CollectionVisibilityCheckOperation.class,
                CollectionPurgeOperation.class,
                CollectionRefreshOperation.class,
                CollectionSharedResourceUpdateCheckOperation.class,
                CollectionSharedResourceUpdateCheckOperationBucket.class,
                CollectionShellInPlaceUpdateOperation.class,
                CollectionViewController.class,
                CollectionViewUtils.class,
                ContentElement.class,
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,
                CQMApplication.class,
                CQMContext.class,
                CQMEntitlement.class,
                CQMUser.class,
                CrossfadeOverlayView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,

                DatabaseUtils.class,
                DeviceUtils.class,
                DownloadAndParseArticlesJsonOperation.class,
                DpsContentElementFetcher.class,
                DpsCordovaWebViewFactory.class,
                DpsDownloadManager.class,
                DpsDownloadRunnable.class,
                DpsDownloadRunnableFactory.class,
                DpsGcmListenerService.class,
                DpsGestureDetector.class,
                DpsGestureListener.class,
                DpsOkHttpFetcher.class,
                DpsPluginJSInterceptor.class,
                DpsSafeKeyGenerator.class,
                DpsSystemWebView.class,
                DpsSystemWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,
                DrawerItemHolder.class,
                DrawerView.class,
                DynamicBanner.class,
                DynamicBannerSharedResource.class,
                DynamicContent.class,
                DynamicContentDownloadAndParseOperation.class,
                DynamicContentDownloadAndParseOperationBucket.class,
                DynamicContentDownloadAndParseOperationList.class,
                DynamicContentManifestXmlReader.class,
                DynamicContentPurgeOperation.class,
                DynamicContentSharedResource.class,
                DynamicContentUpdateAndDownloadOperationList.class,
                DynamicContentUpdateOperationList.class,
                Entitlement.class,
                EntitlementHelper.class,
                EntitlementParser.class,
                EntitlementService.class,
                Entity.class,
                EntityDeliveryServiceParser.class,
                EntityFactory.class,
                EntityRefreshOperation.class,
                EntityUpdateCheckOperation.class,

                ExceptionUtils.class,
                ExtensibilityUtils.class,
                ExternalIntentHandler.class,
                FileUtils.class,
                FilteredCollection.class,
                FilteredCollectionData.class,
                FixedLayoutArticleContentViewController.class,
                FolioXmlReader.class,
                FontUtils.class,
                FullscreenCustomVideoControls.class,
                FullscreenVideoActivity.class,
                GooglePurchasingService.class,
                HtmlArticleContentViewController.class,
                HtmlAssetView.class,
                HtmlCardView.class,
                HtmlCardWebView.class,
                HttpUtils.class,
                ImageCardView.class,
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,
                InAppBrowserActivity.class,
                InAppBrowserClient.class,
                InAppBrowserFragment.class,
                InvalidateLifecycleButton.class,
                JavascriptEventToViewerGesture.class,
                JupiterHtmlContract.class,
                Layout.class,
                LayoutCardTemplate.class,
                LayoutRefreshOperation.class,
                LoggingService.class,
                ManifestJsonDownloadOperation.class,
                ManifestJsonReader.class,
                ManifestJsonParser.class,
                ManifestJsonParseOperation.class,
                ManifestXmlDownloadOperation.class,
                ManifestXmlParseOperation.class,
                MasterAccount.class,
                MediaPlaybackManager.class,
                MediaUtils.class,
                MemoryManager.class,
                MeteringDwellManager.class,
                ModelObjectCache.class,
                MultiStateOverlayView.class,
                NativeAuthenticationFragment.class,
                NavigationController.class,
                NetworkExecutor.class,
                NetworkUtils.class,
                NotificationHelper.class,
                OperationFactory.class,
                OperationManager.class,
                OperationProgressBar.class,
                OperationProgressWheel.class,
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,
                OverlayTracker.class,
                PagedChunk.class,
                PaywallDialogFragment.class,
                PdfAssetView.class,
                PdfFitWidthArticleContentViewController.class,
                PdfManager.class,
                PeekabooManager.class,
                PersistenceManager.class,
                PersistenceUtils.class,
                PinCollectionArticlesOperation.class,
                PinCollectionBrowsePageOperation.class,
                PinCollectionPagedChunksOperation.class,
                PinCollectionDialogFragment.class,
                PinCollectionDynamicBannersOperationList.class,
                PinCollectionOperationList.class,
                PinManager.class,
                PinNotificationService.class,
                PinUtils.class,
                PreferencesService.class,
                PrefetchCardOperationList.class,
                PreflightLoginActivity.class,
                PreflightDrawerActivity.class,
                PreflightModel.class,
                PreflightProfileActivity.class,
                PreflightProjectsAdapter.class,
                PreflightProjectsFragment.class,
                PreflightPublication.class,
                ProofingService.class,
                ProofingUtils.class,
                Publication.class,
                PublicationUpdateCheckOperation.class,
                PurchaseOperation.class,
                PurchasingService.class,
                PurgeManager.class,
                PushService.class,
                RefreshEntitlementsOperation.class,
                RefreshOffersOperation.class,
                RefreshProductIdsOperation.class,
                RegistrationIntentService.class,
                RendererFactory.class,
                ScrollableFrameOverlayView.class,
                ScrollerFactory.class,
                ScrollView2D.class,
                SdcardBrowserFragment.class,
                SearchEvents.class,
                SearchRefreshOperation.class,
                SetPinInProgressOperation.class,
                SetPinnedOperation.class,
                SetPinnedWithErrorOperation.class,
                SetSharedResourcesOperation.class,
                SettingsActivity.class,
                SettingsFragment.class,
                SettingsService.class,
                SharedPreferencesFactory.class,
                SharedResource.class,
                SharedResourceJsonDownloadOperation.class,
                SharedResourceJsonParseOperation.class,
                SharedResourceDownloadOperation.class,
                SharedResourceDownloadOperationList.class,
                SharedResourcesDownloadOperationBucket.class,
                SharedResourcesDownloadOperationList.class,
                SharedResourcePurgeOperation.class,
                SharedResourceUpdateCheckOperation.class,
                SharedResourceUtils.class,
                SignalFactory.class,
                SignInOperation.class,
                SignOutOperation.class,
                SocialShareService.class,
                SplashScreenView.class,
                StorageLocation.class,
                StorageLocationFactory.class,
                StorageSelectorFragment.class,
                StorageUtils.class,
                SlideshowAnimator.class,
                StreamFactory.class,
                TestDpsDownloadTaskFragment.class,
                TestService.class,
                TestSettingsFragment.class,
                ThreadUtils.class,
                TimeUtils.class,
                UnpinCollectionOperation.class,
                UnpinCollectionOperationList.class,
                UnversionedReference.class,
                UpdateAccessedTimeOperation.class,
                UpdatePill.class,
                UpgradeHelper.class,
                VersionedEntityMimeTypes.class,
                VideoOverlayTracker.class,
                VideoOverlayView.class,
                VideoOverlayViewModel.class,
                ViewControllerFactory.class,
                ViewFactory.class,
                ViewUtils.class,
                WebViewAuthenticationFragment.class,
                WebOverlayView.class,
                WebViewUtils.class
        },
        library = true,
        // classes whose static fields get injected
        staticInjections = {
                SignalingHashMap.class,
                SignalingArrayList.class,

                ARApp.class,
                Article.class,
                ArticleSharedResource.class,
                Banner.class,
                CardMatrix.class,
                CardTemplate.class,
                Collection.class,
                CollectionChunks.class,
                CollectionElement.class,
                CollectionViewUtils.class,
                ContentElement.class,
                DistilledCardTemplate.class,
                DpsActivity.class,
                DynamicBanner.class,
                DynamicBannerSharedResource.class,
                Entitlement.class,
                EntitlementService.class,
                FilteredCollectionData.class,
                Layout.class,
                LayoutCardTemplate.class,
                MasterAccount.class,
                MuPdfLibrary.class,
                PagedChunk.class,
                PdfUtils.class,
                PinNotificationService.class,
                PreflightPublication.class,
                PreflightModel.class,
                ProofingService.class,
                Publication.class,
                SharedResource.class,
                UnversionedReference.class,
                UriUtils.class
        }
)
public class ApplicationModule {

    // _app is null when the no-arg constructor is used. In that case, every provider that returns
    // or dereferences _app yields null or throws.
    private MainApplication _app = null;

    // This is the constructor to use for a working graph: the application, context and graph
    // providers all depend on the instance passed here.
    public ApplicationModule(MainApplication app) {
        _app = app;
    }

    // This builds a module with no application attached. Only providers that do not touch _app are
    // usable from it.
    public ApplicationModule() {
    }

    @Provides
    Application provideApplication() {
        // Application, MainApplication and Context all resolve to the same object, so any of the
        // three types can be injected interchangeably.
        return _app;
    }

    @Provides
    MainApplication provideMainApplication() {
        return _app;
    }

    @Provides
    Context provideContext() {
        return _app;
    }

    @Provides
    ObjectGraph provideGraph() {
        // This returns the application's own graph, so a class can inject further objects later
        // from the same singleton scope.
        return _app.getApplicationGraph();
    }

    @Provides
    Resources provideResources() {
        // This is not a singleton. The application's Resources are fetched on each injection, so
        // values that depend on the current configuration are read fresh.
        return _app.getResources();
    }

    // singleton only instantiate once which we will do here
    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {

        // Use this library's OpenHelperManager so setup of obtaining helpers is customized per the ApplicationOpenHelper implementation
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);

        // Singleton instance in this process
        ApplicationOpenHelper helper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // Inject the singleton so internals of the helper can be injected
        _app.getApplicationGraph().inject(helper);
        // The helper is injected before it is returned, so its own injected fields are set by the
        // time any consumer gets it. Because this provider is a singleton, that injection runs
        // once per graph. Calling OpenHelperManager.getHelper elsewhere returns the same
        // process-wide instance, which was injected here only if this provider has already run.
        return helper;

    }

    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        // One AnimatorSetFactory is shared by all injected users, so it must not hold per-view
        // state.
        return new AnimatorSetFactory();
    }

    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // This goes through the static app context rather than _app, so it works whichever
        // constructor built the module.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Provides
    @Singleton
    ReferralMetrics provideReferralMetrics() {
        // A single ReferralMetrics instance is shared across the app, so referral data recorded in
        // one place is visible everywhere it is injected.
        return new ReferralMetrics();
    }

    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // Six core threads are shared by every scheduled task in the app. Threads are named with a
        // "ScheduledExecutor" prefix so they can be told apart in thread dumps. The pool is a
        // singleton, so it lives as long as the graph and is never shut down here.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }

    @Provides
    @Singleton
    OkHttpClient provideHttpClient() {
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();

        // The connect, read and write timeouts are each 30 seconds. A stalled socket fails after
        // at most 30 seconds per phase, rather than hanging an operation indefinitely.
        okClientBuilder.connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS);

        // Network-level logging is added only in performance builds. As a network interceptor it
        // sees the actual requests on the wire, including redirects and retries.
        if(MainApplication.isPerformance()) {
            // add network level logging interceptor
            okClientBuilder.addNetworkInterceptor(new LoggingInterceptor());
        }

        // One shared client means every injected user shares its connection pool and dispatcher.
        // Per-call settings should be made with newBuilder() on this instance rather than by
        // building a new client.
        return okClientBuilder.build();
    }

    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // This binds AuthenticationProvider to the EntitlementService instance the graph provides.
        // Callers asking for AuthenticationProvider therefore share that object's state instead of
        // getting a separate implementation.
        return entitlementService;
    }

    @Provides
    @Singleton
    JsonFactory provideJsonFactory() {
        // JsonFactory is reused by all parsers. Jackson's factory is designed to be shared across
        // threads once it has been configured.
        return new JsonFactory();
    }

    @Provides
    @Singleton
    PurchasingService providePurchasingService(SettingsService settingsService) {
        // The marketplace is read once, when the singleton is first requested. A later change to
        // the setting does not swap the provided service for the life of the graph.
        Marketplace market = settingsService.getMarketplace();
        // Only the GOOGLE marketplace gets a purchasing implementation. For every other
        // marketplace this provider returns null, so injected PurchasingService fields must be
        // null-checked.
        if (market == Marketplace.GOOGLE)
            return new GooglePurchasingService();
        else
            return null;
    }
}
