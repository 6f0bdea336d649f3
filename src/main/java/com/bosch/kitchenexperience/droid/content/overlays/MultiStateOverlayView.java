/*
 * Stacks one StateView per state of a multi-state overlay in a FrameLayout, all invisible at
 * first, and shows at most one of them by cross-fading through SlideshowAnimator in showState.
 * Every path that changes the state (binding actions, match bindings, swipes and PlaySlideshowTask
 * steps) ends in showState on the UI thread. showState moves focus, recomputes readiness, stores
 * the id in the data store and publishes property "state". Location lifecycle events go to every
 * state view, focus only to the current one, and the overlay's ready state mirrors the current
 * state's. A running slideshow is one posted PlaySlideshowTask, cancelled by any other state
 * change, by unfocus and by exit-far.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.animation.AnimatorSet;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.ChangeStateOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.MatchOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.MultiStateOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.NextStateOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.PlaySlideshowOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.ResetOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.SetPropertyOverlayAction;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.IScalableContent;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IBindableOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.binding.IOverlayActionTarget;
import com.bosch.kitchenexperience.droid.content.overlays.binding.OverlayBindingActionService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows one state of a multi-state overlay at a time. The state changes through binding actions
 * (change state, next state, play slideshow, reset, set property "state"), match bindings and,
 * when the overlay allows it, swipes. The current state is kept in the overlay data store so it
 * survives the view, and every change is published as property "state" for match bindings.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener,
        IScalableContent
{
    /**
     * Name under which the current state id is published and set.
     */
    static final String STATE_PROPERTY = "state";
    /**
     * A swipe counts once it has moved this part of the overlay's size.
     */
    private static final float SWIPE_THRESHOLD = 0.2f;

    /**
     * Creates the tasks that run slideshows.
     */
    public static class PlaySlideshowTaskFactory
    {
        /**
         * Returns a task that is not yet scheduled; the caller posts it.
         */
        public PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate)
        {
            return new PlaySlideshowTask(view, action, delegate);
        }
    }

    /**
     * Steps through the states on the UI thread, one step every delay. With stopAtEnd it stops
     * on the last state (the first when reversed) and reports done then; otherwise it wraps round
     * until cancelled and reports done as soon as it starts.
     */
    public static class PlaySlideshowTask implements Runnable
    {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private ExecutionDelegate _delegate;
        private boolean _cancelled = false;

        /**
         * Without stopAtEnd the slideshow never ends by itself, so done is reported right away.
         */
        PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate)
        {
            _view = view;
            _action = action;
            _delegate = delegate;
            if (!action.stopAtEnd)
            {
                finish();
            }
        }

        @Override
        public void run()
        {
            // A step that was already posted when cancel ran returns here without moving.
            if (_cancelled)
            {
                return;
            }

            // The slideshow wraps round only without stopAtEnd. Example with 3 states, going
            // forward with stopAtEnd from state 0: the first step shows 1 and reschedules. The
            // second shows 2, which is the end, so the task ends and reports done.
            final boolean moved = _view.stepState(!_action.reverseDirection, !_action.stopAtEnd, _action.stateTransitionDurationInMs);
            if (!moved || (_action.stopAtEnd && _view.isAtEnd(!_action.reverseDirection)))
            {
                _view.onSlideshowEnded(this);
                finish();
            }
            else
            {
                // The wait includes the transition, so each state stays fully shown for delayInMs.
                // Example: a delay of 1000 and a transition of 500 post the next step 1500 ms
                // later.
                _view.scheduleSlideshowStep(this, _action.delayInMs + _action.stateTransitionDurationInMs);
            }
        }

        /**
         * Cancelling also reports done, so the delegate of a stopAtEnd slideshow is not left
         * waiting.
         */
        void cancel()
        {
            _cancelled = true;
            finish();
        }

        /**
         * Clearing _delegate makes done happen at most once per task.
         */
        private void finish()
        {
            if (_delegate != null)
            {
                _delegate.done();
                _delegate = null;
            }
        }
    }

    @Inject SlideshowAnimator _slideshowAnimator;

    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay _overlay;
    /**
     * Keeps the current state id across view instances. It is read once in the constructor and
     * written on every published change.
     */
    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayBindingActionService _bindingService;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    /**
     * Positions in this list are the state indices used by _currentIndex, stepping and swipes, in
     * the order overlay.states yields them.
     */
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final OnGestureListener _gestureListener;

    /**
     * -1 while hidden until triggered.
     */
    private int _currentIndex = -1;
    /**
     * The running cross-fade, or null for none. A new state change ends it first.
     */
    private AnimatorSet _transition = null;
    /**
     * The one active slideshow, or null for none.
     */
    private PlaySlideshowTask _slideshowTask = null;

    public MultiStateOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, MultiStateOverlay overlay,
            IOverlayDataStore dataStore, OverlayFactory overlayFactory, PlaySlideshowTaskFactory slideshowTaskFactory, SignalFactory signalFactory,
            ThreadUtils threadUtils)
    {
        super(collectionContext.getActivity());

        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _overlay = overlay;
        _dataStore = dataStore;
        _slideshowTaskFactory = slideshowTaskFactory;
        _threadUtils = threadUtils;
        _bindingService = collectionContext.getOverlayBindingActionService();
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Every state gets a full-size child at scale 1.0, and all stay invisible until showState
        // picks one.
        for (MultiStateOverlay.State state : overlay.states.values())
        {
            final StateView stateView = overlayFactory.createStateView(collectionContext, contentContext, state, 1.0f, dataStore);
            stateView.setVisibility(View.INVISIBLE);
            addView(stateView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            _stateViews.add(stateView);
        }

        // Location events reach every state view, hidden ones included. Focus events reach only
        // the current state.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory)
        {
            @Override
            public void onOutside()
            {
                super.onOutside();
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onInView()
            {
                super.onInView();
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onExitFar()
            {
                // The slideshow is cancelled before the state views get exit-far.
                stopSlideshow();
                super.onExitFar();
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                final StateView current = getCurrentStateView();
                if (current != null)
                {
                    current.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Unfocus stops a running slideshow, and nothing here restarts it on refocus.
                stopSlideshow();
                final StateView current = getCurrentStateView();
                if (current != null)
                {
                    current.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // One handler serves every state view. A readiness change in a hidden state only
        // recomputes the same value.
        final Signal.Handler<IContent> stateReadyHandler = new Signal.Handler<IContent>()
        {
            @Override
            public void onDispatch(IContent data)
            {
                updateReadyState();
            }
        };
        for (StateView stateView : _stateViews)
        {
            stateView.getLifecycleDelegate().addReadyToDisplayHandler(stateReadyHandler);
        }

        _gestureListener = createSwipeListener();

        // publish is false, so restoring the initial state neither writes the data store nor
        // dispatches a property change. An initial index of -1 equals _currentIndex, so showState
        // returns at once and every state stays invisible.
        showState(initialIndex(), 0, false);
    }

    // ------------------------------------------------------------
    // STATES
    // ------------------------------------------------------------

    /**
     * The stored state if there is one, else the default state, else the first; -1 (hidden) for
     * an overlay hidden until triggered with nothing stored.
     */
    private int initialIndex()
    {
        // Only a String that matches a current state id counts; an unknown stored id falls back to
        // the default.
        final Object stored = _dataStore.retrieveDataForOverlay(_overlay);
        if (stored instanceof String)
        {
            final int storedIndex = indexOfState((String) stored);
            if (storedIndex >= 0)
            {
                return storedIndex;
            }
        }
        return defaultIndex();
    }

    private int defaultIndex()
    {
        // With hiddenUntilTriggered the default is hidden, so a reset hides the overlay again.
        if (_overlay.hiddenUntilTriggered || _stateViews.isEmpty())
        {
            return -1;
        }
        // A missing or unknown default state falls back to the first state.
        final int index = _overlay.defaultState == null ? -1 : indexOfState(_overlay.defaultState.id);
        return index >= 0 ? index : 0;
    }

    private int indexOfState(String stateId)
    {
        // Linear search in which the first state with that id wins.
        for (int i = 0; i < _stateViews.size(); i++)
        {
            if (_stateViews.get(i).getState().id.equals(stateId))
            {
                return i;
            }
        }
        return -1;
    }

    StateView getCurrentStateView()
    {
        return _currentIndex >= 0 ? _stateViews.get(_currentIndex) : null;
    }

    /**
     * The id of the state shown, null while hidden.
     */
    private String getCurrentStateId()
    {
        final StateView current = getCurrentStateView();
        return current == null ? null : current.getState().id;
    }

    /**
     * Shows the state at index (-1 hides every state), cross-fading over durationMs. Must run on
     * the UI thread.
     */
    private void showState(final int index, int durationMs, boolean publish)
    {
        // The same index returns early, so nothing is re-published and a running transition is
        // left alone.
        if (index == _currentIndex)
        {
            return;
        }

        final StateView previous = getCurrentStateView();
        final StateView next = index >= 0 ? _stateViews.get(index) : null;
        // _currentIndex changes before the animation starts, so reads during the fade already see
        // the new state.
        _currentIndex = index;

        // Ending the running cross-fade first keeps a single transition active at a time.
        if (_transition != null)
        {
            _transition.end();
            _transition = null;
        }
        _transition = _slideshowAnimator.animateStateChange(previous, next, durationMs, new Runnable()
        {
            @Override
            public void run()
            {
                _transition = null;
            }
        });

        // Focus moves with the shown state only while the overlay itself is focused.
        if (_lifecycleDelegate.isFocused())
        {
            if (previous != null)
            {
                previous.getLifecycleDelegate().onUnfocus();
            }
            if (next != null)
            {
                next.getLifecycleDelegate().onFocus();
            }
        }

        // Readiness follows the new current state right away.
        updateReadyState();

        if (publish)
        {
            // The stored value is null while hidden, and initialIndex treats that as nothing
            // stored.
            _dataStore.storeDataForOverlay(_overlay, getCurrentStateId());

            final PropertyChange change = new PropertyChange();
            change.view = this;
            change.name = STATE_PROPERTY;
            change.value = getCurrentStateId();
            _propertyChangeSignal.dispatch(change);
        }
    }

    /**
     * Moves one state forward or back; past either end it wraps round if wrap is set and otherwise
     * stays. From hidden it shows the default state. Returns whether the state changed.
     */
    boolean stepState(boolean forward, boolean wrap, int durationMs)
    {
        if (_stateViews.isEmpty())
        {
            return false;
        }

        int index;
        if (_currentIndex < 0)
        {
            // From hidden, the default state is shown even when hiddenUntilTriggered is set.
            index = defaultIndexIgnoringHidden();
        }
        else
        {
            index = _currentIndex + (forward ? 1 : -1);
            // Example with 4 states at index 3 going forward: with wrap the index becomes 0;
            // without it nothing changes and false is returned.
            if (index < 0 || index >= _stateViews.size())
            {
                if (!wrap)
                {
                    return false;
                }
                index = forward ? 0 : _stateViews.size() - 1;
            }
        }

        showState(index, durationMs, true);
        return true;
    }

    private int defaultIndexIgnoringHidden()
    {
        // Works like defaultIndex but skips the hidden check, so it always yields a real state
        // when any exist.
        final int index = _overlay.defaultState == null ? -1 : indexOfState(_overlay.defaultState.id);
        return index >= 0 ? index : 0;
    }

    boolean isAtEnd(boolean forward)
    {
        // Example with 4 states: the forward end is index 3 and the backward end is index 0.
        return forward ? _currentIndex == _stateViews.size() - 1 : _currentIndex == 0;
    }

    private void updateReadyState()
    {
        final StateView current = getCurrentStateView();
        // A hidden overlay counts as fully ready, because no state has to be drawn.
        _lifecycleDelegate.setReadyState(current == null ? IContentLifecycle.ReadyState.FULL : current.getLifecycleDelegate().getReadyState());
    }

    // ------------------------------------------------------------
    // SLIDESHOW
    // ------------------------------------------------------------

    void scheduleSlideshowStep(PlaySlideshowTask task, int delayMs)
    {
        // Slideshow steps always run on the UI thread after delayMs.
        _threadUtils.postOnUiThread(task, delayMs, true);
    }

    void onSlideshowEnded(PlaySlideshowTask task)
    {
        // The field is cleared only for the task it holds, so an older task that ends does not
        // drop a newer one.
        if (_slideshowTask == task)
        {
            _slideshowTask = null;
        }
    }

    private void stopSlideshow()
    {
        if (_slideshowTask != null)
        {
            // Removing the pending post stops a queued step, and cancel makes any later run do
            // nothing and reports done.
            _threadUtils.removeUiThreadRunnable(_slideshowTask);
            _slideshowTask.cancel();
            _slideshowTask = null;
        }
    }

    // ------------------------------------------------------------
    // ACTIONS
    // ------------------------------------------------------------

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type executedForEventType)
    {
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                performAction(action, delegate);
            }
        });
    }

    private void performAction(OverlayAction action, ExecutionDelegate delegate)
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Multi-state overlay %s handling %s", _overlay.id, action.getClass().getSimpleName());

        // Every branch except play-slideshow reports done at once; a slideshow task reports done
        // itself.
        if (action instanceof ChangeStateOverlayAction)
        {
            stopSlideshow();
            goToState(((ChangeStateOverlayAction) action).state);
            delegate.done();
        }
        else if (action instanceof NextStateOverlayAction)
        {
            final NextStateOverlayAction nextState = (NextStateOverlayAction) action;
            stopSlideshow();
            // Wraps only when circularViewEnabled is set and the action does not ask to stop at
            // the end.
            stepState(nextState.isForwardDirection, _overlay.circularViewEnabled && !nextState.stopAtEnd, _overlay.stateTransitionDuration);
            delegate.done();
        }
        else if (action instanceof PlaySlideshowOverlayAction)
        {
            final PlaySlideshowOverlayAction slideshow = (PlaySlideshowOverlayAction) action;
            // A running slideshow is always stopped first. With toggle that is the whole action;
            // otherwise a new slideshow replaces it.
            if (_slideshowTask != null)
            {
                stopSlideshow();
                if (slideshow.toggle)
                {
                    delegate.done();
                    return;
                }
            }
            _slideshowTask = _slideshowTaskFactory.createTask(this, slideshow, delegate);
            // The first step waits only delayInMs, without the transition time that later steps
            // add.
            scheduleSlideshowStep(_slideshowTask, slideshow.delayInMs);
        }
        else if (action instanceof ResetOverlayAction)
        {
            stopSlideshow();
            // Reset cuts over with no transition, and hides the overlay again when it is hidden
            // until triggered.
            showState(defaultIndex(), 0, true);
            delegate.done();
        }
        else if (action instanceof SetPropertyOverlayAction)
        {
            final SetPropertyOverlayAction setProperty = (SetPropertyOverlayAction) action;
            // Only property "state" can be set, and its value must be a state id.
            if (STATE_PROPERTY.equals(setProperty.propertyName))
            {
                stopSlideshow();
                goToState(setProperty.propertyValue);
            }
            else
            {
                DpsLog.w(DpsLogCategory.OVERLAYS, "Multi-state overlay %s has no property %s", _overlay.id, setProperty.propertyName);
            }
            delegate.done();
        }
        else
        {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
            delegate.done();
        }
    }

    private void goToState(String stateId)
    {
        final int index = stateId == null ? -1 : indexOfState(stateId);
        // A null or unknown id is logged and the shown state stays.
        if (index < 0)
        {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Multi-state overlay %s has no state %s", _overlay.id, stateId);
            return;
        }
        showState(index, _overlay.stateTransitionDuration, true);
    }

    /**
     * A match binding on property "state" sets the state named by the binding's value for the
     * outcome.
     */
    @Override
    public void handleMatch(MatchOverlayBinding match, boolean successMatch)
    {
        if (STATE_PROPERTY.equals(match.attributeToSet))
        {
            // A null value for the outcome leaves the state unchanged.
            final String stateId = successMatch ? match.valueToSetIfMatch : match.valueToSetIfNoMatch;
            if (stateId != null)
            {
                // Match results are applied on the UI thread, like every other state change.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        goToState(stateId);
                    }
                });
            }
        }
    }

    // ------------------------------------------------------------
    // SWIPES
    // ------------------------------------------------------------

    /**
     * With a swipe behaviour, scrolls along its axis are taken by the overlay and change the state
     * when the finger lifts.
     */
    private OnGestureListener createSwipeListener()
    {
        return new OnGestureListener.SimpleOnGestureListener()
        {
            private int _distance = 0;

            @Override
            public boolean onDown(MotionEvent e)
            {
                // Each gesture measures its distance from zero.
                _distance = 0;
                // With swipes off, the touch is not claimed.
                return isSwipeEnabled();
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D scrollDelta)
            {
                if (!isSwipeEnabled())
                {
                    return null;
                }
                final ScrollDescriptor descriptor = new ScrollDescriptor();
                descriptor.delta.set(scrollDelta.x, scrollDelta.y);
                // Only the axis of the swipe behaviour is consumed.
                if (isHorizontalSwipe())
                {
                    descriptor.consumed.x = scrollDelta.x;
                }
                else
                {
                    descriptor.consumed.y = scrollDelta.y;
                }
                // A delta with nothing on that axis returns null so another view can take it, for
                // example (0, 12) on a horizontal overlay.
                return descriptor.consumed.equals(0, 0) ? null : descriptor;
            }

            @Override
            public Vector2D doScroll(Vector2D scroll, Vector2D currentScroll, ScrollDescriptor description)
            {
                if (!isSwipeEnabled() || scroll == null)
                {
                    return null;
                }
                // Distance builds up over the whole gesture and is acted on only in onUp.
                _distance += isHorizontalSwipe() ? scroll.x : scroll.y;
                return isHorizontalSwipe() ? new Vector2D(scroll.x, 0) : new Vector2D(0, scroll.y);
            }

            @Override
            public boolean onUp(MotionEvent ev)
            {
                // Example: on a horizontal overlay 500 px wide, a swipe must total at least 0.2 x
                // 500 = 100 px. A total of 120 steps once, and 80 does nothing.
                final int size = isHorizontalSwipe() ? getWidth() : getHeight();
                final int distance = _distance;
                // The distance is reset before the checks, so the next gesture starts from zero
                // whatever the outcome.
                _distance = 0;
                if (!isSwipeEnabled() || size <= 0 || Math.abs(distance) < size * SWIPE_THRESHOLD)
                {
                    return false;
                }

                // Scrolling towards the end (finger moving left or up) shows the next state,
                // unless the behaviour is reversed.
                boolean forward = distance > 0;
                if (_overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                        || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE)
                {
                    forward = !forward;
                }
                // A swipe cancels a running slideshow, then moves one state, wrapping only with
                // circular view.
                stopSlideshow();
                stepState(forward, _overlay.circularViewEnabled, _overlay.stateTransitionDuration);
                return true;
            }

            @Override
            public void onCancel()
            {
                // A cancelled gesture changes no state.
                _distance = 0;
            }
        };
    }

    private boolean isSwipeEnabled()
    {
        // At least two states are needed, since a single state has nowhere to swipe to.
        return _overlay.swipeBehavior != null && _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE && _stateViews.size() > 1;
    }

    private boolean isHorizontalSwipe()
    {
        // Any other behaviour, VERTICAL and VERTICAL_REVERSE included, is read along the y axis.
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    // ------------------------------------------------------------
    // BINDING
    // ------------------------------------------------------------

    /**
     * Child overlays of every state, shown or not, take part in bindings.
     */
    @Override
    public void registerChildrenForBinding(OverlayBindingActionService controller)
    {
        // The content is cast to Article, so this overlay has to sit in article content.
        final Article article = (Article) _contentContext.getDynamicContent();
        for (StateView stateView : _stateViews)
        {
            // Children of hidden states are registered as well, so their bindings take part before
            // their state is shown.
            for (IOverlayView child : stateView.getChildren())
            {
                controller.registerOverlay(article, child.getData(), child.getView());
            }
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService controller)
    {
        final Article article = (Article) _contentContext.getDynamicContent();
        for (StateView stateView : _stateViews)
        {
            for (IOverlayView child : stateView.getChildren())
            {
                // Mirrors registration over the children of every state.
                controller.unregisterOverlay(article, child.getData());
            }
        }
    }

    @Override
    public Signal<Event> getEventSignal()
    {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal()
    {
        return _propertyChangeSignal;
    }

    // ------------------------------------------------------------
    // SCALING: every state follows the page's scale
    // ------------------------------------------------------------

    @Override
    public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean scaleEnded)
    {
        for (StateView stateView : _stateViews)
        {
            // Hidden states are scaled as well, so a state that is switched in already matches the
            // page's scale.
            stateView.setScalingFactor(anchorScale, scale, viewport, scaleEnded);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean inMotion)
    {
        // The viewport goes only to the shown state.
        final StateView current = getCurrentStateView();
        if (current != null)
        {
            current.setViewportWhenScaled(viewport, inMotion);
        }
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
    public MultiStateOverlay getData()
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
        int estimate = 0;
        for (StateView stateView : _stateViews)
        {
            // Every state counts, shown or not, because all of them receive the location events.
            estimate += stateView.getMemoryEstimate(lifecycleState);
        }
        return estimate;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        boolean changed = false;
        for (StateView stateView : _stateViews)
        {
            // |= does not short-circuit, so every state gets the layer type, and the result is
            // true if any of them changed.
            changed |= stateView.setLayerType(layerType);
        }
        return changed;
    }

    @Override
    public View getView()
    {
        return this;
    }
}
