/*
 * Base for per-entity download managers that publishes, as a Boolean signal, whether the manager
 * has pending downloads. Subclasses report their state through setHasPendingDownloads, and the
 * application manager subscribes to the signal while also pausing and resuming the manager through
 * download blockers.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

public abstract class AbstractEntityDownloadManager {

    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;
    private boolean _hasPendingDownloads = false;

    protected AbstractEntityDownloadManager( SignalFactory signalFactory ) {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    public Signal<Boolean> getHasDownloadsSignal() {
        return _hasDownloadsSignal;
    }

    /**
     * Dispatches only when the value changes, so calling it twice with true sends one
     * notification. Being synchronized keeps the stored flag and the dispatched value in step
     * across threads.
     */
    synchronized protected void setHasPendingDownloads( boolean hasPendingDownloads ) {
        if( _hasPendingDownloads != hasPendingDownloads ) {
            _hasPendingDownloads = hasPendingDownloads;
            _hasDownloadsSignal.dispatch( _hasPendingDownloads );
        }
    }

    synchronized boolean hasPendingDownloads() {
        return _hasPendingDownloads;
    }

    abstract Entity getEntity();

    abstract void addDownloadBlocker( Object downloadBlocker, boolean interrupt );

    abstract void removeDownloadBlocker( Object downloadBlocker );
}
