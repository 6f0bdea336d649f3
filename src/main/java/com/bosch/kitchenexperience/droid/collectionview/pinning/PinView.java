/*
 * Draws one of three pin icons for a bound collection and keeps it current from three sources: the
 * pin manager's operation-added signal, the collection's changed signal, and the progress, state
 * and removal signals of the current pin operation. All three lead to updateState on the UI
 * thread, which rereads the state and percent from the PinManager, swaps the followed operation
 * and invalidates the view. Handlers are added on attach, or on bind while attached, and removed
 * on detach. postConstruct must supply the PinManager, ThreadUtils and CollectionEvents before a
 * bound view is tapped, because onClick uses them without checks.
 */
package com.bosch.kitchenexperience.droid.collectionview.pinning;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * The HUD's pin button. It shows whether the collection in focus is kept offline (a ring with a
 * download arrow when not pinned, the download progress while pinning, a filled circle once
 * pinned). A tap pins the collection, or, when it is already pinned or pinning, opens the dialog
 * to unpin or retry.
 */
public class PinView extends View implements View.OnClickListener {

    /**
     * Preferred side length in dp; at density 2 this is 96 px.
     */
    private static final float DEFAULT_SIZE_DIP = 48f;
    private static final float STROKE_WIDTH_DIP = 2f;
    /**
     * The radius as a fraction of the smaller inner side; the diameter is then 0.9 of that side,
     * leaving 0.05 on each edge.
     */
    private static final float ICON_SIZE_FRACTION = 0.45f;
    /**
     * Alpha out of 255 for the faint ring behind the progress arc; a paused arc uses twice this
     * value, 192.
     */
    private static final int PAUSED_ALPHA = 96;

    private PinManager _pinManager = null;
    private ThreadUtils _threadUtils = null;
    private CollectionEvents _collectionEvents = null;

    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    private Operation<OperationProgress> _operation = null;

    private PinProgressState _progressState = PinProgressState.NONE;
    private float _downloadPercent = 0f;

    private final Paint _strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _circleBounds = new RectF();
    private final Path _iconPath = new Path();

    /**
     * A single instance that all the signal handlers pass to runOnUiThread.
     */
    private final Runnable _updateStateRunnable = new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _operationChangedHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    // Any progress, state change or removal of the followed operation rereads the
                    // whole state instead of using the dispatched argument.
                    _threadUtils.runOnUiThread(_updateStateRunnable);
                }
            };

    /**
     * The bound collection's changes, its pin state among them: an unpin runs no pin operation,
     * so only the collection tells of it. May be dispatched off the UI thread.
     */
    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler =
            new Signal.Handler<List<PropertyChange<Collection>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Collection>> changes) {
                    _threadUtils.runOnUiThread(_updateStateRunnable);
                }
            };

    /**
     * May be dispatched off the UI thread.
     */
    private final Signal.Handler<FilteredCollection> _operationAddedHandler = new Signal.Handler<FilteredCollection>() {
        @Override
        public void onDispatch(final FilteredCollection collection) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check runs on the UI thread when the runnable executes, so a rebind in
                    // the meantime is respected; the comparison is by reference.
                    if (collection == _collection) {
                        updateState();
                    }
                }
            });
        }
    };

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke width scales with density: 2 dp is 6 px at density 3.
        float density = context.getResources().getDisplayMetrics().density;
        _strokePaint.setStyle(Paint.Style.STROKE);
        _strokePaint.setStrokeWidth(STROKE_WIDTH_DIP * density);
        _strokePaint.setStrokeCap(Paint.Cap.ROUND);
        _fillPaint.setStyle(Paint.Style.FILL);
        // White until postConstruct finds a font color in the style.
        setIconColor(Color.WHITE);
        setOnClickListener(this);
    }

    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents,
                              ChromeStyleDescriptor styleDescriptor) {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;
        if (styleDescriptor != null && styleDescriptor.fontColor != null) {
            setIconColor(styleDescriptor.fontColor);
        }
        // If the view was attached before postConstruct, onAttachedToWindow skipped registration
        // for lack of a PinManager, so it is done here.
        if (isAttachedToWindow()) {
            _pinManager.getOperationAddedSignal().add(_operationAddedHandler);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_collection != null) {
            // A collection bound while detached is registered only now.
            _collection.getChangedSignal().add(_collectionChangedHandler);
        }
        if (_pinManager != null) {
            _pinManager.getOperationAddedSignal().add(_operationAddedHandler);
            // Picks up whatever changed while detached, since no signals reached the view then.
            updateState();
        }
    }

    /**
     * The pin manager outlives the activity, so the view stops listening while detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (_pinManager != null) {
            _pinManager.getOperationAddedSignal().remove(_operationAddedHandler);
        }
        if (_collection != null) {
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        // Also removes the handlers from the followed operation; the next attach finds the
        // operation again through updateState.
        setOperation(null);
    }

    /**
     * Binds the view to a collection; null for both detaches it.
     */
    public void setCollection(CollectionElement collectionElement, FilteredCollection collection) {
        _collectionElement = collectionElement;
        if (_collection != null) {
            // Unregisters from the old collection whether or not the view is attached; the new
            // collection is registered only while attached, or later by onAttachedToWindow.
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        _collection = collection;
        if (_collection != null && isAttachedToWindow()) {
            _collection.getChangedSignal().add(_collectionChangedHandler);
        }
        updateState();
    }

    @Override
    public void onClick(View view) {
        if (_collection == null || _collectionElement == null) {
            return;
        }
        // The state is read fresh from the manager, not from _progressState. Only NONE starts a
        // pin; any other state, complete included, opens the dialog.
        if (_pinManager.getProgressState(_collection) == PinProgressState.NONE) {
            DpsLog.d(DpsLogCategory.PINNING, "PinView: pinning %s", _collection.getEntityId());
            _pinManager.pinCollection(_collectionElement, _collection, false);
            _collectionEvents.trackDownloadStart(_collection);
            // Redraws at once instead of waiting for the operation-added signal.
            updateState();
        } else {
            PinCollectionDialogFragment.showDialog(getActivity(), _collectionElement, _collection);
        }
    }

    /**
     * Reads the state and progress of the bound collection and follows its pin operation.
     */
    private void updateState() {
        Operation<OperationProgress> operation = null;
        if (_collection != null && _pinManager != null) {
            _progressState = _pinManager.getProgressState(_collection);
            _downloadPercent = (float) _pinManager.getDownloadPercent(_collection);
            operation = _pinManager.getPinOperation(_collection);
        } else {
            _progressState = PinProgressState.NONE;
            _downloadPercent = 0f;
        }
        // While detached, no operation is followed, so its signals hold no handler of this view.
        setOperation(isAttachedToWindow() ? operation : null);
        invalidate();
    }

    private void setOperation(Operation<OperationProgress> operation) {
        // Compared by reference; an unchanged operation keeps its handlers, so repeated
        // updateState calls add them only when the operation changes.
        if (operation == _operation) {
            return;
        }
        if (_operation != null) {
            _operation.getProgressSignal().remove(_operationChangedHandler);
            _operation.getStateChangeSignal().remove(_operationChangedHandler);
            _operation.getRemovedSignal().remove(_operationChangedHandler);
        }
        _operation = operation;
        if (_operation != null) {
            _operation.getProgressSignal().add(_operationChangedHandler);
            _operation.getStateChangeSignal().add(_operationChangedHandler);
            _operation.getRemovedSignal().add(_operationChangedHandler);
        }
    }

    private void setIconColor(int color) {
        _strokePaint.setColor(color);
        _fillPaint.setColor(color);
        invalidate();
    }

    private Activity getActivity() {
        Context context = getContext();
        // Unwraps base contexts until an Activity appears, and returns null if the chain ends
        // without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps an exact spec, caps the size at an at-most limit, and uses the size as
        // is when the spec is unspecified.
        int size = Math.round(DEFAULT_SIZE_DIP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 96 x 96 view without padding gives radius 43.2 and center (48, 48).
        float radius = Math.min(width, height) * ICON_SIZE_FRACTION;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        _circleBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Saved so the alpha changes below can be undone; setColor also resets the alpha to that
        // of the saved color.
        int color = _strokePaint.getColor();
        switch (_progressState) {
            case DOWNLOAD_COMPLETE:
                canvas.drawCircle(centerX, centerY, radius, _fillPaint);
                break;
            case DOWNLOAD_ACTIVE:
            case DOWNLOAD_PAUSED:
                // Active and paused states both draw a faint full ring first and then the arc over
                // it.
                _strokePaint.setAlpha(PAUSED_ALPHA);
                canvas.drawCircle(centerX, centerY, radius, _strokePaint);
                _strokePaint.setColor(color);
                if (_progressState == PinProgressState.DOWNLOAD_PAUSED) {
                    // A paused arc is drawn at alpha 192; an active arc uses the color's own
                    // alpha, which setColor has just restored.
                    _strokePaint.setAlpha(PAUSED_ALPHA * 2);
                }
                // Starts at -90 degrees, the top, and sweeps clockwise by 360 times the percent
                // value, so 0.25 draws the upper-right quarter.
                canvas.drawArc(_circleBounds, -90, 360f * _downloadPercent, false, _strokePaint);
                // Restores the saved color and alpha so the next draw starts from them, whatever
                // the state.
                _strokePaint.setColor(color);
                break;
            default:
                // NONE and any other state draw the outline ring with a download arrow.
                canvas.drawCircle(centerX, centerY, radius, _strokePaint);
                // A download arrow: a stem and a head.
                float arrow = radius * 0.5f;
                // With radius 43.2 the arrow's half-length is 21.6: the stem runs from 21.6 above
                // to 21.6 below the center, and the head's ends sit 12.96 to each side and 8.64
                // below the center.
                _iconPath.reset();
                _iconPath.moveTo(centerX, centerY - arrow);
                _iconPath.lineTo(centerX, centerY + arrow);
                _iconPath.moveTo(centerX - arrow * 0.6f, centerY + arrow * 0.4f);
                _iconPath.lineTo(centerX, centerY + arrow);
                _iconPath.lineTo(centerX + arrow * 0.6f, centerY + arrow * 0.4f);
                canvas.drawPath(_iconPath, _strokePaint);
                break;
        }
    }
}
