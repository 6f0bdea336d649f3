package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeView;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.operation.OperationProgressHandler;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A wrapper around the {@link ProgressWheel} view which also directly binds to an
 * {@code Operation} to monitor and display the current progress.
 */
public class OperationProgressWheel extends ProgressWheel implements ChromeView {

    private Operation<OperationProgress> _operation;
    /**
     * Set by setOperation. The first progress value after that goes through setImmediateProgress,
     * and later ones through setProgress.
     */
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);

    @Inject ThreadUtils _threadUtils;

    private final OperationProgressHandler _progressChangeHandler =
        new OperationProgressHandler() {
            @Override
            protected Operation<OperationProgress> getOperation() {
                // Read on every call, so the handler always follows the operation most recently
                // set.
                return _operation;
            }

            @Override
            protected void setProgress(float progress) {
                // NOTE: until we can find a better way to deal with the thread synchronization
                // issue I am going to force immediate redraw on the first draw after every
                // operation. This should smooth out the progress bar in most cases.
                if (_needsImmediateProgressUpdate.getAndSet(false)) {
                    setImmediateProgress(progress);
                } else {
                    // Qualified so it reaches the view's setProgress rather than recursing into
                    // this override.
                    OperationProgressWheel.this.setProgress(progress);
                }
            }

            @Override
            protected void postRunnable(Runnable updateProgressRunnable) {
                // Progress updates are applied on the UI thread.
                _threadUtils.postOnUiThread(updateProgressRunnable, 0, false);
            }

            @Override
            protected boolean isDeterminate() {
                return OperationProgressWheel.this.isDeterminate();
            }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler =
        new Signal.Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> operation) {
                // Only reaching done forces an update. Other state changes are ignored.
                if (operation.isDone()) {
                    // forces an immediate progress update
                    _progressChangeHandler.setNeedsProgressUpdate();
                }
            }
    };

    /**
     * Constructor which matches the Context and AttributeSet parameters for view
     * instantiation by the Android code.
     *
     * @param context The current Context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inject the dependencies:
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Set the specified operation which should have its progress tracked.
     *
     * @param operation The {@link Operation} to track. Can be null.
     */
    public synchronized void setOperation(Operation<OperationProgress> operation) {
        if (_operation != null) {
            // removing from the old operation
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        // Unlike the bar, a null operation triggers no update, so the wheel keeps its last drawn
        // state.
        if (_operation != null) {
            // adding to the new operation
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);

            // Ensure we set _progressChangeHandler to try an immediate update and then
            // ensure that is forced to happen.
            _needsImmediateProgressUpdate.set(true);
            // The immediate flag must be set before the update is requested, so that update picks
            // it up.
            _progressChangeHandler.setNeedsProgressUpdate();
        }
    }

    /**
     * Sets up a "custom style" by applying the provided style to the underlying widget.
     * {@inheritDoc}
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        // A null style leaves the widget unchanged. Each field is applied only when non-null, so a
        // partial style keeps the other settings.
        if (ccsd == null) {
            return;
        }
        // For the progress wheel the primary color is the colored top portion
        if (ccsd.primaryColor != null) {
            super.setBarColor(ccsd.primaryColor);
        }
        // For the progress wheel the secondary color is the rim (background) color
        if (ccsd.secondaryColor != null) {
            super.setRimColor(ccsd.secondaryColor);
        }
        // For the progress wheel the primary opacity is used as a "general" opacity
        if (ccsd.primaryOpacity != null) {
            super.setAlpha(ccsd.primaryOpacity);
        }
    }
}
