/*
 * Keeps track of the overlay views shown for articles, connects the bindings those overlays
 * declare, and runs the actions those bindings trigger. registerOverlay stores each view under an
 * "id@articleId" key, and hookupListeners then walks the view's bindings. processBinding looks up
 * each binding's target in _overlays; if the target is not there yet, the binding is parked in
 * _pendingHookups until that target registers. Match bindings add property-change handlers that
 * call handleMatch. Event bindings add event handlers that call scheduleAction, which replaces any
 * task already queued for the same overlay. Fragment lifecycle signals turn scheduling on and off,
 * and a fragment destroy or a change of the collection's focused item clears everything through
 * reset. postConstruct must be called once, with a non-null context, because every task is built
 * from that context.
 */
package com.bosch.kitchenexperience.droid.content.overlays.binding;

import android.view.View;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.BaseOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.BindableOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.IOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.MatchOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.CollectionFragment;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionScrollPositionManager;
import com.bosch.kitchenexperience.droid.content.overlays.IOverlayView;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Overlay binding action service.
 * <p>
 * Once an overlay is registered and bound to an action, the action is scheduled when the bound event occurs.
 * To cancel a task associated with a particular overlay and event, use <code>cancelEventTasksForOverlay</code>.
 * <p>
 * This service requires and depends upon:
 * <ul>
 *   <li>an article description</li>
 *   <li>a bound, functional overlay id for the target overlay in the article description</li>
 *   <li>an event type</li>
 * </ul>
 *
 */
public class OverlayBindingActionService
{
    /**
     * Map key made from the string that makeId returns. Keys built from an Overlay and keys built
     * from a bare id string compare equal when both hold the same id and article; for example,
     * overlay "btn1" in article "a7" gives "btn1@a7".
     */
    public static class OverlayHashKey
    {
        private final String _key;

        //------------------------------------------------------------------------------------------------------------
        public OverlayHashKey(Article article, Overlay overlay)
        {
            // Reads overlay.id, so a null overlay throws NullPointerException here.
            _key = makeId(article, overlay.id);
        }

        //------------------------------------------------------------------------------------------------------------
        public OverlayHashKey(Article article, String overlayId)
        {
            _key = makeId(article, overlayId);
        }

        //------------------------------------------------------------------------------------------------------------
        public int hashCode()
        {
            // Uses only _key for hashing, matching equals, as HashMap needs for lookups by freshly
            // built keys to work.
            return _key.hashCode();
        }

        //------------------------------------------------------------------------------------------------------------
        public boolean equals(Object other)
        {
            // Any object that is not an OverlayHashKey, null included, is unequal.
            return (other instanceof OverlayHashKey) ? _key.equals( ((OverlayHashKey) other)._key) : false;
        }

        //------------------------------------------------------------------------------------------------------------
        @Override
        public String toString()
        {
            return _key;
        }
    }

    /**
     * Filled in by the injection call in the constructor; it must be set before the scheduler is
     * obtained from it.
     */
    @Inject BindingsFactory _bindingsFactory;
    /**
     * Its monitor also guards _isFragmentInForeground, so scheduling and the lifecycle handlers
     * never interleave.
     */
    private final OverlayActionTaskScheduler _taskScheduler;
    private final CollectionFragment _fragment;
    /**
     * At most one view per key; a second registration with the same article and overlay id is
     * ignored.
     */
    private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();
    /**
     * Views whose binding target was not registered yet, grouped by the key of that missing target
     * and drained when it registers.
     */
    private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
    /**
     * Event handlers grouped by the key of the overlay whose signal they were added to, not by the
     * overlay that declared the binding.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>> _eventHandlers =
            new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.Event>>>();
    /**
     * Match handlers grouped by the key of the overlay whose property-change signal they listen
     * to.
     */
    private Map<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers =
            new HashMap<OverlayHashKey, List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();
    /**
     * Starts true, so actions can be scheduled before the first start signal arrives.
     */
    private boolean _isFragmentInForeground = true;
    /**
     * Set once by postConstruct and passed to every task created in scheduleAction.
     */
    private CollectionContext _context = null;

    //----------------------------------------------------------------------------------------------------------------
    public OverlayBindingActionService(Executor executor, CollectionFragment fragment)
    {
        // Must come first, because the next line reads the injected factory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, 10);
        _fragment = fragment;
        // The handler fields are set by their initializers before the constructor body runs, so
        // non-null handlers are added here.
        _fragment.getStoppedSignal().add(_fragmentStoppedHandler);
        _fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
        _fragment.getStartedSignal().add(_fragmentStartedHandler);
    }

    //----------------------------------------------------------------------------------------------------------------
    public void postConstruct(CollectionContext context)
    {
        // Precondition: a non-null context, supplied only once. A null argument or a second call
        // throws IllegalStateException without a message.
        if ( (context != null) &&
             (_context == null) )
        {
            _context = context;
            // Subscribes so that a change of the focused item resets all bindings.
            _context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    public void registerOverlay(Article article, Overlay overlay, View view)
    {
        // Views that are not IOverlayView are only logged, and nothing is stored.
        if (view instanceof IOverlayView)
        {
            OverlayHashKey key = new OverlayHashKey(article, overlay);
            // A duplicate registration keeps the first view and skips the hookup.
            if (!_overlays.containsKey(key))
            {
                IOverlayView overlayView = (IOverlayView) view;
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                _overlays.put(key, (IOverlayView) view);
                // Passing a null id processes every binding of this view, then hooks up any views
                // that were waiting for this overlay.
                hookupListeners(article, overlayView, null);

                if (overlayView instanceof IBindableOverlayView)
                {
                    IBindableOverlayView bindableView = (IBindableOverlayView) overlayView;
                    // Runs after the put and the hookup, so any overlay registered during this
                    // call can already find this one in _overlays.
                    bindableView.registerChildrenForBinding(this);
                }
            }
            else
            {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    public void unregisterOverlay(Article article, Overlay overlay)
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        // An unknown key yields null; removeListeners then does nothing, because instanceof is
        // false for null.
        IOverlayView overlayView = _overlays.remove(key);
        removeListeners(overlayView);
        // Drops the handler records whose target is this overlay, after the signals themselves
        // were cleared above.
        _eventHandlers.remove(key);
        _changeHandlers.remove(key);

        if ( (overlayView != null) &&
             (overlayView instanceof IBindableOverlayView) )
        {
            IBindableOverlayView bindableView = (IBindableOverlayView) overlayView;
            bindableView.unregisterChildrenForBinding(this);
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    /**
     * Clear all registered overlays and bindings and cancel all running tasks.
     */
    public void reset()
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

        // Queued tasks are cancelled first, then every bindable view's signals are cleared, and
        // only then are the maps emptied.
        _taskScheduler.cancelAll();

        // Must run before _overlays.clear(), because after that the registered views can no longer
        // be reached here.
        for (IOverlayView overlay : _overlays.values())
        {
            removeListeners(overlay);
        }

        _overlays.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }

    //----------------------------------------------------------------------------------------------------------------
    public synchronized View getOverlayById(Article article, String targetId)
    {
        // Uses the string constructor, which gives the same key as registerOverlay. Returns null
        // when nothing is registered or the registered object is not an Android View.
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        IOverlayView matchedOverlayView = _overlays.get(key);
        return (matchedOverlayView instanceof View) ? (View) matchedOverlayView : null;
    }

    //----------------------------------------------------------------------------------------------------------------
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type event, String id)
    {
        // makeId gives the same task id that scheduleAction uses, so only tasks owned by that
        // overlay and of that event type are cancelled.
        _taskScheduler.cancelTasksByIdAndEventType( makeId(article, id), event);
    }

    //----------------------------------------------------------------------------------------------------------------
    private void scheduleAction(BaseOverlayAction action, IOverlayView sender, Article article, Overlay overlay, OnEventOverlayBinding.Type event)
    {
        // Uses the same lock as the stop and start handlers, so a stop cannot slip in between the
        // foreground check and the schedule call.
        synchronized (_taskScheduler)
        {
            if (!_isFragmentInForeground)
            {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; fragment is in the background");
            }
            else
            {
                String id = overlay.id;
                // A null task means no task could be built for this action, and nothing is
                // scheduled.
                Runnable task = OverlayActionTasks.createTaskForAction(_context, action, sender, id, event);

                if (task != null)
                {
                    String taskId = makeId(article, id);
                    // Keeps at most one task per owning overlay: any earlier task with this id is
                    // cancelled whatever its event type, so firing the same binding twice restarts
                    // the action.
                    _taskScheduler.cancelTasksById(taskId);
                    _taskScheduler.schedule(task, taskId, event);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    private void removeListeners(IOverlayView overlayView)
    {
        if (overlayView instanceof IBindableOverlayView)
        {
            IBindableOverlayView bindableView = (IBindableOverlayView) overlayView;
            // removeAll clears every handler on the view's signals, including handlers added for
            // other overlays' bindings that target this view.
            bindableView.getEventSignal().removeAll();
            bindableView.getPropertyChangeSignal().removeAll();
        }
    }


    //----------------------------------------------------------------------------------------------------------------
    private void registerEventHandler(Article article, String targetId, Signal.Handler<IBindableOverlayView.Event> handler)
    {
        // Keyed by the target's id, so unregistering the target drops these records.
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
        if (handlers == null)
        {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>();
            _eventHandlers.put(key, handlers);
        }

        handlers.add(handler);
    }

    //----------------------------------------------------------------------------------------------------------------
    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler)
    {
        // Keyed by the target overlay's data, the same overlay whose signal gets the handler.
        OverlayHashKey key = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
        if (handlers == null)
        {
            handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>();
            _changeHandlers.put(key, handlers);
        }

        handlers.add(handler);
    }

    //----------------------------------------------------------------------------------------------------------------
    private void addPendingHookup(Article article, String targetId, IOverlayView overlayView)
    {
        // Keyed by the target that has not registered yet; the HashSet keeps one entry per waiting
        // view.
        OverlayHashKey key = new OverlayHashKey(article, targetId);
        Set<IOverlayView> pendingList = _pendingHookups.get(key);
        if (pendingList == null)
        {
            pendingList = new HashSet<IOverlayView>();
            _pendingHookups.put(key, pendingList);
        }

        pendingList.add(overlayView);
    }

    //----------------------------------------------------------------------------------------------------------------
    private void hookupListeners(Article article, IOverlayView overlayView, String id)
    {
        // A null id processes every binding of the view. A non-null id, used when draining pending
        // hookups, limits processing to bindings whose target equals that id.
        Overlay overlay = overlayView.getData();
        String idForData = overlay.id;
        if (overlay instanceof BindableOverlay)
        {
            BindableOverlay bindData = (BindableOverlay) overlay;
            if (bindData.bindings != null)
            {
                for (IOverlayBinding binding : bindData.bindings)
                {
                    processBinding(article, binding, overlayView, id);
                }
            }
        }

        // The removal happens before the loop, so each pending set is drained only once. For
        // example, if B declares a binding to "A" and registers first, B is queued under "A@art";
        // when A registers, hookupListeners(art, B, "A") attaches B's handler to A's signal.
        Set<IOverlayView> pendingHookups = _pendingHookups.remove( new OverlayHashKey(article, idForData) );
        if (pendingHookups != null)
        {
            for (IOverlayView pending : pendingHookups)
            {
                hookupListeners(article, pending, idForData);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    private void processBinding(Article article, IOverlayBinding binding, IOverlayView overlayView, String id)
    {
        if (binding instanceof MatchOverlayBinding)
        {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding) binding;
            // When draining for a specific id, bindings aimed at other targets are skipped, so
            // they are not hooked up twice.
            if ( (id == null) ||
                 (id.equals(matchBinding.target)) )
            {
                IOverlayView target;
                // A null target means the binding watches the view that declares it.
                if (matchBinding.target != null)
                {
                    OverlayHashKey key = new OverlayHashKey(article, matchBinding.target);
                    target = _overlays.get(key);
                }
                else
                {
                    target = overlayView;
                }

                if (target != null)
                {
                    // If either view is not bindable, the binding is dropped and is not queued as
                    // pending.
                    if ( (target instanceof IBindableOverlayView) &&
                         (overlayView instanceof IBindableOverlayView) )
                    {
                        IBindableOverlayView targetView = (IBindableOverlayView) target;
                        final IBindableOverlayView hookupView = (IBindableOverlayView) overlayView;

                        Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>()
                        {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange data)
                            {
                                // Reacts only to the bound attribute and tells the declaring view
                                // whether the new value equals valueToMatch; for example,
                                // attribute "state" changing to "open" with valueToMatch "open"
                                // passes true.
                                if ( matchBinding.attributeToMatch.equals(data.name) )
                                {
                                    if (matchBinding.valueToMatch != null)
                                    {
                                        hookupView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(data.value));
                                    }
                                    else
                                    {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }
                        };

                        // Recorded under the target's key, because the handler lives on the
                        // target's signal.
                        Overlay overlay = target.getData();
                        registerChangeHandler(article, overlay, handler);
                        targetView.getPropertyChangeSignal().add(handler);
                    }
                }
                else
                {
                    // Waits until the target registers; hookupListeners for that target will run
                    // this binding again.
                    addPendingHookup(article, matchBinding.target, overlayView);
                }
            }
        }
        else if (binding instanceof OnEventOverlayBinding)
        {
            final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
            if ( (id == null) ||
                 (id.equals(eventBinding.target)) )
            {
                IOverlayView target;
                if (eventBinding.target != null)
                {
                    OverlayHashKey key = new OverlayHashKey(article, eventBinding.target);
                    target = _overlays.get(key);
                }
                else
                {
                    target = overlayView;
                }

                // Same resolution as for match bindings: a registered target is hooked up now, and
                // a missing one is queued.
                if (target != null)
                {
                    addEventHandler(article, target, overlayView, eventBinding);
                }
                else
                {
                    addPendingHookup(article, eventBinding.target, overlayView);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    private void addEventHandler(final Article article, IOverlayView target, final IOverlayView overlayView, final OnEventOverlayBinding eventBinding)
    {
        if (target instanceof IBindableOverlayView)
        {
            IBindableOverlayView bindableView = (IBindableOverlayView) target;
            // The declaring view owns the action; the target only supplies the event that triggers
            // it.
            final IOverlayView bindingOwner = overlayView;

            Signal.Handler<IBindableOverlayView.Event> eventHandler = new Signal.Handler<IBindableOverlayView.Event>()
            {
                @Override
                public void onDispatch(IBindableOverlayView.Event data)
                {
                    Overlay overlay = bindingOwner.getData();
                    // Events of any other type on the same target are ignored.
                    if (eventBinding.type == data.type)
                    {
                        // Reads the owner's data at dispatch time, so the task id is the owner's
                        // id, not the target's.
                        scheduleAction(eventBinding.action, bindingOwner, article, overlay, data.type);
                    }
                }
            };

            bindableView.getEventSignal().add(eventHandler);
            // Recorded under the target's id, alongside the handler on the target's signal.
            registerEventHandler(article, target.getData().id, eventHandler);
        }
    }

    //----------------------------------------------------------------------------------------------------------------
    static String makeId(Article article, String id)
    {
        // For example, id "x" in article "7" gives "x@7"; by string concatenation, a null id gives
        // "null@7".
        return id + "@" + article.getId();
    }

    //----------------------------------------------------------------------------------------------------------------
    /**
     * This handler is called when the fragment for the current collection has been stopped, so cancel all
     * pending tasks and stop scheduling actions until the fragment is started again.
     */
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            // During a configuration change the activity is recreated, and the stop is ignored so
            // scheduling keeps running.
            if (!_fragment.getActivity().isChangingConfigurations()) // recreate should not stop service management
            {
                synchronized(_taskScheduler)
                {
                    // Done under the lock, so a scheduleAction already in progress either
                    // completes before the cancel or sees the flag already false.
                    _isFragmentInForeground = false;
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------------------------
    /**
     * This handler is called when the fragment for the current collection has been destroyed so clean up all
     * bindings and cancel active tasks.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            if (!_fragment.getActivity().isChangingConfigurations()) // recreate should not stop service management
            {
                // A real destroy clears all registrations and tasks; a destroy during recreation
                // keeps them.
                reset();
            }
        }
    };

    //----------------------------------------------------------------------------------------------------------------
    /**
     * This handler is called when the fragment for the current collection is started (visible) which may then
     * resume the foreground state and allow binding actions should they exist.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            if (!_fragment.getActivity().isChangingConfigurations()) // recreate should not stop service management
            {
                synchronized(_taskScheduler)
                {
                    // Turns scheduling back on; tasks cancelled at stop are not restored.
                    _isFragmentInForeground = true;
                }
            }
        }
    };


    //----------------------------------------------------------------------------------------------------------------
    /**
     * Collection scroll position change handler; resets the service when the focused item changes.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>()
            {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> change)
                {
                    // Other properties of the scroll position manager are ignored.
                    if ( "scrollPosition".equals(change.getPropertyName()) )
                    {
                        CollectionScrollPosition oldCollectionPosition = (CollectionScrollPosition) change.getOldValue();
                        CollectionScrollPosition newCollectionPosition = (CollectionScrollPosition) change.getNewValue();
                        // Both values must be non-null, so a first report with no old position
                        // does not reset. Only a change of focus index resets; for example, moving
                        // from index 2 to 3 resets, while a change that keeps index 2 does not.
                        if ( (oldCollectionPosition != null) &&
                             (newCollectionPosition != null) &&
                             (oldCollectionPosition.getFocusIndex() != newCollectionPosition.getFocusIndex())) // collection scrolled
                        {
                            reset();
                        }
                    }
                }
            };
}
