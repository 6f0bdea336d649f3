package com.bosch.kitchenexperience.droid.content;

/**
 * Listener notified immediately when a screen is entered or exited.
 */
public interface OnImmediateScreenChangeListener {

	/**
	 * Called immediately when the screen is entered.
	 */
	void onImmediateScreenEnter();

	/**
	 * Called immediately when the screen is exited.
	 */
	void onImmediateScreenExit();
}
