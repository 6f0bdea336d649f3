package com.bosch.kitchenexperience.droid.articlemodel;

/**
 * The overlay binding is a common interface used to mark objects that can act as an event-to-action binding.
 */
public interface IOverlayBinding {
}
