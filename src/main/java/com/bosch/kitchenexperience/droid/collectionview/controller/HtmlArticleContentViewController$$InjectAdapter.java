/*
 * Dagger members-injection binding for HtmlArticleContentViewController: it sets the two injected
 * fields and then passes the object on to the base class's members binding. attach must run first,
 * because it resolves the three bindings that getDependencies and injectMembers read.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController> implements MembersInjector<HtmlArticleContentViewController> {
  private Binding<ContentFactory> _contentFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<AbstractArticleContentViewController> supertype;

  public HtmlArticleContentViewController$$InjectAdapter() {
    // The null provide key means this binding can only inject members and never constructs the
    // controller, and false marks it as not a singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.controller.HtmlArticleContentViewController", false, HtmlArticleContentViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
    // The trailing false and true are Dagger's mustHaveInjections and library flags, so linking
    // does not fail if the base class has no injectable members.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlArticleContentViewController object) {
    object._contentFactory = _contentFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    // The subclass fields are assigned first, and then the base class members are injected through
    // the supertype binding.
    supertype.injectMembers(object);
  }
}
