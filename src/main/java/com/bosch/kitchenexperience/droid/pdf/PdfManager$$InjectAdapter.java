/*
 * Lets Dagger build and inject PdfManager: attach resolves the BackgroundExecutor binding, get
 * creates a PdfManager with its no-argument constructor and then fills its injected field, and
 * injectMembers fills an existing instance the same way.
 */
package com.bosch.kitchenexperience.droid.pdf;

import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** Be careful, this is a generated file! **/
public final class PdfManager$$InjectAdapter extends Binding<PdfManager>
    implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    // Registers both the provider key and the members-injection key for PdfManager, with the
    // singleton flag set.
    super("com.bosch.kitchenexperience.droid.pdf.PdfManager", "members/com.bosch.kitchenexperience.droid.pdf.PdfManager", true, PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", PdfManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only a members dependency is reported, because the constructor takes no arguments.
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
