/*
 * Supplies ChromeParser to the Dagger object graph by calling its no-argument constructor. There
 * are no fields to inject and no dependencies to link.
 */
package com.bosch.kitchenexperience.droid.chrome;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ChromeParser$$InjectAdapter extends Binding<ChromeParser>
    implements Provider<ChromeParser> {

  public ChromeParser$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.chrome.ChromeParser", "members/com.bosch.kitchenexperience.droid.chrome.ChromeParser", true, ChromeParser.class);
  }

  @Override
  public ChromeParser get() {
    ChromeParser result = new ChromeParser();
    return result;
  }
}
