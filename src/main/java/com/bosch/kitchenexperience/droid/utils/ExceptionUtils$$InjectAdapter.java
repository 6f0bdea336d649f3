/*
 * Dagger binding that constructs ExceptionUtils. attach resolves the NetworkUtils and FileUtils
 * bindings, and getDependencies lists both as construction dependencies rather than member ones.
 * get passes their instances to the constructor.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {
  private Binding<NetworkUtils> networkUtils;
  private Binding<FileUtils> fileUtils;

  public ExceptionUtils$$InjectAdapter() {
    // Supplies both the provide key and the members key, and true marks the binding as
    // singleton-scoped, matching @Singleton on the class.
    super("com.bosch.kitchenexperience.droid.utils.ExceptionUtils", "members/com.bosch.kitchenexperience.droid.utils.ExceptionUtils", true, ExceptionUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", ExceptionUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", ExceptionUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }

  @Override
  public ExceptionUtils get() {
    // Both dependency bindings must have been attached by the linker first; each call builds a new
    // instance from their current values.
    ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
    return result;
  }
}
