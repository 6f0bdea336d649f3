package com.bosch.kitchenexperience.droid.collectionview.pinning;

import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PinCollectionDialogFragment>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the members of PinCollectionDialogFragment via
 * {@code members/PinCollectionDialogFragment}.
 * </ul>
 * <p/>
 * This class is public because Dagger must transitively reference the class
 * when using it from injected code. It is not intended to be used in
 * application code.
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment> implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {
    private Binding<PinManager> _pinManager;

    private Binding<BackgroundExecutor> _executor;

    private Binding<DatabaseUtils> _databaseUtils;

    public PinCollectionDialogFragment$$InjectAdapter() {
        super("com.bosch.kitchenexperience.droid.collectionview.pinning.PinCollectionDialogFragment", "members/com.bosch.kitchenexperience.droid.collectionview.pinning.PinCollectionDialogFragment", false, PinCollectionDialogFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker) {
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());
    }

    /**
     * Used internally gather dependencies for a graph which contains all JIT
     * bindings which will function when configured with the
     * application's base bindings.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_databaseUtils);
    }

    /**
     * Returns a newly-created PinCollectionDialogFragment with its members injected.
     */
    @Override
    public PinCollectionDialogFragment get() {
        PinCollectionDialogFragment result = new PinCollectionDialogFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects {@code object}'s members from the linked bindings.
     */
    @Override
    public void injectMembers(PinCollectionDialogFragment object) {
        object._pinManager = _pinManager.get();
        object._executor = _executor.get();
        object._databaseUtils = _databaseUtils.get();
    }
}
