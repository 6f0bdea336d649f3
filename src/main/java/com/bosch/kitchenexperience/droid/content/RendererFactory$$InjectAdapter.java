/*
 * Provides RendererFactory instances. attach resolves five bindings, getDependencies reports the
 * BackgroundExecutor as a constructor dependency and the other four as field dependencies, and
 * get() constructs the factory with the executor and then calls injectMembers to set the remaining
 * fields. A caller that constructs RendererFactory directly must call injectMembers itself, or
 * those four fields stay unset.
 */
package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.pdf.PdfManager;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link Binding} resolved at compile time by Dagger's code generation. Creates instances
 * through the injectable constructor and injects their members.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<PdfManager> _pdfManager;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _executor;

  public RendererFactory$$InjectAdapter() {
    // Supplies both a provide key and a members key; the true flag marks the binding as a
    // singleton, matching the class annotation.
    super("com.bosch.kitchenexperience.droid.content.RendererFactory", "members/com.bosch.kitchenexperience.droid.content.RendererFactory", true, RendererFactory.class);
  }

  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is the only binding needed by the constructor, so it goes in getBindings; the
    // rest are only needed for field injection.
    getBindings.add(_executor);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override public RendererFactory get() {
    // The constructor runs before the fields are injected, so the constructor must not use
    // _pdfManager, _bitmapFactory, _threadUtils or _fileUtils.
    RendererFactory result = new RendererFactory(_executor.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(RendererFactory object) {
    // Sets each of the four injected fields from its resolved binding.
    object._pdfManager = _pdfManager.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
  }

}
