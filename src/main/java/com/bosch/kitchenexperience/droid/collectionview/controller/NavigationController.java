/*
 * Routes navigation inside a collection view. navto URIs become relative moves (parent, first,
 * next, previous, current) or named article and collection targets. goto URIs open home, search,
 * settings, share, the last saved view or a device-browser URL. Targets among the current
 * collection's viewable elements are scrolled to through the context's scroll position manager,
 * after the departing element and its scroll position are pushed onto the BackStackManager so
 * handleBackNavigation can restore them. Other targets go to the CollectionActivity as a LoadAt
 * posted on the UI thread, and URI fragments become article tile positions, boundaries or named
 * anchors. postConstruct must supply the CollectionContext once before any URI handler runs.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.library.settings.SettingsActivity;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ArticleScrollPosition;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.ScrollPosition;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Class for controlling actions in
 * 1. Collections (i.e. 'selected' a collection element)
 * 2. Articles (i.e. scrolled to a certain page in an Article)
 */
public class NavigationController {

    /**
     * Asks the context's activity to navigate to the given LoadAt, passing the optional source
     * view through unchanged. Callers post it to the UI thread because it works on the activity.
     */
    private static class LaunchNewCollectionFragmentRunnable implements Runnable {
        private final CollectionContext _context;
        private final LoadAt _loadAt;
        private final View _sourceSharedElement;

        LaunchNewCollectionFragmentRunnable(CollectionContext context, LoadAt loadAt,
                                            View sourceSharedElement) {
            _context = context;
            _loadAt = loadAt;
            _sourceSharedElement = sourceSharedElement;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNewCollectionFragmentRunnable.run() %s", _loadAt);
            CollectionActivity activity = _context.getActivity();
            activity.navigateTo(_loadAt, _sourceSharedElement);
        }
    }

    /**
     * Calls the activity's navigateToParent. It serves the relative navto qualifier parent and is
     * posted to the UI thread.
     */
    private static class LaunchNavToParentRunnable implements Runnable {
        private final CollectionContext _context;

        LaunchNavToParentRunnable(CollectionContext context) {
            _context = context;
        }

        @Override
        public void run() {
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "LaunchNavToParentRunnable.run()");
            CollectionActivity activity = _context.getActivity();
            activity.navigateToParent();
        }
    }

    /**
     * Non-static because it reads the controller's _context and _threadUtils. It runs on the
     * background executor, since it may block while a collection refresh completes.
     */
    private class NavToCollectionContentViewRunnable implements Runnable {
        private final CollectionElement _collectionElement;
        private final View _sourceSharedElement;

        public NavToCollectionContentViewRunnable(CollectionElement collectionElement,
                                                  View sourceSharedElement) {
            _collectionElement = collectionElement;
            _sourceSharedElement = sourceSharedElement;
        }

        @Override
        public void run() {

            Collection navToCollection = (Collection) _collectionElement.getContentElement();
            ISignalingPagedChunk chunk = navToCollection.getLeadingChunk();

            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentRunnable.run() %s", navToCollection.getName());
            // With no leading chunk, or an empty one, the collection is refreshed synchronously.
            // waitForCompletion blocks, which is why this runs off the UI thread.
            if (chunk == null || chunk.isEmpty()) {
                try {
                    Collection collection = (Collection) _collectionElement.getContentElement();
                    EntityRefreshOperation op = collection.refresh();
                    op.waitForCompletion();
                    // The content element is read again after the refresh, so the chunk comes from
                    // whatever collection the element holds now rather than from the stale
                    // reference.
                    navToCollection = (Collection) _collectionElement.getContentElement();
                    chunk = navToCollection.getLeadingChunk();
                } catch (Exception e){
                    // a failed refresh leaves the chunk empty and is reported below
                }
            }


            if (chunk != null && !chunk.isEmpty()) {
                // The first viewable element of the chunk becomes the opening element. Its name is
                // stored as the collection element's scroll position without forcing a signal and
                // persisted in the background, so the new view can open on it.
                CollectionElement collectionElementOpenTo = chunk.getViewableElement(0);
                _collectionElement.setScrollPosition(
                        new CollectionScrollPosition(collectionElementOpenTo.getContentElement().getName()),
                        new ScrollDescriptor(this, false), false);
                _collectionElement.backgroundPersist();

                // The new view loads this element directly by id. The launch is posted with zero
                // delay because it touches the activity from this background thread.
                LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT, _collectionElement.getId(), _context);

                LaunchNewCollectionFragmentRunnable runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt, _sourceSharedElement);
                _threadUtils.postOnUiThread(runnable, 0, true);

            } else {
                // A refresh that failed or produced no elements ends here, and no view is
                // launched.
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "NavToCollectionContentViewRunnable failed: %s", navToCollection.getName());
            }

        }
    }

    /**
     * Travels with each scroll-position change made here, telling listeners which object caused it
     * and whether to animate. The controller passes itself, or the back stack manager for back
     * navigation.
     */
    public static class ScrollDescriptor {
        //Object that called the scroll
        public Object caller;
        //Animate or not the scroll
        public boolean animate;

        public ScrollDescriptor(Object caller, boolean animate) {
            this.caller = caller;
            this.animate = animate;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + ": animate=" + animate + ", caller=" + caller;
        }

        @Override
        public boolean equals(Object other) {
            // Equal when both are ScrollDescriptors with the same caller by identity, not by
            // equals, and the same animate flag.
            if (this == other) return true;
            ScrollDescriptor otherDescriptor = (other instanceof ScrollDescriptor) ? (ScrollDescriptor) other : null;
            if (otherDescriptor == null) return false;
            if (caller != otherDescriptor.caller || animate != otherDescriptor.animate) return false;

            return true;
        }
    }

    /**
     * Specifies boundaries in ArticleViewFragments
     */
    public enum ArticleBoundary {
        FIRST,
        LAST
    }

    /**
     * Package-visible so the generated inject adapter can assign it during the constructor's
     * inject call.
     */
    @Inject
    BackgroundExecutor _executor;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Set exactly once by postConstruct. verifyInitialized makes the URI handlers throw if it is
     * still null.
     */
    private CollectionContext _context;
    private final BackStackManager _backStackManager;

    public NavigationController(BackStackManager backStackManager) {
        // Injection fills only _executor and _threadUtils. The back stack manager comes from the
        // caller and is kept for the controller's lifetime.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _backStackManager = backStackManager;
    }

    public void postConstruct(CollectionContext context) {
        // Rejects a null context and any second call, so the context is bound once and cannot be
        // swapped afterwards.
        if (context == null || _context != null) {
            throw new IllegalStateException();
        }

        _context = context;
    }


    /**
     * Accepts and handles "navto" uri's
     *
     * @param uri The uri to handle
     */


    public void handleNavToUri(Uri uri) {
        // Same as the two-argument form with no source view for the new collection view.
        handleNavToUri(uri, null);
    }

    public void handleNavToUri(Uri uri, View sourceSharedElement) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleNavToUri: %s", uri);
        verifyInitialized();

        // The scheme check ignores case. Any other scheme is logged and dropped without further
        // parsing.
        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a navto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        List<String> pathSegments = uri.getPathSegments();
        // openTo stays null when the query lacks it. Null later means the target collection's own
        // OpenTo setting decides.
        String queryParamOpenTo = uri.getQueryParameter("openTo");
        Collection.OpenTo openTo = null;
        if (queryParamOpenTo != null) {
            openTo = Collection.OpenTo.parse(queryParamOpenTo);
        }
        // The default "0" means a navto with no fragment puts an article on tile 0. A present
        // fragment is kept in its encoded form.
        String fragment = "0";
        if (uri.getEncodedFragment() != null) {
            fragment = uri.getEncodedFragment();
        }

        // Of the four reserved authorities, only relative is acted on. The other three are
        // silently accepted and ignored here; goto handles them instead.
        if (authority == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid NavTo: null authority.");
        } else if ("FolioNavigation".equalsIgnoreCase(authority) || "relative".equalsIgnoreCase(authority) || "ApplicationViewState".equalsIgnoreCase(authority) ||
                "DeviceBrowser".equalsIgnoreCase(authority)) {
            // only relative navtos are handled among the reserved authorities
            if ("relative".equalsIgnoreCase(authority)) {
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO ", uri);

                // The current focus index is the base for relative moves. For example, focus 4
                // gives next 5 and previous 3, and handleNavTo later drops an index that resolves
                // to no viewable element.
                CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
                int currentElementIndex = position.getFocusIndex();
                int targetElementIndex = currentElementIndex;

                if (  pathSegments.size() != 1) {
                    DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO pathSegments not equals 1", uri, pathSegments.size());
                } else {

                    String qualifier = pathSegments.get(0);

                    DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO qualifier [%s]", uri, qualifier);

                    // parent is the only qualifier that leaves the current collection. It is
                    // posted to the UI thread rather than scrolled here.
                    if (qualifier.equalsIgnoreCase("parent")) {
                        LaunchNavToParentRunnable runnable = new LaunchNavToParentRunnable(_context);
                        _threadUtils.postOnUiThread(runnable, 0, true);
                    } else if (qualifier.equalsIgnoreCase("first")) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);
                        targetElementIndex = 0;
                        handleNavTo(targetElementIndex, fragment, false);
                    } else if (qualifier.equalsIgnoreCase("next")) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_NEXT [%s]", uri, qualifier);
                        targetElementIndex = currentElementIndex + 1;
                        handleNavTo(targetElementIndex, fragment, false);
                    } else if (qualifier.equalsIgnoreCase("previous")) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);
                        targetElementIndex = currentElementIndex - 1;
                        handleNavTo(targetElementIndex, fragment, false);
                    } else if (qualifier.equalsIgnoreCase("current")) {
                        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
                        handleNavTo(targetElementIndex, fragment, true);
                    }
                    else {
                        // An unknown qualifier is only logged; nothing moves.
                        DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
                    }
                }
            }
        } else {
            // Named targets come in three shapes. With no path, the authority is the article name.
            // With one segment, the authority chooses collection or article. With three segments,
            // the first names the containing collection and the second chooses the kind of the
            // third.
            String authHref = "";

            LoadAt.CollectionTarget collTarget = null;
            LoadAt.Target target = null;

            if (pathSegments == null || pathSegments.isEmpty()) {
                authHref = authority;
                target = new LoadAt.ArticleTarget(authHref, fragment);
            } else if (pathSegments.size() == 1) {
                authHref = pathSegments.get(0);

                // Type words are matched ignoring case. Any authority other than collection or
                // article makes the URI invalid.
                if (authority.equalsIgnoreCase("collection")) {
                    collTarget = new LoadAt.CollectionTarget(authHref, openTo);
                } else if (authority.equalsIgnoreCase("article")) {
                    target = new LoadAt.ArticleTarget(authHref, fragment);
                } else {
                    DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                    return;
                }
            } else if (pathSegments.size() == 3) {
                // The authority is not consulted in this shape. The first segment becomes a
                // collection target without openTo, and openTo applies only when the inner target
                // is itself a collection.
                authHref = pathSegments.get(0);
                collTarget = new LoadAt.CollectionTarget(authHref, null);
                authHref = pathSegments.get(2);

                if (pathSegments.get(1).equalsIgnoreCase("collection")) {
                    target = new LoadAt.CollectionTarget(authHref, openTo);
                } else if (pathSegments.get(1).equalsIgnoreCase("article")) {
                    target = new LoadAt.ArticleTarget(authHref, fragment);
                } else {
                    DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                    return;
                }
            } else {
                DpsLog.e(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto uri: %s", uri);
                return;
            }

            //First we check if the collection target is the current collection.
            if (collTarget instanceof LoadAt.CollectionTarget) {
                Collection currentCollection = _context.getCollection();
                // Same collection: a target that resolves to the current focus index does nothing,
                // including its fragment. A URI naming only the current collection also does
                // nothing.
                if (collTarget.name.equalsIgnoreCase(currentCollection.getName())) {
                    if (target != null) {
                        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
                        int currentElementIndex = position.getFocusIndex();
                        int targetElementIndex = position.getViewablePosition(target.name);
                        if (targetElementIndex != currentElementIndex) {
                            // The element is looked up by exact name and type, so a case mismatch
                            // against the viewable list yields null and nothing happens.
                            CollectionElement element = getCollectionElement(target);
                            if (element != null) {
                                handleNavTo(element, fragment, false);
                            }
                        }
                    }
                } else {
                    // A different collection that is a viewable sibling, with no inner target,
                    // opens in place. openTo from the URI wins over the collection's own setting
                    // when deciding between browse view and content view.
                    CollectionElement element = getCollectionElement(collTarget);
                    if (element != null && target == null){
                        Collection collection = (Collection) element.getContentElement();
                        if ((openTo == null && collection.getOpenTo() == Collection.OpenTo.BROWSE_PAGE) ||
                            (openTo != null && openTo == Collection.OpenTo.BROWSE_PAGE)) {
                            handleNavToSiblingBrowseView(element);
                        } else {
                            handleNavToCollectionContentView(element, sourceSharedElement);
                        }
                    }else{
                        // This is reached when the named collection is not among the viewable
                        // elements or an inner target was given. Loading starts from the context's
                        // own collection element, not the target.
                        handleNavToViaNewCollectionFragment(_context.getCollectionElement(), collTarget, target, sourceSharedElement);
                    }
                }
            } else {
                // No collection named: an article found by name among the current viewable
                // elements is scrolled to. Otherwise it is loaded through a new fragment based on
                // the current collection element.
                CollectionElement element = getCollectionElement(target);
                if (element != null) {
                    handleNavTo(element, fragment, false);
                } else {
                    handleNavToViaNewCollectionFragment(_context.getCollectionElement(), collTarget, target, sourceSharedElement);
                }
            }
        }
    }



    /**
     * Handles "goto" uris.
     *
     * @param uri The uri to handle
     */

    public void handleGoToUri(Uri uri) {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleGoToUri: %s", uri);
        verifyInitialized();

        // Unlike navto, the authorities and paths below are matched exactly and case-sensitively
        // with compareTo. Unmatched paths fall through silently.
        if  (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Not a goto: %s", uri);
            return;
        }
        String authority = uri.getAuthority();
        String path = uri.getPath();
        if ("ApplicationViewState".compareTo(authority) == 0) {
            if ("/library".compareTo(path) == 0) {
                // /library goes home, which may restart the activity task.
                goToHome();
            } else if ("/search".compareTo(path) == 0) {
                _context.getHudViewController().openSearchView();
            } else if ("/settings".compareTo(path) == 0) {
                openSettingsActivity();
            } else if ("/share".compareTo(path) == 0) {
                sendShareIntent();
            }
        } else if ("FolioNavigation".compareTo(authority) == 0) {
            if ("/lastview".compareTo(path) == 0) {
                // /lastview first tries the back stack, then falls back to a system back press.
                goToLastSavedPosition();
            }
        } else if ("DeviceBrowser".compareTo(authority) == 0) {
            String query = uri.getQuery();
            // The device-browser URL is everything after a leading url= in the query. It is parsed
            // as a URI and handed to UriUtils with no dynamic content and openInApp false.
            if (query != null && query.startsWith("url=")) {
                String encodedUrl = query.substring("url=".length());
                if (!Strings.isNullOrEmpty(encodedUrl)) {
                    handleUri(null, Uri.parse(encodedUrl), false);
                }
            }
        }
    }

    /**
     * Delegates to UriUtils.handleUri
     */
    public void handleUri(DynamicContentContext context, Uri uri, boolean openInApp) {
        // Without a context, UriUtils gets null for both the dynamic content and the shared
        // resources.
        if (context == null) {
            UriUtils.handleUri(null, null, uri, openInApp);
        } else {
            UriUtils.handleUri(context.getDynamicContent(), context.getSharedResources(), uri, openInApp);
        }
    }


    /**
     * Specifies where an ArticleViewFragment should scroll to, using an ArticleBoundary
     * concrete implementation.
     * Note: This method can modify the ScrollPosition of the underlying ArticleElement. To
     * avoid the modification, CollectionElement.getScrollPosition() shall be consulted before
     * invoking this method.
     *
     * @param articleElement The article element representing the article that will receive this scroll call.
     * @param boundary       The boundary to specify where to scroll to.
     * @throws IllegalArgumentException
     */
    public void setArticlePosition(CollectionElement articleElement, ArticleBoundary boundary) {
        // Checked up front, because the element is cast to Article right after and must hold one.
        if (articleElement == null) {
            throw new IllegalArgumentException("Null articleElement");
        }

        Article article = (Article) articleElement.getContentElement();
        List<Tile> tiles = article.getTiles();

        //Check which boundary was selected and translate it to a tile position
        int tilePos = (boundary == ArticleBoundary.FIRST) ? 0 : tiles.size() - 1;
        //Skip the call if the article already rests exactly on that tile.
        ArticleScrollPosition currentElementScrollPosition = (ArticleScrollPosition) articleElement.getScrollPosition();
        // Resting means the same focus index with no positive fraction offset. For example, LAST
        // on a 10-tile article is tile 9, and focus 9 with offset 0.3 still triggers the move. An
        // article with no tiles gives -1 for LAST, which the overload accepts.
        if (currentElementScrollPosition == null ||
                tilePos != currentElementScrollPosition.getFocusIndex() || currentElementScrollPosition.getFractionOffset() > 0) {

            setArticlePosition(articleElement, tilePos, false);
        }
    }

    /**
     * Specifies where an ArticleViewFragment should scroll to, using an arbitrary tile position (tilePos)
     * and a matching boolean flag (isPercentage).
     * Note: This method can modify the ScrollPosition of the underlying ArticleElement. To
     * avoid the modification, CollectionElement.getScrollPosition() shall be consulted before
     * invoking this method.
     *
     * @param articleElement The article element representing the article that will receive this scroll call.
     * @param tilePos        The position to scroll to.
     * @param isPercentage   true if the position is a percentage, false otherwise.
     */
    private void setArticlePosition(CollectionElement articleElement, double tilePos, boolean isPercentage) {
        // Negative positions are refused with a warning, except exactly -1, which is passed on to
        // ArticleScrollPosition like any valid value.
        if (tilePos < 0 && tilePos != -1) {
            Article article = (Article) articleElement.getContentElement();
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition %s, invalid tilePos %f", article.getContentHref(), tilePos);
        } else {
            ArticleScrollPosition targetScrollPosition = new ArticleScrollPosition(tilePos, isPercentage);

            // The signal is forced only when the new position differs from the stored one under
            // ArticleScrollPosition.equals, so repeating the same position stays quiet.
            boolean forceSignalDispatch = !targetScrollPosition.equals(articleElement.getScrollPosition());
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "setArticlePosition: position=%s, forceSignalDispatch=%b",
                    targetScrollPosition, forceSignalDispatch);
            // The controller is the caller, with no animation.
            articleElement.setScrollPosition(targetScrollPosition, new ScrollDescriptor(this, false), forceSignalDispatch);
        }
    }

    /**
     * Returns true once a saved entry was restored. goToLastSavedPosition relies on false to fall
     * back to the activity's back press.
     */
    public boolean handleBackNavigation() {
        boolean result = false;
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleBackNavigation");

        BackStackManager.BackStackEntry entry = null;
        int elementIndex = 0;

        // The first entry is popped before the current focus is read, so each call consumes at
        // least one entry when the stack is not empty.
        entry = _backStackManager.popFromBackStack();

        // get the selected element
        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
        int currentElementIndex = position.getFocusIndex();

        // Entries whose target index equals the current index are skipped.
        while (entry != null) {
            String elementName = entry.getElement().getContentElement().getName();

            // An unnamed element uses its stored index. A named one is looked up by name in the
            // current viewable list, so a saved element whose index shifted is still found at its
            // new place.
            if (elementName == null) {
                elementIndex = entry.getElement().getIndex();
            } else {
                elementIndex = position.getViewablePosition(elementName);
            }

            // For example, with focus 2 and entries resolving to 2 then 5, the first is discarded
            // and the loop stops on 5.
            if (elementIndex != currentElementIndex) {
                break;
            }

            entry = _backStackManager.popFromBackStack();
        }

        //set the position before of the previous selected element
        if (entry != null) {
            // elementIndex belongs to the surviving entry. The element at that viewable index
            // receives the entry's saved scroll position with a forced signal.
            CollectionElement articleElement = position.getElementAtViewableIndex(elementIndex);

            //Restore the position...
            ScrollPosition articlePosition = entry.getArticlePosition();
            // The back stack manager is named as caller, not this controller, so the restore is
            // distinguishable from forward navigation.
            articleElement.setScrollPosition(articlePosition, new ScrollDescriptor(_backStackManager, false), true);

            //Scroll the collection back to the entry's element
            _context.getScrollPositionManager().setScrollPosition(entry.getElement(), new ScrollDescriptor(_backStackManager, false), true);
            // The collection focus moves only after the element's inner position is restored. Both
            // scrolls are forced and not animated.
            result = true;
        }
        return result;
    }

    public void clearBackStack() {
        // Drops all saved entries. goToHome calls this so home starts a fresh back history.
        this._backStackManager.clear();
    }

    //Verifies if in-fact the CollectionContext is initialized and set.
    private void verifyInitialized() {
        // Guards the URI handlers, which all read _context right away.
        if (_context == null) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the context!");
        }
    }

    /**
     * Scrolls to the given collectionElement
     *
     * @param collectionElement The collectionElement to scroll to
     * @param animate           true if the scroll should be animated
     */
    public void navTo(CollectionElement collectionElement, boolean animate) {
        // Pushes the current focus onto the back stack and scrolls to the element. The null
        // fragment leaves the target's article position untouched.
        doNavTo(collectionElement, null, false, animate);
    }


    /**
     * Handles sibling navigation in browse view mode
     *
     * @param collectionElement the collectionElement to go to
     */
    private void handleNavToSiblingBrowseView(CollectionElement collectionElement) {
        // The element must hold a Collection, which handleNavToUri checked by type when it found
        // the element.
        Collection navToCollection = (Collection) collectionElement.getContentElement();
        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
        String elementName = navToCollection.getName();
        int viewableIndex;
        // An unnamed collection uses its stored index. A named one resolves to its place in the
        // current viewable list.
        if (elementName == null) {
            viewableIndex = collectionElement.getIndex();
        } else {
            viewableIndex = position.getViewablePosition(elementName);
        }

        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER,
                "handleNavToSiblingBrowseView: elementName=\"%s\", viewableIndex=%d, navToCollection=\"%s\"",
                elementName,
                viewableIndex,
                navToCollection.getName());
        // Only an index inside the viewable list is navigated. doNavToCollection then skips both
        // the push and the scroll when the element already has focus.
        if (viewableIndex < position.getViewableElements().size() && viewableIndex >= 0) {
            doNavToCollection(collectionElement, false);
        } else {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, openTo: %d", viewableIndex);
            return;
        }

    }

    /**
     * Handles navigation to the collection's content view
     *
     * @param collectionElement the collectionElement to go to
     */

    private void handleNavToCollectionContentView(CollectionElement collectionElement, View sourceSharedElement) {
        // Handed to the background executor because the runnable may wait on a collection refresh
        // before posting its launch to the UI thread.
        _executor.execute(new NavToCollectionContentViewRunnable(collectionElement, sourceSharedElement));
    }


    /**
     * Handles navigation using a new CollectionFragment
     * I.e. handles navigation via a new fragment and the associated loading of the collection
     *
     * @param collectionElement The collectionElement that will be loaded as a new collection
     * @param collectionTarget  the collection target
     * @param target            The target to visualize when the collection has been loaded
     */

    private void handleNavToViaNewCollectionFragment(CollectionElement collectionElement,
                                                     LoadAt.CollectionTarget collectionTarget, LoadAt.Target target, View sourceSharedElement) {
        // collectionElement is the element the new view is loaded from. The collection and inner
        // targets travel inside the LoadAt for the new view to resolve.
        ContentElement<?> contentElement = collectionElement.getContentElement();

        // Only a collection can be searched for the targets; for any other content nothing is
        // launched.
        if (contentElement instanceof Collection) {
            String findElementLink = ((Collection) contentElement).getFindElementHref();

            LoadAt loadAt = null;
            // A non-empty find-element href selects a lookup through that link. An empty or
            // missing one loads from the local cache instead.
            if (findElementLink != null && !findElementLink.isEmpty()) {
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, collectionElement.getId(), collectionTarget, target, _context);
            } else {
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_LOCAL_CACHE, collectionElement.getId(), collectionTarget, target, _context);
            }

            if (loadAt != null) {
                LaunchNewCollectionFragmentRunnable runnable = new LaunchNewCollectionFragmentRunnable(_context, loadAt, sourceSharedElement);
                _threadUtils.postOnUiThread(runnable, 0, true);
            }
        }
    }

    /**
     * Handles navigation with the given fragment info
     *
     * @param viewableIndex     The index of the element for this navigation call.
     * @param fragment          The fragment to go to
     * @param allowRelativeNavTo true if the required navigation is relative (i.e. up, down, etc)
     */
    private void handleNavTo(int viewableIndex, String fragment, boolean allowRelativeNavTo) {

        // Converts a relative index to an element. An index that resolves to null, such as
        // previous from focus 0, is rejected and logged by the overload below.
        CollectionElement toElement = getCollectionElementAt(viewableIndex);

        handleNavTo(toElement, fragment, allowRelativeNavTo);
    }

    private void handleNavTo(CollectionElement toElement, String fragment, boolean allowRelativeNavTo) {
        // Null and non-viewable targets are logged with the fragment and ignored, so no back-stack
        // entry is pushed for them.
        if (toElement == null) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request: %s", fragment);
            return;
        } else if (!toElement.isViewable()) {
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Can't navto a non-viewable element: %s", fragment);
            return;
        }

        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();

        int currentElementIndex = position.getFocusIndex();
        String elementName = toElement.getContentElement().getName();

        int viewableIndex;

        // The index is recomputed from the element's name, not taken from the caller, so an
        // element passed in by name resolves to its current viewable position.
        if (elementName == null) {
            viewableIndex = toElement.getIndex();
        } else {
            viewableIndex = position.getViewablePosition(elementName);
        }

        if (viewableIndex == currentElementIndex) {
            // up/down or related feature called -- we're staying on the current element
            // and just doing a fragment "goto" on it
            handleFragment(toElement, fragment, allowRelativeNavTo);
        } else if (viewableIndex < position.getViewableElements().size() && viewableIndex >= 0) {
            // will handle the fragment goto in doNavTo.
            doNavTo(toElement, fragment, allowRelativeNavTo, false);
        } else {
            // An index outside 0 to size-1 is logged and nothing changes.
            DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Invalid navto request - index of element: %d, fragment: %s", viewableIndex, fragment);
        }
    }


    /**
     * Applies a URI fragment to an article element in one of four ways: a numeric tile or
     * percentage, a boundary word, a relative step, or a named anchor. Null or empty fragments and
     * non-article content leave the position unchanged.
     */
    void handleFragment(CollectionElement collectionElement, String fragment, boolean allowRelativeNavTo) {
        ContentElement<?> contentElement = collectionElement != null ? collectionElement.getContentElement() : null;

        if (contentElement != null && contentElement instanceof Article) {
            if (fragment != null && !fragment.isEmpty()) {

                // try number first
                try {
                    double tilePos = 0;
                    String number = fragment;
                    boolean isPercentage = false;
                    // A trailing % marks a percentage. For example, "50%" gives 50.0 with
                    // isPercentage true, while "3" gives tile 3.0 and "2.5" gives 2.5.
                    if (number.endsWith("%")) {
                         isPercentage = true;
                         number = number.substring(0, number.length() - 1);
                    }

                    Double doubleTilePos = Double.parseDouble(number);
                    tilePos = doubleTilePos.doubleValue();
                    setArticlePosition(collectionElement, tilePos, isPercentage);
                } catch (NumberFormatException e) {
                    // number may have failed because it was a non-number, continue...
                    Article article = (Article) contentElement;
                    // Parsing failed, so the text is tried as a word, with first and last matched
                    // ignoring case.
                    ArticleBoundary boundary = parseBoundary(fragment);

                    // index-string-based
                    if (boundary != null) {
                        // first maps to tile 0 and last to the final index, so an 8-tile article
                        // lands on tile 7.
                        double tilePos =  (boundary == ArticleBoundary.FIRST) ? 0 : article.getTiles().size() - 1;
                        setArticlePosition(collectionElement, tilePos, false);
                        // up/down
                    } else if (allowRelativeNavTo && fragment.equalsIgnoreCase("next")) {
                        // A step is taken only when allowRelativeNavTo is set. It moves one tile
                        // from the article's focus and does nothing past either end; for example,
                        // previous at tile 0 gives -1 and is dropped.
                        int currentPage = getCurrentFocusedPageNumber(collectionElement);
                        double tilePos = currentPage + 1;
                        if (tilePos >= 0 && tilePos < article.getTiles().size()) {
                            setArticlePosition(collectionElement, tilePos, false);
                        }
                    } else if (allowRelativeNavTo && fragment.equalsIgnoreCase("previous")) {
                        int currentPage = getCurrentFocusedPageNumber(collectionElement);
                        double tilePos = currentPage - 1;
                        if (tilePos >= 0 && tilePos < article.getTiles().size()) {
                            setArticlePosition(collectionElement, tilePos, false);
                        }
                        // named anchor
                    } else {
                        // Any other text becomes a named anchor on the article, including next or
                        // previous when relative steps are not allowed.
                        article.setNamedAnchor(fragment);
                    }
                }
            }
        } else {
            // A fragment aimed at a non-article element is only logged.
            DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "handleFragment: Expected an Article. However, ContentElement was %s", contentElement);
        }
    }

    private void doNavToCollection(CollectionElement collectionElement, boolean animate) {
        CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
        // Read before focus changes, so the saved position belongs to the element being left.
        ScrollPosition currentElementPos = getElementCurrentPosition();

        CollectionElement currentElement = currentCollectionPos.getFocusElement();
        //Check if we headed to a different element.
        if (currentElement != collectionElement) {
            // The element being left and its own inner position are saved, so handleBackNavigation
            // can return to the same tile.
            _backStackManager.pushToBackStack(currentElement, currentElementPos);

            // Focus moves with a forced signal, animated as requested, and no fragment is applied.
            _context.getScrollPositionManager().setScrollPosition(collectionElement, new ScrollDescriptor(this, animate), true); //forceSignalDispatch
        }
    }

    /**
     * Scrolls to the given collectionElement
     *
     * @param collectionElement The element to navigate to
     * @param allowRelativeNavTo true if the go command allows relative goto's (up, down, next, etc)
     */
    private void doNavTo(CollectionElement collectionElement, String fragment, boolean allowRelativeNavTo, boolean animate) {
        // Reached only with an element that handleNavTo verified as non-null, viewable and inside
        // the viewable range, or through navTo.
        ContentElement<?> contentElement = collectionElement.getContentElement();
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "doNavTo: collectionElement=\"%s\", fragment=\"%s\", allowRelativeNavTo=%b",
                contentElement.getName(), fragment, allowRelativeNavTo);

        CollectionScrollPosition currentCollectionPos = _context.getScrollPositionManager().getScrollPosition();
        ScrollPosition currentElementPos = getElementCurrentPosition();

        // Pushes unconditionally before anything changes, unlike doNavToCollection, which compares
        // focus first.
        _backStackManager.pushToBackStack(currentCollectionPos.getFocusElement(), currentElementPos);

        // The fragment is applied to the target before the collection focus moves, so its article
        // position is already set when the forced focus change is signalled.
        handleFragment(collectionElement, fragment, allowRelativeNavTo);

        _context.getScrollPositionManager().setScrollPosition(collectionElement, new ScrollDescriptor(this, animate), true);

    }

    public void goToHome() {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome");

        Collection topLevelCollection = _context.getDrawerCollection();
        CollectionElement topLevelCollectionElement = _context.getDrawerCollectionElement();

        // With no leading chunk loaded in the drawer collection, nothing happens, and the back
        // stack is not cleared.
        if (topLevelCollection.getLeadingChunk() != null) {
            CollectionElement firstElementInTopLevelCollection = topLevelCollection.getLeadingChunk().getViewableElement(0);

            // In a top-level context, the first drawer element is scrolled to in place. The scroll
            // is animated only when the top-level collection enables horizontal navigation.
            if (_context.isTopLevelElement()) {
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome: Context is for a top-level element.");
                Collection collection = (Collection) _context.getPublication().getCurrent().getTopLevelContent().getContentElement();

                //Using the setting of the top level element
                boolean animate = collection.isHorizontalNavigationEnabled();
                navTo(firstElementInTopLevelCollection, animate);
            } else {
                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToHome: Context is NOT for a top-level element.");

                // Otherwise the drawer element's scroll position is set to the first element's
                // name and persisted, so the new activity opens on it.
                topLevelCollectionElement.setScrollPosition(new CollectionScrollPosition(firstElementInTopLevelCollection.getContentElement().getName()),
                        new NavigationController.ScrollDescriptor(this, false), false);
                topLevelCollectionElement.backgroundPersist();

                LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, _context.getDrawerCollectionElement().getId(), _context);
                Activity activity = _context.getActivity();

                Intent intent = new Intent(activity, CollectionActivity.class);
                intent.putExtra("load_at", loadAt);
                // NEW_TASK with CLEAR_TASK replaces the whole task with the new
                // CollectionActivity, which reads the LoadAt from the load_at extra.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            }

            // Runs in both branches, so back navigation after going home starts empty.
            clearBackStack();
        }
    }

    private void openSettingsActivity() {
        final CollectionActivity activity = _context.getActivity();
        // Without an activity, the settings request is ignored.
        if (activity != null) {
            Intent settingsIntent = new Intent(_context.getActivity(), SettingsActivity.class);
            activity.startActivity(settingsIntent);
        }
    }

    private void sendShareIntent() {
        final CollectionActivity activity = _context.getActivity();
        if (activity != null) {
            // Sharing is delegated to the activity, and skipped when there is none.
            activity.actionSocialShare();
        }
    }

    private void goToLastSavedPosition() {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "goToLastSavedPosition");
        // A false result means no entry could be restored, including an empty stack.
        if (!handleBackNavigation()) {
            // if the back stack is empty, emulate hw back button press
            final Activity activity = _context.getActivity();
            activity.onBackPressed();
        }
    }

    private ScrollPosition getElementCurrentPosition() {
        // Requires a focused element. It returns that element's own scroll position, such as an
        // article's tile, which the navigation methods save on the back stack.
        return _context.getScrollPositionManager().getScrollPosition().getFocusElement().getScrollPosition();
    }

    private CollectionElement getCollectionElementAt(int viewableIndex) {
        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
        // Resolves the index against the current viewable list of the focused collection.
        return position.getElementAtViewableIndex(viewableIndex);
    }

    private static ArticleBoundary parseBoundary(String fragment) {
        // Matching ignores case. Anything other than first or last gives null, which
        // handleFragment treats as a relative step or an anchor.
        return fragment.equalsIgnoreCase("first") ? ArticleBoundary.FIRST :
                (fragment.equalsIgnoreCase("last") ? ArticleBoundary.LAST : null);
    }

    /**
     * Calculates the current focused page number by extracting the scrollposition info
     * from a given article element
     *
     * @param articleElement Article element, for which to return the current focused page#
     * @return The current focused page position
     */
    private int getCurrentFocusedPageNumber(CollectionElement articleElement) {
        // Defaults to page 0 when the element has no position or a non-article one. So next on an
        // unpositioned article goes to tile 1.
        int result = 0;
        ScrollPosition position = articleElement.getScrollPosition();

        if (position != null) {
            if (position instanceof ArticleScrollPosition) {
                result = ((ArticleScrollPosition) position).getFocusIndex();
            } else {
                DpsLog.w(DpsLogCategory.NAVIGATION_CONTROLLER, "Unsupported ScrollPosition type %s", position);
            }
        }

        return result;
    }

    private CollectionElement getCollectionElement(LoadAt.Target target) {
        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
        List<CollectionElement> viewableNodes = position.getViewableElements();

        // A linear scan of the current viewable elements. The first element whose name equals the
        // target's exactly, and whose content kind matches the target kind, wins.
        Iterator<CollectionElement> iter = viewableNodes.iterator();
        while (iter.hasNext()) {
            CollectionElement node = iter.next();
            ContentElement content = node.getContentElement();
            String name = content.getName();
            // Unnamed elements never match. A collection and an article with the same name are
            // told apart by the target kind.
            if (name != null && name.equals(target.name)) {
                if ((target instanceof LoadAt.CollectionTarget && content instanceof Collection) ||
                        (target instanceof LoadAt.ArticleTarget && content instanceof Article))
                    return node;
            }
        }

        // Null means the target is not viewable here, and the callers then load it through a new
        // collection fragment or drop it.
        return null;
    }

}
