/*
 * Supplies ArticleXmlReader instances to the Dagger object graph through its public no-argument
 * constructor, with no dependencies to link and no fields to inject.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * An adapter for com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader, a singleton with no members to inject.
 */
public final class ArticleXmlReader$$InjectAdapter extends Binding<ArticleXmlReader> implements Provider<ArticleXmlReader> {

  public ArticleXmlReader$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag and the
    // class being bound.
    super("com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader", "members/com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader", true, ArticleXmlReader.class);
  }

  @Override
  public ArticleXmlReader get() {
    ArticleXmlReader result = new ArticleXmlReader();
    return result;
  }

}
