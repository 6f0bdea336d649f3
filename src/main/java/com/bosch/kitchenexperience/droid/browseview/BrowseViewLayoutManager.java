package com.bosch.kitchenexperience.droid.browseview;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.BannerEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.browseview.view.BrowseView;
import com.bosch.kitchenexperience.droid.browseview.view.CardView;
import com.bosch.kitchenexperience.droid.browseview.view.HtmlCardView;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.controller.BrowseViewController;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Banner;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.CardMatrix;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.DynamicBanner;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.collection.CollectionLoadMoreElementsOperation;
import com.bosch.kitchenexperience.droid.operation.exceptions.OperationException;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.collection.ISignalingPagedChunk;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Customized Grid LayoutManager for BrowseView.
 *
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final BrowseViewController _controller;
    private final ChromeCustomization _chromeCustomization;
    BrowseView _browseView = null;
    CardMatrix _cardMatrix = null;

    /** the absolute number of pixels from the top of the grid to the top of the view */
    int _startingRowPx = 0;

    /** total view space needed to display the entire CardMatrix */
    int _browseViewMaxHeight = -1;

    AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

    AtomicBoolean _isUserNotifiedOfNoInternet = new AtomicBoolean(false);

    ProgressBar _progressBar = null;
    boolean _isOnFocusDuringLastLayoutPass = false;
    SparseBooleanArray _isCardFocusedDuringLastLayoutPass = null;
    HashSet<HtmlCardView> _htmlCardViewsShownInCurrentLayoutPass = null;

    /**
     * Lays out the cards of the BrowseView; dataset provided by a CardMatrix
     *
     * @param threadUtils to eventually use UI thread
     * @param executor to run background work on
     * @param collectionEvents to track user events
     * @param articleEvents to track article specific user events
     * @param bannerEvents to track banner specific user events
     */
    public BrowseViewLayoutManager(
            ThreadUtils threadUtils,
            BackgroundExecutor executor,
            NetworkUtils networkUtils,
            CollectionEvents collectionEvents,
            ArticleEvents articleEvents,
            BannerEvents bannerEvents,
            BrowseViewController controller,
            ChromeCustomization chromeCustomization) {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _controller = controller;
        _chromeCustomization = chromeCustomization;
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewLayoutManager(%x) for %x", this.hashCode(), _controller.hashCode());
    }

    /**
     * Called by RecyclerView when this LayoutManager is bound
     *
     * @param view the associated RecyclerView
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        _browseView = (BrowseView)view;
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
    }

    /**
     * Called by RecyclerView when this LayoutManager is unbound
     *
     * @param view the associated RecyclerView
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
    }

    /**
     * Called by the android framework to notify this LayoutManager that the Adapter changed
     * @param oldAdapter
     * @param newAdapter
     */
    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        if (oldAdapter != null) {
            CardMatrix oldMatrix = ((CardAdapter) oldAdapter).getCardMatrix();
            if (oldMatrix != null) {
                oldMatrix.getCardsAddedSignal().remove(_dataSetChangedHandler);
            }
        }

        _cardMatrix = ((CardAdapter) newAdapter).getCardMatrix();
        super.onAdapterChanged(oldAdapter, newAdapter);
        _cardMatrix.getCardsAddedSignal().add(_dataSetChangedHandler);

        // started new collection, reset this data
        _startingRowPx = 0;
        _browseViewMaxHeight = -1;
    }

    /**
     * Controls whether the associated RecyclerView will support vertical scrolling, obtains whether
     * content exceeds visible view area.
     * @return true if the content height exceeds our height bounds (i.e, there is something to scroll to).
     */
    @Override
    public boolean canScrollVertically() {
        return _browseView != null && getBrowseViewMaxHeight() > getVerticalSpace();
    }

    /**
     * @return the content height of the BrowseView minus the visible height, never negative.
     */
    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return Math.max(getBrowseViewMaxHeight() - getVerticalSpace(), 0);
    }

    /**
     * @return the number of complete pages of cards that could be scrolled to beginning from the top,
     *         i.e. the ScrollBar length
     */
    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        int verticalSpace = getVerticalSpace();
        return verticalSpace == 0 ? 0 : getBrowseViewMaxHeight() / verticalSpace;
    }

    /**
     * @return the pixel value of the top of the view within the content, i.e. the ScrollBar position
     */
    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return _startingRowPx;
    }

    /**
     * Returns LayoutParams for children.
     *
     * @return Default layout params (i.e wrap content)
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Called by the android framework when ready for the LayoutManager to put the child views
     * on the screen in the first pass
     *
     * @param recycler access to the View cache used by the android framework
     * @param state the current state of the RecyclerView
     */
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (_cardMatrix != null && _cardMatrix.getCount() != 0) {
            fillGrid(recycler, state);
            _controller.onLayoutManagerLayoutChildrenFinished();
        }
    }

    /**
     * Attempts to fill the viewable area with cards.
     *
     * Does this by iterating through the CardMatrix and adding Views for the associated Cards.
     *
     * A Card will only be laid out once in a single fillGrid.  It exists in the CardMatrix in
     * multiple rows, and potentially multiple columns, but secondary sightings of it in other
     * rows & columns are skipped.
     *
     * Views that are no longer displayed are handed back to the recycler.
     *
     */
    void fillGrid(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Trace.beginSection("fillGrid");

        // Snapshot the scroll position so the whole pass uses one viewport; it spans
        // [_startingRowPx, _startingRowPx + vertical space).
        int startingRowPx = _startingRowPx;
        int endingRowPx = startingRowPx + getVerticalSpace();

        // Zero or negative vertical space (no height yet, or padding larger than the view) skips
        // the whole pass, including load-more and prefetch.
        if (endingRowPx > startingRowPx) {

            // Clamped to 0 and to the last matrix row; with an empty matrix getHeight()-1 is -1,
            // so the loop below runs zero times.
            int startingRowIndex = Math.max(getMatrixRow(_startingRowPx), 0);
            int endingRowIndex = Math.min(getMatrixRow(endingRowPx), _cardMatrix.getHeight()-1);

            DpsLog.d(
                    DpsLogCategory.BROWSE_VIEW,
                    "BrowseViewLayoutManager(%x) fillgrid rowIndex[%s, %s], rowPixels[%s, %s], childCount[%s] for %s",
                    hashCode(),
                    startingRowIndex,
                    endingRowIndex,
                    _startingRowPx,
                    endingRowPx,
                    getChildCount(),
                    _controller.getContentElement().getEntityId());

            // getMatrixRow never returns a negative value with the clamp above, so this guard only
            // logs and ends the trace section if that changes.
            if (startingRowIndex < 0) {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "startRow (%s) should not be negative", startingRowIndex);
                Trace.endSection();
                return;
            }

            // prevent redundant layout due to multiple-column card
            SparseBooleanArray isViewDisplayed = new SparseBooleanArray();

            // The adapter keeps one extra trailing item for the load-more ProgressBar, so its
            // position is item count - 1.
            int loadMoreIndex = _browseView.getAdapter().getItemCount() - 1;

            boolean isOnFocus = _browseView.getIsOnFocus();
            // Entering focus starts a fresh record, so every card visible now gets an impression
            // once; while focus stays, only newly visible cards are tracked.
            if (isOnFocus && !_isOnFocusDuringLastLayoutPass) {
                _isCardFocusedDuringLastLayoutPass = new SparseBooleanArray();
            }
            SparseBooleanArray isCardFocusedDuringCurrentLayoutPass = new SparseBooleanArray();

            // Keyed by adapter position so a card seen again in this pass can reuse its existing
            // view instead of creating a new one.
            SparseArray<View> viewCache = new SparseArray<>(getChildCount());

            // Detach all child views and place them into the viewCache. Start off here by detaching the current layout.
            for (int i = 0; i < getChildCount(); ++i) {
                View v = getChildAt(i);
                if (v instanceof CardView) {
                    CardView child = (CardView) v;
                    int position = _cardMatrix.getCardIndex(child.getCard());
                    viewCache.put(position, v);
                } else if (v instanceof ProgressBar) {
                    // ProgressBar is sitting at the end of the data set.
                    viewCache.put(loadMoreIndex, v);
                }
            }
            // Detach after collecting: detaching inside the first loop would shift getChildAt
            // indexes and skip children.
            for (int i = 0; i < viewCache.size(); ++i) {
                detachView(viewCache.valueAt(i));
            }

            // note that these must be re-acquired each layout (they can theoretically change along with width and height)
            int lateralMarginPx = _browseView.getLateralMarginPx();
            int topMarginPx = _browseView.getTopMarginPx();
            int gutterPx = _browseView.getGutterPx();
            int cellWidth = _browseView.getCellWidth();
            int cellHeight = _browseView.getCellHeight();

            // Keep last pass's HTML cards so any that fall off screen this pass can be told they
            // lost focus.
            HashSet<HtmlCardView> htmlCardViewsShowedInLastLayoutPass = _htmlCardViewsShownInCurrentLayoutPass;
            _htmlCardViewsShownInCurrentLayoutPass = new HashSet<>();
            // iterate through rows and columns
            for (int rowIndex = startingRowIndex; rowIndex <= endingRowIndex; ++rowIndex) {
                for (int columnIndex = 0; columnIndex < _cardMatrix.getWidth(); ++columnIndex) {

                    Card currentCard = _cardMatrix.get(rowIndex, columnIndex);

                    if (currentCard == null) {
                        continue;
                    }

                    // A card spanning several cells appears in several matrix entries but has one
                    // index, used to key the cache and the displayed set.
                    int cardIndex = _cardMatrix.getCardIndex(currentCard);
                    View view = viewCache.get(cardIndex);

                    // Only the first cell of a multi-cell card creates or reattaches its view;
                    // later cells of the same card are skipped.
                    if (!isViewDisplayed.get(cardIndex)) {
                        // Item count includes the trailing ProgressBar, so a card index equal to
                        // the last position is treated as a card here.
                        if (view == null && cardIndex < _browseView.getAdapter().getItemCount()) {
                            // Past the state's item count the adapter data is behind the matrix;
                            // stop this row and go on to the next one.
                            if (cardIndex < state.getItemCount()) {
                                // Create a new view.
                                View rawView = recycler.getViewForPosition(cardIndex);
                                // A position that yields a non-card view is not added here, so it
                                // stays unattached and is not marked in the cache.
                                if (rawView instanceof CardView) {
                                    view = rawView;
                                    addView(view);
                                    // Width is capped at the BrowseView width; height is left to
                                    // the card. No width or height is used yet, so the call passes 0 for both.
                                    measureChildWithMargins(view, 0, 0);

                                    // add child margins, if provided
                                    int topMargin = 0;
                                    int leftMargin = 0;
                                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                    if (layoutParams instanceof RecyclerView.LayoutParams) {
                                        ViewGroup.MarginLayoutParams rvlp = (ViewGroup.MarginLayoutParams) layoutParams;
                                        topMargin = rvlp.topMargin;
                                        leftMargin = rvlp.leftMargin;
                                    }

                                    // cards whose template width is -1 are laid out without the lateral margin
                                    int left = currentCard.getTemplate().getWidth() == -1 ?
                                            leftMargin + (gutterPx + cellWidth) * currentCard.getLocation().column :
                                            lateralMarginPx + leftMargin + (gutterPx + cellWidth) * currentCard.getLocation().column;

                                    // The row's absolute y minus the scroll offset gives the
                                    // position on screen. Example: topMargin 20, gutter 10,
                                    // cellHeight 200, row 2, scrolled 300 gives 20 + 210*2 - 300 =
                                    // 140.
                                    int top = topMarginPx + topMargin + (gutterPx + cellHeight) * currentCard.getLocation().row - _startingRowPx;
                                    int right = left + view.getMeasuredWidth();
                                    int bottom = top + view.getMeasuredHeight();
                                    layoutDecorated(view, left, top, right, bottom);
                                }
                            }
                            else {
                                break;
                            }
                        }
                        else {
                            // attach the view if it's already been created to be reused (is in the view cache)
                            if (view != null) {
                                // A cached view keeps its earlier layout position; removing it
                                // from the cache keeps it from being recycled below.
                                attachView(view);
                                viewCache.remove(cardIndex);
                            }
                        }

                        isViewDisplayed.put(cardIndex, true);

                        if (isOnFocus) {
                            // Send impressions for the cell that was not on focus before
                            boolean focusedInLastLayoutPass = _isCardFocusedDuringLastLayoutPass.get(cardIndex);
                            if (!focusedInLastLayoutPass) {
                                trackImpression(currentCard);
                                // Set the HTML card that comes into focus in onFocus
                                if (view instanceof HtmlCardView) {
                                    HtmlCardView htmlCardView = (HtmlCardView)view;
                                    htmlCardView.setOnFocus(isOnFocus);
                                }
                            }
                            isCardFocusedDuringCurrentLayoutPass.put(cardIndex, true);
                        }

                        if (view instanceof HtmlCardView) {
                            // Track current HTML Card views that were displayed in current layout pass
                            _htmlCardViewsShownInCurrentLayoutPass.add((HtmlCardView) view);
                        }

                    }
                }
            }

            // HTML cards visible last pass but not this one are set out of focus; cards still
            // visible keep their state.
            if (htmlCardViewsShowedInLastLayoutPass != null) {
                for (HtmlCardView viewFromLastLayoutPass : htmlCardViewsShowedInLastLayoutPass) {
                    // Reset the HTML card that was out of focus in this layout in onFocus
                    if (viewFromLastLayoutPass != null && (_htmlCardViewsShownInCurrentLayoutPass == null || !_htmlCardViewsShownInCurrentLayoutPass.contains(viewFromLastLayoutPass))) {
                        viewFromLastLayoutPass.setOnFocus(false);
                    }
                }
            }

            // load more
            int loadMoreYLocation = topMarginPx + (_cardMatrix.getHeight() * (gutterPx + cellHeight));
            if (loadMoreYLocation < endingRowPx) {
                // The ProgressBar is shown only while a load is in flight; otherwise the slot
                // either shows an offline notice or nothing.
                if (_isLoadMoreRequested.get()) {
                        View v = viewCache.get(loadMoreIndex);
                   if (v instanceof ProgressBar) {
                       attachView(v);
                       viewCache.remove(loadMoreIndex);
                    }
                    else {
                        v = recycler.getViewForPosition(loadMoreIndex);
                        if (v instanceof ProgressBar) {
                            _progressBar = (ProgressBar) v;
                            _progressBar.setVisibility(View.VISIBLE);
                            addView(_progressBar);
                            measureChildWithMargins(_progressBar, View.MeasureSpec.makeMeasureSpec(_browseView.getWidth(), View.MeasureSpec.AT_MOST), 0);

                            int left = 0;
                            int top = (_cardMatrix.getHeight() * (gutterPx + cellHeight)) + topMarginPx - _startingRowPx;
                            int right = _browseView.getWidth();
                            // The ProgressBar band is a quarter cell high, the same space
                            // scrollVerticallyBy reserves past the content while more can load.
                            int bottom = top + (_browseView.getCellHeight() / 4);

                            layoutDecorated(_progressBar, left, top, right, bottom);
                        }
                    }
                    // Marks the ProgressBar slot as used in this pass; the view itself was already
                    // taken out of the cache above.
                    isViewDisplayed.put(loadMoreIndex, true);
                }
                else if (!_networkUtils.isOnline()) {
                    // User is offline and next page scrolled into view, so notify them
                    boolean updated = _isUserNotifiedOfNoInternet.compareAndSet(false, true);
                    if (updated) {
                        DpsLog.toast(
                                DpsLogCategory.BROWSE_VIEW,
                                _chromeCustomization,
                                "No internet connection");
                    }
                }
            }

            // get rid of all views that we no longer need/want to display on screen
            for (int i = 0; i < viewCache.size(); ++i) {
                recycler.recycleView(viewCache.valueAt(i));
            }

            // Reset _isCardFocusedDuringLastLayoutPass
            _isCardFocusedDuringLastLayoutPass = isCardFocusedDuringCurrentLayoutPass;
            _isOnFocusDuringLastLayoutPass = isOnFocus;

            // kick off loading more elements if we're at the end of what's loaded and there are more elements to fetch
            prefetchMoreElementsIfNecessary();
        }
        Trace.endSection();
    }


    /**
     * Impressions are recorded on the background executor, off the layout pass; content types
     * other than Article, Banner, DynamicBanner and Collection are not tracked.
     */
    private void trackImpression(final Card c) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                ContentElement<?> contentElement = c.getContentElement();
                CollectionElement collectionElement = c.getCollectionElement();

                if (contentElement instanceof Article) {
                    _articleEvents.trackImpression(collectionElement);
                } else if((contentElement instanceof Banner) || (contentElement instanceof DynamicBanner)) {
                    _bannerEvents.trackImpression(collectionElement);
                } else if (contentElement instanceof Collection){
                    _collectionEvents.trackImpression(collectionElement);
                }
            }
        });
    }

    /**
     * Scrolls the content vertically, stopping at the top and at the bottom of the CardMatrix.
     *
     * @param dy number of pixels to scroll, positive to scroll down, negative to scroll up
     * @param recycler the context of views used to draw onto the window
     * @param state the current state of the RecyclerView
     * @return the number of pixels reported as scrolled
     */
    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // initial RV scrolling events can come before children are added
        if (getChildCount() == 0) {
            return 0;
        }

        // continue scrolling until we run out of content
        boolean topRowReached;
        boolean bottomRowReached;
        int delta;

        // Scrolling up never goes above the top of the content.
        int newStartingRowPx = Math.max(0, _startingRowPx + dy);

        topRowReached = getMatrixRow(newStartingRowPx) <= 0;
        int newEndingRowPx = newStartingRowPx + getVerticalSpace();
        // The edge tests use the proposed viewport, so a long fling is clamped within a single
        // call.
        bottomRowReached = getMatrixRow(newEndingRowPx) >= _cardMatrix.getHeight()-1;

        if (dy > 0) {
            if (bottomRowReached) {

                // A negative value gives how far up the view may still move. Example: content
                // 1000, viewport 400 at offset 500 gives -100, so delta is at least -100 and the
                // scroll stops at the bottom.
                int scrollableLength = _startingRowPx + getVerticalSpace() - getBrowseViewMaxHeight();
                if(canLoadMoreElements()) {
                    // reserve some space to display "Loading more" in Grid
                    scrollableLength = scrollableLength - _browseView.getCellHeight()/4;
                }
                // delta is the negated scroll: it moves the children and is subtracted from
                // _startingRowPx.
                delta = Math.max(-dy, scrollableLength);
            }
            else {
                delta = -dy;
            }
        }
        else {
            if (topRowReached) {
                int scrollableLength = _startingRowPx;
                // Upward scroll is limited to the distance already scrolled, so the offset never
                // goes negative.
                delta = Math.min(-dy, scrollableLength);
            }
            else {
                delta = -dy;
            }
        }

        _startingRowPx -= delta;
        newEndingRowPx -= delta;
        // Existing children are moved first; fillGrid then reattaches them at their new positions
        // and adds newly visible cards.
        offsetChildrenVertical(delta);
        DpsLog.v(
                DpsLogCategory.BROWSE_VIEW,
                "BrowseViewLayoutManager(%x) [ViewPort %s, %s] scrollVerticallyBy() dy=%s, translated to delta=%s",
                hashCode(),
                _startingRowPx,
                newEndingRowPx,
                dy,
                delta
        );

        fillGrid(recycler, state);


        // while more can be loaded and scrolling down, report the whole scroll as consumed
        if(dy > 0 && canLoadMoreElements()) {
            // Reports the full dy as consumed while more can load, even if delta was clamped.
            return dy;
        }

        return -delta;
    }

    /**
     * Called when it's time to initialize the AccessibilityEvent that will be consumed by TalkBack.
     * This implementation adds the range of visible item positions.
     *
     * @param event the event from which TalkBack will extract relevant info
     */
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        if (getChildCount() > 0) {
            AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
            record.setFromIndex(findFirstVisibleItemPosition());
            record.setToIndex(findLastVisibleItemPosition());
        }
    }

    /**
     * Called when it's time to initialize the AccessibilityEvent that will be consumed by TalkBack.
     * This implementation sets the item count of the event.
     *
     * @param recycler access to the View cache used by the android framework
     * @param state the current state of the RecyclerView
     * @param event the event from which TalkBack will extract relevant info
     */
    public void onInitializeAccessibilityEvent(RecyclerView.Recycler recycler, RecyclerView.State state, AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(recycler, state, event);
        AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
        if (record != null) {
            RecyclerView.Adapter adapter = _browseView.getAdapter();
            if (adapter != null) {
                // the last adapter item is the load-more progress bar, not a card
                record.setItemCount(adapter.getItemCount() - 1);
            }
        }
    }

    /**
     * Called when the view has gotten focus; requests a layout so impressions get tracked
     */
    public void onFocus() {
        // A new layout pass with focus set sends impressions for the cards now visible.
        requestLayout();
    }

    /**
     * Called when the view has lost focus and HTML Cards need to be notified
     */
    public void onUnfocus() {
        // Reset loaded view's onFocus state
        if (_htmlCardViewsShownInCurrentLayoutPass != null) {
            for (HtmlCardView viewShowedInLastLayoutPass : _htmlCardViewsShownInCurrentLayoutPass) {
                if (viewShowedInLastLayoutPass != null) {
                    viewShowedInLastLayoutPass.setOnFocus(false);
                }
            }
            // Clearing both records means the next focused pass treats every visible card as new.
            _htmlCardViewsShownInCurrentLayoutPass = null;
        }
        _isCardFocusedDuringLastLayoutPass = null;
        _isOnFocusDuringLastLayoutPass = false;
    }

    private boolean canLoadMoreElements() {
        // Check to see if we can load more
        ISignalingPagedChunk elements = _browseView.getCollection().getLeadingChunk();
        return elements != null && !elements.isComplete();
    }

    // asynchronously load more chunks if needed
    private void prefetchMoreElementsIfNecessary() {
        int bottomRowPx = _startingRowPx + getVerticalSpace();

        Collection c = _browseView.getCollection();
        if (c != null) {
            final ISignalingPagedChunk elements = c.getLeadingChunk();

            boolean shouldLoadMoreElements =
                    elements != null &&
                    !_isUserNotifiedOfNoInternet.get() &&
                    bottomRowPx > getBrowseViewMaxHeight() - getVerticalSpace()*4 &&
                    !elements.isComplete() &&
                    !(c.getCurrentStateChangingOperation() instanceof CollectionLoadMoreElementsOperation);

            // compareAndSet ensures one request at a time across layout passes and network
            // callbacks.
            if (shouldLoadMoreElements &&
                    _isLoadMoreRequested.compareAndSet(false, true)) {
                final Collection c1 = c;
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        CollectionLoadMoreElementsOperation op =
                                c1.loadMoreElements(elements, ISignalingPagedChunk.LoadMoreOption.NEXT);
                        // The flag is cleared on every path so a later pass can request again; the
                        // finally block covers failure and interruption.
                        if (op == null) {
                            // load not initiated, so reset this data
                            _isLoadMoreRequested.set(false);
                        }
                        else if (op != null) {
                            try {
                                op.waitForCompletion();
                            } catch (OperationException ex) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation exception: %s", ex.getMessage());
                                ex.printStackTrace();
                            } catch (InterruptedException ex) {
                                DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Load more operation interrupted: %s", ex.getMessage());
                                ex.printStackTrace();
                            } finally {
                                _isLoadMoreRequested.set(false);
                                if (_progressBar != null) {
                                    // The ProgressBar is hidden on the UI thread because this code
                                    // runs on the background executor.
                                    _threadUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            _progressBar.setVisibility(View.INVISIBLE);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            _isLoadMoreRequested.set(false);
                            if (_progressBar != null) {
                                _threadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _progressBar.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * @return the index of the first visible child of the view
     */
    private int findFirstVisibleItemPosition() {
        if (_cardMatrix != null) {
            int startRow = Math.max(getMatrixRow (_startingRowPx), 0);
            if (startRow < _cardMatrix.getHeight()) {
                for (int column = 0; column < _cardMatrix.getWidth(); ++column) {
                    Card card = _cardMatrix.get(startRow, column);
                    if (card != null) {
                        return _cardMatrix.getCardIndex(card);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * @return the index of last visible child of the view
     */
    private int findLastVisibleItemPosition() {
        if (_cardMatrix != null) {
            // Clamped to the last row. If the matrix is empty, getMatrixRow returns -1, so get(-1,
            // column) is asked for.
            int endRow = Math.min(getMatrixRow(_startingRowPx + getVerticalSpace()), _cardMatrix.getHeight() - 1);
            for (int column = _cardMatrix.getWidth() - 1; column >= 0; --column) {
                Card card = _cardMatrix.get(endRow, column);
                if (card != null) {
                    return _cardMatrix.getCardIndex(card);
                }
            }
        }
        return 0;
    }

    /**
     * @return vertical space available to lay out cards in (after subtracting top and bottom padding)
     */
    private int getVerticalSpace() {
        // Space inside the RecyclerView padding; every scroll and row calculation uses this, not
        // the full height.
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * @return number of pixels from the top of one row (in a CardMatrix) to the next
     */
    private int getRowHeight() {
        return (_browseView != null) ? (_browseView.getCellHeight() + _browseView.getGutterPx()) : 0;
    }

    /*
     * Utility methods for converting pixels back and forth from row indexes and offsets
     */

    /**
     * @param pixelY offset in pixels from top of grid
     * @return row in matrix that corresponds to given pixelY
     */
    private int getMatrixRow(int pixelY) {
        if (_browseView != null && _cardMatrix != null && getRowHeight() > 0) {
            // A half gutter is added so the gutter below a row counts toward the next row.
            // Example: topMargin 20, gutter 10, cell 200, pixelY 225 gives 210/210 = row 1.
            double diff = Math.max(pixelY - _browseView.getTopMarginPx() + 0.5 * _browseView.getGutterPx(), 0);
            double result = diff / getRowHeight();
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) getMatrixRow(%d)=%f", hashCode(), pixelY, result);
            // Always within [0, height-1] when the matrix is non-empty; 0 when row height is not
            // positive or the view or matrix is missing.
            return Math.min((int)result, _cardMatrix.getHeight() - 1);
        }
        else {
            return 0;
        }
    }

    /**
     * @param pixelY offset in pixels from top of grid
     * @return fractional offset expressed in terms of row heights (above or after) the
     *         row in matrix that corresponds to given pixelY
     */
    private double getMatrixRowOffset(int pixelY) {
        if (_browseView != null && _cardMatrix != null) {
            double diff = pixelY - _browseView.getTopMarginPx() + 0.5 * _browseView.getGutterPx();
            // Above the first row the offset is a fraction of the top margin rather than of the
            // row height, matching getPixelY.
            double rowHeight = diff >= 0 ? getRowHeight() : _browseView.getTopMarginPx();
            double result = rowHeight > 0 ? diff / rowHeight : 0;
            // From the last row on, the offset can go past 1 rather than being reduced to its
            // fraction.
            if (result >= _cardMatrix.getHeight() - 1) {
                result = result - (_cardMatrix.getHeight() - 1);
            }
            else if (result >= 1) {
                result = result - Math.floor(result);
            }
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) getMatrixRowOffset(%d)=%f", hashCode(), pixelY, result);
            return result;
        }
        else {
            return 0;
        }
    }

    /**
     * @param position index of a card in the matrix; the card's row is used
     * @param rowOffset fractional offset in rows (before if negative, after if positive) for that row
     * @return pixel vertical offset of the card's row and rowOffset in grid
     */
    private int getPixelY(int position, double rowOffset) {
        if (_browseView != null && _cardMatrix != null) {
            Card card = _cardMatrix.get(position);
            int row = card.getLocation().row;
            // Row start less a half gutter. In getMatrixRow the half gutter is added instead, so
            // this is not an exact round trip.
            double base = row * getRowHeight() + _browseView.getTopMarginPx() - 0.5 * _browseView.getGutterPx();
            return (int) Math.max(
                    Math.round(base + (rowOffset >= 0 ? getRowHeight() : _browseView.getTopMarginPx()) * rowOffset),
                    0);
        }
        else {
            return 0;
        }
    }

    private void recalculateBrowseViewMaxHeight() {
        if (_browseView != null && _cardMatrix != null) {
            // Top margin plus one (cell + gutter) per row, which counts a trailing gutter after
            // the last row. Example: 20 + (10 + 200)*3 = 650.
            _browseViewMaxHeight = _browseView.getTopMarginPx() +
                    _browseView.getGutterPx() * _cardMatrix.getHeight() +
                    _browseView.getCellHeight() * _cardMatrix.getHeight();
        }
    }

    /**
     * @return the {@link #_cardMatrix} height in pixels
     */
    private int getBrowseViewMaxHeight() {
        // -1 means not yet computed; it is reset on adapter change and recomputed whenever cards
        // are added.
        if (_browseViewMaxHeight == -1) {
            recalculateBrowseViewMaxHeight();
        }
        return _browseViewMaxHeight;
    }

    /**
     * Gets called by the android framework when a child view requests scrolling
     * @param parent
     * @param child
     * @param focused
     * @return true always to avoid scrolling
     */
    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        // Returning true tells RecyclerView the focus request is handled, so it does not scroll a
        // focused child into view.
        return true;
    }

    /**
     * Recalculates the total content height when cards are added to the CardMatrix.
     *
     */
    private final Signal.Handler<Integer> _dataSetChangedHandler = new Signal.Handler<Integer>() {
        @Override
        public void onDispatch(Integer value) {

            // Only the cached height is updated here; the new cards appear on the next layout or
            // scroll.
            recalculateBrowseViewMaxHeight();
        }
    };

    /**
     * When network reconnects, go ahead and fetch more elements
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler =
            new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> value) {
            if (_networkUtils.isOnline()) {
                _isUserNotifiedOfNoInternet.set(false);
                // Coming back online clears the one-time offline notice and retries loading right
                // away.
                prefetchMoreElementsIfNecessary();
            }
        }
    };

    // ------------------ for state-saving
    //
    public Parcelable saveInstanceState() {
        SavedState state = new SavedState();
        // The content height is saved so a restore can tell whether the saved pixel offset still
        // fits.
        state._browseViewMaxHeight = getBrowseViewMaxHeight();
        state._startingRowPx = _startingRowPx;
        state._firstVisibleItemIndex = findFirstVisibleItemPosition();
        state._firstVisibleItemOffset = getMatrixRowOffset(_startingRowPx);
        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewLayoutManager(%x).saveInstanceState(%x) %d", hashCode(), state.hashCode(), _startingRowPx);
        return state;
    }

    public void restoreInstanceState(Parcelable opaque) {
        SavedState state = (SavedState)opaque;
        if (_browseView != null && state != null) {
            DpsLog.d(
                    DpsLogCategory.BROWSE_VIEW,
                    "BrowseViewLayoutManager(%x).restoreInstanceState(%x) %d/%d",
                    hashCode(),
                    opaque.hashCode(),
                    _startingRowPx,
                    state._startingRowPx);

            // If the content height matches, the saved pixel offset is used directly; otherwise
            // the position is rebuilt from the first visible card and its row offset.
            int pixelY = (state._browseViewMaxHeight == getBrowseViewMaxHeight() ?
                    state._startingRowPx :
                    getPixelY(state._firstVisibleItemIndex, state._firstVisibleItemOffset));
            int dy = pixelY - _startingRowPx;
            if (dy != 0) {
                // Applied through RecyclerView.scrollBy so the usual scroll clamping and layout
                // run.
                _browseView.scrollBy(0, dy);
            }
        }
    }

    static class SavedState implements Parcelable {
        public SavedState() {
        }

        SavedState(Parcel in) {
            // Fields are read in the same order writeToParcel writes them; the two must change
            // together.
            _browseViewMaxHeight = in.readInt();
            _startingRowPx = in.readInt();
            _firstVisibleItemIndex = in.readInt();
            _firstVisibleItemOffset = in.readDouble();
        }

        int _browseViewMaxHeight;
        int _startingRowPx;
        int _firstVisibleItemIndex;
        double _firstVisibleItemOffset;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
            dest.writeInt(_browseViewMaxHeight);
            dest.writeInt(_startingRowPx);
            dest.writeInt(_firstVisibleItemIndex);
            dest.writeDouble(_firstVisibleItemOffset);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
