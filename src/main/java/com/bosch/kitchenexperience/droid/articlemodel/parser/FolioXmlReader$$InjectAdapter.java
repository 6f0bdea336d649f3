/*
 * Supplies FolioXmlReader instances to the Dagger object graph through its public no-argument
 * constructor, with nothing to link or inject.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * An adapter for com.bosch.kitchenexperience.droid.articlemodel.parser.FolioXmlReader, a singleton with no members to inject.
 */
public final class FolioXmlReader$$InjectAdapter extends Binding<FolioXmlReader> implements Provider<FolioXmlReader> {

  public FolioXmlReader$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag and the
    // class being bound.
    super("com.bosch.kitchenexperience.droid.articlemodel.parser.FolioXmlReader", "members/com.bosch.kitchenexperience.droid.articlemodel.parser.FolioXmlReader", true, FolioXmlReader.class);
  }

  @Override
  public FolioXmlReader get() {
    FolioXmlReader result = new FolioXmlReader();
    return result;
  }

}
