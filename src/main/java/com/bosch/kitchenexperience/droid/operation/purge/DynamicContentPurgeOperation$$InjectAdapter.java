/*
 * Performs Dagger member injection for DynamicContentPurgeOperation. attach resolves two bindings,
 * one for FileUtils and one for the members of AbstractPurgeOperation. getDependencies lists both
 * as members dependencies. injectMembers assigns FileUtils and then delegates to the parent
 * binding. Because both binding fields are null until attach, the linker must attach this binding
 * before any injection.
 */
package com.bosch.kitchenexperience.droid.operation.purge;

import com.bosch.kitchenexperience.droid.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding for DynamicContentPurgeOperation.
 */
public final class DynamicContentPurgeOperation$$InjectAdapter extends Binding<DynamicContentPurgeOperation> implements MembersInjector<DynamicContentPurgeOperation>
{
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;

    public DynamicContentPurgeOperation$$InjectAdapter()
    {
        // No provide key is given and it is not a singleton, so instances come from the
        // constructor taking a DynamicContent. This binding only fills their fields.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.purge.DynamicContentPurgeOperation", false, DynamicContentPurgeOperation.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FileUtils", DynamicContentPurgeOperation.class, getClass().getClassLoader());
        // The library flag and the absence of required injections let the parent binding link even
        // when it has nothing to inject.
        supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.purge.AbstractPurgeOperation", DynamicContentPurgeOperation.class, getClass().getClassLoader(), /*mustHaveInjections=*/ false, /*library=*/ true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentPurgeOperation object)
    {
        object._fileUtils = _fileUtils.get();
        // The parent injection runs after the subclass field is set, which covers fields declared
        // higher in the hierarchy.
        supertype.injectMembers(object);
    }
}
