/*
 * Injects AuthenticationHandler's two fields, ThreadUtils and AuthenticationModel, for Dagger.
 * attach looks up both bindings through the linker, getDependencies reports them, and
 * injectMembers reads each binding and assigns it. attach must run before injectMembers, because
 * both binding fields start out null.
 */
package com.bosch.kitchenexperience.droid.auth;

import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class AuthenticationHandler$$InjectAdapter extends Binding<AuthenticationHandler> implements MembersInjector<AuthenticationHandler> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<AuthenticationModel> _authenticationModel;

  public AuthenticationHandler$$InjectAdapter() {
    // The null provide key and false singleton flag mean the graph can only inject an existing
    // handler, never build one; AuthenticationHandlerFactory constructs it with a fragment and
    // then calls inject.
    super(null, "members/com.bosch.kitchenexperience.droid.auth.AuthenticationHandler", false, AuthenticationHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", AuthenticationHandler.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthenticationModel", AuthenticationHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies, so they go in the members set and the get set stays empty.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_authenticationModel);
  }

  @Override
  public void injectMembers(AuthenticationHandler object) {
    object._threadUtils = _threadUtils.get();
    object._authenticationModel = _authenticationModel.get();
  }

}
