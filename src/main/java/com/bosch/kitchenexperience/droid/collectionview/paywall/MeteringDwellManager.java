/*
 * Times how long a previewable, unentitled article in a collection stays in focus, and reports
 * that dwell to entitlement and analytics. Scroll-position signals pick the focus element, and
 * only elements registered through registerDisplayedElement that pass the entitlement checks can
 * start a dwell. restartDwell arms a one-shot latch and queues _dwellRunnable on a background
 * executor, which waits up to _dwellTime seconds. stopDwell releases the latch early. If the wait
 * runs its full length, the article is recorded as viewed; if it is cut short, only the elapsed
 * preview time is tracked. Fragment stop and start signals pause and resume dwelling, and all
 * state is guarded by this object's monitor, except for the wait itself.
 */
package com.bosch.kitchenexperience.droid.collectionview.paywall;

import android.app.Activity;
import android.widget.Toast;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeToast;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.CollectionScrollPositionManager;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.ArticleScrollPosition;
import com.bosch.kitchenexperience.droid.model.CollectionScrollPosition;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.ScrollPosition;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class MeteringDwellManager {

    @Inject
    BackgroundExecutor _executor;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    FontUtils _fontUtils;

    /**
     * Dwell length in seconds, read once from settings in the constructor.
     */
    private final int _dwellTime;

    private final CollectionScrollPositionManager _scrollPositionManager;

    private CollectionElement _focusElement = null;

    /**
     * Displayed elements that passed the entitlement and preview checks; only these can start a
     * dwell.
     */
    private final Set<CollectionElement> _dwellableElements = new HashSet<>();

    /**
     * Non-null only while a dwell is armed; counting it down wakes the waiting runnable before the
     * timeout.
     */
    private CountDownLatch _dwellLatch = null;

    /**
     * Wall-clock start of the current dwell, used to compute the elapsed preview time when the
     * dwell is cut short.
     */
    private long _analyticsDwellTimestamp = 0;

    private ContentElement _analyticsCachedContent = null;

    /**
     * Set when a dwell is queued and cleared by the runnable when it takes the dwell, so at most
     * one queued request is pending at a time.
     */
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    private boolean _isFragmentStopped = false;

    private CollectionScrollPosition _scrollPosition = null;

    private CollectionContext _context;

    /**
     * Injection must come first, because the dwell time below is read through the injected
     * settings service.
     */
    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {
        // Grab all the dependencies by new Injection
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Set up listening objects.
        boolean tablet = MainApplication.isTablet();
        Integer configured = _settingsService.getInteger(tablet ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
        // For example, a tablet with no "MeteringDwell/Tablet" setting gets 25 seconds and a phone
        // with no setting gets 15; a configured value replaces either default.
        _dwellTime = configured == null ? (tablet ? 25 : 15) : configured;
        _scrollPositionManager = scrollPositionManager;
        // Registering here means scroll changes can call updateFocusIndex as soon as the
        // constructor returns; the handler is removed only when the activity finishes.
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        _scrollPosition = _scrollPositionManager.getScrollPosition();
        _context = context;

        // Initialize fragment stopped state
        _isFragmentStopped = _context.getActivity() instanceof DpsActivity &&
                _context.getActivity().isActivityStopped();

        // These handlers pause dwelling while the fragment is stopped and resume it on start.
        _context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        _context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
    }

    /**
     * Always cancels the current dwell first, so switching focus or pages starts the timer over
     * instead of continuing it. A new dwell is queued only when the fragment is running, the focus
     * element is dwellable and no request is already pending. A null focus fails the contains
     * check, so the later dereference cannot run on null.
     */
    private synchronized void restartDwell() {
        stopDwell();

        // Only if we have a focus element and dwellable content
        if (!_isFragmentStopped && _dwellableElements.contains(_focusElement) && !_dwellRequested.getAndSet(true)) {
            // The latch is created before the runnable is queued, so the runnable finds it when it
            // takes the request under the same monitor.
            _dwellLatch = new CountDownLatch(1);
            _executor.execute(_dwellRunnable);

            // If we have an article viewer, attach to it to reset when swiping pages.
            Object art = _focusElement.getContentElement();
            // Non-smooth-scrolling articles page through their content, so a page change has to
            // restart the dwell through _articlePageChangedHandler.
            if (art instanceof Article && !((Article) art).isSmoothscrolling()) {
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // The toast has to be built on the UI thread, while this method may run on whatever
            // thread delivered the signal.
            if (_entitlementService.shouldShowMeteringToast()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeToast.show(
                                MainApplication.getAppContext(),
                                String.format(
                                        MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast),
                                        _deviceUtils.getApplicationLabel()),
                                Toast.LENGTH_LONG,
                                _chromeCustomization);
                    }
                });
            }
        }
    }

    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            // Releasing the latch makes the waiting runnable see a count of zero, which it treats
            // as a dwell that ended early.
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * Detaches the page handler from the old focus element before switching. An index with no
     * viewable element stops the dwell and clears any pending request, so a queued runnable that
     * has not yet started does nothing.
     */
    private synchronized void updateFocusIndex(int index) {
        // Clean up old.
        if (_focusElement != null) {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }

        // Find new.
        CollectionElement element = _scrollPosition.getElementAtViewableIndex(index);
        if (element != null) {
            _focusElement = element;
            restartDwell();
        }
        else {
            stopDwell();
            _dwellRequested.set(false);
        }
    }

    /**
     * Throws IllegalArgumentException for null. If no focus has been chosen yet, one is derived
     * from the current scroll position first, so that registering the focused element can start
     * its dwell right away.
     */
    public synchronized void registerDisplayedElement(CollectionElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Cannot register null element.");
        }

        if (_focusElement == null) {
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        Object content = element.getContentElement();
        if (content instanceof Article) {
            Article article = (Article) content;
            // Only a previewable article that is unentitled at both the collection and the article
            // level becomes dwellable; a HashSet add returns false for a duplicate, so registering
            // the same element twice does not restart its dwell.
            if (!element.getCollection().isEntitled() &&
                    !article.isEntitled() &&
                    article.canPreview() &&
                    _dwellableElements.add(element)) {
                DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", article.getId());
                if (_focusElement == element) {
                    restartDwell();
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException for null. Removing the focused element stops its dwell, but
     * _focusElement stays set until the next focus change.
     */
    public synchronized void unregisterDisplayedElement(CollectionElement element) {
        if (element == null) {
            throw new IllegalArgumentException("Cannot unregister null element.");
        }

        if (_dwellableElements.remove(element)) {
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", element.getContentElement().getId());
            if (_focusElement == element) {
                stopDwell();
            }
        }
    }

    /**
     * Runs on the background executor. It takes a pending request under the monitor, then waits on
     * the latch outside the lock, so that stopDwell and the signal handlers can run during the
     * wait.
     */
    private final Runnable _dwellRunnable = new Runnable() {
        @Override
        public void run() {
            // First, check if we have an active dwell request and latch below.
            CountDownLatch latch = null;
            synchronized (MeteringDwellManager.this) {
                // If the request was already consumed or cleared, latch stays null and this run
                // does nothing.
                if (_dwellRequested.getAndSet(false)) {
                    latch = _dwellLatch;

                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = _focusElement.getContentElement();
                }
            }

            // If we are a dwable content element with an active dwell request, run the timer.
            if (latch != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");

                try {
                    // Returns when stopDwell counts the latch down or after _dwellTime seconds,
                    // whichever comes first.
                    latch.await(_dwellTime, TimeUnit.SECONDS);
                }
                catch (InterruptedException ex) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                // Check to see if the dwell completed.
                if (latch.getCount() == 0) {
                    // A count of zero means the latch was released before the timeout, so only the
                    // elapsed preview time of the content cached at the start is tracked, and the
                    // article is not registered as viewed.
                    if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article) {
                        Article article = (Article) _analyticsCachedContent;
                        if (article.canPreview()) {
                            // For example, a dwell released after 7500 ms is tracked as 7.5
                            // seconds.
                            long dwellCompleteTimeDelta = System.currentTimeMillis() - _analyticsDwellTimestamp;
                            double milliseconds = (double) dwellCompleteTimeDelta;
                            double seconds = milliseconds / 1000.0;
                            _articleEvents.trackPreview(_analyticsCachedContent, seconds);
                        }
                    }

                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                }
                else {
                    // Re-check the state of the offending article because there's a chance that the scroll position has changed.
                    Article offendingArticle = null;
                    // The timeout ran out, so the current focus is read again under the monitor,
                    // because scrolling during the wait may have moved focus or unregistered the
                    // element.
                    synchronized (MeteringDwellManager.this) {
                        ContentElement<?> content = _focusElement != null ? _focusElement.getContentElement() : null;
                        if (_dwellableElements.contains(_focusElement) && content instanceof Article) {
                            offendingArticle = (Article) content;
                        }
                    }

                    if (offendingArticle != null && offendingArticle.canPreview()) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", offendingArticle.getId());
                        // A full dwell counts the article as viewed for metering and tracks the
                        // whole configured dwell time as its preview length.
                        _entitlementService.registerArticleViewed(offendingArticle);

                        _articleEvents.trackPreview(offendingArticle, (double) _dwellTime);
                    }
                }
            }
        }
    };

    /**
     * Reacts only to "scrollPosition" changes, and re-focuses only when the focus index changes or
     * the viewable-elements object is a different instance (compared by reference), so repeated
     * events for the same position do not restart the dwell.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
                    if ("scrollPosition".equals(change.getPropertyName())) {
                        CollectionScrollPosition oldPosition = (CollectionScrollPosition) change.getOldValue();
                        _scrollPosition = (CollectionScrollPosition) change.getNewValue();

                        if (oldPosition.getFocusIndex() != _scrollPosition.getFocusIndex() ||
                                oldPosition.getViewableElements() != _scrollPosition.getViewableElements()) {
                            updateFocusIndex(_scrollPosition.getFocusIndex());
                        }
                    }
                }
            };

    /**
     * Attached only to the focused element of a non-smooth-scrolling article. It restarts the
     * dwell when that element's position first becomes an ArticleScrollPosition or when its page
     * focus index changes.
     */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
                @Override
                public void onDispatch(List<PropertyChange<CollectionElement>> data) {
                    for (PropertyChange<CollectionElement> change : data) {
                        if ("scrollPosition".equals(change.getPropertyName())) {
                            ScrollPosition oldC = (ScrollPosition) change.getOldValue();
                            ScrollPosition newC = (ScrollPosition) change.getNewValue();
                            if (newC instanceof ArticleScrollPosition) {
                                if (!(oldC instanceof ArticleScrollPosition) ||
                                        (((ArticleScrollPosition) oldC).getFocusIndex() !=
                                         ((ArticleScrollPosition) newC).getFocusIndex())) {
                                    restartDwell();
                                }
                            }
                        }
                    }
                }
            };

    /**
     * Configuration changes are ignored, so rotating the screen does not stop the dwell. When the
     * activity is finishing, every handler this object added is detached as well.
     */
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            Activity activity = _context.getActivity();
            if (!activity.isChangingConfigurations()) {
                _isFragmentStopped = true;

                stopDwell();

                if (activity.isFinishing()) {
                    _context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
                    _context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                    if (_focusElement != null) {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };

    /**
     * Clears the stopped flag before calling restartDwell, because restartDwell will not queue a
     * dwell while the flag is set.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (!_context.getActivity().isChangingConfigurations()) {
                _isFragmentStopped = false;

                restartDwell();
            }
        }
    };
}
