/*
 * Turns the base class lifecycle transitions into web view work: near or in view loads a page not
 * yet loaded, outside unloads it, and exit-far unloads and releases the web view. Load, unload and
 * release are posted to the UI thread through postExclusively, which cancels any pending load or
 * unload first. Appear and disappear events are forwarded only once a load has completed, with
 * onPageFinished covering a load that finishes while in view.
 */
package com.bosch.kitchenexperience.droid.content.delegates;

import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.webview.DpsAbstractWebView;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {

    /**
     * Guards the cancel-then-post pair in postExclusively so two threads cannot interleave and
     * leave both a load and an unload queued.
     */
    private final Object _loadContentLock = new Object();

    private final DpsAbstractWebView _dpsAbstractWebView;
    private final ThreadUtils _threadUtils;

    /**
     * The runnables are single instances, so the very objects posted to the UI thread can later be
     * handed to removeUiThreadRunnable to cancel them.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
            _dpsAbstractWebView.releaseWebView();
        }
    };

    HtmlAssetLifecycleDelegate(DpsAbstractWebView dpsAbstractWebView,
                               LoadPriority.ContentType contentType,
                               SignalFactory signalFactory,
                               ThreadUtils threadUtils) {
        // The web view doubles as the content, so visibility blockers in the base class act on its
        // view.
        super(dpsAbstractWebView, contentType, signalFactory);
        _dpsAbstractWebView = dpsAbstractWebView;
        _threadUtils = threadUtils;
    }

    @Override
    public void onInView() {
        // Calling super first sets _state to IN_VIEW before the load is posted, so onPageFinished
        // for that load will dispatch appear.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(), hashCode());

        // If the view has not been loaded, load it and dispatch appear once the page has finished.
        // If the view has been loaded, then dispatch appear.
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        } else {
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    @Override
    public void onExitInView() {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(), hashCode());

        // Disappear is sent only for loaded pages, mirroring appear, which is never sent before a
        // load completes.
        if (_dpsAbstractWebView.hasLoadCompleted()) {
            _dpsAbstractWebView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(), hashCode());

        // Near content is preloaded without an appear event; if it later comes in view already
        // loaded, onInView dispatches appear directly.
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(), hashCode());

        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(), hashCode());

        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(), hashCode());

        // Content still far, near or in view is reloaded the next time; otherwise it is unloaded
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            // Depends on the LifecycleState declaration order: FAR, NEAR and IN_VIEW (ordinals 2
            // to 4) get a forced reload, while OUTSIDE and EXIT_FAR (1 and 0) are unloaded.
            _dpsAbstractWebView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished() {
        // Only dispatch appear while the content is in view.
        if (_state == LifecycleState.IN_VIEW) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished() %s@%s", getClass().getSimpleName(), hashCode());
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);
    }

    private void postExclusively(Runnable exclusiveRunnable) {
        // Make sure load/unload/release requests are posted exclusively of each other.
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
        }
    }

    private void removeSupercededCallbacks() {
        // A pending load/unload that has not run yet is superseded by the next request, so drop it
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        // _releaseRunnable is not removed, so a queued release still runs even if a load is posted
        // after it.
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
