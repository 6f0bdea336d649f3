package com.bosch.kitchenexperience.droid.articlemodel;

/** A marker interface to tag all types of elements that can be used as action components.
 *
 */
public interface IOverlayActionContainer {
}
