package com.bosch.kitchenexperience.droid.content.delegates;

import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.signal.Signal;

/**
 * Interface for controlling the lifecycle state of {@link com.bosch.kitchenexperience.droid.content.IContent IContent} objects.
 * <p>
 * When content is near/in-view the associated resources will be loaded onto the device. When content is outside (not in view)
 * or far (beyond what we ever care to keep) the associated resources will be unloaded.
 */
public interface IContentLifecycle {

    // ------------------------------------------------------------
    // LIFECYCLE STATES
    // ------------------------------------------------------------

    /**Lifecycle states for managing content load priorities */
    enum LifecycleState {
        // NOTE: order of enums is important for efficient comparison
        // Changing the order may break logic checking order
        // Way back from view, clean up references
        EXIT_FAR,
        // Outside view
        OUTSIDE,
        // Far from view
        FAR,
        // Near, or coming into, view
        NEAR,
        // Currently in view
        IN_VIEW,
    }

    /** Ready state for the content */
    enum ReadyState {
        /**
         * Ready states change only through setReadyState, which notifies handlers on each real
         * change.
         */
        NONE,       // no state yet, not ready
        PARTIAL,    // data ready, asset not
        FULL        // data and asset ready
    }

    // ------------------------------------------------------------
    // TRANSITIONS
    // ------------------------------------------------------------

    /**
     * Called when the content is outside the window or viewables.
     */
    void onOutside();

    /**
     * Called when the content is far from being in view.
     *
     * @param subPriority sub priority
     * @param location    Indicates where the content is relative to the in-view content
     */
    void onFar(int subPriority, WindowLocation location);

    /**
     * Called when the content is near to being in view.
     *
     * @param subPriority sub priority
     * @param location    Indicates where the content is relative to the in-view content
     */
    void onNear(int subPriority, WindowLocation location);

    /**
     * Called when the content is currently in-view.
     */
    void onInView();

    /**
     * Called when exiting far from view
     */
    void onExitFar();

    /**
     * Called when exiting view
     */
    void onExitInView();

    /**
     * Called when the content has focus.
     */
    void onFocus();

    /**
     * Called when the content loses focus.
     */
    void onUnfocus();

    // ------------------------------------------------------------
    // GETTERS
    // ------------------------------------------------------------

    /**
     * Get the lifecycle state
     * @return current lifecycle state
     */
    LifecycleState getLifecycleState();

    /**
     * Get the view's focus state.
     *
     * @return true if the underlying content is focused; false otherwise.
     */
    boolean isFocused();

    // ------------------------------------------------------------
    // READY STATE HANDLING
    // ------------------------------------------------------------

    /**
     * Notifies the content to set its current ready state.
     *
     * @param state ready state
     */
    void setReadyState(ReadyState state);

    /**
     * Adds a event listener to fire when the ready state changes.
     *
     * @param handler   handler to fire
     */
    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Removes a ready-state signal handler
     * @param handler   handler to unregister
     */
    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Gets the current content ready state
     *
     * @return   Content ready state
     */
    IContentLifecycle.ReadyState getReadyState();

    // ------------------------------------------------------------
    // VISIBILITY HANDLING
    // ------------------------------------------------------------

    boolean addVisibilityBlocker(Object blocker);

    /**
     * Returns true only when the view became visible, which is when the last blocker was removed.
     */
    boolean removeVisibilityBlocker(Object blocker);

    /**
     * Change of visibility signal.  Dispatches when the visibility of the view is changed via the lifecycle manager
     * (note if the developer does a capital 'V' visibility manipulation via view.setVisibility without using
     * the addVisibilityBlocker and removeVisibilityBlocker, this signal will not dispatch)
     *
     * @return  Signal
     */
    Signal<Integer> getChangingVisibilitySignal();

}
