/*
 * Performs field injection of the background executor and the operation factory into a
 * PurchasingService for the Dagger object graph. attach resolves the two bindings through the
 * linker, getDependencies reports them, and injectMembers copies their values into the instance.
 * attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.purchasing;

import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing member injection for {@link com.bosch.kitchenexperience.droid.purchasing.PurchasingService}
 */
public final class PurchasingService$$InjectAdapter extends Binding<com.bosch.kitchenexperience.droid.purchasing.PurchasingService>
    implements MembersInjector<com.bosch.kitchenexperience.droid.purchasing.PurchasingService> {

  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public PurchasingService$$InjectAdapter() {
    // Only a members key is given and the provider key is null, so the binding is registered for
    // member injection; NOT_SINGLETON marks it as not shared.
    super(null, "members/com.bosch.kitchenexperience.droid.purchasing.PurchasingService", NOT_SINGLETON, com.bosch.kitchenexperience.droid.purchasing.PurchasingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names, and this adapter's class loader is passed for loading
    // them.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", com.bosch.kitchenexperience.droid.purchasing.PurchasingService.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", com.bosch.kitchenexperience.droid.purchasing.PurchasingService.class, getClass().getClassLoader());
  }

  /**
   * Collect the transitive dependencies for this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members-injection set because they are fields set after construction, not
    // constructor arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  /**
   * Members injection into instance fields.
   */
  @Override
  public void injectMembers(com.bosch.kitchenexperience.droid.purchasing.PurchasingService object) {
    // get() is called on every injection, so each instance receives whatever the bindings supply
    // at that moment.
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }
}
