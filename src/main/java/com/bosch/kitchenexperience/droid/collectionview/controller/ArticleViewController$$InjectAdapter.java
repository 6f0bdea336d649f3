/*
 * Lets Dagger fill the injected fields of ArticleViewController and then of its superclass. attach
 * resolves one binding for each of the nine injected field types, plus the superclass's members
 * binding. getDependencies reports all ten as members-injection dependencies. injectMembers copies
 * each binding's instance into the matching field and then delegates to the superclass binding.
 * attach must run before injectMembers, because every binding field stays null until it does.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Acts as a binding that can inject an existing ArticleViewController but cannot create one.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController>
{
  /**
   * Each field holds the binding the linker returns for one injected type, and all are set
   * together in attach.
   */
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<AbstractEntityViewController> supertype;

  public ArticleViewController$$InjectAdapter()
  {
    // The null provide key means no instance can be provided, only members injected, and false
    // marks it as not a singleton.
    super(null, "members/com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("com.bosch.kitchenexperience.droid.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.SharedResourceUtils", ArticleViewController.class, getClass().getClassLoader());
    // Uses the "members/" key, so what is linked is the superclass's field injection rather than a
    // provider of an instance.
    supertype = (Binding<AbstractEntityViewController>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
  }

  /**
   * All ten bindings are added to the members-injection set and none to the get set, since no
   * constructor or provider is used.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleViewController object)
  {
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Runs after this class's own fields are set, so the superclass binding fills the inherited
    // fields last.
    supertype.injectMembers(object);
  }
}
