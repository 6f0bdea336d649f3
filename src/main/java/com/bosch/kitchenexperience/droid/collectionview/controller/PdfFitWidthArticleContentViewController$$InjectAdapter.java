package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.content.ContentFactory;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<}{@link PdfFitWidthArticleContentViewController}{@code >} used to inject
 * members on superclasses of {@link PdfFitWidthArticleContentViewController}.
 * This binding exists to provide
 * injection for the object's members without requiring an explicit binding
 * to be defined for each subclass.
 *
 * <p>This can be used, for instance, to ensure that members on a object's
 * superclass are injected when no binding to the subclass is required.
 */
public final class PdfFitWidthArticleContentViewController$$InjectAdapter extends Binding<PdfFitWidthArticleContentViewController>
    implements MembersInjector<PdfFitWidthArticleContentViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  /**
   * Binding for the superclass's members; injectMembers delegates to it after setting this class's
   * fields.
   */
  private Binding<AbstractArticleContentViewController> supertype;

  public PdfFitWidthArticleContentViewController$$InjectAdapter() {
    // The key begins with members/, so this binding only injects fields and is never used to
    // construct the controller.
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.controller.PdfFitWidthArticleContentViewController", false, PdfFitWidthArticleContentViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.ContentFactory", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MemoryManager", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.BitmapUtils", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    // Requested with the flags false and true, so the superclass members binding is resolved as a
    // members-only dependency.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.collectionview.controller.AbstractArticleContentViewController", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Returns the binding's dependencies via the
   * {@code getBindings} and {@code injectMembersBindings} sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any members that may be inject into the provided
   * @Inject annotations. Subclasses overriding this method should make sure
   * to call through to the supertype's implementation of this method.
   */
  @Override
  public void injectMembers(PdfFitWidthArticleContentViewController object) {
    // Fields are set after the constructor has started, so the constructor's inject call is what
    // fills them before _viewFactory and _chromeCustomization are read there.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    // The superclass fields are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
