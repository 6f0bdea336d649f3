/*
 * Supplies the static BitmapPool field of MuPdfLibrary through Dagger: attach resolves the binding
 * by its key string, then inject copies the bound instance.
 */
package com.bosch.kitchenexperience.droid.pdf;

import com.bosch.kitchenexperience.droid.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/** Be careful, this is a generated file! **/
public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.bosch.kitchenexperience.droid.image.BitmapPool", MuPdfLibrary.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Needs attach to have run first, or the binding is still null.
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
