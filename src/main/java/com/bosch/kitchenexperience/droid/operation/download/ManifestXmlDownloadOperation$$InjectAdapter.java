/*
 * Dagger members-injection binding for ManifestXmlDownloadOperation. It sets the logging service
 * and chrome customization fields, then passes the instance to the
 * AbstractDynamicContentDownloadOperation binding for inherited fields. attach must run before
 * injectMembers because it resolves the bindings through the Linker.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation> implements MembersInjector<ManifestXmlDownloadOperation> {
  private Binding<com.bosch.kitchenexperience.droid.logging.LoggingService> _loggingService;
  private Binding<com.bosch.kitchenexperience.droid.chrome.ChromeCustomization> _chromeCustomization;
  private Binding<com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation> supertype;

  public ManifestXmlDownloadOperation$$InjectAdapter() {
    // The null provider key registers this binding under its members key only, so it fills fields
    // but never constructs the operation.
    super(null, "members/com.bosch.kitchenexperience.droid.operation.download.ManifestXmlDownloadOperation", false, com.bosch.kitchenexperience.droid.operation.download.ManifestXmlDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _loggingService = (Binding<com.bosch.kitchenexperience.droid.logging.LoggingService>)linker.requestBinding("com.bosch.kitchenexperience.droid.logging.LoggingService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<com.bosch.kitchenexperience.droid.chrome.ChromeCustomization>)linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
    // The superclass is requested under its "members/" key with two extra flags, unlike the two
    // field requests above.
    supertype = (Binding<com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.download.AbstractDynamicContentDownloadOperation", ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestXmlDownloadOperation object) {
    object._loggingService = _loggingService.get();
    object._chromeCustomization = _chromeCustomization.get();
    // Superclass members are injected last, after this class's two fields.
    supertype.injectMembers(object);
  }

}
