/*
 * A RecyclerView that lays cards out in a grid whose column and row counts come from a
 * CardAdapter's CardMatrix, sizing cells from the collection layout's margins, gutter and aspect
 * ratio, and signalling readiness through a one-shot latch. setAdapter copies the matrix and
 * collection from the adapter, gathers any stored distilled templates and resets cached sizes.
 * onMeasure then computes the cell width; once it is positive, it either releases the latch
 * directly or distills the remaining templates on the background executor, which posts the release
 * back to the view. It also keeps a per-card cache of HTML card web views, emptied on low-memory
 * or out-of-memory signals and on unload.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.browseview.BrowseViewLayoutManager;
import com.bosch.kitchenexperience.droid.browseview.CardAdapter;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.view.DpsRecyclerView;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Card;
import com.bosch.kitchenexperience.droid.model.CardMatrix;
import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.LayoutCardTemplate;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.UiUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class BrowseView extends DpsRecyclerView
{
	// Inject Fields
	@Inject BackgroundExecutor _executor;
	/**
	 * Filled by the application graph in the constructor before any other field use.
	 */
	@Inject CollectionEvents _collectionEvents;
	@Inject DeviceUtils _deviceUtils;
	@Inject MemoryManager _memoryManager;
	@Inject SharedResourceUtils _sharedResourceUtils;

	/**
	 * Null until setAdapter; while null, onMeasure skips all grid math and reports 0x0.
	 */
	CardMatrix _matrix = null;
	private CollectionElement _collectionElement = null;

	/**
	 * -1 means not yet computed; the getter resolves it lazily from the layout string, resetView
	 * restores -1, and onMeasure may force it to 0.
	 */
	private int _lateralMarginPx = -1;
	/**
	 * Half of a rounding remainder when margins absorb it, e.g. remainder 3 gives 1.
	 */
	private int _lateralErrorPx = 0;
	private int _topMarginPx = -1;
	private int _gutterPx = -1;
	private Collection _collection = null;
	/**
	 * 0 until measured; a zero width keeps the ready latch from being released.
	 */
	private int _cellWidth = 0;
	private float _cellAspectRatio = -1;
	/**
	 * Keyed by card template index and shared with the adapter, so templates distilled later are
	 * seen through the same objects.
	 */
	private SparseArray<DistilledCardTemplate> _distilledTemplates = new SparseArray<DistilledCardTemplate>();
	private HashMap<Card, HtmlCardWebView> _cachedDynamicBanners = new HashMap<Card, HtmlCardWebView>();
	private DisplayMetrics _displayMetrics;
	/**
	 * Count of 1, released at most once per adapter; resetView replaces it after release.
	 */
	private CountDownLatch _readyLatch = new CountDownLatch(1);
	private BrowseViewLayoutManager _layoutManager;
	private Context _context;

	private boolean _isOnFocus = false;
	/**
	 * True only when every template already had a stored distilled form for the current matrix and
	 * screen size.
	 */
	private boolean _isDistilled = false;

	// Update the _readyLatch on the UI thread
	private final Runnable _invalidateAndReady = new Runnable()
	{
		@Override
		public void run()
		{
			_readyLatch.countDown();
		}
	};

	/*
	 *  Distills the card templates on a background thread, then releases
	 *  the ready latch on the main thread.
	 */
	private final Runnable _distillTemplatesRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the executor using the sizes from the last measure; each template is passed
			// the DistilledCardTemplate already placed at its index in setAdapter.
			for (LayoutCardTemplate lct: _collection.getLayout().getCardTemplates())
			{
				lct.getCardTemplate().distill(
											 _distilledTemplates.get(lct.getCardTemplate().getIndex()),
											 getCellWidth(),
											 getCellHeight(),
											 getLateralMarginPx(getMeasuredWidth()),
											 getGutterPx(getMeasuredWidth()),
											 _matrix.getWidth(),
											 _displayMetrics,
											 _matrix,
											 _deviceUtils.getUsableScreenDimensions(_context));
			}

			_isDistilled = true;
			// Post to the main thread to mark the view ready...
			BrowseView.this.post(_invalidateAndReady);
		}
	};

	private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void data)
		{
			clearCache();
		}
	};

	public BrowseView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
		// Injection must precede the next lines, which use _memoryManager.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_displayMetrics = context.getResources().getDisplayMetrics();
		// Both signals call clearCache; unload removes these handlers.
		_memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
		_memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);

		DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x)", this.hashCode());
	}

	@Override
	protected boolean canScrollVertically()
	{
		// Requires setLayoutManager first; _layoutManager is null until then.
		return _layoutManager.canScrollVertically();
	}

	/**
	 * The layout manager's range is already the content height less the visible height, and its
	 * extent is a page count, not pixels.
	 */
	@Override
	protected int computeVerticalScrollMax()
	{
		return computeVerticalScrollRange();
	}

	/**
	 * Tracks a scroll of this browse view.
	 */
	@Override
	protected void trackScroll()
	{
		_collectionEvents.trackScroll(_collectionElement);
	}

	public CountDownLatch getReadyLatch()
	{
		return _readyLatch;
	}

	@Override
	public void setLayoutManager(LayoutManager layout)
	{
		super.setLayoutManager(layout);
		// The cast admits only a BrowseViewLayoutManager; any other type throws
		// ClassCastException.
		_layoutManager = (BrowseViewLayoutManager) layout;
	}

	@Override
	public void setAdapter(RecyclerView.Adapter adapter)
	{
		// Only a CardAdapter is accepted; the matrix, element and collection all come from it.
		_matrix = ((CardAdapter) adapter).getCardMatrix();
		_collectionElement = ((CardAdapter) adapter).getCollectionElement();
		_collection = ((CardAdapter) adapter).getCollection();
		// Starts true and flips to false if any template lacks a stored distilled form, e.g. three
		// templates with one missing means readiness waits for the background distill.
		_isDistilled = true;
		for (LayoutCardTemplate lct: _collection.getLayout().getCardTemplates())
		{
			// IMPORTANT: This is not done on a background thread so we assume getDistilled is reasonably quick.  If that ever changes, revisit this.
			CardTemplate ct = lct.getCardTemplate();
			if(ct.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)))
			{
				_distilledTemplates.put(ct.getIndex(), ct.getDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)));
			}
			else
			{
				_isDistilled = false;
				// An empty placeholder keeps the index filled so the adapter can look it up; the
				// background pass later distills into it.
				_distilledTemplates.put(ct.getIndex(), new DistilledCardTemplate());
			}
		}

		((CardAdapter) adapter).setDistilledTemplates(_distilledTemplates);
		// Reset before super.setAdapter so the new latch and cleared sizes are in place before the
		// layout pass the new adapter causes.
		resetView();
		super.setAdapter(adapter);
	}

	public void setIsOnFocus(boolean onFocus)
	{
		_isOnFocus = onFocus;
	}

	public boolean getIsOnFocus()
	{
		return _isOnFocus;
	}

	public int getLateralMarginPx()
	{
		return getLateralMarginPx(getMeasuredWidth());
	}

	public int getTopMarginPx()
	{
		return getTopMarginPx(getMeasuredHeight());
	}

	public int getGutterPx()
	{
		return getGutterPx(getMeasuredWidth());
	}

	private int getLateralMarginPx(int measuredWidth)
	{
		// Computed once against the width passed in, then cached; later calls ignore the argument
		// until resetView sets -1 again. Stays -1 while there is no collection.
		if ((_collection != null) && (_lateralMarginPx == -1))
			_lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(), 0, measuredWidth, _displayMetrics);
		return _lateralMarginPx;
	}

	private int getTopMarginPx(int measuredHeight)
	{
		if ((_collection != null) && (_topMarginPx == -1))
			_topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0, measuredHeight, _displayMetrics);
		return _topMarginPx;
	}

	private int getGutterPx(int measuredWidth)
	{
		if ((_collection != null) && (_gutterPx == -1))
			_gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, measuredWidth, _displayMetrics);
		return _gutterPx;
	}

	public int getCellWidth()
	{
		return _cellWidth;
	}

	public float getCellAspectRatio()
	{
		if ((_collection != null) && (_cellAspectRatio == -1))
			_cellAspectRatio = _collection.getLayout().getCellAspectRatio();
		return _cellAspectRatio;
	}

	public int getCellHeight()
	{
		// Truncates toward zero, e.g. width 300 with ratio 1.5 gives 200.
		return (int) (_cellWidth / getCellAspectRatio());
	}

	private void resetView()
	{
		// A released latch cannot be re-armed, so a fresh one replaces it; anyone holding the old
		// latch from getReadyLatch keeps the released one.
		if (_readyLatch.getCount() == 0)
		{
			// have been ready, reset it...
			_readyLatch = new CountDownLatch(1);
		}

		_lateralMarginPx = -1;
		_topMarginPx = -1;
		_gutterPx = -1;
		_cellWidth = 0;
		_cellAspectRatio = -1;
	}

	// We want to pass touch event to our children not ourselves
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e)
	{
		return false;
	}

	/*
	 * Also releases the ready latch if the templates are distilled,
	 * otherwise distills them in the background.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Without a matrix the view measures as 0x0.
		int width=0, height=0;

		if (_matrix != null)
		{
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);

			switch (widthMode)
			{
			case MeasureSpec.AT_MOST:
			case MeasureSpec.EXACTLY:
				width = widthSize;
				break;

			case MeasureSpec.UNSPECIFIED:
			default:
				// Sure, give us as much width as needed/available...
				width = _matrix.getWidth() * 100;
				break;
			}

			// Dead space is both lateral margins plus one gutter between each pair of columns,
			// always taken from widthSize.
			int totalDeadSpace = calculateDeadSpace(widthSize);

			// When margins and gutters leave less than one pixel per column, both are cached as 0,
			// and the recomputed dead space becomes 0. E.g. width 100, 4 columns, margin 20,
			// gutter 20: 40 + 60 = 100 >= 96.
			if (totalDeadSpace >= (widthSize - _matrix.getWidth()))
			{
				_lateralMarginPx = 0; // Make it usable
				_gutterPx = 0; // Make it usable
				totalDeadSpace = calculateDeadSpace(widthSize);
				DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Layout's gutter and margin are too big. Ignoring them to make viewer usable");
				if (widthSize < _matrix.getWidth())
				{
					DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's width size.");
				}
			}

			// Integer division; the guard avoids dividing by zero for a zero-column matrix.
			if (_matrix.getWidth() > 0)
				_cellWidth = (width - totalDeadSpace) / _matrix.getWidth();

			// E.g. width 1000, 3 columns, margin 20, gutter 10: dead space 60, cell 313, remainder
			// 1000 - (939 + 60) = 1.
			int remainder = width - (_cellWidth * _matrix.getWidth() + totalDeadSpace);
			if (remainder != 0)
			{
				if (getLateralMarginPx() > 0)
				{
					DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", remainder);
					_lateralErrorPx = remainder / 2;
				}
				else
				{
					DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", remainder);
					// Without margins the remainder is trimmed from the measured width, so cells
					// and gutters fill it exactly.
					width -= remainder;
				}
			}

			// Top margin plus, per row, one gutter and one cell height, e.g. 2 rows, top 10,
			// gutter 10, cell 200 gives 10 + 20 + 400 = 430.
			int desiredHeight = getTopMarginPx(widthSize) + getGutterPx(widthSize) * _matrix.getHeight() + getCellHeight() * _matrix.getHeight();

			switch (heightMode)
			{
			case MeasureSpec.AT_MOST:
				height = Math.min(desiredHeight, heightSize);
				break;

			case MeasureSpec.EXACTLY:
				height = heightSize;
				break;

			case MeasureSpec.UNSPECIFIED:
			default:
				// Sure, give us as much height as needed/available...
				height = desiredHeight;
				break;
			}

			// Have we distilled each of the templates yet?  If not, do it.
			if ((_readyLatch.getCount() > 0) && (_cellWidth > 0))
			{
				if (_isDistilled)
				{
					_readyLatch.countDown();
				}
				else
				{
					_executor.execute(_distillTemplatesRunnable);
				}
			}
		}

		setMeasuredDimension(width, height);
	}

	private int calculateDeadSpace(int widthSize)
	{
		// E.g. 3 columns, margin 20, gutter 10: 40 + 20 = 60.
		return (getLateralMarginPx(widthSize) * 2) + (getGutterPx(widthSize) * (_matrix.getWidth() - 1));
	}

	public Collection getCollection()
	{
		return _collection;
	}

	/**
	 * Returns null when no view is cached for the card or the cached one is stale; a stale entry
	 * is removed, so the caller must build and re-add a view.
	 */
	public HtmlCardWebView getCachedWebview(Card card, List<SharedResource> cardSharedResources)
	{
		if (_cachedDynamicBanners.get(card) == null)
		{
			return null;
		}
		else
		{
			HtmlCardWebView htmlCardWebView = _cachedDynamicBanners.get(card);
			if (isUpToDate(htmlCardWebView, card, cardSharedResources))
			{
				return htmlCardWebView;
			}
		}

		DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Cached WebView is not up to date. Discarding cached version.");
		_cachedDynamicBanners.remove(card);
		return null;
	}

	boolean isUpToDate(HtmlCardWebView htmlCardWebView, Card card, List<SharedResource> cardSharedResources)
	{
		// Compares the card's content and shared resources with those the web view was loaded
		// with; the card's content element must be a DynamicContent or the cast fails.
		DynamicContentContext dynamicContentContext = htmlCardWebView.getContentContext();
		List<SharedResource> dynamicContentSharedResources = new ArrayList<>(dynamicContentContext.getSharedResources().values());

		return _sharedResourceUtils.isUpToDate((DynamicContent) card.getContentElement(), cardSharedResources,
											   dynamicContentContext.getDynamicContent(), dynamicContentSharedResources);
	}

	public void addCachedWebview(Card card, HtmlCardWebView htmlCardWebView)
	{
		// Under low memory nothing is cached and the whole cache is dropped, so the next lookup
		// for any card returns null.
		if (_memoryManager.isLowMemory())
		{
			clearCache();
		}
		else
		{
			DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).addCachedWebView(%x)", this.hashCode(), htmlCardWebView.hashCode());

			_cachedDynamicBanners.put(card, htmlCardWebView);
		}
	}

	public void unload()
	{
		// Detaches the handlers registered in the constructor so the signals no longer call
		// clearCache on this view.
		_memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
		_memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);
		CardAdapter adapter = (CardAdapter) getAdapter();
		if (adapter != null)
		{
			adapter.destroyAdapter();
		}
		clearCache();
	}

	private void clearCache()
	{
		DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).clearCache", this.hashCode());		
		if (!_cachedDynamicBanners.isEmpty())
			_cachedDynamicBanners.clear();
	}
}
