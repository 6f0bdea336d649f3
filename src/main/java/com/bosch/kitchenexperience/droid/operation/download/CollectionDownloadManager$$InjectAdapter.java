/*
 * Dagger injector that fills the dependency fields of a CollectionDownloadManager and then hands
 * the same object to the injector of its superclass. The linker calls attach first to resolve each
 * binding by its key string, and getDependencies reports those bindings. injectMembers copies a
 * value from each binding into the object. It depends on attach having run, because the binding
 * fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger members injector for CollectionDownloadManager that also injects the members of the
 * super class.
 */
public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager>
  implements MembersInjector<CollectionDownloadManager> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<BackgroundExecutor> _executor;
    private Binding<AbstractEntityDownloadManager> supertype;

    public CollectionDownloadManager$$InjectAdapter() {
        // A null provide key and a "members/" key mean this binding can only inject fields into an
        // existing object, never create one; false marks it as not a singleton.
        super(null, "members/com.bosch.kitchenexperience.droid.operation.download.CollectionDownloadManager", false,
        	  CollectionDownloadManager.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        this._operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory",
        	  	CollectionDownloadManager.class, getClass().getClassLoader());
        
        this._threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils",
        		CollectionDownloadManager.class, getClass().getClassLoader());
        
        this._executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",
        		CollectionDownloadManager.class, getClass().getClassLoader());
        
        // The two extra flags tell the linker not to insist that the superclass has injectable
        // members of its own.
        supertype = (Binding<AbstractEntityDownloadManager>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.download.AbstractEntityDownloadManager",
        	  	CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
        
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four bindings go into the members set, since none of them is needed to construct the
        // object.
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(CollectionDownloadManager object) {

        object._operationFactory = this._operationFactory.get();
        object._threadUtils = this._threadUtils.get();
        object._executor = this._executor.get();
        // The superclass fields are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
