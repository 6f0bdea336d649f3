/*
 * Supplies Dagger's members injection for FixedLayoutArticleContentViewController: it never
 * constructs the controller, it only fills the controller's eight @Inject fields and then runs the
 * superclass's own members injection. The linker must call attach first, which looks up one
 * binding per field plus a members binding for AbstractArticleContentViewController.
 * getDependencies then reports those nine bindings so the graph can link them, and only after that
 * can injectMembers read instances from them.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.content.ContentFactory;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.content.overlays.OverlayFactory;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link FixedLayoutArticleContentViewController}
 * which injects members of {@link FixedLayoutArticleContentViewController}'s supertypes.
 */
public final class FixedLayoutArticleContentViewController$$InjectAdapter extends Binding<FixedLayoutArticleContentViewController>
    implements MembersInjector<FixedLayoutArticleContentViewController>
{
  /**
   * Each of these holds the linked binding for the field of the same name on the controller and
   * stays null until attach runs, so calling injectMembers before attach would throw a
   * NullPointerException.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<AbstractArticleContentViewController> supertype;

  public FixedLayoutArticleContentViewController$$InjectAdapter()
  {
    // The null provide key means this binding cannot create a controller and only answers the
    // members key; false marks it as not a singleton, and the class is the requester reported when
    // linking fails.
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.controller.FixedLayoutArticleContentViewController", false,
        FixedLayoutArticleContentViewController.class);
  }

  @Override
  public void attach(Linker linker)
  {
    // Every request names the controller class as the requester for error messages and uses this
    // adapter's class loader to find the dependency's binding.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding(
        "com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.ContentFactory",
        FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.overlays.OverlayFactory",
        FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.MemoryManager",
        FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils",
        FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService",
        FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils",
        FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization",
        FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    // Unlike the field keys, this requests the members-only key of the superclass, and the extra
    // flags let the linker accept a superclass that has no injectable members of its own.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding(
        "members/com.bosch.kitchenexperience.droid.collectionview.controller.AbstractArticleContentViewController", FixedLayoutArticleContentViewController.class,
        getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // All nine bindings go into the members set and none into the get set, because this binding
    // only injects into an object that already exists.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FixedLayoutArticleContentViewController object)
  {
    // The controller's constructor triggers this through the application graph, so every field
    // below is set before the constructor reads any of them.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    // The superclass's fields are injected last, after all of this class's own fields have been
    // set.
    supertype.injectMembers(object);
  }

}
