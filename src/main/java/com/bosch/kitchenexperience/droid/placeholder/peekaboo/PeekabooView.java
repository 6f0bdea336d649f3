/*
 * Draws one translucent debug tile describing the download and lifecycle status of a tracked view
 * controller, or a snapshot of that controller's view. getColor picks the background from the
 * PeekabooInfo download flag and operation state. setOperation subscribes a progress handler that
 * stores the percentage and requests a redraw. onMeasure records the tile size, which onDraw uses
 * as the target rectangle for snapshots.
 */
package com.bosch.kitchenexperience.droid.placeholder.peekaboo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewController;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationProgress;
import com.bosch.kitchenexperience.droid.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener {

    /**
     * Every colour uses alpha 128, so the tile is half transparent over whatever lies beneath;
     * DEFAULT is half-transparent black.
     */
    public final static int DEFAULT = Color.argb(128, 0, 0, 0);
    public final static int GREEN = Color.argb(128, 0, 255, 0);
    public final static int BLUE = Color.argb(128, 0, 0, 255);
    public final static int RED = Color.argb(128, 255, 0, 0);
    public final static int YELLOW = Color.argb(128, 255, 255, 0);

    private PeekabooInfo _info;
    private String _header;

    /**
     * These hold the raw sizes from the last measure specs and define the rectangle a snapshot is
     * scaled into.
     */
    private int _width;
    private int _height;

    /**
     * Stored as a whole percentage, so a progress fraction of 0.456 is rounded to 46.
     */
    private int _downloadProgress;

    private Operation<OperationProgress> _operation;

    /**
     * The handler is created once so that setOperation removes from the old signal the very
     * instance it added.
     */
    private Signal.Handler<Operation<OperationProgress>> _progressChangeHandler;

    private Paint _whiteTextPaint;

    private Rect _previewBitmapRect;

    private Dimension _maxDimension;

    /**
     * When true, onDraw paints a snapshot of the controller's view instead of the status text.
     */
    private boolean bShowContent;

    public PeekabooView(Context context) {
        super(context);
        _whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _whiteTextPaint.setColor(Color.WHITE);
        _whiteTextPaint.setTextSize(24);
        _previewBitmapRect = new Rect();
        _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
            @Override
            public void onDispatch(Operation<OperationProgress> operation) {
                OperationProgress progress = operation != null ? operation.getProgress() : null;
                // A null operation or a null progress resets the value to 0. postInvalidate is
                // used so the redraw request works even when the signal fires off the UI thread.
                _downloadProgress = progress != null ? (int) Math.round(progress.getProgressPercent() * 100) : 0;
                postInvalidate();
            }
        };
    }

    public void setMaxSize(Dimension maxDimension) {
        _maxDimension = maxDimension;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textY = 0;
        String str;
        if (_info != null && _info.viewController != null) {
            if (bShowContent) {
                // The snapshot is rendered at the maximum size and then scaled into the tile by
                // drawBitmap, because the source rectangle is null and the destination is
                // _previewBitmapRect.
                Bitmap bmp = loadBitmapFromView(_info.viewController.getView(), _width, _height);
                canvas.drawBitmap(bmp, null, _previewBitmapRect, null);
            } else {
                int color = getColor(_info);
                if (_info.viewController instanceof ArticleViewController) {
                    ArticleViewController articleViewController = (ArticleViewController) _info.viewController;
                    // The cast assumes that an ArticleViewController's content element is always
                    // an Article.
                    Article article = (Article) articleViewController.getCollectionElement().getContentElement();
                    int index = articleViewController.getCollectionElement().getIndex();
                    boolean isLegacy = article.isLegacyFolioFormat();
                    String storageId = article.getLocalStorageId();
                    int numTiles = article.getTiles() != null ? article.getTiles().size() : 0;

                    canvas.drawColor(color);

                    str = _header;
                    // Each line moves the baseline down 30 pixels, so the first line sits at y=30,
                    // and with text size 24 there is about a 6-pixel gap between lines.
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    str = "isLegacy: " + (isLegacy ? "1" : "0");
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    // Only the first 8 characters of the storage id are shown, to keep the line
                    // within the tile.
                    str = "storageID: " + (storageId != null ? storageId.substring(0, 8) : "N/A");
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    str = "index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize);
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    str = "numTiles: " + Integer.toString(numTiles);
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    str = "lifecycleState: " + (_info.state != null ? _info.state.toString() : "N/A");
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    str = "accessState: " + article.getAccessState();
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    // A green tile reports 100 whatever progress was last dispatched, since green
                    // already means the download is done.
                    str = "DL_Progress: " + Integer.toString(color == GREEN ? 100 : _downloadProgress);
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    // Without an operation the state falls back to the downloaded flag; otherwise
                    // the operation's own state is printed.
                    if (_info.operation == null) {
                        str = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
                    } else {
                        str = "DL_State: " + _info.operation.getState().toString();
                    }
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);

                    // The duration line appears only for a green tile, and a duration of 0 is read
                    // as not recorded.
                    if (color == GREEN) {
                        if (_info.downloadDuration == 0) {
                            str = "DL_Dur: N/A";
                        } else {
                            str = "DL_Dur: " + Long.toString(_info.downloadDuration);
                        }
                        textY += 30;
                        canvas.drawText(str, 10, textY, _whiteTextPaint);
                    }
                } else {
                    // Controllers other than article controllers get a shorter text block of
                    // header, download state and, when green, duration.
                    canvas.drawColor(color);
                    str = _header;
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);
                    if (_info.operation == null) {
                        str = "DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN");
                    } else {
                        str = "DL_State: " + _info.operation.getState().toString();
                    }
                    textY += 30;
                    canvas.drawText(str, 10, textY, _whiteTextPaint);
                    if (color == GREEN) {
                        if (_info.downloadDuration == 0) {
                            str = "DL_Dur: N/A";
                        } else {
                            str = "DL_Dur: " + Long.toString(_info.downloadDuration);
                        }
                        textY += 30;
                        canvas.drawText(str, 10, textY, _whiteTextPaint);
                    }
                }
            }
        } else {
            // With no info or no controller the tile shows only its header on the DEFAULT
            // background.
            canvas.drawColor(DEFAULT);
            str = _header;
            textY += 30;
            canvas.drawText(str, 10, textY, _whiteTextPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are stored as given; under the controller's EXACTLY specs they equal the
        // tile size, for example 198 by 200.
        _width = MeasureSpec.getSize(widthMeasureSpec);
        _height = MeasureSpec.getSize(heightMeasureSpec);
        _previewBitmapRect.set(0, 0, _width, _height);
    }


    private Bitmap loadBitmapFromView(View v, int width, int height) {

        // The bitmap takes its size from _maxDimension rather than from the width and height
        // parameters, so setMaxSize must be called before a snapshot is drawn. RGB_565 stores 2
        // bytes per pixel and has no alpha.
        Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // The tile supplies no gesture listener.
        return null;
    }

    public void setOperation(Operation<OperationProgress> operation) {
        // Passing the operation already held does nothing. Otherwise the handler moves from the
        // old progress signal to the new one.
        if (_operation != operation) {

            if (_operation != null) {
                _operation.getProgressSignal().remove(_progressChangeHandler);
            }

            _operation = operation;

            if (_operation != null) {
                _operation.getProgressSignal().add(_progressChangeHandler);
            }

            // Dispatching at once brings the shown progress in line with the new operation right
            // away, and a null operation resets it to 0.
            _progressChangeHandler.onDispatch(_operation);
        }
    }

    private int getColor(PeekabooInfo info) {
        // A true downloaded flag fixes the colour at GREEN and the operation is not consulted.
        // Otherwise the operation state picks BLUE, GREEN, RED or YELLOW, and any state not listed
        // keeps DEFAULT.
        int color = (info.downloaded ? GREEN : DEFAULT);
        if (!info.downloaded && info.operation != null) {
            switch (info.operation.getState()) {
                case INITIALIZED:
                case ACTIVE:
                    color = BLUE;
                    break;
                case COMPLETED:
                    color = GREEN;
                    break;
                case FAILED:
                case CANCELLED:
                    color = RED;
                    break;
                case PAUSED:
                    color = YELLOW;
                    break;
            }
        }
        return color;
    }
}
