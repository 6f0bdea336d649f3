/*
 * Members-only injection binding for PdfAssetView: attach asks the Linker for the
 * PreferencesService binding and for AssetView's members binding, getDependencies reports both,
 * and injectMembers fills the view's field and then its superclass fields. It offers no provider,
 * so a PdfAssetView must already exist before injectMembers is called on it.
 */
package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * {@link Binding} resolved at compile time by Dagger's code generation. Injects members
 * directly without invoking a constructor. Do not modify!
 */
public final class PdfAssetView$$InjectAdapter extends Binding<PdfAssetView> implements MembersInjector<PdfAssetView> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<AssetView> _assetViewBinding;

  public PdfAssetView$$InjectAdapter() {
    // The null provide key and the false flag mean this binding can only inject members of an
    // existing instance; it never constructs one.
    super(null, "members/com.bosch.kitchenexperience.droid.content.PdfAssetView", false, PdfAssetView.class);
  }

  @Override public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", PdfAssetView.class, getClass().getClassLoader());
    // Requests the members binding of the superclass so that AssetView's own injected fields are
    // filled as well.
    _assetViewBinding = (Binding<AssetView>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.content.AssetView", PdfAssetView.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_assetViewBinding);
  }

  @Override public void injectMembers(PdfAssetView object) {
    object._preferencesService = _preferencesService.get();
    // The subclass field is set first, then the superclass fields.
    _assetViewBinding.injectMembers(object);
  }

}
