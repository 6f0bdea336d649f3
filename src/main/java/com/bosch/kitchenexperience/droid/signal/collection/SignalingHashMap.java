/*
 * ConcurrentHashMap that dispatches lists of values: added values go on the add signal and removed
 * values on the remove signal. put always dispatches, even when it replaces an existing entry, and
 * the replaced value is not announced as removed. Each map gets its own pair of signals from the
 * statically injected SignalFactory.
 */
package com.bosch.kitchenexperience.droid.signal.collection;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V>{
    private static final long serialVersionUID = 6199928296346095212L;
    
    protected final SignalFactory.SignalImpl<List<V>> _addSignal;
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal;
    
    @Inject static SignalFactory _signalFactory;
    
    public SignalingHashMap() {
        super();
        
        _addSignal = _signalFactory.<List<V>>createSignal();
        _removeSignal = _signalFactory.<List<V>>createSignal();
    }
    
    // TODO add support for signal when move or copy is used
    // TODO add support for set replacements (change)
    
    @Override
    public void clear() {        
        // Values are snapshotted before clearing so that listeners receive what was removed; an
        // empty map dispatches nothing.
        List<V> removes = new ArrayList<V>(values());
        super.clear();
        if(!removes.isEmpty()){
            _removeSignal.dispatch(removes);
        }
    }
    
    public V put(K key, V value){
        V result = super.put(key, value);
        List<V> change = new ArrayList<V>();
        change.add(value);
        _addSignal.dispatch(change);
        return result;
    }
    
    public void putAll(Map<? extends K, ? extends V> m){
        // Entries go through super.put so that no signal fires per entry; one signal then carries
        // all of m's values.
        for (Map.Entry<? extends K, ? extends V> entry : m.entrySet())
        {
            super.put(entry.getKey(), entry.getValue());
        }
        if(!m.isEmpty()){
            _addSignal.dispatch(new ArrayList<V>(m.values()));
        }
    }
    
    public V remove(Object key){
        // ConcurrentHashMap never stores null values, so a null result means the key was absent,
        // and no signal is sent.
        V remove = super.remove(key);
        if(remove != null){
            List<V> change = new ArrayList<V>();
            change.add(remove);
            _removeSignal.dispatch(change);
        }
        return remove;
    }
    
    @Override
    public Map<K, V> clone(){
        // Returns a plain HashMap copy of the current entries, which carries no signals.
        return new HashMap<K, V>(this);
    }
}
