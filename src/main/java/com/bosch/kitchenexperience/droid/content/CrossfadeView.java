/*
 * Combines up to three contents, each with its own view and lifecycle delegate, into one content
 * that the rest of the app treats as a single page. Its own delegate forwards every lifecycle
 * transition to the layers, and the ready state it reports is computed from those of the
 * foreground and background. Each layer above the bottom one fades in whenever its delegate
 * signals that it became visible. The foreground can be switched off, which drops it from the
 * active layers used for entering states, memory estimates and screen changes; scaling, layer
 * type, exit and unfocus still reach every layer.
 */
package com.bosch.kitchenexperience.droid.content;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks up to three layers of the same content: a background (usually a thumbnail), the
 * foreground page and a viewport layer rendering the zoomed part of the page. Each layer hides
 * itself until it has something to show; when it shows up it fades in over the layers below it.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
    private final IContent _background;
    private final IContent _foreground;
    private final IContent _viewport;
    /**
     * Bottom-to-top order with nulls left out. Views are added in the same order, so later layers
     * draw over earlier ones.
     */
    private final List<IContent> _layers = new ArrayList<IContent>();
    /**
     * Signals hold their handlers weakly, so the fade handlers are kept here.
     */
    private final List<Signal.Handler<Integer>> _fadeHandlers = new ArrayList<Signal.Handler<Integer>>();
    /**
     * Resolved once here; a negative argument takes the medium animation time from the platform's
     * resources.
     */
    private final int _durationMs;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private boolean _foregroundEnabled = true;

    /**
     * @param background content drawn below, may be null
     * @param foreground the page itself
     * @param viewport   content drawn above while zoomed, may be null
     * @param durationMs length of each fade, -1 for the platform's medium animation time
     */
    public CrossfadeView(Activity activity, LoadPriority.ContentType contentType, IContent background, IContent foreground, IContent viewport,
            SignalFactory signalFactory, int durationMs)
    {
        super(activity);

        if (foreground == null)
        {
            throw new IllegalArgumentException("Foreground content is null");
        }

        _background = background;
        _foreground = foreground;
        _viewport = viewport;
        _durationMs = durationMs >= 0 ? durationMs : activity.getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // Every override calls the base delegate first, so this view's own state changes before
        // any layer hears of it.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
        {
            @Override
            public void onOutside()
            {
                super.onOutside();
                // Only active layers enter a state, so a disabled foreground stays outside.
                for (IContent layer : activeLayers())
                {
                    layer.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);
                for (IContent layer : activeLayers())
                {
                    layer.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                for (IContent layer : activeLayers())
                {
                    layer.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onInView()
            {
                super.onInView();
                for (IContent layer : activeLayers())
                {
                    layer.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                // Exit and unfocus go to all layers, the disabled foreground included, whereas
                // entering a state above goes only to active ones.
                for (IContent layer : _layers)
                {
                    layer.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                for (IContent layer : activeLayers())
                {
                    layer.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                for (IContent layer : _layers)
                {
                    layer.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // One handler is shared by all layers. A readiness change in any layer recomputes the
        // combined state from scratch, so the order in which layers become ready does not matter.
        final Signal.Handler<IContent> layerReadyHandler = new Signal.Handler<IContent>()
        {
            @Override
            public void onDispatch(IContent layer)
            {
                _lifecycleDelegate.setReadyState(computeReadyState());
            }
        };

        // The array literal fixes the bottom-to-top order; a null background or viewport is
        // skipped.
        for (IContent layer : new IContent[] { background, foreground, viewport })
        {
            if (layer != null)
            {
                // The layer is added to _layers before addLayer runs, so the _layers.get(0) check
                // there sees the first non-null layer as the bottom one.
                _layers.add(layer);
                addLayer(layer, layerReadyHandler);
            }
        }
    }

    private void addLayer(final IContent layer, final Signal.Handler<IContent> layerReadyHandler)
    {
        final View view = layer.getView();
        // Every layer fills the whole frame.
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Layers above the first fade in whenever they become visible.
        if (layer != _layers.get(0))
        {
            final Signal.Handler<Integer> fadeHandler = new Signal.Handler<Integer>()
            {
                @Override
                public void onDispatch(Integer visibility)
                {
                    if (visibility == View.VISIBLE)
                    {
                        // Cancelling first restarts the fade from zero even if one was running, so
                        // every show starts fully transparent and reaches full opacity after
                        // _durationMs.
                        view.animate().cancel();
                        view.setAlpha(0f);
                        view.animate().alpha(1f).setDuration(_durationMs).start();
                    }
                    else
                    {
                        // Any other visibility stops a running fade and restores full opacity, so
                        // a layer hidden mid-fade is not left translucent.
                        view.animate().cancel();
                        view.setAlpha(1f);
                    }
                }
            };
            _fadeHandlers.add(fadeHandler);
            layer.getLifecycleDelegate().getChangingVisibilitySignal().add(fadeHandler);
        }

        // Every layer, including the bottom one, reports readiness to the shared handler.
        layer.getLifecycleDelegate().addReadyToDisplayHandler(layerReadyHandler);
    }

    /**
     * FULL once the foreground is (or, with the foreground disabled, the background), PARTIAL while
     * only the background is.
     */
    private IContentLifecycle.ReadyState computeReadyState()
    {
        // Example with the foreground enabled: foreground FULL gives FULL; foreground PARTIAL with
        // background NONE gives PARTIAL; foreground NONE with background FULL gives PARTIAL; both
        // NONE gives NONE.
        final IContentLifecycle.ReadyState foregroundState = _foreground.getLifecycleDelegate().getReadyState();
        final IContentLifecycle.ReadyState backgroundState = _background == null ? IContentLifecycle.ReadyState.NONE
                : _background.getLifecycleDelegate().getReadyState();

        if (_foregroundEnabled)
        {
            if (foregroundState == IContentLifecycle.ReadyState.FULL)
            {
                return IContentLifecycle.ReadyState.FULL;
            }
            return backgroundState == IContentLifecycle.ReadyState.NONE ? foregroundState : IContentLifecycle.ReadyState.PARTIAL;
        }

        // With the foreground off and no background, nothing is left to wait for, so the page
        // counts as fully ready.
        return _background == null ? IContentLifecycle.ReadyState.FULL : backgroundState;
    }

    private List<IContent> activeLayers()
    {
        if (_foregroundEnabled)
        {
            return _layers;
        }
        // A fresh copy is made on each call, so removing the foreground leaves _layers intact.
        final List<IContent> layers = new ArrayList<IContent>(_layers);
        layers.remove(_foreground);
        return layers;
    }

    /**
     * A disabled foreground is unloaded and hidden, and takes no lifecycle transitions until it is
     * enabled again.
     */
    public void setForegroundEnabled(boolean enabled)
    {
        // A repeated value returns early, so the foreground is never sent a second onOutside or a
        // repeated catch-up.
        if (_foregroundEnabled == enabled)
        {
            return;
        }
        _foregroundEnabled = enabled;

        final IContentLifecycle foregroundLifecycle = _foreground.getLifecycleDelegate();
        if (enabled)
        {
            // The foreground is visible at once only if it is already fully ready; otherwise it
            // keeps its place in layout but stays invisible.
            _foreground.getView().setVisibility(foregroundLifecycle.getReadyState() == IContentLifecycle.ReadyState.FULL ? View.VISIBLE : View.INVISIBLE);
            // The foreground catches up to this view's current lifecycle state with sub-priority
            // 0; any other state leaves it where it is.
            switch (_lifecycleDelegate.getLifecycleState())
            {
                case IN_VIEW:
                    foregroundLifecycle.onInView();
                    break;
                case NEAR:
                    foregroundLifecycle.onNear(0, _lifecycleDelegate.getWindowLocation());
                    break;
                case FAR:
                    foregroundLifecycle.onFar(0, _lifecycleDelegate.getWindowLocation());
                    break;
                default:
                    break;
            }
            // Focus is replayed after the lifecycle state has been replayed.
            if (_lifecycleDelegate.isFocused())
            {
                foregroundLifecycle.onFocus();
            }
        }
        else
        {
            // The foreground is sent outside before its view is removed from layout with GONE.
            foregroundLifecycle.onOutside();
            _foreground.getView().setVisibility(View.GONE);
        }

        // Either branch changes the combined ready state, because computeReadyState depends on
        // _foregroundEnabled.
        _lifecycleDelegate.setReadyState(computeReadyState());
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
    {
        // The sum covers active layers only, so a disabled foreground adds nothing.
        int estimate = 0;
        for (IContent layer : activeLayers())
        {
            estimate += layer.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        // With |= every layer is asked even after one reports a change; the result is true if any
        // layer changed.
        boolean changed = false;
        for (IContent layer : _layers)
        {
            changed |= layer.setLayerType(layerType);
        }
        return changed;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public void setScalingFactor(float scalingFactor, float scalingOffset, Rect viewportWhenScaled, boolean animated)
    {
        // Scaling goes to every layer, the disabled foreground included, so it already has the
        // current scale when it is enabled again.
        for (IContent layer : _layers)
        {
            if (layer instanceof IScalableContent)
            {
                ((IScalableContent) layer).setScalingFactor(scalingFactor, scalingOffset, viewportWhenScaled, animated);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewportWhenScaled, boolean animated)
    {
        for (IContent layer : _layers)
        {
            if (layer instanceof IScalableContent)
            {
                ((IScalableContent) layer).setViewportWhenScaled(viewportWhenScaled, animated);
            }
        }
    }

    @Override
    public void onImmediateScreenEnter()
    {
        // Only active layers that implement the listener hear screen enter and exit; the others
        // are skipped.
        for (IContent layer : activeLayers())
        {
            if (layer instanceof OnImmediateScreenChangeListener)
            {
                ((OnImmediateScreenChangeListener) layer).onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit()
    {
        for (IContent layer : activeLayers())
        {
            if (layer instanceof OnImmediateScreenChangeListener)
            {
                ((OnImmediateScreenChangeListener) layer).onImmediateScreenExit();
            }
        }
    }
}
