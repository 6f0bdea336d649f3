/*
 * Tracks whether every item in a content list has reached at least a chosen lifecycle ready state,
 * and tells a listener to show or hide content under a key as that changes. Each item is sorted
 * into a ready or pending set by comparing ready-state ordinals. The handler registers with every
 * item's lifecycle delegate and re-sorts an item whenever it dispatches. Show and hide calls
 * alternate and never repeat, because both are gated on _contentShown. Dispatches from other
 * threads are reposted to the UI thread before any set is touched.
 */
package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.overlays.IOverlayView;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {
    private final ThreadUtils _threadUtils;

    public interface ContentReadyListener {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

    private final Object _key;
    private final ContentReadyListener _listener;
    private final List<IContent> _contentList;
    /**
     * While enabled, every item of _contentList sits in one of these two sets. Disabling clears
     * both.
     */
    private final Set<IContent> _pendingContent = new HashSet<>();
    private final Set<IContent> _readyContent = new HashSet<>();
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * Readiness is compared by enum declaration order, so any state declared at or after
     * _readyState counts as ready.
     */
    private final int _readyStateOrdinal;
    private boolean _enabled = true;
    /**
     * Records the last state reported to the listener. It starts false, so a list that is empty or
     * already fully ready triggers onShowContent from the constructor.
     */
    private boolean _contentShown = false;

    public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
        _threadUtils = threadUtils;

        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();

        // Initialise the sets of ready/pending content, then begin listening
        // to them
        for (IContent content : contentList) {
            if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(content);
            } else {
                _pendingContent.add(content);
            }
            // Items that are already ready are registered too, so a later drop in their state
            // moves them back to pending and hides the content.
            content.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }

        // This can call the listener before the constructor returns, so the listener must be
        // usable at that point.
        updateContentShown();
    }

    /**
     * Enable or disable listening for signals. This allows callers with reusable
     * handlers to avoid hearing about changes to signals that happened during times when
     * they were no longer interested in them.
     */
    public void setEnabled(boolean enabled) {
        if (_enabled != enabled) {
            _enabled = enabled;

            // Update the listeners, and clear all the recorded state of the world
            for (IContent content: _contentList) {
                // On re-enable, states are read again from the delegates, because changes that
                // happened while disabled were never heard.
                if (_enabled) {
                    IContentLifecycle.ReadyState state = content.getLifecycleDelegate().getReadyState();
                    if (state.ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(content);
                        _pendingContent.remove(content);
                    } else {
                        _pendingContent.add(content);
                        _readyContent.remove(content);
                    }
                    content.getLifecycleDelegate().addReadyToDisplayHandler(this);
                } else {
                    // While disabled, _contentShown is left as it was, so disabling reports no
                    // hide to the listener.
                    content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }

            // Skipped while disabled, because the pending set would then be empty and
            // updateContentShown would report a show.
            if (_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // The reposted call reads the item's ready state when it runs on the UI thread, not when
        // the signal fired.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });

            return;
        }

        // This check also drops dispatches that were queued from another thread before the handler
        // was disabled.
        if (_enabled) {
            // Move the content to the right set
            IContentLifecycle.ReadyState state = data.getLifecycleDelegate().getReadyState();
            if (state.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }

            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, state, _readyState, _pendingContent.size(), _readyContent.size(),
                data.getClass().getSimpleName(),
                data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);

            updateContentShown();
        }
    }

    private void updateContentShown() {
        if (_pendingContent.isEmpty()) {
            // All content is ready - start showing it
            if (!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else {
            // There is some content still that isn't ready, hide the content until it is
            if (_contentShown) {
                _contentShown = false;
                _listener.onHideContent(_key);
            }
        }
    }
}
