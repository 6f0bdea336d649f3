/*
 * Supplies Dagger with a way to build an EntitlementHelper and fill its seven injected fields.
 * Dagger first calls attach to look up a binding for each dependency by its key. It then asks
 * getDependencies which bindings must be ready. Finally, get or injectMembers reads those
 * bindings. The class sits in the same package as EntitlementHelper because it writes that class's
 * package-private fields directly.
 */
package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<EntitlementHelper>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the annotated fields.</li>
 * <li>Providing itself when {@code EntitlementHelper} is requested.</li>
 * </ul>
 */
public final class EntitlementHelper$$InjectAdapter extends Binding<EntitlementHelper>
    implements MembersInjector<EntitlementHelper>, Provider<EntitlementHelper>
{

  /**
   * Each of these seven fields stays null until attach runs, so get and injectMembers depend on
   * attach having run first.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<PreferencesService> _preferencesService;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;

  public EntitlementHelper$$InjectAdapter()
  {
      // The arguments are the provide key, the members key prefixed with "members/", a singleton
      // flag set to true, and the class that required the binding.
      super(
          "com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper",
          "members/com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper",
          true,
          EntitlementHelper.class);
  }

  @Override
  public void attach(Linker linker)
  {
    // requestBinding looks up the binding by the type's fully qualified name and names
    // EntitlementHelper as the requester, so a missing dependency can be reported against it.
    _entitlementService = (Binding<EntitlementService>) 
        linker.requestBinding(
              "com.bosch.kitchenexperience.droid.entitlement.EntitlementService",
              EntitlementHelper.class,
              getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) 
        linker.requestBinding(
              "com.bosch.kitchenexperience.droid.utils.NetworkUtils",
              EntitlementHelper.class,
              getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) 
        linker.requestBinding(
              "com.bosch.kitchenexperience.droid.utils.HttpUtils",
              EntitlementHelper.class,
              getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) 
        linker.requestBinding(
              "com.bosch.kitchenexperience.droid.configuration.SettingsService",
              EntitlementHelper.class,
              getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) 
        linker.requestBinding(
              "com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser",
              EntitlementHelper.class,
              getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) 
        linker.requestBinding(
              "com.bosch.kitchenexperience.droid.utils.PreferencesService",
              EntitlementHelper.class,
              getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) 
        linker.requestBinding(
              "com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes",
              EntitlementHelper.class,
              getClass().getClassLoader());
  }

  @Override
  public void getDependencies(
      Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings)
  {
    // Every binding goes into injectMembersBindings and none into getBindings. EntitlementHelper
    // is built with its no-argument constructor, so all of its dependencies are filled through
    // fields.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_versionedMimeTypes);
  }

  @Override
  public EntitlementHelper get()
  {
    // get itself never caches: each call builds and injects a fresh object.
    EntitlementHelper result = new EntitlementHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementHelper object)
  {
    // Each dependency's binding is resolved again here, so whether two helpers share an instance
    // depends on how that binding is scoped.
    object._entitlementService = _entitlementService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityParser = _entityParser.get();
    object._preferencesService = _preferencesService.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
  }

}
