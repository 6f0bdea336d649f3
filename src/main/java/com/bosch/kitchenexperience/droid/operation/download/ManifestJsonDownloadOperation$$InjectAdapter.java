/*
 * Dagger members-injection binding for ManifestJsonDownloadOperation. attach resolves bindings for
 * LoggingService, ChromeCustomization and the members of AbstractDynamicContentDownloadOperation,
 * getDependencies reports all three, and injectMembers sets the two own fields before delegating
 * to the superclass binding. attach has to be called first, as every binding field is null before
 * linking.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code ManifestJsonDownloadOperation}.
 */
public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation> implements MembersInjector<ManifestJsonDownloadOperation> {
  private Binding<LoggingService> _loggingService;

  private Binding<ChromeCustomization> _chromeCustomization;

  private Binding<AbstractDynamicContentDownloadOperation> supertype;

  public ManifestJsonDownloadOperation$$InjectAdapter() {
    // A null provide key and a members/ key make this binding inject fields only; false means no
    // singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.operation.download.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.bosch.kitchenexperience.droid.logging.LoggingService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
    // Linking the superclass members binding lets inherited @Inject fields of
    // AbstractDynamicContentDownloadOperation be filled too.
    supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set because the adapter only injects fields.
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestJsonDownloadOperation object) {
    // Each get() call asks the linked binding for an instance.
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Superclass injection runs after both subclass fields are set.
    supertype.injectMembers(object);
  }
}
