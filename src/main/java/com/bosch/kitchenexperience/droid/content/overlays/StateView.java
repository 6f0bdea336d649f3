/*
 * Builds the child overlay views of one state once, at construction, and places each one by
 * offsetting its article-space bounds by the parent overlay's origin. It keeps the unscaled
 * rectangles in a list that runs in step with the children. A ContentLifecycleDelegate subclass
 * forwards every transition to each child after its own handling. Whenever any child signals
 * ready, the state's ready state is recomputed as the least ready of all children.
 * setScalingFactor rebuilds each child's layout from the stored unscaled rectangles, while
 * setViewportWhenScaled reads the children's laid-out positions. Memory estimates and layer-type
 * changes are combined over the children.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.articlemodel.MultiStateOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.IScalableContent;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.UiUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of one state of a multi-state overlay: the state's child overlays, placed relative
 * to the multi-state overlay's bounds and scaled with the page. Lifecycle transitions are passed on
 * to the children.
 */
public class StateView extends FrameLayout implements IContent, IScalableContent
{
    private final MultiStateOverlay.State _state;
    /**
     * Runs in step with _childBounds: entry i of both lists describes the same child, because both
     * are appended together and only after a view was created.
     */
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    /**
     * Each child's bounds relative to this view, unscaled.
     */
    private final List<Rect> _childBounds = new ArrayList<Rect>();
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * The set of children is fixed here. Nothing else adds or removes children, so the lifecycle
     * and scaling loops always see the same list.
     */
    StateView(CollectionContext collectionContext, DynamicContentContext contentContext, MultiStateOverlay.State state, float thumbnailScale,
            IOverlayDataStore dataStore, OverlayFactory overlayFactory, ArticleViewUtils articleViewUtils, ThreadUtils threadUtils,
            SignalFactory signalFactory)
    {
        super(collectionContext.getActivity());

        _state = state;

        // A parent without bounds gives an offset of 0, so children are then placed at their
        // article coordinates as they stand.
        final Rect parentBounds = state.parent.bounds;
        for (Overlay child : state.children)
        {
            // A child without bounds is logged and left out of both lists.
            if (child.bounds == null)
            {
                DpsLog.w(DpsLogCategory.OVERLAYS, "State %s: child overlay %s has no bounds", state.id, child.id);
                continue;
            }

            final IOverlayView childView = overlayFactory.contentForOverlay(collectionContext, contentContext, child, thumbnailScale, dataStore);
            // The factory may return null for a child. That child is skipped without a log entry.
            if (childView == null)
            {
                continue;
            }

            // Overlay bounds are article coordinates; children sit relative to the parent overlay.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(child.bounds.width(), child.bounds.height());
            // Example: child.bounds.left 150 and parent left 100 give leftMargin 50. Width and
            // height keep the child's own size.
            params.leftMargin = child.bounds.left - (parentBounds == null ? 0 : parentBounds.left);
            params.topMargin = child.bounds.top - (parentBounds == null ? 0 : parentBounds.top);
            addView(childView.getView(), params);
            _children.add(childView);
            // The stored rectangle is the unscaled position relative to this view. Scaling always
            // starts from it.
            _childBounds.add(new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height));
        }

        // Each override first runs the base handling for this view, then passes the same call to
        // every child in list order.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory)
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
        // the state over every child.
        final Signal.Handler<IContent> childReadyHandler = new Signal.Handler<IContent>()
        {
            @Override
            public void onDispatch(IContent data)
            {
                _lifecycleDelegate.setReadyState(computeReadyState());
            }
        };
        for (IOverlayView child : _children)
        {
            child.getLifecycleDelegate().addReadyToDisplayHandler(childReadyHandler);
        }
        // The handlers only see later dispatches, so the current state is set now. Without
        // children it is FULL.
        _lifecycleDelegate.setReadyState(computeReadyState());
    }

    /**
     * The least ready of the children; FULL without children.
     */
    private IContentLifecycle.ReadyState computeReadyState()
    {
        // Starting at FULL means a child can only lower the result. Keeping the lowest ordinal
        // treats the ReadyState constants as declared from least ready to most ready.
        IContentLifecycle.ReadyState readyState = IContentLifecycle.ReadyState.FULL;
        for (IOverlayView child : _children)
        {
            final IContentLifecycle.ReadyState childState = child.getLifecycleDelegate().getReadyState();
            if (childState.ordinal() < readyState.ordinal())
            {
                readyState = childState;
            }
        }
        return readyState;
    }

    /**
     * Lays the children out at the page's scale and passes the scale on to scalable children with
     * the part of them inside viewport (this view's coordinates).
     */
    @Override
    public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean scaleEnded)
    {
        // One Rect is refilled for each scalable child before it is passed on.
        final Rect childViewport = new Rect();
        for (int i = 0; i < _children.size(); i++)
        {
            // The scaled bounds are derived from the unscaled rectangle on every call, so rounding
            // from earlier scales never builds up.
            final Rect scaledBounds = scaledChildBounds(i, scale);
            final View childView = _children.get(i).getView();
            // New layout params replace both the size and the margins each time.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledBounds.width(), scaledBounds.height());
            params.leftMargin = scaledBounds.left;
            params.topMargin = scaledBounds.top;
            childView.setLayoutParams(params);

            if (childView instanceof IScalableContent)
            {
                // Fills childViewport from the child's scaled bounds and this view's viewport,
                // giving the part of the child the viewport covers, in the child's coordinates.
                UiUtils.setChildViewportRectRelativeToParentViewportRect(scaledBounds, viewport, childViewport);
                ((IScalableContent) childView).setScalingFactor(anchorScale, scale, childViewport, scaleEnded);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean inMotion)
    {
        final Rect childViewport = new Rect();
        for (int i = 0; i < _children.size(); i++)
        {
            final View childView = _children.get(i).getView();
            if (childView instanceof IScalableContent)
            {
                // Uses the child's laid-out position rather than _childBounds, so the result
                // follows the last layout pass at the current scale.
                final Rect scaledBounds = new Rect(childView.getLeft(), childView.getTop(), childView.getRight(), childView.getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(scaledBounds, viewport, childViewport);
                ((IScalableContent) childView).setViewportWhenScaled(childViewport, inMotion);
            }
        }
    }

    /**
     * Example: bounds (10,20,110,70) at scale 1.5 give left 15 and top 30, width round(150)=150
     * and height round(75)=75, so the rect is (15,30,165,105). Size is rounded on its own, apart
     * from the position, so rounding the position does not change it.
     */
    private Rect scaledChildBounds(int index, float scale)
    {
        final Rect bounds = _childBounds.get(index);
        final int left = Math.round(bounds.left * scale);
        final int top = Math.round(bounds.top * scale);
        return new Rect(left, top, left + Math.round(bounds.width() * scale), top + Math.round(bounds.height() * scale));
    }

    public MultiStateOverlay.State getState()
    {
        return _state;
    }

    /**
     * Returns the list itself, the same one the lifecycle forwarding walks.
     */
    public List<IOverlayView> getChildren()
    {
        return _children;
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        // The sum over the children; 0 when there are none.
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
        // With |= every child is asked, because there is no short-circuit, and the result is true
        // if any child changed.
        boolean changed = false;
        for (IOverlayView child : _children)
        {
            changed |= child.setLayerType(layerType);
        }
        return changed;
    }

    @Override
    public View getView()
    {
        return this;
    }
}
