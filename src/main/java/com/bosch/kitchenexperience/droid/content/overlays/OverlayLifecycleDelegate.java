/*
 * Extends the general content lifecycle for overlay views in two ways. While the overlay is in
 * view, near or far, it is registered with an optional binding-action service, and it is
 * unregistered on exiting far. It can also start its content automatically once the overlay is in
 * view, focused and free of visibility blockers, either at once or after a delay on an executor. A
 * fragment stop cancels a pending start unless the activity is only changing configuration.
 * Subclasses put the actual start in onAutoStart.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayBindingActionService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate
{
    /**
     * May be null; then no stop handler is registered and the handler field is null.
     */
    private final CollectionContext _context;
    private final Signal.Handler<Void> _fragmentPausedHandler;

    /**
     * Holds the pending or completed starter. While it is non-null, autoStart will not create
     * another, so only one auto-start happens until the starter is cleared.
     */
    private DelayedStarter _starter;
    private OverlayBindingActionService _bindingService;

    private boolean _autoStart;
    private int _autoStartDelay;
    /**
     * May be null only when the delay is zero or less, because a positive delay always goes
     * through the executor.
     */
    private Executor _executor;

    /**
     * Creates a delegate with an optional OverlayBindingActionService and
     * optional automatic starting of the content.
     * @param content
     * @param bindingService
     * @param shouldAutoStart
     * @param autoStartDelay
     * @param context
     * @param executor
     * @param signalFactory
     */
    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, boolean shouldAutoStart,
                                    int autoStartDelay, CollectionContext context, Executor executor, SignalFactory signalFactory)
    {
        super(content, LoadPriority.ContentType.OVERLAY, signalFactory);
        this._bindingService = bindingService;
        this._autoStart = shouldAutoStart;
        this._autoStartDelay = autoStartDelay;
        this._executor = executor;
        this._context = context;

        if (this._context != null) {
            this._fragmentPausedHandler = new Signal.Handler<Void>() {
                @Override
                public void onDispatch(Void dispatchData) {
                    // A configuration change such as rotation leaves the pending start alone,
                    // while a real stop cancels it.
                    if (!_context.getActivity().isChangingConfigurations()) {
                        cancelAutoStart();
                    }
                }
            };

            // Removed again in onExitFar, so a delegate that never reaches that call stays
            // attached to the fragment's stopped signal.
            this._context.getFragment().getStoppedSignal().add(_fragmentPausedHandler);
        }
        else {
            _fragmentPausedHandler = null;
        }
    }

    /**
     * Use this constructor if you do not want an OverlayBindingActionService
     * to be registered with the model.
     * @param content
     * @param shouldAutoStart
     * @param autoStartDelay
     * @param context
     * @param executor
     * @param signalFactory
     */
    public OverlayLifecycleDelegate(IOverlayView content, boolean shouldAutoStart, int autoStartDelay,
                                    CollectionContext context, Executor executor, final SignalFactory signalFactory) {
        this(content, null, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
    }

    /**
     * Use this constructor when there should be an OverlayBindingActionService
     * controlling the data and processing events (such as clicks) in the
     * overlay content.
     * @param content
     * @param bindingService
     */
    public OverlayLifecycleDelegate(IOverlayView content, OverlayBindingActionService bindingService, SignalFactory signalFactory)
    {
        // Leaves out the context and executor and turns auto-start off, so this delegate only
        // handles binding registration.
        this(content, bindingService, false, 0, null, null, signalFactory);
    }

    @Override
    public void onInView()
    {
        // autoStart runs last so that it sees the state set by super.onInView, since canAutoStart
        // requires IN_VIEW.
        registerWithBindingService();
        super.onInView();
        autoStart();
    }

    /**
     * Empty hook that DelayedStarter calls; when an executor is used it can run on that executor's
     * thread rather than the caller's.
     */
    public void onAutoStart()
    {

    }

    /**
     * Nothing is started here. In view, it only stops a pending automatic start so that it does
     * not clash with the manual one.
     */
    public void manuallyStart()
    {
        if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
            DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
        }
        else {
            cancelAutoStart();
        }
    }

    @Override
    public void onNear(int offsetV, WindowLocation windowLocation)
    {
        registerWithBindingService();
        super.onNear(offsetV, windowLocation);
        // Moving out of view to near or far stops a pending start that has not yet fired.
        cancelAutoStart();
    }

    @Override
    public void onFar(int offsetV, WindowLocation windowLocation)
    {
        registerWithBindingService();
        super.onFar(offsetV, windowLocation);
        cancelAutoStart();
    }

    @Override
    public void onExitFar()
    {
        super.onExitFar();
        cancelAutoStart();
        unregisterWithBindingService();

        if (_context != null) {
            _context.getFragment().getStoppedSignal().remove(_fragmentPausedHandler);
        }
    }

    @Override
    public void onFocus()
    {
        super.onFocus();
        autoStart();
    }

    @Override
    public void onUnfocus()
    {
        super.onUnfocus();
        // Uses reset rather than cancel, so the starter is cleared even if it has already fired.
        // For example, after start, unfocus and focus again, the content can auto-start a second
        // time.
        resetAutoStart();
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker)
    {
        boolean setVisible = super.removeVisibilityBlocker(blocker);
        // Removing the last blocker can make canAutoStart true, so a start that was held back may
        // begin here.
        autoStart();
        return setVisible;
    }

    protected boolean canAutoStart()
    {
        return _state == IContentLifecycle.LifecycleState.IN_VIEW &&
                _isFocused &&
                _visibilityBlockers.isEmpty();
    }

    private void autoStart()
    {
        // The null check on _starter blocks a second start while one is pending or has already
        // fired.
        if (_autoStart && _starter == null && canAutoStart()) {

            if (_autoStartDelay <= 0) {

                _starter = new DelayedStarter(0);

                // With no delay and no executor the starter runs on the calling thread, so
                // onAutoStart may run inside this lifecycle call.
                if (_executor != null) {
                    _executor.execute(_starter);
                }
                else {
                    _starter.run();
                }
            }
            else {
                _starter = new DelayedStarter(_autoStartDelay);
                // A positive delay is never run inline, because run blocks for the whole delay.
                _executor.execute(_starter);
            }
        }
    }

    /**
     * Cancel any automatic starting and also reset the _starter object to null,
     * (so that autoStart will work after calling this and performing any
     * necessary setup needed for things that can be auto-started).
     */
    protected void resetAutoStart()
    {
        if (_starter != null) {
            _starter.cancel();
            _starter = null;
        }
    }

    private void cancelAutoStart()
    {
        // The starter is cleared only when cancel reports it had not fired. A starter that already
        // fired stays set, so another start waits until resetAutoStart.
        if (_starter != null && _starter.cancel()) {
            _starter = null;
        }
    }

    private void registerWithBindingService()
    {
        if (_bindingService != null) {
            // Assumes the content is an IOverlayView whose dynamic content is an Article; any
            // other kind fails the cast.
            Article article = (Article) ((IOverlayView)_content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView)_content).getData();

            _bindingService.registerOverlay(article, overlay, _content.getView());
        }
    }

    private void unregisterWithBindingService()
    {
        if (_bindingService != null) {
            Article article = (Article) ((IOverlayView)_content).getContentContext().getDynamicContent();
            Overlay overlay = ((IOverlayView)_content).getData();

            _bindingService.unregisterOverlay(article, overlay);
        }
    }

    private class DelayedStarter implements Runnable
    {
        private int _delay;

        private boolean _canceled = false;
        private boolean _hasStarted = false;

        public DelayedStarter(int delay)
        {
            _delay = delay;
        }

        @Override
        public synchronized void run()
        {
            // wait releases the monitor, so cancel can take the lock and its notifyAll can end the
            // delay early.
            if (_delay > 0) {
                try {
                    wait(_delay);
                } catch (InterruptedException e) {
                    // not concerned about being interrupted.
                }
            }

            // And now, assuming the view is still in the correct state and
            // hasn't been cancelled, we execute the callback.
            if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
                _hasStarted = true;
                onAutoStart();
            }
        }

        /**
         * Because both methods are synchronized, a cancel that arrives while onAutoStart is
         * running waits for it to finish and then returns false. A cancel that arrives during the
         * delay or before the start returns true.
         */
        public synchronized boolean cancel()
        {
            _canceled = true;
            notifyAll();
            return !_hasStarted;
        }
    }
}
