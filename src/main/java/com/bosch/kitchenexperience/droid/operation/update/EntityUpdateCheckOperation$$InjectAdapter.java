package com.bosch.kitchenexperience.droid.operation.update;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes;
import com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger adapter for {@link com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation}.
 * This injects all of its dependencies by field injection and then lets the
 * {@link com.bosch.kitchenexperience.droid.operation.Operation} binding inject the superclass members.
 */
public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation>
    implements MembersInjector<EntityUpdateCheckOperation> {
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
    private Binding<EntitlementHelper> _entitlementHelper;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    /**
     * Injects the members declared on Operation after this class's own fields.
     */
    private Binding<Operation> supertype;

    /**
     * Creates a new binding to
     * {@link com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation}.
     */
    public EntityUpdateCheckOperation$$InjectAdapter() {
        // Dagger 1 arguments are provide key, members key, singleton and required-by. The null
        // provide key means the graph cannot build this class, so instances are created by hand
        // and only their fields are injected.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.update.EntityUpdateCheckOperation", false,
            EntityUpdateCheckOperation.class);
    }

    /**
     * Links the field bindings and superclass by name.
     *
     * @param linker the linker used to obtain required bindings.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Bindings are looked up by fully qualified class name. Renaming or moving a dependency
        // class means changing this string, because the compiler does not check it.
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.HttpUtils",
            EntityUpdateCheckOperation.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>)
            linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService",
                EntityUpdateCheckOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.model.factory.EntityFactory",
            EntityUpdateCheckOperation.class, getClass().getClassLoader());
        _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)
            linker.requestBinding("com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes",
                EntityUpdateCheckOperation.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper",
            EntityUpdateCheckOperation.class, getClass().getClassLoader());
        _entityParser = (Binding<EntityDeliveryServiceParser>)
            linker.requestBinding("com.bosch.kitchenexperience.droid.utils.EntityDeliveryServiceParser",
                EntityUpdateCheckOperation.class, getClass().getClassLoader());
        // With mustHaveInjections false and library true, linking does not fail when Operation
        // itself declares no injected fields.
        supertype = (Binding<Operation>) linker.requestBinding(
            "members/com.bosch.kitchenexperience.droid.operation.Operation", EntityUpdateCheckOperation.class,
            getClass().getClassLoader(), /* mustHaveInjections */false, /* library */true);
    }

    /**
     * Adds the binding of each injected field and of the superclass to the specified set.
     *
     * @param getBindings the set of required bindings obtained through {@link @Inject} constructors.
     * @param injectMembersBindings the set of required bindings obtained through
     *            {@link ObjectGraph#injectMembers} and {@link @Inject} fields.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every binding requested in attach is listed so the graph links and validates it.
        // getBindings stays empty because nothing here is constructor-injected.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_versionedMimeTypes);
        injectMembersBindings.add(_entitlementHelper);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects any {@link @Inject} annotated fields in the given instance, and then its superclass.
     * @param object The object
     */
    @Override
    public void injectMembers(EntityUpdateCheckOperation object) {
        // Each field is assigned from its binding on every injection, so whether instances are
        // shared depends on how the graph scopes each binding.
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._versionedMimeTypes = _versionedMimeTypes.get();
        object._entitlementHelper = _entitlementHelper.get();
        object._entityParser = _entityParser.get();
        supertype.injectMembers(object);
    }
}
