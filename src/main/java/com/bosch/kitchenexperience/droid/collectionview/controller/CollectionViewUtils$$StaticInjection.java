/*
 * Fills the static field CollectionViewUtils._articleViewUtils, which every instance shares.
 * attach resolves the ArticleViewUtils binding through the Linker, and inject then writes its
 * value. inject must therefore follow attach, and both must run before any sideloaded directory is
 * scanned.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionViewUtils$$StaticInjection extends StaticInjection {
  private Binding<ArticleViewUtils> _articleViewUtils;

  @Override
  public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    CollectionViewUtils._articleViewUtils = _articleViewUtils.get();
  }
}
