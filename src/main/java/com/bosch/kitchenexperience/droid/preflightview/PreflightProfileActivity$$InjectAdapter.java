/*
 * Lets the Dagger object graph create and fill a PreflightProfileActivity. attach looks up
 * bindings for the DeviceUtils and PinManager fields and for the members binding of DpsActivity.
 * getDependencies reports all three as member-injection dependencies. injectMembers then assigns
 * the two resolved instances and hands the object to the DpsActivity binding. attach has to run
 * first, because the three binding fields are null until it does.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements MembersInjector<PreflightProfileActivity>, Provider<PreflightProfileActivity>
{
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightProfileActivity$$InjectAdapter()
  {
    // The plain key serves requests for a new activity through get, the "members/" key serves
    // injection into an existing one, and false marks the binding as not a singleton.
    super("com.bosch.kitchenexperience.droid.preflightview.PreflightProfileActivity", "members/com.bosch.kitchenexperience.droid.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>)linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    supertype = (Binding<DpsActivity>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightProfileActivity get()
  {
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProfileActivity object)
  {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // Superclass members are injected after this class's own two fields.
    supertype.injectMembers(object);
  }

}
