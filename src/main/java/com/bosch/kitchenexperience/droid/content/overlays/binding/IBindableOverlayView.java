package com.bosch.kitchenexperience.droid.content.overlays.binding;

import com.bosch.kitchenexperience.droid.articlemodel.MatchOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.content.overlays.IOverlayView;
import com.bosch.kitchenexperience.droid.signal.Signal;

public interface IBindableOverlayView extends IOverlayView 
{
	/** Handles the outcome of a match declaration for this overlay */
	public void handleMatch(MatchOverlayBinding match, boolean successMatch); 
	/** Signals fired by the overlay view for events and property changes */
	public Signal<Event> getEventSignal();
	/**
	 * Fired when an overlay property changes, carrying the property name and its new value as
	 * strings.
	 */
	public Signal<PropertyChange> getPropertyChangeSignal();

	/**
	 * Lets the overlay hand its child views to the controller so their events and actions are
	 * bound.
	 */
	public void registerChildrenForBinding(OverlayBindingActionService controller);
	/**
	 * Should mirror registerChildrenForBinding so children do not stay bound to the controller.
	 */
	public void unregisterChildrenForBinding(OverlayBindingActionService controller);
	
	/**
	 * Plain mutable holders; fields are set by whoever fires the signal and carry no validation.
	 */
	public static final class Event
	{
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}
	public static final class PropertyChange
	{
		public IBindableOverlayView view;
		public String name;
		public String value;
	}
}
