/*
 * Lets Dagger both construct AuthenticationHandlerFactory and inject its single field, the
 * application ObjectGraph. attach requests the ObjectGraph binding. get builds the factory with
 * its no-argument constructor and then fills the field through injectMembers, so the factory can
 * later inject the handlers it creates.
 */
package com.bosch.kitchenexperience.droid.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<ObjectGraph> _applicationGraph;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The true flag makes this a singleton binding, in line with the factory's @Singleton
    // annotation.
    super("com.bosch.kitchenexperience.droid.auth.AuthenticationHandlerFactory", "members/com.bosch.kitchenexperience.droid.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", AuthenticationHandlerFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The graph is set on a field, not passed to the constructor, so it belongs in the members
    // set.
    injectMembersBindings.add(_applicationGraph);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    // Without this call the factory would hold a null graph, and createAuthenticationHandler would
    // fail when it calls inject.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }

}
