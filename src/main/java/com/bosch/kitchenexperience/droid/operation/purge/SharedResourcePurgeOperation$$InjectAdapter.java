/*
 * Injects SharedResourcePurgeOperation through Dagger. When the linker calls attach, it obtains
 * bindings for FileUtils and for AbstractPurgeOperation's members, and getDependencies exposes
 * them to the graph. injectMembers then copies a FileUtils instance into the operation and
 * forwards the object to the parent binding. Since the binding fields are unset until attach,
 * injectMembers depends on attach having run first.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for the SharedResourcePurgeOperation.
 */
public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation> implements MembersInjector<SharedResourcePurgeOperation>
{
    private Binding<FileUtils> _fileUtils;

    private Binding<AbstractPurgeOperation> supertype;

    public SharedResourcePurgeOperation$$InjectAdapter()
    {
        // There is no provide key and the binding is not a singleton. Callers construct the
        // operation with a SharedResource, and this binding only fills its injected field.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.purge.SharedResourcePurgeOperation", false, SharedResourcePurgeOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", SharedResourcePurgeOperation.class, getClass().getClassLoader());

        // It is marked library with no required injections, so a parent class with no injected
        // members still links.
        supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.purge.AbstractPurgeOperation", SharedResourcePurgeOperation.class, getClass().getClassLoader(), /*mustHaveInjections=*/ false, /*library=*/ true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SharedResourcePurgeOperation object)
    {
        object._fileUtils = _fileUtils.get();

        // Forwarding after the local assignment lets inherited injected fields be filled by the
        // parent's own binding.
        supertype.injectMembers(object);
    }
}
