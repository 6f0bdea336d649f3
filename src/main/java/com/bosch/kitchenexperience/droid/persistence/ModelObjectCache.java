package com.bosch.kitchenexperience.droid.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        // true makes the cache hold weak references, so entries can be collected once nothing else
        // refers to them.
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        final T obj = this.get(clazz, id);

        // The identity check stops the same object from being injected and post-constructed twice
        // when it is put again.
        if (obj != data) {
            super.put(clazz, id, data);

            if (data instanceof Persistent && ((Persistent) data).shouldPostConstruct()) {
                // Injection runs before postConstruct so that postConstruct can use the injected
                // fields.
                applicationGraph.inject(data);   //Dependency injection
                ((Persistent) data).postConstruct();
            }

        }

    }

    /**
     * This put calls the super function of the Cache. Difference to put is, it does not inject data ( DI or invoking PostConstruct )!
     */
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        final T obj = this.get(clazz, id);

        if (obj != data) {
            super.put(clazz, id, data);
        }

    }

}
