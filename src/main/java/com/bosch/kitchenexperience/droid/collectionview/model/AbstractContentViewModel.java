/*
 * Base for view models that wrap a required model object and its DynamicContent. It offers a
 * read-write lock that subclasses use to guard mutable state, and it receives a SignalFactory
 * through application-graph injection.
 */
package com.bosch.kitchenexperience.droid.collectionview.model;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class AbstractContentViewModel<T>
{
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public enum DispatchChange { YES, NO };

    public final T model;
    public final DynamicContent dynamicContent;

    @Inject SignalFactory _signalFactory;
    public AbstractContentViewModel(T overlay, DynamicContent dynamicContent)
    {
        // Only the model is checked; dynamicContent may be null.
        if (overlay == null)
            throw new IllegalArgumentException("Overlay must not be null");

        this.model = overlay;
        this.dynamicContent = dynamicContent;

        // Injection happens inside the base constructor, so _signalFactory is already set when
        // subclass field initializers run after super returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
