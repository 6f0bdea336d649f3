package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A wrapper around the {@link ProgressBar} view which also directly binds to an
 * {@link Operation} to monitor and display the current progress.
 */
public class OperationProgressBar extends ProgressBar {

    private Operation<OperationProgress> _operation;
    /**
     * True while a UI-thread update is pending, so a burst of signals posts only one runnable.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    @Inject ThreadUtils _threadUtils;

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before reading, so a signal arriving mid-update posts another
            // runnable and is not lost.
            if (_needsProgressUpdate.getAndSet(false) == true) {
                // Reads the field once, because setOperation may replace it on another thread
                // during this run.
                Operation<OperationProgress> operation = _operation;

                if (operation == null || operation.isDone()) {
                    setVisibility(View.INVISIBLE);
                    return;
                }

                OperationProgress op = operation.getProgress();

                // if the operation does not have a current position to report, then clear the
                // progress (considering it starting)
                final int progress;
                if (op == null) {
                    progress = 0;
                } else {
                    // The percent is a fraction: 0.456 becomes 46. Anything below 0.005 rounds to
                    // 0 and shows as indeterminate.
                    progress = (int)Math.round(op.getProgressPercent() * 100);
                }

                // if we are at 0% then it is indeterminate
                setIndeterminate(progress == 0);

                // if we are at 100% then it is not visible; otherwise it must be visible
                setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);

                // always re-set the progress just to ensure a redraw
                setProgress(progress);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler =
        new Signal.Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> operation) {
                if (!_needsProgressUpdate.getAndSet(true)) {
                    // Only the handler that flips the flag from false to true posts.
                    _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
                }
            }
        };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler =
        new Signal.Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> operation) {
                // Only reaching done matters here, and the pending update then hides the bar.
                if (operation.isDone() && !_needsProgressUpdate.getAndSet(true)) {
                    _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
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
    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inject the dependencies:
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Set the specified operation which should have it progress tracked.
     *
     * @param operation The {@link Operation} to track. Can be null.
     */
    public synchronized void setOperation(Operation<OperationProgress> operation) {
        // Detaches from the old operation so it can no longer post updates to this view.
        if (_operation != null) {
            // removing from the old operation
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        // The update that follows is also triggered when the operation is null, and it then hides
        // the bar.
        if (_operation != null) {
            // adding to the new operation
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
        }

        // always ensure we validate progress state
        _progressChangeHandler.onDispatch(_operation);
    }
}
