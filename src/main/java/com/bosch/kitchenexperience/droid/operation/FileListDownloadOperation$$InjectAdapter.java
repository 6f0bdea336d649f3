/*
 * Dagger members-injection binding that fills FileListDownloadOperation's injected fields on an
 * instance that already exists. attach asks the linker for bindings for PurgeManager, FileUtils
 * and Operation's members. getDependencies reports all three as members-injection dependencies.
 * injectMembers then sets both fields and hands the object to the supertype binding. attach must
 * run before injectMembers, because the binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding class for members with the javax.inject.Inject annotation.
 * This bindings helps support inheritance by injecting the bindings of a super class in the sub class.
 */
public final class FileListDownloadOperation$$InjectAdapter extends Binding<FileListDownloadOperation> implements MembersInjector<FileListDownloadOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileUtils> _fileUtils;
  private Binding<Operation> supertype;

  public FileListDownloadOperation$$InjectAdapter() {
    // Because no provide key is passed, this binding cannot construct instances.
    super(null, "members/com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation", false, FileListDownloadOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager", FileListDownloadOperation.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", FileListDownloadOperation.class, getClass().getClassLoader());
    // The "members/" key asks for Operation's members injector rather than a provider.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.Operation", FileListDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FileListDownloadOperation object) {
    object._purgeManager = _purgeManager.get();
    object._fileUtils = _fileUtils.get();
    // This delegation also injects any @Inject members that Operation declares.
    supertype.injectMembers(object);
  }
}
