package com.bosch.kitchenexperience.droid.collectionview.paywall;

import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PaywallDialogFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the members of PaywallDialogFragment via
 * {@code members/PaywallDialogFragment}.
 * </ul>
 * <p/>
 * This class is public because Dagger must transitively reference the class
 * when using it from injected code. It is not intended to be used in
 * application code.
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment> implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {
    /**
     * Each binding is null until attach runs; injectMembers must not be called before that.
     */
    private Binding<ViewFactory> _viewFactory;

    private Binding<AuthenticationModel> _authenticationModel;

    private Binding<EntitlementService> _entitlementService;

    private Binding<DatabaseUtils> _databaseUtils;

    public PaywallDialogFragment$$InjectAdapter() {
        // Arguments are the provider key, the members key, a non-singleton flag and the injected
        // class.
        super("com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallDialogFragment", "members/com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        // The binding keys are fully qualified type names, so renaming or moving these classes
        // means these strings must change too.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.bosch.kitchenexperience.droid.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.bosch.kitchenexperience.droid.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());
    }

    /**
     * Used internally gather dependencies for a graph which contains all JIT
     * bindings which will function when configured with the
     * application's base bindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Every field is registered as a members-injection dependency only, because the fragment
        // itself is built with its no-argument constructor.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_databaseUtils);
    }

    /**
     * Returns a newly-created PaywallDialogFragment with its members injected.
     */
    @Override
    public PaywallDialogFragment get() {
        // Creates the instance and then injects its fields, so the fields are null during
        // construction.
        PaywallDialogFragment result = new PaywallDialogFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects {@code object}'s members from the linked bindings.
     */
    @Override
    public void injectMembers(PaywallDialogFragment object) {
        object._viewFactory = _viewFactory.get();
        object._authenticationModel = _authenticationModel.get();
        object._entitlementService = _entitlementService.get();
        object._databaseUtils = _databaseUtils.get();
    }
}
