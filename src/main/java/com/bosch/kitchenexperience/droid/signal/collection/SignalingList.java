package com.bosch.kitchenexperience.droid.signal.collection;

/**
 * A signaling list informs its users about changes.
 */
public interface SignalingList<E> extends Iterable<E> {

}
