/*
 * Fills UriUtils' two static dependency fields. attach must run before inject: attach asks the
 * linker for the ExternalIntentHandler and SharedResourceUtils bindings, keyed by class name.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  @Override public void attach(Linker linker) {
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler", UriUtils.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", UriUtils.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Each binding is resolved here and stored into the matching static field; if attach had not
    // run first, the null binding fields would throw NullPointerException.
    UriUtils._externalIntentHandler = _externalIntentHandler.get();
    UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
