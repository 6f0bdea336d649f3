/*
 * Hands out SignalImpl instances, the Signal implementation that can also dispatch. Each signal
 * keeps its handlers as weak keys mapped to a flag saying whether they fire only once.
 * Registration calls and the snapshot step of dispatch lock on the signal itself, while the
 * handlers run after the lock is released.
 */
package com.bosch.kitchenexperience.droid.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A signal factory hands out signal objects.
 * 
 *
 */
@Singleton
public class SignalFactory
{
    @Inject
    public SignalFactory()
    {
    }

    public <T> SignalImpl<T> createSignal()
    {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T>
    {
        /**
         * With weak keys, a handler that nothing else references can be collected and silently
         * drops out. Adding the same handler again replaces its once-flag rather than registering
         * it twice.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<Handler<T>, Boolean>();

        private SignalImpl()
        {
            super();
        }

        @Override
    	public void add(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, false);
            }
        }

        @Override
    	public void addOnce(Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
    	public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(T data) {
            List<Handler<T>> listenersClone = new ArrayList<Handler<T>>();

            // Handlers are copied under the lock, and one-shot entries are removed in the same
            // pass, so an addOnce handler fires at most once even if dispatches overlap.
            synchronized (this) {
                Set<Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();
                Iterator<Map.Entry<Handler<T>, Boolean>> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Handler<T>, Boolean> entry = iterator.next();
                    listenersClone.add(entry.getKey());
                    if (entry.getValue()) {
                        iterator.remove();
                    }
                }
            }

            // Running the handlers outside the lock lets a handler add or remove handlers on this
            // signal without disturbing this loop; such changes apply from the next dispatch.
            for (Handler<T> handler : listenersClone) {
                handler.onDispatch(data);
            }
        }
    }
}
