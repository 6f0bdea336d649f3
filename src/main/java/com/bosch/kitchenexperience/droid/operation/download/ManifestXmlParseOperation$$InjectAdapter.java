/*
 * Dagger members injector for ManifestXmlParseOperation: attach looks up the bindings,
 * getDependencies reports them to the graph, and injectMembers fills the operation's injected
 * purge manager field and then hands the instance to the Operation binding for the superclass
 * fields.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** This code is generated and should not be modified */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> supertype;

  public ManifestXmlParseOperation$$InjectAdapter() {
    // A null provide key means this binding cannot construct the operation; it only injects
    // members into an instance created through its own constructor.
    super(null, "members/com.bosch.kitchenexperience.droid.operation.download.ManifestXmlParseOperation", NOT_SINGLETON, ManifestXmlParseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestXmlParseOperation object) {
    // Requires attach to have run first, since both bindings are still null before it.
    object._purgeManager = _purgeManager.get();
    supertype.injectMembers(object);
  }

}
