/*
 * Injects the fields of SharedResourceDownloadOperation for Dagger. attach resolves two bindings:
 * one for PurgeManager and one for the members of FileListDownloadOperation. getDependencies
 * reports both as members dependencies. injectMembers fills _purgeManager and then passes the
 * object to the superclass binding. attach must run before injectMembers, because both bindings
 * are null until it does.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SharedResourceDownloadOperation>} implementation which satisfies Dagger's required reflective
 * access to perform dependency injection.
 */
public final class SharedResourceDownloadOperation$$InjectAdapter extends Binding<SharedResourceDownloadOperation> implements MembersInjector<SharedResourceDownloadOperation> {
    private Binding<PurgeManager> _purgeManager;
    private Binding<FileListDownloadOperation> supertype;

    public SharedResourceDownloadOperation$$InjectAdapter() {
        // The null provide key and the members/ key mean this binding only injects fields and
        // never constructs the object; the false flag marks it as not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.download.SharedResourceDownloadOperation", false, SharedResourceDownloadOperation.class);
    }

    public void attach(Linker linker) {
        this._purgeManager = (Binding) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.purge.PurgeManager", SharedResourceDownloadOperation.class, getClass().getClassLoader());
        // mustHaveInjections is false, so a superclass with no injected fields still links; the
        // trailing true flags the request as a library binding.
        this.supertype = (Binding) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.FileListDownloadOperation", SharedResourceDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._purgeManager);
        injectMembersBindings.add(this.supertype);
    }

    public void injectMembers(SharedResourceDownloadOperation object) {
        object._purgeManager = this._purgeManager.get();
        // The superclass fields are filled after this class's own field.
        this.supertype.injectMembers(object);
    }
}
