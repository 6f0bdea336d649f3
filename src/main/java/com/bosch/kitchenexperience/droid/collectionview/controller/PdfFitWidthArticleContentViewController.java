/*
 * Shows a fit-to-width PDF article as one vertical stack of page tiles inside a 2D scroll view,
 * and keeps only the content near the viewport loaded. A tile taller than the unscaled viewport is
 * split into equal sub-pages. updateDisplay turns the unscaled scroll offset into a visible range
 * of tile and sub-index pairs, widens it by one sub-page on each side, unloads everything outside
 * that range through removeAndUnloadTile, and creates the rest through createAndPlaceTile.
 * setMaxDimensions must run before any content appears, because it sets the page gap, the scale
 * and the viewport height. Scroll callbacks write the position back to the collection element, and
 * position changes made elsewhere come back through _positionChangedHandler.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.ContentFactory;
import com.bosch.kitchenexperience.droid.content.CrossfadeView;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle.LifecycleState;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle.ReadyState;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ArticleScrollPosition;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;
import com.google.common.base.Strings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

/**
 * The class that controls a fit-width-style PDF article view in the collection view.
 */
@SuppressWarnings("NullableProblems")
public class PdfFitWidthArticleContentViewController extends AbstractArticleContentViewController implements IContent, ScrollView2D.ScrollListener
{
	/**
	 * These six fields are filled by the application graph's inject call in the constructor, so
	 * they are null until that call returns.
	 */
	@Inject ViewFactory _viewFactory;
	@Inject ContentFactory _contentFactory;
	@Inject MemoryManager _memoryManager;
	@Inject BitmapUtils _bitmapUtils;
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject ChromeCustomization _chromeCustomization;

	/**
	 * Pages keyed by tile index. An entry exists only while at least one of its sub-page slots
	 * holds content, because removeAndUnloadTile drops the entry when its count reaches zero.
	 */
	private final SparseArray<ContentPage> _loadedContent = new SparseArray<>();

	private final DynamicContentContext _contentContext;
	private final Article _article;
	private final CollectionEvents _collectionEvents;
	private final ArticleEvents _articleEvents;

	/**
	 * Set by setContentLifecycle. While it is null, updateDisplay returns without doing anything.
	 */
	private WindowLocation _windowLocation = null;
	private LifecycleState _lifecycleState = LifecycleState.OUTSIDE;

	private final ScrollView2D _scrollView;
	/**
	 * Viewport height in article (unscaled) units. It stays 0 until setMaxDimensions runs, and
	 * updateDisplay does nothing while it is 0 or less. It is also the divisor in
	 * getSubIndexCount.
	 */
	private int _unscaledViewportHeight = 0;

	/**
	 * 0 means this article has focus. Integer.MAX_VALUE is the starting value and is also what
	 * unloadController sets.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;

	private WindowSize _windowSize = null;
	/**
	 * Only the first non-null dimension passed to setMaxDimensions is kept. Later values that
	 * differ are only logged.
	 */
	private Dimension _maxDimension = null;
	/**
	 * Ratio of max width to article width. For example, a max width of 1080 and an article width
	 * of 540 give 2.
	 */
	private float _anchorScale = 1;

	/**
	 * Latest top offset reported by onScrollChanged. It is the start of the visible range in
	 * updateDisplay.
	 */
	private int _unscaledScrollY = 0;
	/**
	 * Page gap in unscaled units: the gap resource in pixels divided by the height scale. For
	 * example, a 16px gap with a height scale of 2 gives 8.
	 */
	private int _unscaledPageGap = 0;

	/**
	 * Loaded range from the last updateDisplay run, including one extra sub-page on each side. All
	 * four are -1 before the first update. Comparing against them lets updateDisplay skip work
	 * when nothing changed.
	 */
	private int _firstLoadedIndex = -1;
	private int _lastLoadedIndex = -1;
	private int _firstLoadedSubIndex = -1;
	private int _lastLoadedSubIndex = -1;

	/**
	 * Visible range from the last updateDisplay run, without the extra loaded sub-pages.
	 * onScrollChanged reads these to build the stored scroll position.
	 */
	private int _firstVisibleIndex = -1;
	private int _lastVisibleIndex = -1;
	private int _firstVisibleSubIndex = -1;
	private int _lastVisibleSubIndex = -1;

	/**
	 * Visible sub-pages whose ready state is not yet FULL. The controller reports itself ready to
	 * display only when this set is empty.
	 */
	private final Set<IContent> _pendingVisibleContent = new HashSet<>();


	private final Signal.Handler<Void> _fragmentStartedHandler;
    {
        // Re-fires the open and view tracking when the fragment starts, but only if this article
        // currently has focus.
        _fragmentStartedHandler = new Signal.Handler<Void>()
        {
            @Override
            public void onDispatch(Void data)
            {
                if(_distanceFromFocusArticle == 0)
                {
                    onFocus();
                }
            }
        };
    }

	private final Signal.Handler<IContent> _contentReadyHandler = new Signal.Handler<IContent>()
	{
		@Override
		public void onDispatch(IContent content)
		{
			// Content that is not FULL, or not in the pending set, is ignored.
			// setReadyToDisplay(true) is called only once the last pending sub-page has been
			// removed.
			if(content.getLifecycleDelegate().getReadyState() == ReadyState.FULL)
			{
				if(_pendingVisibleContent.remove(content))
				{
					DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: controller has %d visible pdf sub-pages that are rendering. Removed ready handler from content.hashCode:%d", _lifecycleState, _pendingVisibleContent.size(), content.hashCode());

					setReadyToDisplay(_pendingVisibleContent.isEmpty());
				}
			}
		}
	};

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>()
    {
        @Override
        public void onDispatch(final List<PropertyChange<CollectionElement>> changes)
        {
            // Only the "scrollPosition" property is handled; other property changes in the batch
            // are skipped. A null new value is treated as ArticleScrollPosition.BEGINNING.
            for (PropertyChange<CollectionElement> change : changes)
            {
                if ("scrollPosition".equals(change.getPropertyName()))
                {
                    ArticleScrollPosition newValue = (ArticleScrollPosition) change.getNewValue();
                    if(newValue == null)
                    {
                        newValue = ArticleScrollPosition.BEGINNING;
                    }
                    boolean shouldResetScale = false;

                    switch (newValue.getOptions())
                    {
                        case NONE:
                            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "NONE on %s", _article.getName());
                            break;
                        case FORCE_RECALCULATE_PIXELOFFSET:
                            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "FORCE_RECALCULATE_PIXELOFFSET on %s", _article.getName());
                            shouldResetScale = true;
                            _memoryManager.onLifecycleWindowsInvalidated(); // Invalidate locations of all content, let Memory manager reposition this content as needed.
                            break;
                        default:
                            DpsLog.w(DpsLogCategory.ARTICLE_CONTROLLER, "Unrecognized ScrollPositionOptions: %s", newValue.getOptions());
                            break;
                    }

                    // The origin is assumed to be a ScrollDescriptor. onScrollChanged stores
                    // positions with this controller as caller, so its own updates do not trigger
                    // another scroll here, which avoids a feedback loop.
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor)change.getOrigin();

                    // This might be redundant, always call finish animation and scroll to new position?
                    if(desc.caller != PdfFitWidthArticleContentViewController.this)
                    {
                        _scrollView.finishAnimation();
                        // remote scroll
                        scrollToCurrentPosition();
                    }

                    // The scale is reset only after the scroll, and only for
                    // FORCE_RECALCULATE_PIXELOFFSET.
                    if (shouldResetScale)
                    {
                        setContentScaleToDefault();
                    }
                }
            }
        }
    };

	/**
	 * Creates a new ArticleViewController beneath the active fragment and collection
	 */
	public PdfFitWidthArticleContentViewController(final CollectionContext collectionContext, final DynamicContentContext contentContext, final int distanceFromFocusArticle, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents)
	{
		super(collectionContext, signalFactory);
		// A null collection or content context is rejected before injection or any signal
		// registration happens.
		if(collectionContext == null || contentContext == null)
		{
			throw new IllegalArgumentException("Context must not be null");
		}

        // Injection has to come before the lines below that use _viewFactory and
        // _chromeCustomization.
        MainApplication.getApplication().getApplicationGraph().inject(this);

		_contentContext = contentContext;
        _article = (Article)_contentContext.getDynamicContent();
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

		_distanceFromFocusArticle = distanceFromFocusArticle;

		_scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
		_scrollView.addScrollListener(this);

        // The same chrome setting turns both pinch scaling and double-tap on or off for PDF
        // articles.
        boolean enablePinchZoom = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.PDF);
        _scrollView.setScalingEnabled(enablePinchZoom);
        _scrollView.setDoubletapEnabled(enablePinchZoom);

		// Both handlers are removed again in unloadController. Without that, the element and the
		// fragment would keep calling into an unloaded controller.
		contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
        collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        // A controller created as the focus article records its open and view events immediately,
        // because setDistanceFromFocusArticle fires only when the distance changes.
        if(distanceFromFocusArticle == 0)
        {
            onFocus();
        }
	}

	@Override
	public void setMaxDimensions(final Dimension maxDimensions, final int viewableElementIndex)
	{
		super.setMaxDimensions(maxDimensions, viewableElementIndex);


		// Worked example: max 1080x1920 and article 540x960 give a heightScale of 2 and an
		// _anchorScale of 2. The scroll size and viewport are then set before scrolling to the
		// stored position.
		if (maxDimensions != null && _maxDimension == null)
		{
			_maxDimension = maxDimensions;

			Dimension articleDimensions = _article.getDimensions();
			float heightScale = (float) _maxDimension.height / (float) articleDimensions.height;
			_unscaledPageGap = (int)(MainApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.pdf_fit_width_gap) / heightScale);

			_anchorScale = (float) _maxDimension.width / articleDimensions.width;
			setScrollDimensionsAndScrollBehavior(_anchorScale);

			scrollToCurrentPosition();

			setDistanceFromFocusArticle(_distanceFromFocusArticle, true);
		}
		else if(_maxDimension != null && !_maxDimension.equals(maxDimensions))
		{
			DpsLog.e(DpsLogCategory.PDF_FIT_WIDTH, "Pdf fit width controller does not support dimension resizing. Content may render incorrectly. old:%s, new:%s", _maxDimension, maxDimensions);
		}
	}

	@Override
	public void setDistanceFromFocusArticle(int distance, boolean visibleToUser)
	{
		// Leaving focus persists the collection element in the background. Gaining focus calls
		// onFocus before the field is updated. Repeating the current distance does nothing.
		if (distance != _distanceFromFocusArticle)
		{
			if (_distanceFromFocusArticle == 0 && distance != 0)
			{
				_contentContext.getCollectionElement().backgroundPersist();
			}

            if (_distanceFromFocusArticle != distance && distance == 0)
            {
                onFocus();
            }

			_distanceFromFocusArticle = distance;
		}
	}

    private void onFocus()
    {
        // The collection open is tracked only when the collection has an element. The article view
        // is always tracked.
        CollectionElement collectionElement = _collectionContext.getCollectionElement();
        if (collectionElement != null)
        {
            _collectionEvents.trackOpen(collectionElement, _collectionContext);
        }

        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

	@Override
	public void setImmediateVisibility(boolean visibleToUser) {}

	@Override
	public void onLifecycleUpdateStarting() {}

	/**
	 * Consumes only the center location of the window. This controller manages its neighbouring
	 * sub-pages itself in updateDisplay.
	 */
	@Override
	public void updateWindowSize(WindowSize maxSize)
	{
		maxSize.consumeCenterLocation();
	}

	@Override
	public boolean addMemoryEstimate(WindowLocation location)
	{
		// Registers this controller with the memory manager for the given location's lifecycle
		// state and returns whatever boolean the manager returns.
		return _memoryManager.addContent(this, location, location.getLifecycleState());
	}

	@Override
	public void unloadController()
	{
		// Order here: persist the element, detach both handlers, disable window locations, drop
		// focus, unload all sub-pages, and reset the scale last.
		DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Unloading view controller for %s", _lifecycleState, _article.getId());
        _contentContext.getCollectionElement().backgroundPersist();
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
		if(_windowSize != null)
		{
			_windowSize.setLocationsToDisabled();
		}
		setDistanceFromFocusArticle(Integer.MAX_VALUE, false);

		unloadContent();
		setContentScaleToDefault();
	}

	private void unloadContent()
	{
		// Always takes the first entry and unloads each filled slot. removeAndUnloadTile drops the
		// entry once its count reaches zero, which shrinks the array until the loop ends.
		while (_loadedContent.size() > 0)
		{
			ContentPage contentPage = _loadedContent.valueAt(0);
			for (int pageIndex = 0; pageIndex < contentPage.content.length; pageIndex++)
			{
				if (contentPage.content[pageIndex] != null)
				{
					removeAndUnloadTile(contentPage.tile, pageIndex);
				}
			}
		}
	}

	@Override
	public void setContentLifecycle(final WindowLocation windowLocation, final LifecycleState lifecycleState)
	{
		// The location is stored even when the state is unchanged, and the display is always
		// recomputed with forced lifecycle calls.
		_windowLocation = windowLocation;

		if (_lifecycleState != lifecycleState)
		{
			_lifecycleState = lifecycleState;
		}
		updateDisplay(true);
	}

	private void updateDisplay(boolean forceCallLifecycleMethods)
	{
		// The visible window in unscaled units is [scrollY, scrollY + viewport height]. For
		// example, a scrollY of 1500 with a viewport of 960 gives 1500 to 2460.
		int start = _unscaledScrollY;
		int end = _unscaledScrollY + _unscaledViewportHeight;

		updateDisplay(start, end, forceCallLifecycleMethods);
	}

	private void updateDisplay(int start, int end, boolean forceCallLifecycleMethods)
	{
		if (_lifecycleState == null || _windowLocation == null || _unscaledViewportHeight <= 0)
		{
			return;
		}

		final List<Tile> tiles = _article.getTiles();
		// OUTSIDE and FAR states, or an article with no tiles, unload every sub-page and stop
		// here.
		if (tiles.isEmpty() || _lifecycleState == LifecycleState.OUTSIDE || _lifecycleState == LifecycleState.FAR)
		{
			unloadContent();
			return;
		}

		// First find out which tiles are visible.
		// Binary search for the visible tile that matches the start point.
		int firstVisibleTileIndex;
		int firstTileSubIndex = 0;
		{
			// Each tile's top is shifted down by the gap times its index. Example: tiles at
			// 0-1000, 1000-2000 and 2000-3000 with a gap of 10 are placed at 0-1000, 1010-2010 and
			// 2020-3020. A start of 1005 falls in the first gap: the search ends with low=1 and
			// guess=1, so the tile after the gap is picked.
			int low = 0;
			int high = tiles.size() - 1;
			int guess = high / 2;
			while (low <= high)
			{
				Tile tile = tiles.get(guess);
				Rect bounds = tile.bounds;
				int top = bounds.top + (_unscaledPageGap * tile.index);
				int bottom = top + bounds.height();

				if(top <= start && bottom >= start)
				{
					break;
				}

				if (top > start)
				{
					high = guess - 1;
				}
				else
				{
					low = guess + 1;
				}

				guess = low + ((high - low) / 2);
			}
			// The clamp keeps a search that ran past either end on a valid tile.
			firstVisibleTileIndex = Math.max(0, Math.min(guess, tiles.size() - 1));

			// If there are multiple sub indexes in the tile, binary search for the one that matches the tile.
			Tile firstVisibleTile = tiles.get(firstVisibleTileIndex);
			int subIndexCount = getSubIndexCount(firstVisibleTile);
			// Sub-ranges come from the overload that already adds bounds.top, so only the gap
			// offset is added here. A tile 2500 high with a viewport of 960 has 3 sub-pages.
			if(subIndexCount > 1)
			{
				low = 0;
				high = subIndexCount - 1;
				guess = high / 2;
				Tile tile = tiles.get(firstVisibleTileIndex);
				while (low <= high)
				{
					int[] verticalRange = getUnscaledVerticalRange(tile, guess);
					int top = verticalRange[0] + (_unscaledPageGap * tile.index);
					int bottom = top + verticalRange[1];

					if(top <= start && bottom >= start)
					{
						break;
					}

					if (top > start)
					{
						high = guess - 1;
					}
					else
					{
						low = guess + 1;
					}

					guess = low + ((high - low) / 2);
				}
				// If no sub-page contains start exactly, the last guess is still used as the first
				// visible sub-index.
				firstTileSubIndex = guess;
			}
		}


		// Walk forward from the first visible tile to the tile that contains the end point.
		int lastVisibleTileIndex;
		int lastTileSubIndex = 0;
		{
			// Walks forward from the first visible tile while the tile's gap-shifted bottom is
			// above the end and it is not the last tile. The tile that contains the end is then
			// the last visible tile.
			int low = firstVisibleTileIndex;
			int guess;
			while (true)
			{
				Tile tile = tiles.get(low);
				int bottom = tile.bounds.bottom + (_unscaledPageGap * tile.index);
				if(bottom < end && tiles.size() != (low + 1))
				{
					low++;
				}
				else
				{
					break;
				}
			}

			lastVisibleTileIndex = low;

			// If there are multiple sub indexes in the tile, binary search for the one that matches the tile.
			Tile lastVisibleTile = tiles.get(lastVisibleTileIndex);
			int subIndexCount = getSubIndexCount(lastVisibleTile);
			if(subIndexCount > 1)
			{
				low = 0;
				int high = subIndexCount - 1;
				guess = high / 2;
				Tile tile = tiles.get(lastVisibleTileIndex);
				while (low <= high)
				{
					int[] verticalRange = getUnscaledVerticalRange(tile, guess);
					int top = verticalRange[0] + (_unscaledPageGap * tile.index);
					int bottom = top + verticalRange[1];

					if(top <= end && bottom >= end)
					{
						break;
					}

					if (top > end)
					{
						high = guess - 1;
					}
					else
					{
						low = guess + 1;
					}

					guess = low + ((high - low) / 2);
				}
				// The clamp to high keeps the result within the sub-pages whose top lies above the
				// end.
				if (low > high)
				{
					// No exact match; use the last candidate before the end point.
					guess = high;
				}
				lastTileSubIndex = guess;
			}
		}


		// If in-view or near, the subIndex that is one before the visible start index needs to be rendered (the "loaded" start index).
		int firstLoadedTileIndex = firstVisibleTileIndex;
		int firstLoadedTileSubIndex = firstTileSubIndex;
		// The extra sub-page before the range is the previous sub-index of the same tile or, at
		// sub-index 0, the last sub-index of the previous tile. On the very first tile no extra
		// sub-page is added.
		if (_lifecycleState == LifecycleState.IN_VIEW || _lifecycleState == LifecycleState.NEAR)
		{
			if(firstTileSubIndex > 0)
			{
				firstLoadedTileSubIndex = firstTileSubIndex - 1;
			}
			else
			{
				if(firstVisibleTileIndex > 0)
				{
					firstLoadedTileIndex = firstVisibleTileIndex - 1;
					firstLoadedTileSubIndex = getSubIndexCount(tiles.get(firstLoadedTileIndex)) - 1;
				}
			}
		}

		// Similarly, if in-view or near, the subIndex that is one past the visible end index needs to be rendered (the "loaded" end index).
		int lastLoadedTileIndex = lastVisibleTileIndex;
		int lastLoadedTileSubIndex = lastTileSubIndex;
		// The extra sub-page after the range is the next sub-index, or sub-index 0 of the next
		// tile that has sub-pages. If there is no such tile, the loaded end stays at the visible
		// end.
		if (_lifecycleState == LifecycleState.IN_VIEW || _lifecycleState == LifecycleState.NEAR)
		{
			if (lastTileSubIndex < getSubIndexCount(tiles.get(lastVisibleTileIndex)) - 1)
			{
				lastLoadedTileSubIndex = lastTileSubIndex + 1;
			}
			else
			{
				boolean foundNextTile = false;
				while(lastLoadedTileIndex < tiles.size() - 1)
				{
					lastLoadedTileIndex++;
					if(getSubIndexCount(tiles.get(lastLoadedTileIndex)) > 0)
					{
						lastLoadedTileSubIndex = 0;
						foundNextTile = true;
						break;
					}
				}

				if(!foundNextTile)
				{
					lastLoadedTileIndex = lastVisibleTileIndex;
					lastLoadedTileSubIndex = lastTileSubIndex;
				}
			}
		}

		// Check to see if we actually need to do any work.
		if (!forceCallLifecycleMethods &&
				_firstLoadedIndex == firstLoadedTileIndex && _firstLoadedSubIndex == firstLoadedTileSubIndex &&
				_lastLoadedIndex == lastLoadedTileIndex && _lastLoadedSubIndex == lastLoadedTileSubIndex &&
				_firstVisibleIndex == firstVisibleTileIndex && _firstVisibleSubIndex == firstTileSubIndex &&
				_lastVisibleIndex == lastVisibleTileIndex && _lastVisibleSubIndex == lastTileSubIndex)
		{
			return;
		}
		// The cached ranges are updated before any content work, so onScrollChanged reads the new
		// visible range right after this call.
		_firstLoadedIndex = firstLoadedTileIndex;
		_firstLoadedSubIndex = firstLoadedTileSubIndex;
		_lastLoadedIndex = lastLoadedTileIndex;
		_lastLoadedSubIndex = lastLoadedTileSubIndex;
		_firstVisibleIndex = firstVisibleTileIndex;
		_firstVisibleSubIndex = firstTileSubIndex;
		_lastVisibleIndex = lastVisibleTileIndex;
		_lastVisibleSubIndex = lastTileSubIndex;

		DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Updating display - firstLoaded:%d/%d, firstVisible:%d/%d, lastVisible:%d/%d, lastLoaded:%d/%d, article:%s"
				, _lifecycleState
				, firstLoadedTileIndex, firstLoadedTileSubIndex
				, firstVisibleTileIndex, firstTileSubIndex
				, lastVisibleTileIndex, lastTileSubIndex
				, lastLoadedTileIndex, lastLoadedTileSubIndex
				, _article.getId());

		// Unload anything that is not within the loaded page range.
		SparseArray<ContentPage> previouslyLoadedContent = _loadedContent.clone();	// copy to avoid concurrent modification.
		for (int contentIndex = 0; contentIndex < previouslyLoadedContent.size(); contentIndex++)
		{
			ContentPage contentPage = previouslyLoadedContent.valueAt(contentIndex);
			int pageTileIndex = contentPage.tile.index;
			if (pageTileIndex < firstLoadedTileIndex || pageTileIndex > lastLoadedTileIndex)
			{
				// entire tile is outside visible range, unload it.
				for (int i = 0; i < contentPage.content.length; i++)
				{
					removeAndUnloadTile(contentPage.tile, i);
				}
			}
			else if(pageTileIndex == firstLoadedTileIndex)
			{
				// partial tile outside visible range, unload from beginning to before first loaded.
				for (int i = 0; i < firstLoadedTileSubIndex; i++)
				{
					removeAndUnloadTile(contentPage.tile, i);
				}
			}
			if (pageTileIndex == lastLoadedTileIndex)
			{
				// partial tile outside visible range, unload from last loaded to end
				for (int i = lastLoadedTileSubIndex + 1; i < contentPage.content.length; i++)
				{
					removeAndUnloadTile(contentPage.tile, i);
				}
			}
		}

		// Setup visible tiles.
		int subPriority = _windowLocation.getSubPriorityWithinWindow();
		for (int i = firstVisibleTileIndex; i <= lastVisibleTileIndex; i++)
		{
			Tile tile = tiles.get(i);

			// toSubIndex starts as the count and becomes an inclusive last index: count-1 for a
			// whole tile, or the visible sub-index on the edge tiles. For example, with
			// firstVisible 0/2 and lastVisible 1/0, tile 0 renders 2..count-1 and tile 1 renders
			// 0..0.
			int fromSubIndex = 0;
			int toSubIndex = getSubIndexCount(tile);
			if (toSubIndex == 0)
			{
				continue;
			}
			else if(i == firstVisibleTileIndex)
			{
				fromSubIndex = firstTileSubIndex;
				if(firstVisibleTileIndex == lastVisibleTileIndex)
				{
					// same tile, render UP TO last sub index.
					toSubIndex = lastTileSubIndex;
				}
				else
				{
					// render til the end of this tile's sub pages.
					toSubIndex--;
				}
			}
			else if(i == lastVisibleTileIndex)
			{
				toSubIndex = lastTileSubIndex;
				if(firstVisibleTileIndex != lastVisibleTileIndex)
				{
					// first is different, render from the start of the first tile.
					fromSubIndex = 0;
				}
				else
				{
					// same tile as first, use the first sub index.
					fromSubIndex = firstTileSubIndex;
				}
			}
			else
			{
				toSubIndex--;
			}

			DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: Calling lifecycle on visible subIndexes %d-%d of tile %d", _lifecycleState, fromSubIndex, toSubIndex, i);

			for (int subIndex = fromSubIndex; subIndex <= toSubIndex; subIndex++)
			{

				ContentPage contentPage = createAndPlaceTile(tiles.get(i), subIndex);
				// contentForTile may return null. That sub-page is then skipped and not marked as
				// pending.
				if (contentPage == null)
				{
					continue;
				}

				IContentLifecycle lifecycle = contentPage.content[subIndex].getLifecycleDelegate();
				// The ready state is checked again after the handler is added, because the content
				// may reach FULL in between. In that case it is dispatched directly so it does not
				// stay in the pending set.
				if(lifecycle.getReadyState() != ReadyState.FULL)
				{
					_pendingVisibleContent.add(contentPage.content[subIndex]);
					DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: controller has %d visible pdf sub-pages that are rendering. Added ready handler to tile#%d, subIndex#%d, content.hashCode:%d"
							, _lifecycleState, _pendingVisibleContent.size(), i, subIndex, contentPage.content[subIndex].hashCode());
					lifecycle.addReadyToDisplayHandler(_contentReadyHandler);

					if(lifecycle.getReadyState() == ReadyState.FULL)
					{
						_contentReadyHandler.onDispatch(contentPage.content[subIndex]);
					}
				}

				// Only IN_VIEW and NEAR get here, because OUTSIDE and FAR returned earlier. Any
				// other state throws.
				switch (_lifecycleState)
				{
					case IN_VIEW:
						lifecycle.onInView();
						break;
					case NEAR:
						lifecycle.onNear(subPriority, _windowLocation);
						break;
					default:
						throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
				}
			}
		}

		// Setup loaded tiles.
		ContentPage contentPage;
		// The extra sub-page before the range gets the next lower lifecycle: near (NEAR_UP) when
		// the controller is in view, or far (FAR_UP) when it is near. It is loaded only when it
		// differs from the first visible sub-page.
		if ((firstLoadedTileIndex != firstVisibleTileIndex || firstLoadedTileSubIndex != firstTileSubIndex) && firstLoadedTileSubIndex != -1)
		{
			contentPage = createAndPlaceTile(tiles.get(firstLoadedTileIndex), firstLoadedTileSubIndex);
			if (contentPage != null)
			{
				switch (_lifecycleState)
				{
					case IN_VIEW:
						contentPage.content[firstLoadedTileSubIndex].getLifecycleDelegate().onNear(WindowLocation.NEAR_UP.getSubPriorityWithinWindow(), WindowLocation.NEAR_UP);
						break;
					case NEAR:
						contentPage.content[firstLoadedTileSubIndex].getLifecycleDelegate().onFar(WindowLocation.FAR_UP.getSubPriorityWithinWindow(), WindowLocation.FAR_UP);
						break;
					default:
						throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
				}
			}
		}
		// Mirrors the block above for the extra sub-page after the range, using the NEAR_DOWN and
		// FAR_DOWN locations.
		if ((lastLoadedTileIndex != lastVisibleTileIndex || lastLoadedTileSubIndex != lastTileSubIndex) && lastLoadedTileSubIndex != -1)
		{
			contentPage = createAndPlaceTile(tiles.get(lastLoadedTileIndex), lastLoadedTileSubIndex);
			if (contentPage != null)
			{
				switch (_lifecycleState)
				{
					case IN_VIEW:
						contentPage.content[lastLoadedTileSubIndex].getLifecycleDelegate().onNear(WindowLocation.NEAR_DOWN.getSubPriorityWithinWindow(), WindowLocation.NEAR_DOWN);
						break;
					case NEAR:
						contentPage.content[lastLoadedTileSubIndex].getLifecycleDelegate().onFar(WindowLocation.FAR_DOWN.getSubPriorityWithinWindow(), WindowLocation.FAR_DOWN);
						break;
					default:
						throw new IllegalStateException("Unsupported lifecycle state " + _lifecycleState);
				}
			}
		}
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		// Callers must not ask this controller for a lifecycle delegate; lifecycle is driven
		// through setContentLifecycle instead.
		throw new UnsupportedOperationException("Lifecycle delegate not implemented.");
	}

	@Override
	public void setContentScaleToDefault()
	{
		DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
		_scrollView.setScaleToDefault();
	}

	@Override
	public View getView()
	{
		return _scrollView;
	}

	@Override
	public boolean setLayerType(int layerType) {
		// Always returns false and leaves the layer type unchanged.
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState forLifecycleState)
	{
		int sizeInBytes = 0;

		// The estimate is 0 until setMaxDimensions has run. In view it is six bitmaps of the max
		// size, near it is two, and in any other state it is 0.
		if(_maxDimension != null)
		{
			switch (forLifecycleState)
			{
				case IN_VIEW:
					sizeInBytes = 6 * _bitmapUtils
							.getEstimatedBitmapSizeInBytes(_maxDimension.width, _maxDimension.height, Bitmap.Config.ARGB_8888);
					break;
				case NEAR:
					sizeInBytes = 2 * _bitmapUtils
							.getEstimatedBitmapSizeInBytes(_maxDimension.width, _maxDimension.height, Bitmap.Config.ARGB_8888);
					break;
			}
		}

		return sizeInBytes;
	}

	//////
	//Scroll Region stuff
	//////

	private void setScrollDimensionsAndScrollBehavior(final float requestedScale)
	{
		_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);

		// Scroll height is the last tile's bottom plus one gap per earlier tile. For example, a
		// last bottom of 3000 with three tiles and a gap of 10 gives 3020.
		int scrollHeight = 0;

		List<Tile> tiles = _article.getTiles();
		if (!tiles.isEmpty())
		{
			Tile lastTile = tiles.get(tiles.size() - 1);
			scrollHeight = lastTile.bounds.bottom + (_unscaledPageGap * (tiles.size() - 1));
		}

		// The scrollable area is set in unscaled article units; setScalingFactor below maps it to
		// screen pixels.
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _article.getDimensions().width, 1, scrollHeight, 1, false);

		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);

		//Set the layout params for the content
		int scaledWidth = _maxDimension.width;
		// The layout height is the scaled content height capped at the max height, so a short
		// article is centered. For example, 600 x 2 = 1200, which is under 1920, so 1200 is used.
		int scaledHeight = Math.min((int)Math.ceil(scrollHeight * requestedScale), _maxDimension.height);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
		_scrollView.setLayoutParams(params);

		// The viewport in article units is the max height divided by the scale, for example 1920 /
		// 2 = 960. A scale of 0 leaves it at 0, so updateDisplay stays idle.
		_unscaledViewportHeight = requestedScale == 0? 0 : (int)(_maxDimension.height/requestedScale);

		_scrollView.setScalingFactor(requestedScale, requestedScale, new Rect(0, 0, scaledWidth, scaledHeight), true);
	}

	private void scrollToCurrentPosition()
	{
		CollectionElement collectionElement = _contentContext.getCollectionElement();
		// The offset is computed with the same page gap used for layout, so the stored position
		// lines up with the placed tiles.
		int y = _articleViewUtils.calculateArticleOffset(collectionElement, _article, _unscaledPageGap);

		_scrollView.scrollToScaledPosition(0, y, false, true);
	}

	@Override
	public void onScrollChanged(View scrollView, int l, int t, int oldl, int oldt)
	{
        // t is stored as the unscaled scroll y. The display is updated first so the visible
        // indices read below are current.
        _unscaledScrollY = t;
        updateDisplay(false);

        int verticalPosition = t;
        int firstTileIndex = _firstVisibleIndex;
        int lastTileIndex = _lastVisibleIndex;
		int focusIndex = 0; // default value if a collection element is not found to be backing this content.

        ArticleScrollPosition articleScrollPosition = (ArticleScrollPosition)_contentContext.getCollectionElement().getScrollPosition();
        if (articleScrollPosition != null)
        {
            focusIndex = articleScrollPosition.getFocusIndex();
        }

        // Do some basic recalculation of the focus index. If you scrolled to a new section of the article, your focus is probably inside that section
        if (firstTileIndex >= focusIndex && lastTileIndex > focusIndex)
        {
            focusIndex = firstTileIndex;
        }
        else if (firstTileIndex < focusIndex && lastTileIndex <= focusIndex)
        {
            focusIndex = lastTileIndex;
        }

		// This controller is passed as the descriptor's caller, so _positionChangedHandler does
		// not scroll back to this same position.
		_contentContext.getCollectionElement().setScrollPosition(
                new ArticleScrollPosition(verticalPosition, firstTileIndex, lastTileIndex, focusIndex),
                new NavigationController.ScrollDescriptor(PdfFitWidthArticleContentViewController.this, false),
                false);
	}

	@Override
	public void onScrollEnd(ScrollView2D.Direction x, ScrollView2D.Direction y)
	{
        // Only vertical scroll ends are tracked; horizontal ones are ignored.
        if(y == ScrollView2D.Direction.UP || y == ScrollView2D.Direction.DOWN)
        {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
	}

	//////
	//Tile Management
	//////

	private static final class ContentPage
	{
		/**
		 * One tile's sub-page slots. The array length is fixed when the page is created,
		 * contentCount counts the filled slots, and gapView is the separator above the tile (null
		 * for tile 0).
		 */
		public final Tile tile;

		public final IContent[] content;

		public int contentCount = 0;

		public final View gapView;



		ContentPage(Tile tile, int contentCount, View separator)
		{
			this.tile = tile;
			this.content = new IContent[contentCount];
			this.gapView = separator;
		}
	}

	private ContentPage getContentPage(final Tile tile)
	{
		// Returns null when no sub-page of the tile is loaded.
		return _loadedContent.get(tile.index);
	}

	private int getSubIndexCount(final Tile tile)
	{
		// Rounds up, so a tile 2500 high with a viewport of 1000 has 3 sub-pages and a tile 900
		// high has 1.
		return (int)Math.ceil(tile.bounds.height() / (float)_unscaledViewportHeight);
	}

	private int[] getUnscaledVerticalRange(final Tile tile, final int subIndex)
	{
		// Same as the overload below, but shifted by the tile's top so the range is in article
		// coordinates.
		int[] data = getUnscaledVerticalRange(tile.bounds.height(), getSubIndexCount(tile), subIndex);
		data[0] += tile.bounds.top;
		return data;
	}

	private int[] getUnscaledVerticalRange(final int spanningHeight, final int subIndexCount, final int subIndex)
	{
		int offset = 0;
		int height = spanningHeight;
		if(subIndexCount == 1)
		{	// not tiled
			offset = 0;
		}
		else if(subIndex < (subIndexCount - 1))
		{	// not-last sub-index
			// All sub-pages but the last share the integer-divided height, and the last takes the
			// remainder. For example, 2500 split into 3 gives heights 833, 833 and 834 at offsets
			// 0, 833 and 1666.
			height = spanningHeight / subIndexCount;
			offset = height * subIndex;
		}
		else
		{	// last sub-index
			int initialHeight = spanningHeight / subIndexCount;
			height = spanningHeight - (initialHeight * (subIndexCount - 1));
			offset = initialHeight * subIndex;
		}

		return new int[] {offset, height};
	}


	/**
	 * Creates the content view for a sub-index of a tile and places it in the view hierarchy.
	 *
	 * @param tile the tile for which the content view is created and placed.
	 * @param subIndex the sub-index of the tile to create.
	 * @return the ContentPage object representing the tile and its content, or null if no content could be created.
	 */
	private ContentPage createAndPlaceTile(final Tile tile, final int subIndex)
	{

		ContentPage contentPage = getContentPage(tile);
		// A sub-page that is already loaded is returned unchanged, which is why updateDisplay can
		// request it on every pass.
		if (contentPage != null && contentPage.content[subIndex] != null)
		{
			// Already created.
			return contentPage;
		}

		// The viewport is cut from the tile's own dimensions, not its bounds, and the scale maps
		// the tile's width onto the max width.
		int[] viewportData = getUnscaledVerticalRange(tile.dimensions.height, getSubIndexCount(tile), subIndex);

		final float scale = (float) _maxDimension.width / (float) tile.dimensions.width;
		Rect viewport = new Rect(0, viewportData[0], tile.dimensions.width, viewportData[0] + viewportData[1]);
		CrossfadeView assetContent = _contentFactory.contentForTile(_collectionContext, _article, tile, subIndex, viewport, scale);
		if (assetContent == null)
		{
			return null;
		}

		final View content = assetContent.getView();

		// Page numbers are 1-based, and the description is prefixed with the article title when
		// the title is not empty.
		final int pageNumber = tile.index + 1;
		final String page = _collectionContext.getActivity().getString(R.string.accessibilityPage);
		final String title = _article.getTitle();
		final String accessibilityString = Strings.isNullOrEmpty(title) ? page + " " + pageNumber : title + ", " + page + " " + pageNumber;
		content.setContentDescription(accessibilityString);

		// From here on, the range is in article coordinates and is used for placement.
		viewportData = getUnscaledVerticalRange(tile, subIndex);


		View separator = null;
		// The separator is created only with the first sub-page of a tile. It is always placed
		// from sub-index 0's top plus one gap per earlier gap, so it ends exactly where this
		// tile's gap-shifted top begins.
		if (contentPage == null)
		{
			if(tile.index != 0)
			{
				// first page does not have a gap
				separator = new View(_collectionContext.getActivity());
				separator.setBackgroundResource(R.color.collection_view_toolbar);
				FrameLayout.LayoutParams gapParams = new FrameLayout.LayoutParams(tile.bounds.width(), _unscaledPageGap);
				if(subIndex == 0)
				{
					gapParams.topMargin = viewportData[0] + (_unscaledPageGap * (tile.index - 1));
				}
				else
				{
					int[] fullData = getUnscaledVerticalRange(tile, 0); // at sub-pdf case subIndex = 0 row.
					gapParams.topMargin = fullData[0] + (_unscaledPageGap * (tile.index - 1));
				}


				_scrollView.addView(separator, gapParams);
			}

			// The slot array is sized to the current sub-index count, which is the same count the
			// loaded-range math uses.
			int contentCount = getSubIndexCount(tile);
			DpsLog.v(DpsLogCategory.PDF_FIT_WIDTH, "%s: tile scaled height / _unscaledViewportHeight = %d / %d = %d sub-pages", _lifecycleState, tile.bounds.height(), _unscaledViewportHeight, contentCount);

			contentPage = new ContentPage(tile, contentCount, separator);
			_loadedContent.put(contentPage.tile.index, contentPage);
		}

		contentPage.content[subIndex] = assetContent;
		contentPage.contentCount++;

		// Create params for the content we are creating.
		// Heights are measured in unscaled values, this will be used to resize the canvas and center the content.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tile.bounds.width(), viewportData[1]);
		// The gap-times-index offset is the same one the binary searches in updateDisplay use.
		params.topMargin = viewportData[0] + (_unscaledPageGap * tile.index);
		_scrollView.addView(content, params);

		DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Loading tile index=%d, subIndex=%d/%d asset: %s, article: %s", _lifecycleState, tile.index, subIndex, contentPage.content.length, tile.content.uri, _article.getId());

		return contentPage;
	}

	private void removeAndUnloadTile(final Tile tile, final int subIndex)
	{
		final ContentPage contentPage = getContentPage(tile);
		// Removing an empty slot, or a tile with no page, does nothing, so callers may remove
		// slots that were never loaded.
		if (contentPage == null || contentPage.content[subIndex] == null)
		{
			return;
		}

		DpsLog.d(DpsLogCategory.PDF_FIT_WIDTH, "%s: Unloading tile index:subIndex=%d:%d, asset: %s, article: %s", _lifecycleState, tile.index, subIndex, tile.content.uri, _article.getId());

		IContent content = contentPage.content[subIndex];
		contentPage.content[subIndex] = null;
		contentPage.contentCount--;
		_scrollView.removeView(content.getView());


		// The content exits its lifecycle, loses the ready handler, and leaves the pending set, so
		// later ready signals from it are ignored.
		content.getLifecycleDelegate().onExitFar();
		content.getLifecycleDelegate().removeReadyToDisplayHandler(_contentReadyHandler);
		_pendingVisibleContent.remove(content);

		// When the last slot empties, the tile's entry and separator are removed. The next
		// createAndPlaceTile call for this tile then builds a fresh page.
		if (contentPage.contentCount == 0)
		{
			_loadedContent.remove(contentPage.tile.index);

			if (contentPage.gapView != null)
			{
				_scrollView.removeView(contentPage.gapView);
			}
		}
		else if(contentPage.contentCount < 0)
		{
			throw new IllegalStateException("Content count is below zero. This should not happen.");
		}
	}
}
