/*
 * Keeps a stack of per-entity download managers so that only the newest one downloads while those
 * below it are blocked. Pushing blocks the previous top and moves the signal subscription to the
 * new one. Popping the top unblocks the manager below it and moves the subscription back. Whether
 * the current top has pending downloads is folded into one flag that blocks low-priority
 * operations and pauses pinned downloads while it is true. A separate set of loading image views
 * blocks low-priority operations on its own. Stack changes must happen on the main thread.
 */
package com.bosch.kitchenexperience.droid.operation.download;

import android.view.View;

import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.concurrent.CalledFromWrongThreadException;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps track of all fragment level download managers. Only the download manager at the
 * top of the stack is observed for pending downloads, while all other download managers
 * are blocked.
 */
@Singleton
public class ApplicationDownloadManager {

    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final OperationManager _operationManager;

    /**
     * Only touched on the main thread, enforced by the add and remove methods, so the stack itself
     * needs no locking.
     */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers
            = new Stack<AbstractEntityDownloadManager>();

    /**
     * Mirrors the top manager's pending state. It is changed only inside the handler, which acts
     * only when the value flips.
     */
    private boolean _cachingWindowHasPendingDownloads = false;

    @Inject
    public ApplicationDownloadManager( final ThreadUtils threadUtils, final PinManager pinManager
            , final OperationManager operationManager ) {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _operationManager = operationManager;
    }

    /**
     * Add a new fragment level download manager to the stack.
     *
     * @param downloadManager  The fragment level download manager to add
     */
    public void addFragmentDownloadManager( final AbstractEntityDownloadManager downloadManager ) {
        if( !_threadUtils.isMainThread() ) {
            throw new CalledFromWrongThreadException( "Must add fragment download managers on the main thread."
                    + " Not thread safe." );
        }

        if( !_fragmentDownloadManagers.empty() ) {
            final AbstractEntityDownloadManager oldTopOfStackDownloadManager = _fragmentDownloadManagers.peek();

            DpsLog.d( DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s"
                    , oldTopOfStackDownloadManager.getEntity().getId() );
            // The old top is blocked with this object as its blocker key, and
            // removeFragmentDownloadManager later removes that same key to resume it.
            oldTopOfStackDownloadManager.addDownloadBlocker( this, true );
            // Unsubscribes the old top so only the top of stack can drive the caching-window flag.
            oldTopOfStackDownloadManager.getHasDownloadsSignal().remove( _cachingWindowHasDownloadsHandler );
        }

        DpsLog.d( DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s"
                , downloadManager.getEntity().getId() );
        _fragmentDownloadManagers.push( downloadManager );
        downloadManager.getHasDownloadsSignal().add( _cachingWindowHasDownloadsHandler );
        // Syncs the flag with the new top immediately, since its signal fires only on later
        // changes. For example, if the old top had pending downloads and the new one has none,
        // passing false unregisters the blocker and resumes pinned downloads.
        _cachingWindowHasDownloadsHandler.onDispatch( downloadManager.hasPendingDownloads() );
    }

    /**
     * Remove a fragment level download manager from the stack.
     *
     * If the download manager is on the top of the stack, the new top of stack fragment level
     * download manager will have its downloads resumed.
     *
     * If the download manager is elsewhere in the stack, a warning is logged. If it has already
     * been removed or was never added, an error is logged.
     *
     * @param downloadManager  The fragment level download manager to remove
     */
    public void removeFragmentDownloadManager( final AbstractEntityDownloadManager downloadManager ) {
        if( !_threadUtils.isMainThread() ) {
            throw new CalledFromWrongThreadException( "Must remove fragment download managers on the main thread."
                    + " Not thread safe." );
        }

        if( _fragmentDownloadManagers.empty() ) {
            DpsLog.e( DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove." );
        }
        else if( _fragmentDownloadManagers.peek() == downloadManager ) {
            final AbstractEntityDownloadManager topDownloadManager = _fragmentDownloadManagers.pop();
            // Detaches the handler before any other manager is subscribed, so the removed manager
            // can no longer change the flag.
            topDownloadManager.getHasDownloadsSignal().remove( _cachingWindowHasDownloadsHandler );

            DpsLog.d( DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s"
                    , downloadManager.getEntity().getId() );

            if( !_fragmentDownloadManagers.empty() ) {
                final AbstractEntityDownloadManager newTopDownloadManager = _fragmentDownloadManagers.peek();

                newTopDownloadManager.getHasDownloadsSignal().add( _cachingWindowHasDownloadsHandler );
                // Syncs the flag to the new top's current state before unblocking it; the
                // unblocked manager's later changes then arrive through its signal.
                _cachingWindowHasDownloadsHandler.onDispatch( newTopDownloadManager.hasPendingDownloads() );

                DpsLog.d( DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s"
                        , newTopDownloadManager.getEntity().getId() );
                newTopDownloadManager.removeDownloadBlocker( this );
            }
            else {
                // With an empty stack nothing can be pending, so the flag is forced to false and
                // any blocks it holds are released.
                _cachingWindowHasDownloadsHandler.onDispatch( false );
            }
        }
        else if( _fragmentDownloadManagers.remove( downloadManager ) ) {
            DpsLog.w( DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at" +
                                                      " the top of the download manager stack." );
        }
        else {
            DpsLog.e( DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a " +
                    "download manager that was not in the download manager stack." );
        }
    }

    /**
     * Turns the top manager's pending flag into side effects. The handler object itself is the
     * blocker key for low-priority operations, which keeps it apart from the Glide blocker that
     * uses the outer instance.
     */
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch( final Boolean hasPendingDownloads ) {
            // Locks on the handler object, not the outer manager, because signals may dispatch off
            // the main thread.
            synchronized( this ) {
                if( _cachingWindowHasPendingDownloads != hasPendingDownloads ) {
                    _cachingWindowHasPendingDownloads = hasPendingDownloads;

                    DpsLog.d( DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads:" +
                            " %b", _cachingWindowHasPendingDownloads );

                    if( _cachingWindowHasPendingDownloads ) {
                        _operationManager.registerBlockerOnLowPriorityOperations( _cachingWindowHasDownloadsHandler );
                        _pinManager.pauseDownloads();
                    } else {
                        _operationManager.unregisterBlockerOnLowPriorityOperations( _cachingWindowHasDownloadsHandler );
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };


    /* --------------------------------------------------------------------------------------------
        Glide Image Loading Blocker
        ---------------------------------------------------------------------------------------------

     Similar to blocking downloads with the caching window, low-priority operations are blocked
     while any image is still loading through Glide.

     */

    private final Set<View> _pendingGlideViews = new HashSet<View>();

    /**
     * Adding a view already in the set does nothing. Only the first distinct view registers the
     * blocker, so three loading views add one registration.
     */
    public void registerPendingGlideView( View view ) {
        synchronized( _pendingGlideViews ) {
            if( _pendingGlideViews.add( view ) ) {
                if( _pendingGlideViews.size() == 1 ) {
                    _operationManager.registerBlockerOnLowPriorityOperations( this );
                }
            }
        }
    }

    /**
     * Removing an unknown view does nothing. The blocker is dropped only when the last registered
     * view is removed.
     */
    public void unregisterPendingGlideView( View view ) {
        synchronized( _pendingGlideViews ) {
            if( _pendingGlideViews.remove( view ) ) {
                if( _pendingGlideViews.isEmpty() ) {
                    _operationManager.unregisterBlockerOnLowPriorityOperations( this );
                }
            }
        }
    }
}
