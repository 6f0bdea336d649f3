/*
 * Builds a page overlay that shows a fixed frame onto a larger scrolled area of child overlays.
 * The constructor sizes an inner ScrollView2D in multiples of the frame, creates one child view
 * per distinct child overlay and places it relative to the scrolled area. It then wraps its own
 * lifecycle delegate so that every lifecycle event is passed on to those children. Its ready state
 * is the lowest-ordinal ready state among the children, recomputed whenever any child reports
 * ready. Memory estimates and layer-type changes are also delegated to the children, and the frame
 * keeps a per-overlay store that the children can use.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.ScrollableFrameOverlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.IScalableContent;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * A frame on the page through which a larger area of child overlays is scrolled, along the axes
 * the overlay allows. With a chunk grid the scroll snaps to whole frames. The frame keeps the
 * state its children store for as long as it exists.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IOverlayView, IScalableContent, IOverlayDataStore
{
    /**
     * Both injected fields stay null until the injection call in the constructor, and _viewFactory
     * is used right after it.
     */
    @Inject ViewFactory _viewFactory;
    @Inject OverlayFactory _overlayFactory;

    private final DynamicContentContext _contentContext;
    private final ScrollableFrameOverlay _overlay;
    private final ScrollView2D _scrollView;
    /**
     * Holds only children the factory actually created, in creation order. Lifecycle forwarding,
     * ready state, memory and layer calls all iterate this list.
     */
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    /**
     * Keyed by Overlay, so storing again for the same overlay replaces the earlier value. Entries
     * live as long as this frame.
     */
    private final Map<Overlay, Object> _childData = new HashMap<Overlay, Object>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    public ScrollableFrameOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, ScrollableFrameOverlay overlay,
            float thumbnailScale, SignalFactory signalFactory)
    {
        super(collectionContext.getActivity());

        // Must run before the scroll view is created, since that uses the injected _viewFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _overlay = overlay;

        final Rect frame = overlay.bounds;
        // Without scrollableBounds the scrolled area equals the frame, which gives one chunk on
        // each axis.
        final Rect scrollable = overlay.scrollableBounds != null ? overlay.scrollableBounds : frame;

        _scrollView = _viewFactory.createScrollView(collectionContext.getActivity());
        if (overlay.contentDescriptionForAutomation != null)
        {
            _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // The scrolled area is measured in frames; an axis that may not scroll is one frame long.
        final float horizontalChunks = overlay.allowHorizontalScroll ? scrollable.width() / (float) frame.width() : 1f;
        // For example, a 400-wide frame over a 1200-wide scrollable area with horizontal scroll
        // allowed gives 3 horizontal chunks.
        final float verticalChunks = overlay.allowVerticalScroll ? scrollable.height() / (float) frame.height() : 1f;
        // Snapping is set only when a chunk grid exists and exactly one axis scrolls. Both axes,
        // or neither, leave it at NONE.
        ScrollView2D.SnappingType snapping = ScrollView2D.SnappingType.NONE;
        if (overlay.overlayChunkGrid != null)
        {
            if (overlay.allowHorizontalScroll && !overlay.allowVerticalScroll)
            {
                snapping = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            }
            else if (overlay.allowVerticalScroll && !overlay.allowHorizontalScroll)
            {
                snapping = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }
        _scrollView.setDimensionsOfScrollableContent(snapping, frame.width(), horizontalChunks, frame.height(), verticalChunks, false);
        // With neither axis allowed, the frame is a static window onto the top-left frame of the
        // area.
        _scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
        _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        // Scroll bars show only on axes that can actually scroll.
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
        // The first viewport is the frame size times thumbnailScale, rounded. For example, a
        // 400x300 frame at 0.5 gives Rect(0, 0, 200, 150).
        _scrollView.setScalingFactor(thumbnailScale, thumbnailScale, new Rect(0, 0, Math.round(frame.width() * thumbnailScale),
                Math.round(frame.height() * thumbnailScale)), true);
        addView(_scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Iteration order is the children list first, then overlays found only in the chunk grid,
        // so the views stack in that order.
        for (Overlay child : collectChildren(overlay))
        {
            // A child without bounds cannot be sized or placed, so it is logged and left out.
            if (child.bounds == null)
            {
                DpsLog.w(DpsLogCategory.OVERLAYS, "Scrollable frame %s: child overlay %s has no bounds", overlay.id, child.id);
                continue;
            }
            // The frame itself is passed as the last argument. A null result means no view, and
            // that child is skipped entirely.
            final IOverlayView childView = _overlayFactory.contentForOverlay(collectionContext, contentContext, child, thumbnailScale, this);
            if (childView == null)
            {
                continue;
            }
            // Overlay bounds are article coordinates; children sit relative to the scrolled area.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(child.bounds.width(), child.bounds.height());
            // For example, with scrollable.left at 100 and a child whose left is 500, the
            // leftMargin is 400.
            params.leftMargin = child.bounds.left - scrollable.left;
            params.topMargin = child.bounds.top - scrollable.top;
            _scrollView.addView(childView.getView(), params);
            _children.add(childView);
        }

        // Built after the children exist, so each override can call the base behaviour first and
        // then forward the same event to every child in list order.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, collectionContext.getOverlayBindingActionService(), signalFactory)
        {
            @Override
            public void onOutside()
            {
                super.onOutside();
                for (IOverlayView child : _children)
                {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);
                for (IOverlayView child : _children)
                {
                    child.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                for (IOverlayView child : _children)
                {
                    child.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onInView()
            {
                super.onInView();
                for (IOverlayView child : _children)
                {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                for (IOverlayView child : _children)
                {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                for (IOverlayView child : _children)
                {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                for (IOverlayView child : _children)
                {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // One handler is shared by all children. It ignores which child dispatched and recomputes
        // the ready state from all of them.
        final Signal.Handler<IContent> childReadyHandler = new Signal.Handler<IContent>()
        {
            @Override
            public void onDispatch(IContent data)
            {
                updateReadyState();
            }
        };
        for (IOverlayView child : _children)
        {
            child.getLifecycleDelegate().addReadyToDisplayHandler(childReadyHandler);
        }
        // Covers children that were already ready before the handler was attached, and gives FULL
        // when there are no children. It must follow the delegate's assignment, because
        // updateReadyState writes to it.
        updateReadyState();
    }

    /**
     * The children list and any overlays placed only in the chunk grid, each once.
     */
    private static Set<Overlay> collectChildren(ScrollableFrameOverlay overlay)
    {
        // The set drops duplicates by the Overlay's equality, so an overlay listed both in
        // children and in the grid yields one view.
        final Set<Overlay> children = new LinkedHashSet<Overlay>(overlay.children);
        if (overlay.overlayChunkGrid != null)
        {
            // Null rows, null chunks and null entries in the grid are skipped rather than failing.
            for (Overlay[][] row : overlay.overlayChunkGrid)
            {
                if (row == null)
                {
                    continue;
                }
                for (Overlay[] chunk : row)
                {
                    if (chunk == null)
                    {
                        continue;
                    }
                    for (Overlay child : chunk)
                    {
                        if (child != null)
                        {
                            children.add(child);
                        }
                    }
                }
            }
        }
        return children;
    }

    /**
     * The least ready of the children; FULL without children.
     */
    private void updateReadyState()
    {
        IContentLifecycle.ReadyState readyState = IContentLifecycle.ReadyState.FULL;
        for (IOverlayView child : _children)
        {
            final IContentLifecycle.ReadyState childState = child.getLifecycleDelegate().getReadyState();
            // A lower ordinal wins. If one child reports the first ReadyState constant and the
            // rest FULL, the frame takes that first constant.
            if (childState.ordinal() < readyState.ordinal())
            {
                readyState = childState;
            }
        }
        _lifecycleDelegate.setReadyState(readyState);
    }

    // ------------------------------------------------------------
    // SCALING: the frame's content follows the page's scale
    // ------------------------------------------------------------

    @Override
    public void setScalingFactor(float anchorScale, float scale, Rect viewportWhenScaled, boolean scaleEnded)
    {
        // The viewportWhenScaled argument is not used. The viewport is rebuilt from the overlay's
        // own bounds times scale, e.g. a 400x300 frame at scale 2 gives Rect(0, 0, 800, 600).
        _scrollView.setScalingFactor(anchorScale, scale, new Rect(0, 0, Math.round(_overlay.bounds.width() * scale),
                Math.round(_overlay.bounds.height() * scale)), scaleEnded);
    }

    @Override
    public void setViewportWhenScaled(Rect viewportWhenScaled, boolean animated)
    {
        // The inner scroll view tells its own children what is visible when it scrolls.
    }

    // ------------------------------------------------------------
    // DATA STORE for the children
    // ------------------------------------------------------------

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data)
    {
        // Any earlier value for the same overlay is overwritten.
        _childData.put(overlay, data);
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay)
    {
        // Returns null for an overlay that never stored anything.
        return _childData.get(overlay);
    }

    // ------------------------------------------------------------
    // CONTENT
    // ------------------------------------------------------------

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

    @Override
    public ScrollableFrameOverlay getData()
    {
        return _overlay;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        // Only the children are summed, so a frame with no children estimates 0.
        int estimate = 0;
        for (IOverlayView child : _children)
        {
            estimate += child.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        boolean changed = false;
        for (IOverlayView child : _children)
        {
            // Uses the non-short-circuit |= so every child is updated; the result is true if any
            // child reported a change.
            changed |= child.setLayerType(layerType);
        }
        return changed;
    }

    @Override
    public View getView()
    {
        // Returns this frame rather than the inner scroll view, so the caller positions the whole
        // frame.
        return this;
    }
}
