/*
 * Drives a web overlay's loading, unloading and release from the collection's lifecycle callbacks,
 * on top of the base overlay lifecycle delegate. Each callback first lets the superclass update
 * the shared _state, _isFocused and _visibilityBlockers, then decides whether to load content,
 * send appear or disappear events to the page, or tear content down. All view work goes to the UI
 * thread as one of three runnables. Posting any of them first removes a queued load or unload, so
 * only the newest of those requests runs.
 */
package com.bosch.kitchenexperience.droid.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.overlays.OverlayLifecycleDelegate;
import com.bosch.kitchenexperience.droid.content.overlays.web.WebOverlayView;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle
{
    private final WebOverlayView _webOverlayView;

    /**
     * Guards the remove-then-post pair in postExclusively, so two callers cannot interleave and
     * leave both a load and an unload queued.
     */
    private final Object _loadContentLock = new Object();

    /**
     * Kept alongside the base class copy because a zero delay makes this class load content
     * immediately in onInView, onNear and onUnfocus.
     */
    private final int _autoStartDelay;
    private final boolean _shouldAutoStart;
    private final ThreadUtils _threadUtils;

    WebOverlayLifecycleDelegate(WebOverlayView overlayView,
                                boolean autoStart,
                                int autoStartDelay,
                                CollectionContext collectionContext,
                                Executor executor,
                                SignalFactory signalFactory,
                                ThreadUtils threadUtils)
    {
        super(overlayView, autoStart, autoStartDelay, collectionContext, executor, signalFactory);
        _webOverlayView = overlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = autoStart;
        _threadUtils = threadUtils;
    }

    @Override
    public void onAutoStart()
    {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", getClass().getSimpleName(), hashCode());
        // Content loads here only when auto-start was configured; otherwise this callback just
        // does the base handling and logs.
        if (_shouldAutoStart)
        {
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart()
    {
        // Auto-start needs the item in view and focused, with no visibility blockers other than
        // this overlay view itself: blockers {view} passes, while blockers {view, other} fails.
        return _state == LifecycleState.IN_VIEW && _isFocused && (
               _visibilityBlockers.isEmpty()
            || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView()
    {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());
        // With zero-delay auto-start, a page not yet loaded is loaded now, and an already loaded
        // page is told it appeared again. Without zero-delay auto-start, only full readiness is
        // reported and loading is left to onAutoStart.
        if (_shouldAutoStart && _autoStartDelay == 0)
        {
            if (!_webOverlayView.hasLoadCompleted())
            {
                loadContent();
            }
            else
            {
                _webOverlayView.dispatchOnAppear();
            }
        }
        else
        {
            setReadyState(ReadyState.FULL);
        }
    }

    @Override
    public void onExitInView()
    {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());
        // Disappear is sent only to a page that finished loading, so a page still loading gets no
        // event.
        if (_webOverlayView.hasLoadCompleted())
        {
            _webOverlayView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int normalizedOffset, WindowLocation location)
    {
        // The state is captured before super.onNear changes it, so the code can tell whether this
        // call is a step down from a closer state.
        LifecycleState origState = _state;
        super.onNear(normalizedOffset, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());

        // When stepping down from a state ordered after NEAR, the soft keyboard is hidden and
        // focus cleared, so input does not stay bound to a web view that has scrolled away.
        if (origState.ordinal() > LifecycleState.NEAR.ordinal())
        {
            // Hide keyboard, remove focus
            InputMethodManager imm = (InputMethodManager)_webOverlayView.getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
            _webOverlayView.getView().clearFocus();
        }

        // Zero-delay auto-start preloads the page while near, so it is ready by the time the item
        // comes into view.
        if (_shouldAutoStart && _autoStartDelay == 0 && !_webOverlayView.hasLoadCompleted())
        {
            loadContent();
        }
    }

    @Override
    public void onOutside()
    {
        LifecycleState origState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());

        // Unloading happens only on a move down from a state above OUTSIDE, so a repeated
        // onOutside posts no further unload.
        if (origState.ordinal() > LifecycleState.OUTSIDE.ordinal())
        {
            unloadContent();
        }

        resetAutoStart();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());
        resetAutoStart();
        // Leaving far range both unloads the page and releases the web view, the heaviest of the
        // three teardown steps.
        releaseContent();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());

        // A page that was visible and loaded is told it disappeared before any unload decision.
        if (_state == LifecycleState.IN_VIEW && _webOverlayView.hasLoadCompleted())
        {
            _webOverlayView.dispatchOnDisappear();
        }

        // While still near or closer with zero-delay auto-start, the page is kept and only marked
        // to reload on its next load. Every other case unloads it.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0)
        {
            _webOverlayView.forceNextReload();
        }
        else
        {
            unloadContent();
        }
    }

    /**
     * Called once the page finishes loading. Appear is dispatched only if still in view, because
     * onInView triggered the load rather than dispatching appear for an unloaded page.
     */
    public void onPageFinished()
    {
        if (_state == LifecycleState.IN_VIEW)
        {
            _webOverlayView.dispatchOnAppear();
        }
    }

    private void loadContent()
    {
        postExclusively(_loadRunnable);
    }

    private void unloadContent()
    {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent()
    {
        postExclusively(_releaseRunnable);
    }

    /**
     * Any queued load or unload is removed before the new runnable is posted. For example, a load
     * followed quickly by an unload leaves only the unload to run. A queued release is not removed
     * by this step.
     */
    private void postExclusively(Runnable exclusiveRunnable)
    {
        synchronized (_loadContentLock)
        {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
        }
    }

    private void removeSupercededCallbacks()
    {
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }


    /**
     * The runnables are kept as fields so the same instances can be found and removed from the UI
     * thread queue.
     */
    private Runnable _loadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            _webOverlayView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Release unloads the page before releasing the web view, so unloading never runs on a
            // view that is already released.
            _webOverlayView.unloadContent();
            _webOverlayView.releaseWebView();
        }
    };

}
