/*
 * Dagger binding that creates the single ArticleViewUtils instance and fills its two injected
 * fields. attach must run first: it looks up the BackgroundExecutor and NetworkUtils bindings by
 * key through the Linker, and getDependencies reports both as members-injection dependencies. get
 * builds the object with the no-argument constructor and then calls injectMembers, which copies
 * each binding's current value into the fields.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ArticleViewUtils>} implementation which satisfies Dagger's injection requirements.
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements Provider<ArticleViewUtils>, MembersInjector<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;

  public ArticleViewUtils$$InjectAdapter() {
    // Passes the provider key, the members-injection key, true to make the binding a singleton,
    // and the class that requires it.
    super("com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils", "members/com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", ArticleViewUtils.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
  }

  @Override public ArticleViewUtils get() {
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ArticleViewUtils object) {
    // Assigns the fields directly, so they must stay non-private in ArticleViewUtils, which shares
    // this package.
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
  }
}
