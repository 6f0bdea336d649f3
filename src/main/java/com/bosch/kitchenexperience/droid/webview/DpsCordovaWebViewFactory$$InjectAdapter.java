/*
 * Supplies the dependency graph with DpsCordovaWebViewFactory instances. attach looks up the two
 * bindings by key, getDependencies reports them, and get builds the factory through its
 * constructor and then fills its injected field. attach must run before get or injectMembers,
 * since both read the bindings it stores.
 */
package com.bosch.kitchenexperience.droid.webview;

import com.bosch.kitchenexperience.droid.utils.ExtensibilityUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsCordovaWebViewFactory$$InjectAdapter extends Binding<DpsCordovaWebViewFactory> implements Provider<DpsCordovaWebViewFactory>, MembersInjector<DpsCordovaWebViewFactory> {
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<ExtensibilityUtils> field__extensibilityUtils;

  public DpsCordovaWebViewFactory$$InjectAdapter() {
    // The first key is used for providing the type and the second for injecting its members; true
    // marks the binding as a singleton, matching the class's annotation.
    super("com.bosch.kitchenexperience.droid.webview.DpsCordovaWebViewFactory", "members/com.bosch.kitchenexperience.droid.webview.DpsCordovaWebViewFactory", true, DpsCordovaWebViewFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
    field__extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ExtensibilityUtils", DpsCordovaWebViewFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor goes in the get set because the constructor needs it, while the utility goes in
    // the members set because it is assigned after construction.
    getBindings.add(parameter_executor);
    injectMembersBindings.add(field__extensibilityUtils);
  }

  @Override
  public DpsCordovaWebViewFactory get() {
    DpsCordovaWebViewFactory result = new DpsCordovaWebViewFactory(parameter_executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsCordovaWebViewFactory object) {
    // Sets the package-private field directly, so it stays null on any instance built without this
    // step.
    object._extensibilityUtils = field__extensibilityUtils.get();
  }
}
