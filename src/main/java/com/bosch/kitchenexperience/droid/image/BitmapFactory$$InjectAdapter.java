/*
 * Supplies BitmapFactory instances to the Dagger object graph. attach asks the Linker for bindings
 * of the four constructor dependencies, and getDependencies reports them so the graph can link
 * them. get then builds a BitmapFactory from their current values. attach must run before
 * getDependencies or get, because the binding fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.image;

import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapUtils> bitmapUtils;
  private Binding<BitmapPool> bitmapPool;
  private Binding<MemoryManager> memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The provide key is the class name, and the members key carries a "members/" prefix. The true
    // flag marks the binding as a singleton, in line with the @Singleton annotation on
    // BitmapFactory.
    super("com.bosch.kitchenexperience.droid.image.BitmapFactory", "members/com.bosch.kitchenexperience.droid.image.BitmapFactory", true, BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.bosch.kitchenexperience.droid.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
    memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are added to getBindings. injectMembersBindings is left empty
    // because BitmapFactory has no injected fields.
    getBindings.add(fileUtils);
    getBindings.add(bitmapUtils);
    getBindings.add(bitmapPool);
    getBindings.add(memoryManager);
  }

  @Override
  public BitmapFactory get() {
    // Each call resolves all four bindings and runs the @Inject constructor; this method caches
    // nothing itself.
    BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
    return result;
  }
}
