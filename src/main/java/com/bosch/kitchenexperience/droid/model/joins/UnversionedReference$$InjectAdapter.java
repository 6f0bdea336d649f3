/*
 * Lets Dagger create and fill UnversionedReference objects. attach looks up bindings for the
 * signal factory, background executor and operation factory, and getDependencies reports them as
 * member dependencies. get builds an object with the no-argument constructor and passes it to
 * injectMembers, which copies one value from each binding into the matching field. attach has to
 * run before get or injectMembers, because the binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.model.joins;

import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference>
    implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<OperationFactory> _operationFactory;

    public UnversionedReference$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get call returns a new object.
    super("com.bosch.kitchenexperience.droid.model.joins.UnversionedReference<T>", "members/com.bosch.kitchenexperience.droid.model.joins.UnversionedReference", false,
        UnversionedReference.class);
  }
    @SuppressWarnings ("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory
        = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", UnversionedReference.class,
        getClass().getClassLoader());
    _executor
        = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",
        UnversionedReference.class, getClass().getClassLoader());
    _operationFactory
        = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", UnversionedReference.class,
        getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override public UnversionedReference get() {
    // That constructor sets the persisted flag, so a fresh object skips its database write until a
    // setter clears the flag.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }
}
