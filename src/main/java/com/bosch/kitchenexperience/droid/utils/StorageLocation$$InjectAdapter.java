/*
 * Fills the two @Inject fields of an already built StorageLocation with StorageUtils and FileUtils
 * from the object graph. The linker must call attach before injectMembers, because the binding
 * fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<StorageLocation>} which is used to inject the
 * {@code @Inject}-annotated members of {@code StorageLocation} instances.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    // A null provide key means this binding can only inject members and cannot create
    // StorageLocation instances, and false means it is not a singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.utils.StorageLocation", false, StorageLocation.class);
  }
  @Override
  public void attach(Linker linker) {
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.StorageUtils", StorageLocation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", StorageLocation.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }
  @Override
  public void injectMembers(StorageLocation object) {
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }
}
