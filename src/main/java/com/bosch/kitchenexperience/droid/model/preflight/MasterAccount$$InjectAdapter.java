/*
 * Supplies MasterAccount objects to the Dagger object graph. attach asks the Linker for the
 * BackgroundExecutor binding, and getDependencies reports that binding as a members-injection
 * dependency. get builds an account with the no-argument constructor, then fills its executor
 * field through injectMembers. attach has to run before get or injectMembers, because both read
 * the binding it stores.
 */
package com.bosch.kitchenexperience.droid.model.preflight;

import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides {@link MasterAccount} instances and injects their
 * members.
 */
public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount>
    implements MembersInjector<MasterAccount>, Provider<MasterAccount> {
  private Binding<BackgroundExecutor> _executor;

  public MasterAccount$$InjectAdapter() {
    // The first key lets the graph provide new accounts, and the "members/" key lets it inject an
    // existing one. false means instances are not shared as a singleton.
    super("com.bosch.kitchenexperience.droid.model.preflight.MasterAccount", "members/com.bosch.kitchenexperience.droid.model.preflight.MasterAccount", false, MasterAccount.class);
  }

  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override public MasterAccount get() {
    MasterAccount result = new MasterAccount();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MasterAccount object) {
    object._executor = _executor.get();
  }

}
