/*
 * Performs Dagger field injection for CollectionPurgeOperation. attach looks up a FileUtils
 * binding and the members binding of AbstractPurgeOperation, getDependencies reports both to the
 * graph, and injectMembers fills the FileUtils field before passing the object to the parent
 * binding. attach must run before injectMembers, because both binding fields start out null.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for the CollectionPurgeOperation.
 */
public final class CollectionPurgeOperation$$InjectAdapter extends Binding<CollectionPurgeOperation> implements MembersInjector<CollectionPurgeOperation>
{
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;

    public CollectionPurgeOperation$$InjectAdapter()
    {
        // The null provide key means this binding only injects members into an instance built
        // elsewhere. That fits the class, whose constructor takes a collection and is not marked
        // for injection.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.purge.CollectionPurgeOperation", false, CollectionPurgeOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", CollectionPurgeOperation.class, getClass().getClassLoader());
        // The parent is requested as a library binding that need not have injections, so linking
        // succeeds even if AbstractPurgeOperation declares no injected fields.
        supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.purge.AbstractPurgeOperation", CollectionPurgeOperation.class, getClass().getClassLoader(), /*mustHaveInjections=*/ false, /*library=*/ true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionPurgeOperation object)
    {
        // The subclass field is set first, then the parent binding handles any inherited injected
        // fields.
        object._fileUtils = _fileUtils.get();
        supertype.injectMembers(object);
    }
}
