package com.bosch.kitchenexperience.droid.collectionview;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.collectionview.controller.BackStackManager;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionScrollPositionManager;
import com.bosch.kitchenexperience.droid.collectionview.controller.HudViewController;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory;
import com.bosch.kitchenexperience.droid.collectionview.model.AbstractContentViewModel;
import com.bosch.kitchenexperience.droid.collectionview.model.VideoOverlayViewModel;
import com.bosch.kitchenexperience.droid.collectionview.paywall.MeteringDwellManager;
import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayBindingActionService;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager;
import com.bosch.kitchenexperience.droid.operation.download.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * <p> This encapsulates the context of a collection view, storing the relevant
 * information contained in the collection fragment. The purpose is to
 * aggregate information that is common to the entire fragment, even though
 * it may be distributed over several UI elements. </p>
 *
 * This information includes:
 *   <ul>
 *     <li> The collection.
 *     <li> The overlay binding action service.
 *     <li> The download manager.
 *     <li> The dwell travel manager (which is actually a navigation controller).
 *     <li> The containing fragment.
 *     <li> The containing activity.
 *   </ul>
 *
 * <p> This information is a combination of provided components and objects
 * created during fragment instantiation. </p>
 */
public class CollectionContext {
  /**
   * The containing activity.
   */
  private final CollectionActivity _activity;

  /**
   * The hud view controller, which manages HUD behavior and visibility.
   */
  private final HudViewController _hudViewController;

  /**
   * The containing collection element.
   */
  private final CollectionElement _collectionElement;

  /**
   * The containing collection that is actively being displayed. The collection is a cached version of
   * the collection element, saved to prevent repeated retrieval from the collection element.
   *
   * A collection element is equal to a joined table containing a collection. This is why two
   * separate objects are stored.
   */
  private final Collection _displayedCollection;

  /**
   * The collection element that stores meta information for the top level collection.
   * For top level CollectionFragments, this will be equal to {@link CollectionContext#_collectionElement}.
   */
  private final CollectionElement _drawerCollectionElement;

  /**
   * The containing collection fragment.
   */
  private final CollectionFragment _fragment;

  /**
   * The publication (unversioned) that this collection fragment displays.
   */
  private final UnversionedReference<Publication> _publication;

  /**
   * The download manager.
   */
  private final CollectionDownloadManager _collectionDownloadManager;

  /**
   * A reference to the application download manager.
   */
  private final ApplicationDownloadManager _applicationDownloadManager;

  /**
   * The service that holds registrations between overlays and actions.
   */
  private final OverlayBindingActionService _bindingService;

  /**
   * The back stack manager that holds the collection chain for dwell travel.
   */
  private final BackStackManager _backStackManager;

  /**
   * The controller that manages dwell navigation.
   */
  private final NavigationController _navController;

  /**
   * The manager that handles metering
   */
  private final MeteringDwellManager _meteringDwellManager;

  /**
   * Manager that keeps track of collection's scroll position.
   */
  private final CollectionScrollPositionManager _scrollPositionManager;

  /**
   * Holds a map of overlays and their content view models to prevent redundant inflation.
   */
  private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<>();

  /**
   * Denotes the device's screen dimensions set for this context.
   */
  private Dimension _targetDimension = null;

  /**
   * Creates a new collections context.
   * @param activity The containing activity.
   * @param controllerFactory controller factory, used to create other controllers
   * @param collectionElement The collection element.
   * @param drawerCollectionElement The top-level collection element. This may be the same as {@code collectionElement} if the collection
   *                                fragment is at the top level.
   * @param collectionFragment The collection fragment that this context is for.
   * @param applicationDownloadManager downloadManager object application-scoped, though it
   *        may be subdivided into fragments
   * @param isZombieDirectOpen is this collectionfragment direct-opened by user, or should it assume
   *        we have saved version on disk
   * @param hudViewController The view controller responsible for overlaying
   *        HUD elements on top of the collection fragment view.
   */
  public CollectionContext(
      CollectionActivity activity,
      HudViewController hudViewController,
      CollectionElement collectionElement,
      UnversionedReference<Publication> publication,
      CollectionElement drawerCollectionElement,
      CollectionFragment collectionFragment,
      ApplicationDownloadManager applicationDownloadManager,
      ViewControllerFactory controllerFactory,
      boolean isZombieDirectOpen) {
    _activity = activity;
    _hudViewController = hudViewController;
    _collectionElement = collectionElement;
    // The cast assumes the element's content is a Collection; any other content type throws
    // ClassCastException here, before any service is created.
    _displayedCollection = (Collection) collectionElement.getContentElement();
    _publication = publication;
    _drawerCollectionElement = drawerCollectionElement;
    _fragment = collectionFragment;

    // create appropriately scoped services
    _bindingService = controllerFactory.createOverlayBindingActionService(_fragment);

    // The scroll position manager is created before the download manager because the download
    // manager is built with it.
    _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(_collectionElement,
        (Collection) _collectionElement.getContentElement(),
        CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT,
        isZombieDirectOpen);

    // create a download Manager
    _collectionDownloadManager =
        controllerFactory.createCollectionDownloadManager((Collection) collectionElement
            .getContentElement(), _scrollPositionManager);
    _applicationDownloadManager = applicationDownloadManager;
    // Registers this fragment's download manager with the application-wide one; onDestroy removes
    // it again, so the two calls must stay paired or the application manager keeps a reference to
    // a dead fragment's manager.
    _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);

    // create the back stack and the navigation controller
    _backStackManager = new BackStackManager();
    // Each context gets its own back stack, so dwell travel history is never shared between
    // collection fragments.
    _navController = new NavigationController(_backStackManager);

    // initialize controllers
    _bindingService.postConstruct(this);
    // postConstruct receives this context before the constructor has finished; the metering dwell
    // manager is still unassigned here, so neither service may read it during postConstruct.
    _navController.postConstruct(this);

    // create a metering/dwell manager to monitor for metering/dwell state changes
    _meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
  }

  public CollectionActivity getActivity() {
    return _activity;
  }

  public CollectionFragment getFragment() {
    return _fragment;
  }

  public OverlayBindingActionService getOverlayBindingActionService() {
    return _bindingService;
  }

  public CollectionDownloadManager getCollectionDownloadManager() {
    return _collectionDownloadManager;
  }

  public NavigationController getNavigationController() {
    return _navController;
  }

  public MeteringDwellManager getMeteringDwellManager() {
    return _meteringDwellManager;
  }

  public CollectionScrollPositionManager getScrollPositionManager() {
    return _scrollPositionManager;
  }

  /**
   * Gets the collection element that this fragment's collection is based on.
   * @return Collection element.
   */
  public CollectionElement getCollectionElement() {
    return _collectionElement;
  }

  public Collection getCollection() {
    // Reads the element again on every call, unlike getDisplayedCollection, which returns the
    // value cast once in the constructor.
    return (Collection) _collectionElement.getContentElement();
  }

  /**
   * Gets the collection that this fragment displays. Note that this is just a
   * cached version of {@code getCollectionElement().getContentElement()},
   * and will be the same value.
   * @return Collection.
   */
  public Collection getDisplayedCollection() {
    return _displayedCollection;
  }

  public UnversionedReference<Publication> getPublication(){
    return _publication;
  }

  /**
   * Gets the collection element that contains this fragment's
   * collection. If this is the top level collection, then the result should be
   * the same as {@link #getCollectionElement}.
   * @return Collection element.
   */
  public CollectionElement getDrawerCollectionElement() {
    return _drawerCollectionElement;
  }

  public Collection getDrawerCollection() {
    return (Collection) _drawerCollectionElement.getContentElement();
  }

  public HudViewController getHudViewController() {
    return _hudViewController;
  }

  /**
   * Gets the collection element that is currently in focus.
   * @return The collection element in focus.
   */
  public CollectionElement getCollectionElementInFocus() {
    // Returns whatever the scroll position manager currently reports as focused, so the value
    // changes as the user scrolls.
    return _scrollPositionManager.getScrollPosition().getFocusElement();
  }

  /**
   * Sets the target device dimension.
   * @param dim The device dimension.
   */
  public void setTargetDimension(final Dimension dim){
    _targetDimension = dim;
  }

  /**
   * Returns the saved content view model for an overlay, creating and saving one for video overlays.
   * @param collectionContext The collectionContext to pass to the Video overlay, if no saved overlay is found.
   * @param dynamicContentContext The dynamicContentContext to pass to the overlay, if no saved overlay is found.
   * @param overlay The overlay to retrieve if no content view model is already saved.
   * @return Returns a saved instance of abstract content view model if one can be found, a new
   * video overlay view model for video overlays, and null otherwise.
   */
  public AbstractContentViewModel<?> getOverlay(final CollectionContext collectionContext, final DynamicContentContext dynamicContentContext, final Overlay overlay) {
    // Lookup and insert happen under one lock so two threads asking for the same overlay end up
    // with a single shared view model.
    synchronized (_currentOverlays){
      AbstractContentViewModel<?> model = _currentOverlays.get(overlay);
      // Only video overlays are created and cached here; any other overlay without a saved model
      // returns null and nothing is stored, so later calls keep returning null for it.
      if(model == null){
        if(overlay instanceof VideoOverlay){
          // The collectionContext argument, not this context, supplies the collection element for
          // the new model.
          model = new VideoOverlayViewModel((VideoOverlay) overlay,
              dynamicContentContext.getDynamicContent(), collectionContext.getCollectionElement());
        } else {
          return null;
        }

        // The map is keyed by the overlay object itself, so reuse depends on Overlay's equals and
        // hashCode; a different but equal overlay gets the same model.
        _currentOverlays.put(overlay, model);
      }

      return model;
    }
  }

  /**
   * Destroys the collection context's download and scroll position managers.
   */
  public void onDestroy() {
    // Purge the downloads first, then unregister from the application manager, so it no longer
    // holds a destroyed manager; the scroll position manager is shut down last.
    _collectionDownloadManager.purgeAndDestroy();
    _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
    _scrollPositionManager.onDestroy();
  }

  /**
   * Returns whether this collection fragment is the top level collection
   * @return "Are we the top level collection?"
   */
  public boolean isTopLevelElement() {
    // Reference comparison, not equals: only true when the constructor was given the very same
    // element object for both arguments.
    return _drawerCollectionElement == _collectionElement;
  }

}
