/*
 * Feeds a RecyclerView drawer with rows built from the drawer collection's leading chunk, the
 * authentication model and the current publication. Until setCollectionContext runs, only the
 * fixed trailing rows exist. setCollectionContext then subscribes handlers to the top-level
 * element, its reference, the collection, its chunk list and the leading chunk, rebuilds the list
 * and starts paging. Most handlers react only to one property name and post _updateDrawer to the
 * UI thread, which rebuilds _drawerItems and copies the focused element into the Selector that
 * every DrawerItemHolder reads when bound. onDestroy detaches the collection-side handlers and the
 * publication handler.
 */
package com.bosch.kitchenexperience.droid.collectionview.drawer;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeDrawerDivider;
import com.bosch.kitchenexperience.droid.chrome.ChromeView;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.chrome.DrawerMenuItemView;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EdgeAuthToken;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ChunkElementsAddedData;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.IChunkList;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal.Handler;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Builds the navigation drawer list as an optional branding image and divider, then the visible
 * collection elements, then a divider, an optional sign in/out row, settings and, in the
 * performance build, the test screen. It rebuilds the whole list on every collection, chunk,
 * auth, reference or publication change.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerItemHolder> {

    /**
     * The branding ImageView that was inflated most recently. refreshBrandImage loads the logo
     * into it as its Glide target.
     */
    private ImageView _brandImage;

    /**
     * ctx must be a CollectionActivity, because onCreateViewHolder and refreshBrandImage cast it
     * to CollectionActivity and Activity.
     */
    public DrawerAdapter(Context ctx,
                         ThreadUtils threadUtils,
                         SignalFactory signalFactory,
                         AuthenticationModel authModel,
                         SettingsService settingsService,
                         Executor executor,
                         ChromeCustomization chromeCustomization,
                         EntitlementHelper entitlementHelper) {

        _context = ctx;
        // Stays null until setCollectionContext. The auth handler checks for null before using it.
        _topLevelCollectionElement = null;
        _threadUtils = threadUtils;
        _selector = new Selector<CollectionElement>(signalFactory);
        _drawerItems = new ArrayList<DrawerMenuItem>();
        // A null context makes updateList emit only the trailing rows, and makes
        // loadMoreElementsIfNecessary do nothing.
        _collectionContext = null;
        _authModel = authModel;
        // Subscribed here rather than in setCollectionContext, so the sign-in row tracks
        // authentication changes from the start.
        _authModel.getChangedSignal().add(_authChangeHandler);
        _settingsService = settingsService;
        _executor = executor;
        _chromeCustomization = chromeCustomization;
        _entitlementHelper = entitlementHelper;

        // Build the initial drawer customization.
        _updateDrawer.run();
    }

    /**
     * Sets the collection context for use when we search for elements.
     * @param context CollectionContext
     */
    public void setCollectionContext(CollectionContext context) {
        // context must be non-null; it is dereferenced immediately below.
        _collectionContext = context;

        // The element is assigned under the adapter lock because the auth handler reads it under
        // the same lock, possibly from another thread.
        synchronized (this) {
            _topLevelCollectionElement = _collectionContext.getDrawerCollectionElement();
            _topLevelCollectionElement.getChangedSignal().add(_collectionElementChangeHandler);
            _topLevelCollectionElement.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
        }

        _collectionContext.getDrawerCollection().getChangedSignal().add(_collectionChangeHandler);
        _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        // The leading chunk is kept in a field so _chunkMergedHandler can move the elements-added
        // subscription when chunks merge.
        _leadingChunk = _collectionContext.getDrawerCollection().getLeadingChunk();
        _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);

        _updateDrawer.run();

        // Starts paging in the background when the leading chunk is not yet complete.
        loadMoreElementsIfNecessary();
    }

    /**
     * Does nothing if setCollectionContext was never called, since only the auth handler was
     * attached before then.
     */
    public void onDestroy() {
        if (_collectionContext != null) {
            synchronized (this) {
                if (_topLevelCollectionElement != null) {
                    _topLevelCollectionElement.getChangedSignal().remove(_collectionElementChangeHandler);
                    _topLevelCollectionElement.getUnversionedReference().getChangedSignal().remove(_referenceChangedHandler);
                }
            }
            _collectionContext.getDrawerCollection().getChangedSignal().remove(_collectionChangeHandler);
            _collectionContext.getDrawerCollection().getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
            // Removes the handler from whichever chunk _chunkMergedHandler last moved it to, which
            // is the chunk actually holding it.
            _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            _collectionContext.getPublication().getCurrent().getChangedSignal().remove(_publicationChangeHandler);
        }
    }

    /**
     * Runs under the adapter lock and clears before rebuilding, so a concurrent rebuild never
     * interleaves items. A shell collection returns early with an empty list after a notify.
     */
    private synchronized void updateList() {
        _drawerItems.clear();

        // Example: a logo, three viewable articles with one hidden from browse, authentication
        // shown, and a non-performance build give seven rows: image, divider, two elements,
        // divider, sign in, settings.
        if (_collectionContext != null) {
            Collection collection = _collectionContext.getDrawerCollection();
            if (collection.isShell()) {
                notifyDataSetChanged();
                return;
            }
            ISignalingPagedChunk elements = collection.getLeadingChunk();
            Publication publication = _collectionContext.getPublication().getCurrent();

            // An empty or null logo href drops both the image and its divider. _showBrandImage is
            // false after a Glide load failure, until the publication's logo changes.
            if (_showBrandImage && publication.getLogoHref() != null && !publication.getLogoHref().isEmpty()) {
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.BRANDING_IMAGE, publication.getLogoHref()));

                // After the image, add a divider.
                _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));
            }

            if (elements != null) {
                // Iterates over a copy, so the loop walks a snapshot of the viewable elements.
                ArrayList<CollectionElement> viewableElements = new ArrayList<>(elements.getViewableElements());
                for (CollectionElement element : viewableElements) {
                    ContentElement<?> contentElement = element.getContentElement();

                    // Hidden articles get no row, and content that is neither an Article nor a
                    // Collection is skipped.
                    if (contentElement instanceof Article) {
                        if (!((Article) contentElement).hideFromBrowsePage()) {
                            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                        }
                    } else if (contentElement instanceof Collection) {
                        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.COLLECTION_ELEMENT, element));
                        // A shell entry is replaced by the collection it names; its row is bound again then.
                        element.getUnversionedReference().getChangedSignal().add(_referenceChangedHandler);
                    }
                }
            }
        }

        // After the drawer items, add a divider
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.DIVIDER));

        // After the divider, if authentication is available, show the sign in/out option.
        if (_authModel.hasAuthentication() && !_chromeCustomization.shouldHideAuthenticationFromDrawer()) {
            // The row carries the auth model so the holder can read isSignedIn when it binds and
            // choose the sign in or sign out label.
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SIGN_IN, _authModel));
        }

        // After the sign in option, settings.
        _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.SETTINGS));

        // After settings, the test screen in the performance (debug) build.
        if (MainApplication.isPerformance()) {
            _drawerItems.add(new DrawerMenuItem(DrawerMenuItem.ItemType.TEST_ACTIVITY));
        }

        // Notify the UI after everything is put together.
        notifyDataSetChanged();
    }

    /**
     * Blocks the calling thread until the visibility check completes. Any exception is logged
     * under NETWORK instead of propagating to the auth handler.
     */
    private void updateCollectionVisibility() {
        try {
            CollectionElement topLevelCollectionElement;
            synchronized (this) {
                topLevelCollectionElement = _topLevelCollectionElement;
            }

            EntityUpdateCheckOperation op = topLevelCollectionElement.getUnversionedReference().checkForVisibility();
            op.waitForCompletion();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.NETWORK, e, "Failed to check for visibility");
        }
    }

    /**
     * viewType comes from getItemViewType: 0 is a menu row, 1 a divider, 2 the branding image.
     */
    @Override
    public DrawerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DrawerItemHolder holder = null;

        // Each holder creation registers the drawer's root ChromeView for APP_MENU_STYLE
        // customization.
        ChromeView cv = (ChromeView)parent.getRootView().findViewById(R.id.drawer);
        _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, cv);

        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu_item, parent, false);
            DrawerMenuItemView item  = (DrawerMenuItemView)v;
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, item);
             holder = new DrawerItemHolder(item, _selector, (CollectionActivity)_context);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divider, parent, false);
            _chromeCustomization.registerViews(ChromeViewType.APP_MENU_STYLE, (ChromeDrawerDivider)v);
            holder = new DrawerItemHolder((ChromeDrawerDivider)v, _selector, (CollectionActivity)_context);
        } else if (viewType == 2) {
            // Overwrites _brandImage, so later logo reloads target this newest image view.
            _brandImage = (ImageView)LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_image, parent, false);
            refreshBrandImage();

            // _collectionContext is set here, because updateList adds a branding row only when a
            // context exists.
            Publication publication = _collectionContext.getPublication().getCurrent();

            // The publication handler is attached only once a branding row has been inflated, so
            // logo changes reload the image only after one has been shown.
            publication.getChangedSignal().add(_publicationChangeHandler);

            holder = new DrawerItemHolder(_brandImage, _selector, (CollectionActivity)_context);
        }
        return holder;
    }

    /**
     * Works in two stages: the executor thread resolves the delivery URL and the optional
     * edge-auth header, then the UI thread starts the Glide load into _brandImage.
     */
    private void refreshBrandImage() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Publication publication = _collectionContext.getPublication().getCurrent();
                final String url = _settingsService.createDeliveryUrlOnUiThread(publication.getLogoHref());
                final EdgeAuthToken edgeAuthToken = _entitlementHelper.fetchGlideThumbnailEdgeAuthToken(publication);
                LazyHeaders.Builder builder = new LazyHeaders.Builder();
                // Without a token the request goes out with empty headers.
                if (edgeAuthToken != null) {
                    builder.addHeader("x-dps-edgeauth-token", edgeAuthToken.token);
                }
                final Headers headers = builder.build();

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = (Activity) _context;
                        // Skips the load once the activity is destroyed, so no request starts for
                        // a dead screen.
                        if (!activity.isDestroyed()) {
                            Glide.with(activity).load(new GlideUrl(url, headers)).crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                                        // On failure the image row is hidden by clearing the flag
                                        // and rebuilding the list. Returning false leaves Glide's
                                        // usual error handling on the target in place.
                                        @Override
                                        public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target,
                                                                   boolean isFirstResource) {
                                            // No image, hide it.
                                            _showBrandImage = false;
                                            updateList();
                                            notifyDataSetChanged();
                                            return false;
                                        }

                                        // Returning false lets Glide put the drawable into the
                                        // target itself.
                                        @Override
                                        public boolean onResourceReady(GlideDrawable resource, GlideUrl model,
                                                                       Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                                       boolean isFirstResource) {
                                            // No updates are needed.
                                            return false;
                                        }
                                    })
                                    .into(_brandImage);
                        }
                    }
                });
            }
        });
    }

    /**
     * The holder reads _selector during binding, so a notify after a selection change restyles
     * rows.
     */
    @Override
    public void onBindViewHolder(DrawerItemHolder holder, int pos) {
        holder.bindMenuItem(_drawerItems.get(pos));
    }

    @Override
    public int getItemCount() {
        return _drawerItems.size();
    }

    private void updateSelection() {
        if (_collectionContext != null && !_collectionContext.getDrawerCollection().isShell()) {
            CollectionElement focusedElement = _collectionContext.getCollectionElementInFocus();

            _selector.setSelection(focusedElement);

            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns the adapter position, counting the image and divider rows. Example: with a branding
     * image, selecting the first element gives 2. Returns -1 when nothing is selected or the
     * selection has no row, such as a hidden article.
     */
    public int getSelectedIndex() {
        CollectionElement selection = _selector.getSelection();

        if (selection != null) {
            int i = 0;
            for (DrawerMenuItem item : _drawerItems) {
                if (item.type.equals(DrawerMenuItem.ItemType.COLLECTION_ELEMENT) &&
                    item.extra.equals(selection)) {
                    return i;
                }
                i++;
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Every type other than divider and branding image, including COLLECTION_ELEMENT, SIGN_IN,
     * SETTINGS and TEST_ACTIVITY, shares the drawer_menu_item layout.
     */
    @Override
    public int getItemViewType(int position) {
        DrawerMenuItem item = _drawerItems.get(position);
        int itemType;

        // 0: menu item, 1: divider, 2: branding image
        switch(item.type) {
            case DIVIDER:
                itemType = 1;
                break;
            case BRANDING_IMAGE:
                itemType = 2;
                break;
            default:
                itemType = 0;
                break;
        }

        return itemType;
    }

    /**
     * Public entry point to resume paging, for example after an earlier load failed or was
     * interrupted.
     */
    public void updateIfNeeded() {
        loadMoreElementsIfNecessary();
    }

    /**
     * compareAndSet keeps at most one load request in flight. Each completed load calls this
     * method again from the executor thread, so paging continues until the leading chunk reports
     * complete.
     */
    private void loadMoreElementsIfNecessary() {
        if (_collectionContext != null) {
            final Collection drawerCollection = _collectionContext.getDrawerCollection();
            final ISignalingPagedChunk elements = drawerCollection.getLeadingChunk();

            // If we have elements, and those elements are not yet complete, we need to load more!
            // But only if we're not already loading.
            if (elements != null && !elements.isComplete() && _isLoadMoreRequested.compareAndSet(false, true)) {
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Requests the NEXT page of the chunk captured when the request started.
                        CollectionLoadMoreElementsOperation op = drawerCollection.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        if (op != null) {
                            try {
                                op.waitForCompletion();
                            } catch (OperationException e) {
                                DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation exception.");
                            } catch (InterruptedException e) {
                                DpsLog.w(DpsLogCategory.DRAWER, e, "Load more operation interrupted.");
                            } finally {
                                // Whether we succeed or fail to complete the operation requested to load more, mark that we have not initiated a request.
                                _isLoadMoreRequested.set(false);

                                // If we have succeeded, then let's check to see if we need to load more again.
                                if (op.getState() == OperationState.COMPLETED) {
                                    loadMoreElementsIfNecessary();
                                }
                            }
                        } else {
                            // No operation was created, so allow a new load more request.
                            _isLoadMoreRequested.set(false);
                        }
                    }
                });
            }
        }
    }

    private final Context _context;
    private final ThreadUtils _threadUtils;
    /**
     * Cleared when the Glide load fails, and set again when the publication's logo property
     * changes.
     */
    private boolean _showBrandImage = true;
    private final AuthenticationModel _authModel;
    private final SettingsService _settingsService;
    private final Executor _executor;
    private final ChromeCustomization _chromeCustomization;
    private final EntitlementHelper _entitlementHelper;

    private CollectionContext _collectionContext;
    /**
     * True while a background load-more task is running. It is reset in every path of that task.
     */
    private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

    /**
     * Rebuilt under the adapter lock by updateList. Adapter callbacks index into it by position.
     */
    private final List<DrawerMenuItem> _drawerItems;
    /**
     * A single Selector instance is passed to every holder, so selection is shared across all
     * rows.
     */
    private final Selector<CollectionElement> _selector;
    private CollectionElement _topLevelCollectionElement;
    /**
     * The chunk currently holding _elementsAddedHandler.
     */
    private ISignalingPagedChunk _leadingChunk = null;

    /**
     * Only scrollPosition changes move the highlight. updateSelection posts its notify to the UI
     * thread, because dispatch may arrive on another thread.
     */
    private final Handler<List<PropertyChange<CollectionElement>>> _collectionElementChangeHandler = new Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for (PropertyChange<CollectionElement> elementChange : data) {
                if (elementChange.getPropertyName().equals("scrollPosition")) {
                    updateSelection();
                }
            }
        }
    };

    /**
     * A new currentVersion means the reference resolves to different content, so the whole drawer
     * is rebuilt on the UI thread.
     */
    private final Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _referenceChangedHandler =
            new Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> data) {
            for (PropertyChange<UnversionedReference<ContentElement>> unversionedReferencePropertyChange : data) {
                if (unversionedReferencePropertyChange.getPropertyName().equals("currentVersion")) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            }
        }
    };

    /**
     * Rebuilds the rows first, then re-applies the focused element's selection and posts another
     * refresh.
     */
    private final Runnable _updateDrawer = new Runnable() {
        @Override
        public void run() {
            updateList();
            updateSelection();
        }
    };

    /**
     * Only changes to the chunks property trigger a rebuild.
     */
    private final Handler<List<PropertyChange<Collection>>> _collectionChangeHandler = new Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> data) {
            for (PropertyChange<Collection> change : data) {
                if (change.getPropertyName().equals("chunks")) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                }
            }
        }
    };

    /**
     * Both authentication properties rebuild the drawer. Only a sign-in change can also trigger
     * the blocking visibility check.
     */
    private final Handler<List<PropertyChange<AuthenticationModel>>> _authChangeHandler = new Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if ("hasAuthentication".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                } else if ("isSignedIn".equals(change.getPropertyName())) {
                    _threadUtils.runOnUiThread(_updateDrawer);
                    // The top-level element is null until setCollectionContext, so the
                    // visibility check is skipped before then.
                    final CollectionElement topLevelCollectionElement;
                    synchronized (DrawerAdapter.this) {
                        topLevelCollectionElement = _topLevelCollectionElement;
                    }
                    if (topLevelCollectionElement != null
                            && topLevelCollectionElement.getUnversionedReference().shouldTryAutoVisibilityUpdate()) {
                        updateCollectionVisibility();
                    }
                }
            }
        }
    };

    /**
     * Any batch of added elements rebuilds the drawer, so newly paged elements appear.
     */
    private final Handler<ChunkElementsAddedData> _elementsAddedHandler = new Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            // If we have added elements to the collection, then lets' notify the drawer.
            _threadUtils.runOnUiThread(_updateDrawer);
        }
    };

    /**
     * Chunks are compared by identity. Only when the merged-away chunk is the one being watched is
     * the subscription moved to the merged chunk, so element additions keep arriving.
     */
    private final Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> change) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk)change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk)change.getNewValue();

            synchronized (DrawerAdapter.this) {
                if (_leadingChunk == oldChunk) {
                    _leadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                    _leadingChunk = newChunk;
                    _leadingChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                }
            }
        }
    };


    /**
     * A logo change re-enables the image and reloads it. The branding row itself reappears only on
     * the next list rebuild.
     */
    private Handler<List<PropertyChange<Publication>>> _publicationChangeHandler = new Handler<List<PropertyChange<Publication>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Publication>> data) {
            for (PropertyChange<Publication> change : data) {
                if (change.getPropertyName().equals("logo")) {
                    _showBrandImage = true;
                    refreshBrandImage();
                }
            }
        }
    };
}
