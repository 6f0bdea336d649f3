/*
 * Lets the Dagger object graph fill the injected fields of an existing PreflightProjectsAdapter.
 * attach resolves bindings for PreferencesService, ThreadUtils, DeviceUtils and
 * EntitlementService. getDependencies lists them as member-injection dependencies, and
 * injectMembers assigns one instance from each. Unlike the activity adapters, it implements no
 * Provider and requests no supertype binding.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PreflightProjectsAdapter$$InjectAdapter extends Binding<PreflightProjectsAdapter> implements MembersInjector<PreflightProjectsAdapter>
{
  private Binding<PreferencesService> _preferencesService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;

  public PreflightProjectsAdapter$$InjectAdapter()
  {
    // The null provide key means the graph can't construct this adapter itself, which fits its
    // constructor needing an Activity and an item list; only the "members/" key is registered.
    super(null, "members/com.bosch.kitchenexperience.droid.preflightview.PreflightProjectsAdapter", false, PreflightProjectsAdapter.class);
  }

  @Override
  public void attach(Linker linker)
  {
    // Must run before injectMembers, since each binding field is null until assigned here.
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.PreferencesService", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", PreflightProjectsAdapter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entitlementService);
  }

  @Override
  public void injectMembers(PreflightProjectsAdapter object)
  {
    // Each get call asks the resolved binding for an instance; whether that instance is shared
    // depends on how the graph binds the type.
    object._preferencesService = _preferencesService.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entitlementService = _entitlementService.get();
  }

}
