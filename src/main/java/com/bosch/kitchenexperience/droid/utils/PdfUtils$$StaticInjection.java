/*
 * Fills the static PdfUtils._preferencesService field. attach asks the Linker for the
 * PreferencesService binding by its key, and inject then copies that binding's instance into the
 * field. attach must run before inject, or the binding field is still null.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PdfUtils$$StaticInjection extends StaticInjection {
  private Binding<PreferencesService> _preferencesService;

  @Override 
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", PdfUtils.class, getClass().getClassLoader());
  }

  @Override 
  public void inject() {
    PdfUtils._preferencesService = _preferencesService.get();
  }
}
