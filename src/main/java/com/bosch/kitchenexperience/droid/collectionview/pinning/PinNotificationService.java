/*
 * Foreground Android service that keeps one ongoing notification showing the progress of the pin
 * downloads queued in PinManager. Clients call the static helpers, which send UPDATE_PIN_DISPLAY
 * or UPDATE_PIN_PROGRESS intents through PinUtils. onStartCommand routes these either to a full
 * refresh (title, tap intent, inbox of pending titles and progress) or to a progress-only refresh.
 * Both paths read the top of PinManager's stack and stop the service when it is empty or its
 * operation has ended. The fields cache the last shown title, pending titles and progress, so the
 * notification is reposted only on a change. A tap on the notification sends a NAVTO intent back
 * here.
 */
package com.bosch.kitchenexperience.droid.collectionview.pinning;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

import static com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory.PINNING;

/**
 * The pin notification service is used to display ongoing pin notifications.
 */
public class PinNotificationService extends Service {

    // Package and canonical class name used to direct intents to this service
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    /**
     * PinUtils also reads these two constants, so taps on the swipeable per-collection
     * notifications are routed back to this service as well.
     */
    static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();

    // Helper used to send intents to this service and to build the notification.
    @Inject static PinUtils _pinUtils;

    /**
     * Filled by the graph injection in the constructor; onCreate and every update read it, so
     * injection has to finish before onCreate.
     */
    @Inject
    PinManager _pinManager;

    /**
     * Used as the content text and also as the inbox summary when more than one collection is
     * pending.
     */
    private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.downloading);
    /**
     * Maximum number of older pending titles listed in the expanded inbox; one extra line may hold
     * the oldest title or an ellipsis.
     */
    private final int MAX_LARGE_NOTIFICATION_LINES = 4;

    /**
     * Built once in onCreate and reused, so each update changes only the parts that differ before
     * reposting.
     */
    private NotificationCompat.Builder _notificationBuilder = null;
    /**
     * Last title shown; while it is null, the next full update always sets the title and the tap
     * intent.
     */
    private String _title = null;
    /**
     * A value of -1 in both progress fields marks that an indeterminate bar was last set. Starting
     * at 0 means a real 0 of 0 progress reports no change.
     */
    private long _maxProgress = 0;
    private long _currentProgress = 0;
    /**
     * Titles of the pending stack in stack order, bottom first, as they were last rendered; null
     * until the first full update.
     */
    private List<String> _pendingCollections = null;

    public PinNotificationService() {

        super();

        // Android instantiates the service itself, so the instance fields are filled from the
        // application graph here.
        MainApplication.getApplication().getApplicationGraph().inject(this);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        DpsLog.i(PINNING, "Pin notification service %d created.", hashCode());

        _notificationBuilder = _pinUtils.createNotificationBuilder(this);
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);
        _notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        _notificationBuilder.setTicker("");
        _notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);
        // Sets the title, inbox and progress before the first build. If the stack is already
        // empty, this calls stopSelf, but startForeground below still runs.
        updateOperation();

        // Id 111 is the same id the update methods pass to notify, so they replace this foreground
        // notification instead of adding another.
        startForeground(111, _notificationBuilder.build());

    }

    //
    // Static methods that any client can use to send intents to us to update the notification.
    //

    public static void updateNotificationDisplay() {
        // Handled in onStartCommand by the full refresh in updateOperation.
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_DISPLAY", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    public static void updateNotificationProgress() {
        // Triggers only the progress refresh, which leaves the title and the inbox untouched.
        _pinUtils.sendServiceAction("dps.action.UPDATE_PIN_PROGRESS", PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    //
    // Notification update methods.
    //

    /**
     * Sets title, click intent, inbox lines and progress appropriately,
     * depending on the current operation state.
     */
    private void updateOperation() {

        // Check the current active operation to see what the state is on that.
        PinManager.CollectionToPin top = _pinManager.getTopPinCollection();
        PinCollectionOperationList operation = top == null ? null : top.getOperation();
        // Nothing is left to pin, so the cached title is cleared and the service stops itself.
        if (top == null || operation == null) {

            _title = null;
            stopSelf();
            DpsLog.d(PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");

        } else {

            // Update notification if there is any change in any of the following:
            //
            // 1. The set of pending (and current) pin collections has changed, which changes the
            //    notification inbox.
            // 2. The selected pin collection (at the top of the pending stack) has changed, which
            //    changes the title and click intent.
            // 3. The current pin progress info has changed.
            boolean change = false;
            OperationState state = operation.getState();
            switch (state) {
                // Although default is listed first, it covers every state except the three end
                // states below; the order of the cases does not affect matching.
                default:
                    // Check for the top collection to pin having a change.
                    String title = top.collection.getTitle() == null ? "" : top.collection.getTitle();
                    // A null title is compared as an empty string, so an untitled collection is
                    // set once instead of on every update.
                    if (!title.equals(_title)) {
                        Intent navto = _pinUtils.getNavToIntent(top.collection);
                        // Redirects the NAVTO intent to this service so onStartCommand handles the
                        // tap. Each collection's data URI differs, so the PendingIntent differs
                        // per collection even with request code 0.
                        navto.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
                        _notificationBuilder.setContentIntent(
                                PendingIntent.getService(this, 0, navto, 0));
                        _title = title;
                        _notificationBuilder.setContentTitle(_title);
                        change = true;
                    }
                    // Works on a copy of the pending stack, where index 0 is the bottom and the
                    // last index is the stack's top.
                    Stack<PinManager.CollectionToPin> cloneStack = _pinManager.getPendingCollectionsClone();
                    boolean inequal = false;
                    // A null cache or a different size counts as a change; otherwise the titles
                    // are compared position by position.
                    if (_pendingCollections == null || cloneStack.size() != _pendingCollections.size()) {
                        inequal = true;
                    } else {
                        for (int i = 0; i < cloneStack.size(); i++) {
                            String pendingTitle = _pendingCollections.get(i);
                            String cloneTitle = cloneStack.get(i).collection.getTitle();
                            // Null-aware comparison, so two null titles match and no exception is
                            // thrown.
                            if (pendingTitle == null ? cloneTitle != null : !pendingTitle.equals(cloneTitle)) {
                                inequal = true;
                            }
                        }
                    }
                    if (inequal) {
                        _pendingCollections = new ArrayList<>();
                        for (PinManager.CollectionToPin next : cloneStack) {
                            _pendingCollections.add(next.collection.getTitle());
                        }
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        if (_pendingCollections.size() > 1) {
                            inboxStyle.setSummaryText(NOTIFICATION_SUBTEXT);
                            // Example: with 7 titles (indexes 0 to 6), firstVisibleIndex = max(0,
                            // 6 - 4) = 2, so the lines show titles 5, 4, 3 and 2 followed by
                            // "...". With 6 titles it is 1, so titles 4 to 1 are listed and title
                            // 0 is added below.
                            int firstVisibleIndex = Math.max(0, (_pendingCollections.size() - 1) - MAX_LARGE_NOTIFICATION_LINES);
                            // Starts below the last index, the stack top, and lists the titles
                            // from newest to oldest.
                            for (int i = _pendingCollections.size() - 2; i >= firstVisibleIndex; i--) {
                                inboxStyle.addLine(_pendingCollections.get(i));
                            }
                            // When exactly one title is left over, it is shown instead of an
                            // ellipsis, because both take a single line.
                            if (firstVisibleIndex == 1) {
                                inboxStyle.addLine(_pendingCollections.get(0));
                            } else if (firstVisibleIndex > 1) {
                                inboxStyle.addLine("...");
                            }
                        }
                        // With a single pending title the style has no lines, which replaces any
                        // inbox set by an earlier update.
                        _notificationBuilder.setStyle(inboxStyle);
                        if (_pendingCollections.size() > 1) {
                            // The count includes the top collection; it is set to 0 when only one
                            // collection is pending.
                            _notificationBuilder.setNumber(_pendingCollections.size());
                        } else {
                            _notificationBuilder.setNumber(0);
                        }
                        change = true;
                    }
                    // Runs even when the title or the inbox has already changed, so the cached
                    // progress fields stay current.
                    boolean progressChanged = updateProgress(operation);
                    if (progressChanged) {
                        change = true;
                    }
                    if (change) {
                        // Cancels the swipeable notification for the active collection, which
                        // PinUtils keys by its entity id hash, before the ongoing one is reposted.
                        _pinUtils.dismissSwipeableDownloadNotification(top.collection);
                        NotificationManager manager = _pinUtils.getNotificationManager(PinNotificationService.this);
                        manager.notify(111, _notificationBuilder.build());
                        DpsLog.d(PINNING, "Pin notification changed. Updating pin notification with new text and state \"%s\" - \"%s\"", title, state);
                    }
                    break;
                // End states only stop the service; the notification is not reposted.
                case COMPLETED:
                case CANCELLED:
                case FAILED:
                    DpsLog.d(PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    stopSelf();
                    break;
            }
        }
    }

    /**
     * Updates notification progress and indeterminate state (if needed) based on the current
     * active operation.
     */
    private void updateProgress() {
        PinManager.CollectionToPin top = _pinManager.getTopPinCollection();
        PinCollectionOperationList operation = top == null ? null : top.getOperation();
        // Same empty-stack and end-state checks as updateOperation, but only the progress is
        // compared, so the title and the inbox stay as they were last set.
        if (top == null || operation == null) {
            DpsLog.d(PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
            stopSelf();
        } else {
            OperationState state = operation.getState();
            switch (state) {
                default:
                    boolean progressChanged = updateProgress(operation);
                    if (progressChanged) {
                        NotificationManager manager = _pinUtils.getNotificationManager(PinNotificationService.this);
                        // Reposts under id 111 only when the bar actually changed.
                        manager.notify(111, _notificationBuilder.build());
                    }
                    break;
                case COMPLETED:
                case CANCELLED:
                case FAILED:
                    DpsLog.d(PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    stopSelf();
                    break;
            }
        }
    }

    /**
     * Updates the notification progress or sets it indeterminate (if needed).
     *
     * @param operation The current active operation.
     * @return true if there was a progress change; false otherwise.
     */
    private boolean updateProgress(PinCollectionOperationList operation) {
        boolean progressChanged = false;
        OperationProgress operationProgress = operation.getProgress();
        // With no progress object the bar becomes indeterminate, and the -1 markers make repeated
        // calls report no change.
        if (operationProgress == null) {
            // A FAILED operation without progress leaves the bar as it was.
            if (operation.getState() != OperationState.FAILED && (_maxProgress != -1 || _currentProgress != -1)) {
                _maxProgress = -1;
                _currentProgress = -1;
                _notificationBuilder.setProgress(0, 0, true);
                progressChanged = true;
                DpsLog.v(PINNING, "Pin notification progress changed to indeterminate. %s", operation.getState());
            }
        } else {
            long maxProgress = operationProgress.getMaxProgress();
            long currentProgress = operationProgress.getCurrentProgress();
            // Example: the cache holds 200 / 40 and the operation reports 200 / 50, so the fields
            // update, a determinate bar at 25% is set and true is returned.
            if (maxProgress != _maxProgress || currentProgress != _currentProgress) {
                _maxProgress = maxProgress;
                _currentProgress = currentProgress;
                _notificationBuilder.setProgress((int) _maxProgress, (int) _currentProgress, false);
                progressChanged = true;
                DpsLog.v(PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);
            }
        }
        return progressChanged;
    }

    //
    // Service method overrides.
    //

    /**
     * This is a started service, so binding isn't used.
     *
     * @param intent Ignored.
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Updates notification display, updates progress, or navigates somewhere with incoming intents.
     *
     * @param intent The incoming intent. Action is one of:
     *               dps.action.UPDATE_PIN_DISPLAY,
     *               dps.action.UPDATE_PIN_PROGRESS,
     *               dps.action.NAVTO
     * @param flags Ignored.
     * @param startId Ignored.
     * @return START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        DpsLog.v(PINNING, "Pin notification service %d received action %s", hashCode(), action);

        // These actions come from the static helpers and from the notification's tap
        // PendingIntent.
        if ("dps.action.UPDATE_PIN_DISPLAY".equals(action)) {
            updateOperation();
        } else if ("dps.action.UPDATE_PIN_PROGRESS".equals(action)) {
            updateProgress();
        } else if ("dps.action.NAVTO".equals(action)) {
            Uri navtoUri = intent.getData();
            DpsLog.d(PINNING, "Pin notification service received %s", navtoUri);
            Activity currentActivity = MainApplication.getCurrentActivity();
            // An open CollectionActivity navigates in place instead of opening a new screen.
            if (currentActivity instanceof CollectionActivity) {
                DpsLog.v(PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
                ((CollectionActivity) currentActivity).navigateTo(navtoUri);
            } else {
                DpsLog.v(PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
                Intent navigateTo = new Intent(this, CollectionActivity.class);
                navigateTo.setAction("dps.action.NAVTO");
                navigateTo.setData(navtoUri);
                // NEW_TASK is required to start an activity from a service, and CLEAR_TASK drops
                // the existing task so the collection screen becomes its root.
                navigateTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(navigateTo);
            }


        } else {
            DpsLog.e(PINNING, "Unhandled intent action: %s", action);
        }

        // If the process is killed, the service is not recreated until another intent starts it.
        return Service.START_NOT_STICKY;

    }

}
