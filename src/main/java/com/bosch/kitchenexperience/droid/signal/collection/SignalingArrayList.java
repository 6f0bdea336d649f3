package com.bosch.kitchenexperience.droid.signal.collection;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * A signal array list is an array list which contains several signals to
 * indicate the different types of modifications performed on the list.
 * 
 * Note that this class is only partially implemented. Just the methods which
 * are typically used are implemented with signaling. This are:
 * <ul>
 * <li>clear(), add(object), remove() (object and index), addAll(), removeAll()
 * </ul>
 * If you need to add some more methods please implement them.
 * 
 * 
 * @param <E> the type of elements in the array list
 */
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
    private static final long serialVersionUID = 4281171889657403472L;

    protected final SignalFactory.SignalImpl<List<E>> _addSignal;
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;

    @Inject
    static SignalFactory _signalFactory;

    public SignalingArrayList() {
        super();

        // Relies on the static factory having been injected before the first construction;
        // otherwise this throws NullPointerException.
        _addSignal = _signalFactory.<List<E>> createSignal();
        _removeSignal = _signalFactory.<List<E>> createSignal();
        _reorderSignal = _signalFactory.<List<E>> createSignal();
    }

    // TODO add support for signal when move or copy is used
    // TODO add support for set replacements

    @Override
    public boolean add(E e) {
        if (super.add(e)) {
            List<E> change = new ArrayList<E>();
            change.add(e);
            _addSignal.dispatch(change);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void add(int index, E element) {
        // Always signals, since this overload either inserts or throws.
        super.add(index, element);
        List<E> change = new ArrayList<E>();
        change.add(element);
        _addSignal.dispatch(change);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        if (super.addAll(c)) {
            // The signal carries a copy of the argument, not the list, so later changes to the
            // caller's collection do not reach handlers.
            _addSignal.dispatch(new ArrayList<E>(c));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        if (super.addAll(index, c)) {
            _addSignal.dispatch(new ArrayList<E>(c));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clear() {
        if (!isEmpty()) {
            // The contents are cloned before clearing so handlers receive the removed elements. An
            // empty list sends no signal.
            List<E> removes = (List<E>) clone();
            super.clear();
            _removeSignal.dispatch(removes);
        }
    }

    @Override
    public E remove(int index) {
        List<E> change = new ArrayList<E>();
        E result = super.remove(index);
        // A removed null element sends no signal.
        if (result != null) {
            change.add(result);
            _removeSignal.dispatch(change);
        }
        return result;
    }

    @Override
    public boolean remove(Object o) {
        if (super.remove(o)) {
            List<E> change = new ArrayList<E>();
            // The signal carries the argument, which equals the removed element but may not be the
            // same instance.
            change.add((E) o);
            _removeSignal.dispatch(change);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if (super.removeAll(c)) {
            // The signal lists the whole argument, including entries that were not in the list.
            _removeSignal.dispatch(new ArrayList<E>((Collection<? extends E>) c));
            return true;
        } else {
            return false;
        }
    }
}
