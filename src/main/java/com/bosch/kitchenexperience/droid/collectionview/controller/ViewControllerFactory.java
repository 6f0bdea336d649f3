/*
 * Builds the collection screen's controllers, managers and context objects, so that callers only
 * pass per-call arguments and never touch the shared services. The graph creates one instance and
 * fills its twenty service fields after construction. Each create method hands a different subset
 * of those services to the object it constructs. createEntityViewController and
 * createArticleContentViewController pick a controller class from the runtime type and flags of
 * the content. createCollectionContext passes the factory itself into the new context so the
 * context can create further objects through it.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.BannerEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.analytics.metrics.ReferralMetrics;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.CollectionFragment;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.paywall.MeteringDwellManager;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionView;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayBindingActionService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager;
import com.bosch.kitchenexperience.droid.operation.download.CollectionDownloadManager;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The core object factory for all collection-related view controllers.
 */
@Singleton
public class ViewControllerFactory
{
  /**
   * All service fields are package-private so the injection adapter in this package can assign
   * them directly. They are null until injection completes.
   */
  @Inject
  SignalFactory _signalFactory;
  @Inject
  ArticleViewUtils _articleViewUtils;
  @Inject
  SettingsService _settingsService;
  @Inject
  ThreadUtils _threadUtils;
  @Inject
  BackgroundExecutor _executor;
  @Inject
  DeviceUtils _deviceUtils;
  @Inject
  ViewFactory _viewFactory;
  @Inject
  NetworkUtils _networkUtils;
  @Inject
  CollectionEvents _collectionEvents;
  @Inject
  ArticleEvents _articleEvents;
  @Inject
  BannerEvents _bannerEvents;
  @Inject
  ReferralMetrics _referralMetrics;
  @Inject
  EntitlementService _entitlementService;
  @Inject
  AuthenticationModel _authenticationModel;
  @Inject
  PreferencesService _preferencesService;
  @Inject
  PurgeManager _purgeManager;
  @Inject
  SearchEvents _searchEvents;
  @Inject
  PinManager _pinManager;
  @Inject
  FontUtils _fontUtils;
  @Inject
  ChromeCustomization _chromeCustomization;

  /**
   * The constructor takes nothing; every dependency arrives through the annotated fields after
   * construction.
   */
  @Inject
  public ViewControllerFactory()
  {
    // nothing here
  }

  /**
   * The controller type is chosen from the runtime class of the element's content: an Article gets
   * an ArticleViewController and a Collection gets a BrowseViewController. Any other type throws
   * IllegalArgumentException naming its simple class. A null content element fails both instanceof
   * checks and then throws NullPointerException from getClass(). visibilityKnownToUser reaches
   * only the article controller.
   */
  public AbstractEntityViewController createEntityViewController(CollectionContext cc,
                                                                 CollectionElement ce,
                                                                 int cumulativeWeight,
                                                                 int index,
                                                                 boolean visibilityKnownToUser,
                                                                 boolean singleMode)
  {
    // The initial null is always replaced, because every branch below either assigns a controller
    // or throws.
    AbstractEntityViewController entityViewController = null;
    ContentElement<?> contentElement = ce.getContentElement();

    if (contentElement instanceof Article)
    {
      entityViewController = new ArticleViewController(cc, ce, (Article) contentElement, cumulativeWeight, index,
        visibilityKnownToUser, singleMode, _viewFactory, _executor, _threadUtils, _deviceUtils, _signalFactory,
        _articleViewUtils);
    }
    else if (contentElement instanceof Collection)
    {
      // The services are passed in a different order than for ArticleViewController (for example
      // _threadUtils before _executor), so edits must follow each constructor's own parameter
      // order.
      entityViewController = new BrowseViewController(cc, ce, cumulativeWeight, index, singleMode, _threadUtils,
        _executor, _settingsService, _deviceUtils, _viewFactory, _networkUtils, _collectionEvents, _articleEvents,
        _bannerEvents, _signalFactory, _purgeManager, _authenticationModel, _searchEvents, _pinManager,
        _chromeCustomization);
    }
    else
    {
      throw new IllegalArgumentException("Unhandled collection element type: "
                                         + contentElement.getClass().getSimpleName());
    }

    return entityViewController;
  }

  /**
   * Chooses among three content controllers for the dynamic content inside dcc. HTML content gets
   * the HTML controller. A non-HTML Article flagged fit-to-screen gets the fixed-layout
   * controller. Everything else, including non-Article dynamic content, gets the PDF fit-width
   * controller. For example, a non-HTML Article with isFitToScreen() returning false goes to
   * PdfFitWidthArticleContentViewController. Only the fixed-layout controller receives singleMode.
   */
  public AbstractArticleContentViewController createArticleContentViewController(CollectionContext cc,
                                                                                 DynamicContentContext dcc,
                                                                                 int subPriority,
                                                                                 boolean singleMode)
  {
    DynamicContent innerContent = dcc.getDynamicContent();
    AbstractArticleContentViewController contentViewController;

    if (_articleViewUtils.isHtmlArticle(innerContent))
    {
      contentViewController =
        new HtmlArticleContentViewController(cc, dcc, subPriority, _signalFactory, _collectionEvents, _articleEvents);
    }
    else
    {
      // The HTML test runs first, so an HTML article that is also flagged fit-to-screen still gets
      // the HTML controller.
      if (innerContent instanceof Article && ((Article) innerContent).isFitToScreen())
      {
        contentViewController = new FixedLayoutArticleContentViewController(cc, dcc, subPriority, singleMode,
          _signalFactory, _collectionEvents, _articleEvents);
      }
      else
      {
        contentViewController = new PdfFitWidthArticleContentViewController(cc, dcc, subPriority, _signalFactory,
          _collectionEvents, _articleEvents);
      }
    }

    return contentViewController;
  }

  /**
   * No injected services are passed here; the controller is wired only from the given activity,
   * HUD, fragment, view and load position.
   */
  public CollectionViewController createCollectionViewController(CollectionActivity collectionActivity,
                                                                 HudViewController hudViewController,
                                                                 CollectionFragment collectionFragment,
                                                                 CollectionView collectionView,
                                                                 LoadAt loadAt)
  {
    return new CollectionViewController(collectionActivity, hudViewController, collectionFragment, collectionView,
      loadAt);
  }

  /**
   * The HUD controller gets the activity plus twelve of the injected services.
   */
  public HudViewController createHudViewController(CollectionActivity collectionActivity)
  {
    return new HudViewController(collectionActivity, _threadUtils, _referralMetrics, _executor, _networkUtils,
      _entitlementService, _authenticationModel, _viewFactory, _preferencesService, _deviceUtils, _searchEvents,
      _fontUtils, _chromeCustomization);
  }

  /**
   * Passing this lets the new context reach the factory, and through it the shared services,
   * without its own injection.
   */
  public CollectionContext createCollectionContext(CollectionActivity collectionActivity,
                                                   HudViewController hudViewController,
                                                   CollectionElement collectionElement,
                                                   UnversionedReference<Publication> publicationRef,
                                                   CollectionElement drawerCollectionElement,
                                                   CollectionFragment collectionFragment,
                                                   ApplicationDownloadManager applicationDownloadManager,
                                                   boolean directOpenToArticle)
  {
    return new CollectionContext(collectionActivity, hudViewController, collectionElement, publicationRef,
      drawerCollectionElement, collectionFragment, applicationDownloadManager, this, directOpenToArticle);
  }

  /**
   * Only the background executor is shared from the injected services.
   */
  public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionFragment)
  {
    return new OverlayBindingActionService(_executor, collectionFragment);
  }

  /**
   * The second constructor argument is always true from this factory; only the collection, scroll
   * manager and signal factory vary.
   */
  public CollectionDownloadManager createCollectionDownloadManager(Collection activeCollection,
                                                                   CollectionScrollPositionManager scrollManager)
  {
    return new CollectionDownloadManager(activeCollection, true, scrollManager, _signalFactory);
  }

  /**
   * The dwell manager gets no injected services, only the context and the scroll position manager.
   */
  public MeteringDwellManager createMeteringDwellManager(CollectionContext collectionContext,
                                                         CollectionScrollPositionManager scrollPositionManager)
  {
    return new MeteringDwellManager(collectionContext, scrollPositionManager);
  }

  /**
   * Only the signal factory comes from the injected services; the other arguments are passed
   * through unchanged.
   */
  public CollectionScrollPositionManager createCollectionScrollPositionManager(CollectionElement drawerCollectionElement,
                                                                              Collection initialCollection,
                                                                              CollectionScrollPositionManager.ScrollPositionManagerMode topMode,
                                                                              boolean directOpenToArticle)
  {
    return new CollectionScrollPositionManager(drawerCollectionElement, initialCollection, topMode, _signalFactory,
        directOpenToArticle);
  }
}
