package com.bosch.kitchenexperience.droid.content.delegates;

import android.view.View;

import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Concrete implementation of {@link IContentLifecycle IContentLifecycle}
 * <p>
 * This class implements the lifecycle state transitions for content objects, but does not dictate what events should occur
 * when a lifecycle event is triggered.
 * <p>
 * This class will create/destroy/modify the {@link LoadPriority LoadPriority} associated with the respective content automatically
 * based on the lifecycle state of the content.
 * <p>
 * This class will also control the visibility of the corresponding content by adding/removing visibility blockers.
 *
 */
public class ContentLifecycleDelegate implements IContentLifecycle {

    /**
     * The content whose view is shown and hidden by the visibility blockers and which is passed to
     * ready-to-display handlers.
     */
    protected final IContent _content;

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers registered on the signal so a handler is added at most once and only
     * removed if it was added here; cleared with the signal on exit far.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    /** Type of content */
    protected final LoadPriority.ContentType _contentType;

    // Lifecycle info
    /** Current lifecycle state */
    protected LifecycleState _state;
    /** Previous lifecycle state */
    protected LifecycleState _prevState;
    /** Associated load priority for the content */
    protected LoadPriority _loadPriority;
    /** Current window location of content */
    protected WindowLocation _location;
    /** The current ready state of the content */
    protected ReadyState _readyState;

    /** Flag indicating content is focused */
    protected boolean _isFocused;
    /** Responsible for controlling the visibility of views */
    protected final Set<Object> _visibilityBlockers;

    // ------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------

    /**
     * Constructor
     *
     * @param content         Content belonging to this lifecycle
     * @param contentType     Type of content
     * @param signalFactory   Signal Factory
     */
    public ContentLifecycleDelegate(IContent content,
                                LoadPriority.ContentType contentType,
                                SignalFactory signalFactory) {
        // Content starts outside with no location, no load priority and no ready state until the
        // first transition.
        _state = LifecycleState.OUTSIDE;
        _prevState = LifecycleState.OUTSIDE;
        _location = null;
        _isFocused = false;
        _visibilityBlockers = new HashSet<>();
        _readyState = ReadyState.NONE;
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    // ------------------------------------------------------------
    // TRANSITION METHODS
    // ------------------------------------------------------------

    @Override
    public void onOutside() {
        // Each transition records the state it leaves so an exit from IN_VIEW can be detected
        // after the new state is set.
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        _location = null;

        // onExitInView runs only when leaving IN_VIEW, after the new state and location are
        // already in place.
        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onFar(int subPriority, WindowLocation location) {
        // The load priority is recomputed after the state changes because the priority is keyed on
        // the new state.
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;
        updateLoadPriority(subPriority);

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(subPriority);

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    @Override
    public void onInView() {
        // In-view content always uses sub priority 0; moving from one in-view call to another does
        // not trigger onExitInView.
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
        // Exit far drops the load priority and every ready-to-display handler, so handlers must be
        // added again if the content comes back.
        _prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;

        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();

        if (_prevState == LifecycleState.IN_VIEW) {
            onExitInView();
        }
    }

    /**
     * Hook for subclasses, called by the other transitions when the previous state was IN_VIEW.
     */
    @Override
    public void onExitInView() {}

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    // ------------------------------------------------------------
    // GETTERS SETTERS
    // ------------------------------------------------------------

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() { return _location; }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState state) {
        // Only the change is made under this delegate's lock. Handlers run outside it, because
        // they read the ready states of other contents, whose setters may be waiting on them.
        synchronized (this) {
            // Handlers are notified only on an actual change; setting the same state twice
            // dispatches once.
            if (_readyState == state) {
                return;
            }
            _readyState = state;
        }
        _readyToDisplaySignal.dispatch(_content);
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        // The set add fails on a duplicate, so the signal never holds the same handler twice.
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
        synchronized (this) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        // Visibility changes only when the first blocker is added; a second blocker or a duplicate
        // of an existing one returns false and leaves the view as is.
        if (_visibilityBlockers.add(blocker)) {
            if (_visibilityBlockers.size() == 1) {
                setContentVisibility(blocker, View.INVISIBLE);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        // The view becomes visible again only when the last blocker is removed; removing an
        // unknown blocker returns false.
        if (_visibilityBlockers.remove(blocker)) {
            if (_visibilityBlockers.isEmpty()) {
                setContentVisibility(blocker, View.VISIBLE);
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the view visibility before dispatching, so listeners see the new value already applied.
     */
    protected void setContentVisibility(Object blocker, int visibility) {
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    // ------------------------------------------------------------
    // PROTECTED
    // ------------------------------------------------------------

    /**
     * Updates the load priority with the given sub priority.  Will create a new instance of
     * LoadPriority only if the previous load priority is no longer valid.
     * @param subPriority Sub priority of newly updated load priority
     */
    protected void updateLoadPriority(int subPriority) {
        // A new instance is created only when type, state or sub priority differ; otherwise the
        // same object is kept, so callers can compare by identity to detect a change.
        if (_loadPriority == null ||
                _loadPriority.getContentType() != _contentType ||
                _loadPriority.getLifecycleState() != _state ||
                _loadPriority.getSubPriority() != subPriority) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}
