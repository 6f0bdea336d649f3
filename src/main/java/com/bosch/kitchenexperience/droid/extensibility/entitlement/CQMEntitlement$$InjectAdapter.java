/*
 * Dagger binding that fills a CQMEntitlement's four injected services. attach requests bindings
 * for EntitlementService, PurchasingService, BackgroundExecutor and DatabaseUtils, plus the
 * CQMCordovaPlugin members binding, and getDependencies lists all five as member dependencies.
 * injectMembers copies each service into the plugin's package-private fields and then injects the
 * superclass members. get creates an instance and runs the same injection, which only works after
 * attach has set the binding fields.
 */
package com.bosch.kitchenexperience.droid.extensibility.entitlement;

import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.bosch.kitchenexperience.droid.extensibility.entitlement.CQMEntitlement}'s
 * members.
 * Injection of members can be performed without instantiating a new instance, 
 * which is useful for Android activities or other objects that the framework instantiates directly.
 */
public final class CQMEntitlement$$InjectAdapter extends Binding<CQMEntitlement> implements MembersInjector<CQMEntitlement>, Provider<CQMEntitlement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<PurchasingService> _purchasingService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<CQMCordovaPlugin> supertype;

  public CQMEntitlement$$InjectAdapter() {
    // The provide key is the class name and the members key is the same name with a members/
    // prefix; false means each get returns a new object.
    super("com.bosch.kitchenexperience.droid.extensibility.entitlement.CQMEntitlement", "members/com.bosch.kitchenexperience.droid.extensibility.entitlement.CQMEntitlement", false, CQMEntitlement.class);
  }

  @SuppressWarnings("unchecked")
  @Override 
  public void attach(Linker linker) {
    // Each key is a fully qualified class name, so renaming or moving a service class must be
    // matched here.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", CQMEntitlement.class, getClass().getClassLoader());
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("com.bosch.kitchenexperience.droid.purchasing.PurchasingService", CQMEntitlement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", CQMEntitlement.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", CQMEntitlement.class, getClass().getClassLoader());
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.extensibility.CQMCordovaPlugin", CQMEntitlement.class, getClass().getClassLoader(), false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the member-injection set is filled; the plugin has no constructor dependencies, which
    // matches the plain new in get.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_purchasingService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }
  
  @Override
  public CQMEntitlement get() {
	CQMEntitlement result = new CQMEntitlement();
	injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CQMEntitlement object) {
    // Each get resolves a service through its binding; the fields are set in declaration order,
    // before superclass injection.
    object._entitlementService = _entitlementService.get();
    object._purchasingService = _purchasingService.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
    supertype.injectMembers(object);
  }
}
