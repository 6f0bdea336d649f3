/*
 * Turns an overlay's action model into Runnables and runs them. createTaskForAction maps each
 * action type to a task: groups become sequence or parallel tasks that recursively build tasks for
 * their children, sleeps become timed waits, open-link actions open or navigate to a URI on the UI
 * thread, and other overlay actions are forwarded to a target view. Tasks built for group children
 * wait until their target reports done through a latch-backed delegate. Cancellation travels
 * upward as CancellationException, which the group tasks catch to stop their loops.
 */
package com.bosch.kitchenexperience.droid.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.articlemodel.BaseOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding.Type;
import com.bosch.kitchenexperience.droid.articlemodel.OpenLinkAction;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayActionGroup;
import com.bosch.kitchenexperience.droid.articlemodel.SleepOverlayAction;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.NavigationController;
import com.bosch.kitchenexperience.droid.content.overlays.ButtonOverlayView;
import com.bosch.kitchenexperience.droid.content.overlays.IOverlayView;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.UriUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OverlayActionTasks {

    /**
     * Returns null for an action type it cannot handle, and callers skip nulls. forGroup is true
     * for every child of a group, so a child action blocks until its target finishes.
     */
    private static Runnable internalCreateTaskForAction(CollectionContext context,
            BaseOverlayAction action, IOverlayView sender, String overlayId, Type event, boolean forGroup) {
        Runnable runnable = null;
        if (action instanceof OverlayActionGroup) {
            final OverlayActionGroup group = (OverlayActionGroup) action;
            if(group.type == OverlayActionGroup.Type.PARALLEL) {

                // A parallel group with exactly one child is unwrapped into that child's task. The
                // group's loopCount is not applied then, and the caller's forGroup value is passed
                // through unchanged.
                if (group.actions == null || group.actions.size() != 1) {
                    runnable = new ParallelActionTask(context, group, sender, overlayId, event);
                } else {
                    final BaseOverlayAction oa = group.actions.get(0);
                    runnable = internalCreateTaskForAction(context, oa, sender, overlayId, event, forGroup);
                }
            } else if(group.type == OverlayActionGroup.Type.SEQUENCE) {
                // A group whose type is neither PARALLEL nor SEQUENCE leaves runnable null and is
                // only logged.
                runnable = new SequenceActionTask(context, group, sender, overlayId, event);
            }
        } else if (action instanceof SleepOverlayAction) {
            final SleepOverlayAction sa = (SleepOverlayAction) action;
            // Any loopCount of zero or less counts as one pass, so 500 ms with loopCount 3 sleeps
            // 1500 ms, and with loopCount 0 it sleeps 500 ms.
            final int finalLoopCount = (sa.loopCount > 0 ? sa.loopCount : 1);
            runnable = new SleepActionTask(sa.timeInMs * finalLoopCount);
        } else if (action instanceof OpenLinkAction) {
            runnable = new OpenLinkActionTask((OpenLinkAction)action, sender, overlayId, context.getNavigationController());
        } else if (action instanceof OverlayAction) {
            // The specific action types are tested first, so any of them that is also an
            // OverlayAction takes its own branch instead of this one.
            runnable = new SimpleActionTask((OverlayAction)action, sender, event, context.getOverlayBindingActionService(), forGroup);
        }

        if (runnable == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s", (action != null ? action.getClass().getName() : "null"));
        }
        return runnable;
    }

    /**
     * Entry point for a top-level action: forGroup is false, so a lone simple action returns
     * without waiting for its target.
     */
    public static Runnable createTaskForAction(CollectionContext context,
            BaseOverlayAction action, IOverlayView sender, String overlayId, Type event) {
        return internalCreateTaskForAction(context, action, sender, overlayId, event, false);
    }

    /**
     * Posts every child task to the background executor each loop. With a finite loopCount it does
     * not wait for them, so loops of the group can overlap; an endless loop waits for each pass.
     */
    public static class ParallelActionTask implements Runnable {
        /**
         * Child tasks in group order; unsupported children are dropped, so this can be shorter
         * than the group's action list.
         */
        private final List<Runnable> _tasks = new ArrayList<>();
        private final OverlayActionGroup _group;
        @Inject BackgroundExecutor _backgroundExecutor;

        ParallelActionTask(CollectionContext context, OverlayActionGroup group, IOverlayView sender, String overlayId, Type event) {
            // Injection has to come first, because run uses _backgroundExecutor.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            _group = group;
            for(final BaseOverlayAction action : _group.actions) {
                final Runnable newAction = internalCreateTaskForAction(context, action, sender, overlayId, event, true);
                if(newAction != null) {
                    _tasks.add(newAction);
                }
            }
        }

        public void run() {
            if(!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats forever; only a CancellationException thrown
                    // from runActionsAndWait ends the loop. Zero runs nothing.
                    if(_group.loopCount < 0) {
                        while(true) {
                            runActionsAndWait();
                        }
                    } else {
                        // Example: loopCount 2 posts every child twice back to back without
                        // waiting, so both passes may run at once on the executor.
                        for(int i=_group.loopCount;i>0;i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // stop running actions
                }

            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s", _group.toString());
        }

        /**
         * Runs one pass of the children on the executor and waits until all have finished; a
         * cancelled child or an interrupted wait ends the pass with CancellationException.
         */
        private void runActionsAndWait() throws CancellationException {
            // The latch starts at the number of children, for example 3, and each wrapper counts
            // it down once, so the await below returns only after all 3 have ended.
            final CountDownLatch latch = new CountDownLatch(_tasks.size());
            final AtomicBoolean canceled = new AtomicBoolean(false);
            for(final Runnable task : _tasks) {
                // The flag is atomic because children set it from executor threads while this
                // thread reads it after the await.
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (CancellationException e) {
                            canceled.set(true);
                        } finally {
                            // Counting down in finally releases the latch even when a child throws
                            // something other than CancellationException, so the wait cannot hang
                            // on a failed child.
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
            if(canceled.get()) {
                throw new CancellationException();
            }
        }

        /**
         * Returns as soon as every child is handed to the executor. A CancellationException from a
         * child surfaces on the executor thread, not here, so it does not stop the finite loop in
         * run.
         */
        private void runActions() throws CancellationException {
            for(final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        task.run();
                    }
                });
            }
        }
    }

    /**
     * Runs its children one after another on the calling thread. Because each child was built with
     * forGroup set, a simple action waits for its target before the next child starts. A negative
     * loopCount repeats until a child throws CancellationException, and zero runs nothing.
     */
    private static class SequenceActionTask implements Runnable {
        private final List<Runnable> _tasks = new ArrayList<>();
        private final OverlayActionGroup _group;

        SequenceActionTask(CollectionContext context, OverlayActionGroup group, IOverlayView sender, String overlayId, Type event) {
            _group = group;
            for(final BaseOverlayAction action : _group.actions) {
                final Runnable newAction = internalCreateTaskForAction(context, action, sender, overlayId, event, true);
                if(newAction != null) {
                    _tasks.add(newAction);
                }
            }
        }

        public void run() {
            if(!_tasks.isEmpty()) {
                try {
                    // A CancellationException from any child leaves this loop, and every remaining
                    // pass, through the catch below.
                    if(_group.loopCount < 0) {
                        while(true) {
                            runActions();
                        }
                    } else {
                        for(int i=_group.loopCount;i>0;i--) {
                            runActions();
                        }
                    }
                } catch (CancellationException e) {
                    // stop running actions
                }

            }
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s", _group.toString());
        }

        private void runActions() throws CancellationException {
            for(final Runnable task : _tasks) {
                task.run();
            }
        }
    }

    /**
     * Opens or navigates to the action's URI. A URI without a scheme is rewritten at construction
     * into a file URI under the content's HTMLResources folder. run does all of its work on the UI
     * thread, so the calling group does not wait for the link or for the dialog's answer.
     */
    public static class OpenLinkActionTask implements Runnable {
        @Inject FileUtils _fileUtils;
        @Inject ThreadUtils _threadUtils;
        @Inject SharedResourceUtils _sharedResourceUtils;

        private final Uri _uri;
        private final IOverlayView _sender;
        private final NavigationController _navController;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        OpenLinkActionTask(OpenLinkAction action, IOverlayView sender, String overlayId, NavigationController navController) {
            // Injection must happen before the body, because the scheme-less branch below already
            // uses _fileUtils and _sharedResourceUtils.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            // A scheme-less URI is read as a path relative to the content. Only the first
            // "HTMLResources" in the path is replaced; a path without it is left as it is.
            if(action.uri != null && action.uri.getScheme() == null) {
                DynamicContentContext contentContext = sender.getContentContext();
                File htmlResRoot = _fileUtils.appendPathToFile(
                        contentContext.getDynamicContent().getRoot().getParentFile(), "HTMLResources");
                String origHtmlResourcePath = action.uri.getPath().replaceFirst("HTMLResources", "file://" + htmlResRoot.getAbsolutePath());
                // The rebuilt URI is handed to convertSharedResourceUri together with the content
                // and its shared resources, and that call's result becomes the URI this task
                // opens.
                this._uri = _sharedResourceUtils.convertSharedResourceUri(contentContext.getDynamicContent(), contentContext.getSharedResources(), Uri.parse(origHtmlResourcePath));
            } else {
                _uri = action.uri;
            }
            _sender = sender;
            _navController = navController;
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        public void run() {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A URI whose scheme is still null after construction is logged and not
                    // opened.
                    String scheme = _uri.getScheme();

                    if(scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot activate link because uri scheme is null.");
                    }
                    else if(scheme.equalsIgnoreCase("navto")) {
                        ((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleNavToUri(_uri);
                    } else if(scheme.equalsIgnoreCase("goto")) {
                        ((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleGoToUri(_uri);
                    } else {
                        // Only HTTP URIs are tracked, and they are tracked as browser clicks
                        // whether or not the link later opens in the app.
                        if (UriUtils.isHttpUri(_uri)) {
                            ((ButtonOverlayView)_sender).getTracker().trackUrlClick(_uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                        }

                        // Schedule the Uri to be opened
                        if (_openInApp || !_requestConfirmation) {
                            // No need to request confirmation so open the uri
                            openUri();
                        } else {
                            // Request user confirmation to open external Uri
                            Activity currentActivity = MainApplication.getCurrentActivity();
                            if (currentActivity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                                builder.setTitle(R.string.openExternalLinkDialogTitle);
                                builder.setMessage(R.string.openExternalLinkDialogBody);
                                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openUri();
                                    }
                                });
                                // The "no" button has no listener, so it just closes the dialog
                                // and the link is not opened.
                                builder.setNegativeButton(R.string.no, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                // Without a current activity no dialog can be shown, and the link
                                // is dropped rather than opened unconfirmed.
                                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show external link dialog because the currentActivity is null");
                            }
                        }
                    }
                }
            });
        }

        /**
         * The sender's content context is read at the moment the link is opened, not when the task
         * was built.
         */
        private void openUri() {
            _navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
        }
    }

    /**
     * Blocks the running thread for the whole computed time. An interrupt is turned into
     * CancellationException, so an enclosing sequence or parallel group stops its loops.
     */
    private static class SleepActionTask implements Runnable {
        private int _timeInMs;

        SleepActionTask(int timeInMs) {
            _timeInMs = timeInMs;
        }

        public void run() {
            try {
                Thread.sleep(_timeInMs);
            } catch(InterruptedException e) {
                throw new CancellationException();
            }
        }
    }

    /**
     * Forwards a plain overlay action to the view it targets. Inside a group it blocks until the
     * target reports done or cancel; at top level it returns right after handing the action over.
     */
    private static class SimpleActionTask implements Runnable {
        private final OverlayBindingActionService _bindingService;
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final Type _event;
        private final boolean _forGroup;

        SimpleActionTask(OverlayAction action,
                IOverlayView sender,
                Type event,
                OverlayBindingActionService bindingService,
                boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run() {
            IOverlayActionTarget target = resolveTarget();
            // With no resolvable target the action is silently skipped, and nothing is thrown.
            if(target != null) {
                invokeActionOnTarget(target);
            }
        }

        private void invokeActionOnTarget(IOverlayActionTarget target) {
            final ActionTaskDelegate implementation;
            if(_forGroup) {
                // The blocking delegate makes a group wait for the target, for example until an
                // animation finishes, before the next child runs.
                implementation = new BlockingDelegate();
            } else {
                implementation = new NonBlockingDelegate();
            }
            target.executeAction(_action, implementation, _event);
            // The target must call done or cancel on the delegate, or a blocking delegate waits
            // here for good. A non-blocking delegate returns at once.
            implementation.await();
            // A cancel from the target becomes CancellationException, which ends the enclosing
            // group's loops. A non-blocking delegate always reports false here.
            if(implementation.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            // With both a content context and a target id, the overlay is looked up by id in the
            // content, which is cast to Article. A view that is not an IOverlayActionTarget yields
            // null. Otherwise the sender itself is the target when it implements the interface.
            if(_sender.getContentContext() != null && _action.target != null) {
                View view = _bindingService.getOverlayById((Article)_sender.getContentContext().getDynamicContent(), _action.target);
                if(view instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget)view;
                }
            } else if(_sender instanceof IOverlayActionTarget) {
                return (IOverlayActionTarget)_sender;
            }
            return null;
        }
    }

    /**
     * Adds to the target's done and cancel callbacks a way to wait for them and to read the
     * outcome afterwards.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        void await();
        boolean isCanceled();
    }

    /**
     * Used for top-level actions: every callback is ignored, so await never blocks and isCanceled
     * is always false.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void await() {
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * One-shot delegate: the first call to done or cancel opens the latch, and later calls leave
     * its count at zero.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {

        /**
         * Volatile so the thread waiting in await sees the flag that cancel set on the target's
         * thread.
         */
        private volatile boolean _canceled = false;
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before the latch opens, and both happen under the same lock that
            // isCanceled takes, so a waiter released by cancel always reads true.
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }
    }
}
