package com.bosch.kitchenexperience.droid.content.overlays.binding;

import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;

/**
 * Implemented by overlays that can receive an action from a binding and report its finish through
 * an ExecutionDelegate.
 */
public interface IOverlayActionTarget 
{
	/**
	 * The actions might be executed asynchronously and may require additional time to finish.
	 * Certain tasks also depend on the completion of a previous task. For example, if you have a stateBased
	 * MatchOverlayBinding, the additional actions only have to be fired after the visual state change has
	 * finished (which may take some time for animations, re-layouting, etc.). 
	 * 
	 * Overlays should call their children's executeAction() method and wait for them to call executionDelegate.done().
	 * 
	 * Overlays may also invoke executionDelegate.cancel() to signal that the action should be canceled due to some condition.
	 */
	public interface ExecutionDelegate {
		/** Signal that we're done executing */
		public void done();
		/** Signal that the action should be canceled */
		public void cancel();
	}
	/**
	 * The given ExecutionDelegate may be retained until done() or cancel() are called. So don't retain it too long. 
	 * 
	 * @param action					The action that should be executed
	 * @param executionDelegate 		ExecutionDelegate
	 * @param executedForEventType		The type of event that triggered the action
	 */
	public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type executedForEventType);
}
