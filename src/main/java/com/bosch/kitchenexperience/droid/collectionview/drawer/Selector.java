/*
 * Holds a single selection and dispatches the new value through a signal whenever setSelection
 * receives a different reference. isSelected compares with equals and returns false for null.
 * setSelection compares references, so an equal but distinct object still replaces the selection
 * and dispatches.
 */
package com.bosch.kitchenexperience.droid.collectionview.drawer;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

public class Selector<T> 
{
    private T _selection = null;
    private final SignalFactory.SignalImpl<T> _changeSignal;

    public Selector(SignalFactory signalFactory) 
    {
        _changeSignal = signalFactory.createSignal();
    }
    
    public boolean isSelected(T item) 
    {
        return item != null ? item.equals(_selection) : false;
    }
    
    public void setSelection(T selection) 
    {
        if (selection != _selection) 
        {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }
    
    public T getSelection() 
    {
        return _selection;
    }
}
