/*
 * Holds one change to a named property: the changed object, the old and new values, and an
 * optional origin, all fixed at construction. The createList helpers wrap a single change in a new
 * ArrayList, and the four-argument version passes a null origin.
 */
package com.bosch.kitchenexperience.droid.signal;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange<T>
{
    private final T _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;
    private final Object _origin;

    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
        return createList(changedObject, propertyName, oldValue, newValue, null);
    }

    /**
     * The returned list is a fresh mutable ArrayList with exactly one element, so callers can
     * append further changes before passing it on.
     */
    public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue,
        Object origin) {
        List<PropertyChange<T>> changeList = new ArrayList<PropertyChange<T>>();
        changeList.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue, origin));
        return changeList;
    }

    public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue, final Object origin) {
        super();
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
        _origin = origin;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    public Object getOrigin() {
        return _origin;
    }
}
