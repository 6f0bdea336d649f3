/*
 * Renders one page of a PDF asset into a reference-counted bitmap on a background thread, in one
 * of three geometry modes: overlay, sub-page region, or full page clipped to the viewport. Setters
 * store the viewport, scaling factors, window size, justification and scaling behavior. render
 * copies the lock-guarded part of that state under this object's monitor, then computes a source
 * rect and a draw rect and packs them into a PdfPageBitmapRequest. The request goes to a
 * synchronous MuPDF path or an asynchronous Tetra path, chosen by PdfUtils.enableMuPDF. The
 * PdfDocument is created lazily and reused until unload releases it, and engine status codes
 * become exceptions or a bitmap tagged with the geometry used.
 */
package com.bosch.kitchenexperience.droid.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.HorizontalJustification;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.ScalingBehavior;
import com.bosch.kitchenexperience.droid.articlemodel.VerticalJustification;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.BitmapFactory;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;
import com.bosch.kitchenexperience.droid.image.RefCountedPdfBitmap;
import com.bosch.kitchenexperience.droid.pdf.PdfDocument;
import com.bosch.kitchenexperience.droid.pdf.PdfManager;
import com.bosch.kitchenexperience.droid.pdf.PdfPageBitmapRequest;
import com.bosch.kitchenexperience.droid.pdf.PdfPageBitmapResponse;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.PdfUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.PrioritizedTaskScheduler;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Only the viewport, the two scaling factors, the window size and the previous viewport are read
 * and written under synchronized(this); justification, scaling behavior, the overlay flag and the
 * declared size are set without the lock.
 */
public class PdfAssetRenderer extends AbstractRenderer {
    
    /**
     * Becomes true only when setScalingBehavior is called, and nothing resets it; render checks it
     * before the sub-page region, so overlay geometry wins when both apply.
     */
    private boolean _isOverlay = false;
    /**
     * Assigned only in the constructor; it decides whether setViewport accepts a viewport and
     * whether setScalingFactor caps the anchor level.
     */
    private boolean _isViewportScalable = false;
    /**
     * Multiplies the asset's declared size to get pixels, e.g. width 400 at factor 2.5 gives 1000
     * px.
     */
    private float _scalingFactor = 1.0f;
    private float _anchorScalingFactor = 1.0f;
    /**
     * Viewport of the previous render, empty until the first one; it lets render detect a changed
     * viewport on a non-scalable renderer.
     */
    private Rect _prevViewportRect = new Rect();
    /**
     * Updated in place by setViewport; an empty rect means no viewport has been set.
     */
    private final Rect _viewportRect = new Rect();
    private Dimension _contentDeclaredSize = null;
    private Dimension _windowSize = null;
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;
    /**
     * Stays null until setScalingBehavior is called and is passed to the engine as is.
     */
    private ScalingBehavior _scalingBehavior = null;
    /**
     * Non-null only while a Tetra request is in flight; unload detaches whatever sink is current.
     */
    private PdfDocumentAdviseSink _sink = null;
    /**
     * Created on the first render and kept open across renders; unload releases it and sets it
     * back to null.
     */
    private PdfDocument _pdfDoc = null;
    private final PdfAsset _asset;
    /**
     * Region of the page in unscaled coordinates, or null for a whole page; render multiplies it
     * by the scaling factor.
     */
    private final Rect _subPageRegion;
    /**
     * Upper bound for the anchor scaling factor of renderers that are neither viewport-scalable
     * nor sub-page, computed once from the asset.
     */
    private final float _maxAnchorScalingFactor;
    
    private PdfManager _pdfManager;
    
    ThreadUtils _threadUtils;
    BitmapFactory _bitmapFactory;
    final FileUtils _fileUtils;
    

    public PdfAssetRenderer(PdfAsset asset, PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
            PdfManager pdfManager, boolean isViewportScalable, Rect subPageRegion, ThreadUtils threadUtils, BitmapFactory bitmapFactory,
            FileUtils fileUtils) {
        super(scheduler);
        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _subPageRegion = subPageRegion;
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }
    
    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException {

        // Rendering blocks: the Tetra path can wait up to 15 seconds for the engine.
        if (_threadUtils.isMainThread()) {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        Rect viewportRect, scaledSrcRect, scaledDrawRect;
        float scalingFactor, anchorScalingFactor;
        Dimension windowSize = null;

        // Acquire the lock and copy the viewportRect and scaling factors atomically
        // for use in this single rendering.
        synchronized (this) {

            // A viewport scalable renderer cannot render before its viewport is set
            if (_isViewportScalable && _viewportRect.isEmpty()) {
                throw new CancellationException("render is canceled due to ViewportView's viewport is not set.");
            }

            // A copy, so a setViewport call during this render cannot change its geometry; the
            // same copy is later attached to the returned bitmap.
            viewportRect = new Rect(_viewportRect);
            scalingFactor = _scalingFactor;
            anchorScalingFactor = _anchorScalingFactor;
            if (_windowSize != null) {
                windowSize = new Dimension(_windowSize.width, _windowSize.height);
            }

            // A non-scalable renderer must keep rendering with the same viewport
            if (!_prevViewportRect.isEmpty() && !_prevViewportRect.equals(viewportRect) && !_isViewportScalable) {
                throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
            }
            // Recorded only after the check, so the first render always passes it.
            _prevViewportRect.set(viewportRect);
        }

        String pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
        // The asset's page index is reduced by one and clamped at zero, e.g. 3 becomes 2, and 0 or
        // a negative value becomes 0.
        int pageIndex = Math.max(_asset.pageIndex - 1, 0);
        scaledDrawRect = new Rect(); // the rectangle within bitmap (persisted) to draw to screen
        if (_isOverlay) {
            // In overlay mode PdfUtils computes the source rect already clipped to the viewport,
            // and the draw rect is the same rect.
            scaledSrcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(windowSize, _asset.size,
                    viewportRect,  _scalingBehavior, scalingFactor, _verticalJustification, _horizontalJustification);
            scaledDrawRect.set(scaledSrcRect);
        } else if (_subPageRegion != null) {
            int subPageRegionWidth, subPageRegionHeight, scaledTop, scaledLeft, scaledBottom, scaledRight;
            // Example: region (10,20,110,220) at factor 2 gives source (20,40,220,440) and a
            // 200x400 window.
            scaledTop = Math.round(_subPageRegion.top * scalingFactor);
            scaledBottom = Math.round(_subPageRegion.bottom * scalingFactor);
            scaledLeft = Math.round(_subPageRegion.left * scalingFactor);
            scaledRight = Math.round(_subPageRegion.right * scalingFactor);
            scaledSrcRect = new Rect(scaledLeft, scaledTop, scaledRight, scaledBottom);
            subPageRegionWidth = scaledRight - scaledLeft;
            subPageRegionHeight = scaledBottom - scaledTop;
            // The scaled region size replaces any window size set through setWindowSize for this
            // request.
            windowSize = new Dimension(subPageRegionWidth, subPageRegionHeight);

            if (!_isViewportScalable) {
                // Not scalable: the draw rect is the source rect moved to the origin, e.g.
                // (20,40,220,440) becomes (0,0,200,400).
                scaledDrawRect.set(scaledSrcRect);
                scaledDrawRect.offset(-scaledSrcRect.left, -scaledSrcRect.top);
            } else if (!viewportRect.isEmpty()) {
                // The viewport is relative to the sub-region, so it is shifted into page
                // coordinates; with the example above, viewport (0,0,100,100) becomes
                // (20,40,120,140).
                Rect subPageViewportRect = new Rect(viewportRect.left + scaledLeft, viewportRect.top + scaledTop,
                                                    viewportRect.right + scaledLeft, viewportRect.bottom + scaledTop);
                // Rect.intersect narrows scaledSrcRect in place only when the rects overlap;
                // without overlap it leaves the rect unchanged, so it is emptied here.
                if (!scaledSrcRect.intersect(subPageViewportRect)) {
                    scaledSrcRect.setEmpty();
                }
                scaledDrawRect.set(scaledSrcRect);
                // Moving back by the scaled region origin makes the draw rect bitmap-relative:
                // (20,40,120,140) becomes (0,0,100,100).
                scaledDrawRect.offset(-scaledLeft, -scaledTop);
            }
        } else {
            int widthInActualPixels, heightInActualPixels;

            // scale the pdf asset from its default size into scaled size
            widthInActualPixels = Math.round(_asset.size.width * scalingFactor);
            heightInActualPixels = Math.round(_asset.size.height * scalingFactor);
            // Example: a 768x1024 page at 1.5 gives (0,0,1152,1536); viewport (0,0,800,600) clips
            // it to (0,0,800,600), and an empty viewport keeps the whole page.
            scaledSrcRect = new Rect(0, 0, widthInActualPixels, heightInActualPixels);
            if (!viewportRect.isEmpty() && !scaledSrcRect.intersect(viewportRect)) {
                scaledSrcRect.setEmpty();
            }
            scaledDrawRect.set(scaledSrcRect);
        }

        PdfPageBitmapRequest pdfPageBitmapRequest = new PdfPageBitmapRequest();
        pdfPageBitmapRequest.filePath = pdfFilePath;
        pdfPageBitmapRequest.pageNum = pageIndex;
        pdfPageBitmapRequest.zoomLevel = scalingFactor;
        pdfPageBitmapRequest.anchorZoomLevel = anchorScalingFactor;
        pdfPageBitmapRequest.scalingBehavior = _scalingBehavior;
        pdfPageBitmapRequest.srcRect = scaledSrcRect;
        pdfPageBitmapRequest.drawRect = scaledDrawRect;
        pdfPageBitmapRequest.declaredSize = _contentDeclaredSize;
        pdfPageBitmapRequest.viewportRect = viewportRect;
        pdfPageBitmapRequest.windowSize = windowSize;
        pdfPageBitmapRequest.horizontalJustification = _horizontalJustification;
        pdfPageBitmapRequest.verticalJustification = _verticalJustification;
        pdfPageBitmapRequest.isOverlay = _isOverlay;

        // Delegate the entire pipeline to PDF engine
        PdfPageBitmapResponse pdfPageBitmapResponse;
        // A global flag picks the engine for every renderer.
        if (PdfUtils.enableMuPDF) {
            pdfPageBitmapResponse = getPageBitmapViaMuPDF(pdfPageBitmapRequest);
        } else {
            pdfPageBitmapResponse = getPageBitmapViaTetra(pdfPageBitmapRequest);
        }


        RefCountedPdfBitmap refPdfBitmap = null;
        if (pdfPageBitmapResponse != null) {
            // Status mapping: 7 becomes OutOfMemoryError, 5 and 6 become CancellationException,
            // and 0 with a bitmap succeeds. Any other status, or 0 without a bitmap, ends in
            // IllegalStateException.
            if (pdfPageBitmapResponse.status == 7) { // out of memory
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            } else if (pdfPageBitmapResponse.status == 6 || // aborted
                       pdfPageBitmapResponse.status == 5) { // timed out
                throw new CancellationException("getPageBitmap is canceled.");
            } else if (pdfPageBitmapResponse.status == 0 && pdfPageBitmapResponse.refPdfBitmap != null) {
                // Attach the viewport and scaling factor used for drawing
                if (pdfPageBitmapResponse.refPdfBitmap != null) {
                    // The returned bitmap carries the exact viewport, rects and factor of this
                    // render, so the drawing code can place it even if the renderer's state has
                    // changed since.
                    pdfPageBitmapResponse.refPdfBitmap.setViewport(viewportRect);
                    pdfPageBitmapResponse.refPdfBitmap.setSourceRect(pdfPageBitmapRequest.srcRect);
                    pdfPageBitmapResponse.refPdfBitmap.setDrawRect(pdfPageBitmapRequest.drawRect);
                    pdfPageBitmapResponse.refPdfBitmap.setScalingFactor(scalingFactor);
                    pdfPageBitmapResponse.refPdfBitmap.setCropBox(pdfPageBitmapResponse.cropBox);
                    refPdfBitmap = pdfPageBitmapResponse.refPdfBitmap;
                }
            } else {
                throw new IllegalStateException("getPageBitmap failed");
            }

        }
        // Logs -1 for the size when there is no bitmap, so the log call itself cannot fail on a
        // null bitmap.
        boolean bitmapIsInvalid = refPdfBitmap == null || refPdfBitmap.getBitmap() == null;
        DpsLog.v(DpsLogCategory.PDF,
                "PdfAssetRenderer.render() WxH=%dx%d, _subPageRegion:%s, scaledSrcRect:%s, _windowSize:%s, _viewportRect:%s, scaledDrawRect:%s, _asset.uri:%s",
                bitmapIsInvalid ? -1 : refPdfBitmap.getBitmap().getWidth(), bitmapIsInvalid ? -1 : refPdfBitmap.getBitmap().getHeight(), _subPageRegion, scaledSrcRect, windowSize, viewportRect, scaledDrawRect, _asset.uri);

        return refPdfBitmap;
    }

    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest pdfPageBitmapRequest) {
        if (_pdfDoc == null) {
            // Reuses an existing document, so the path is only used the first time or after
            // unload.
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageBitmapRequest.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // Create a DocumentAdviseSink to receive getPageBitmapAsync() result
        final Object responseReadySignal = new Object();
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        // The sink is attached before the request is issued, so it is in place when the engine
        // reports.
        _pdfDoc.attachSink(_sink);

        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }
        
        // Request the page bitmap and wait until the sink reports a status, the wait
        // times out or the thread is interrupted
        long startTime = System.currentTimeMillis();
        // Issued outside the synchronized block. If the callback arrives before the wait starts,
        // _status is no longer -1 and the loop is skipped, so the notify is not lost.
        _pdfDoc.getPageBitmapAsync(pdfPageBitmapRequest);
        synchronized (responseReadySignal) {

            final long GET_PAGE_BITMAP_WAIT_TIMEOUT = 15000; // wait 15s before timing out and aborting

            // Looping rechecks the status after spurious wakeups. Each wait lasts up to 15 s, but
            // the timeout below is measured from startTime.
            while (_sink._status == -1) { // pending
                try {
                    responseReadySignal.wait(GET_PAGE_BITMAP_WAIT_TIMEOUT);
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum, System.currentTimeMillis() - startTime);
                    _pdfDoc.cancelGetPageBitmap();
                    // Marks the request as aborted, which render reports as a
                    // CancellationException.
                    _sink._status = 6; // aborted
                    break;
                }
                long timeElapsed = System.currentTimeMillis() - startTime;
                // Once 15 s in total have passed, the status becomes timed out even though the
                // engine has not answered.
                if (timeElapsed >= GET_PAGE_BITMAP_WAIT_TIMEOUT) {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum, timeElapsed);
                    _sink._status = 5; // timed out
                }
                if ((_sink._status == 5) ||
                    (_sink._status == 7)) {
                    // On timeout or out of memory the document is closed and released. unload
                    // nulls _pdfDoc, so the next render creates a fresh document and the detach
                    // below is skipped.
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        if (_pdfDoc != null) {
            _pdfDoc.detachSink(_sink);
        }
        
        PdfPageBitmapResponse pdfPageBitmapResponse = new PdfPageBitmapResponse();
        pdfPageBitmapResponse.status = _sink._status;
        if (pdfPageBitmapResponse.status == 0) { // success
            // A callback for a different page is rejected with status 1, which render turns into
            // an IllegalStateException.
            if (pdfPageBitmapRequest.pageNum == _sink._pageNum) {
                pdfPageBitmapResponse.pageNum = _sink._pageNum;
                // On success with a null bitmap the response keeps status 0 and no bitmap, and
                // render then throws IllegalStateException.
                if (_sink._bitmap != null) {
                    try {
                        // The engine's bitmap is copied into a ref-counted bitmap; if the copy
                        // runs out of memory, the status becomes 7.
                        pdfPageBitmapResponse.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        pdfPageBitmapResponse.cropBox = _sink._cropBox;
                    } catch (OutOfMemoryError oom) {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        pdfPageBitmapResponse.refPdfBitmap = null;
                        pdfPageBitmapResponse.status = 7;
                    }
                }
            } else {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum, System.currentTimeMillis() - startTime);
                pdfPageBitmapResponse.status = 1;
            }
        }

        // The sink only serves this single request
        _sink = null;

        return pdfPageBitmapResponse;
    }

    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest pdfPageBitmapRequest) {
        if (_pdfDoc == null) {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(pdfPageBitmapRequest.filePath);
            if (_pdfDoc == null) {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // Links are read once and cached on the asset, before the open check below.
        if (_asset.hyperLinks == null) {
            _asset.hyperLinks = _pdfDoc.getPageLinks(pdfPageBitmapRequest.pageNum);
        }

        if (!_pdfDoc.isOpened()) {
            if (!_pdfDoc.open()) {
                DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", pdfPageBitmapRequest.filePath, pdfPageBitmapRequest.pageNum);
                throw new IllegalStateException("Failed to open PDF file.");
            }
        }

        //Delegate the entire PDF bitmap pipeline to MuPDF
        RefCountedBitmap bitmap = null;
        PdfPageBitmapResponse pdfPageBitmapResponse = new PdfPageBitmapResponse();
        try {

            // A synchronous call. The finally block releases this method's reference to the
            // returned bitmap in every outcome, including out of memory.
            bitmap = _pdfDoc.getPageBitmapSync(pdfPageBitmapRequest);
            if (bitmap != null) {
                pdfPageBitmapResponse.status = 0;
                // This path supplies no crop box, so render sets a null crop box on the bitmap.
                pdfPageBitmapResponse.refPdfBitmap = bitmap.toPdf();
                pdfPageBitmapResponse.cropBox = null;
            } else {
                pdfPageBitmapResponse.refPdfBitmap = null;
                // A null bitmap is reported as aborted, which render turns into a
                // CancellationException.
                pdfPageBitmapResponse.status = 6;
            }
        } catch (OutOfMemoryError oom) {
            DpsLog.w(DpsLogCategory.PDF,"getPageBitmap is out of memory");
            pdfPageBitmapResponse.refPdfBitmap = null;
            pdfPageBitmapResponse.status = 7;
        } finally {
            if (bitmap != null) {
                bitmap.release();
            }
        }

        return pdfPageBitmapResponse;

    }

    @Override
    public boolean isViewportScalable() {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorZoomLevel, float zoomLevel) {

        // Full-page, non-scalable renderers ignore zoomLevel and render at the capped anchor
        // level, e.g. a max of 2.0 and a request of 3.0 set both factors to 2.0. All other
        // renderers store both values as given.
        if (!_isViewportScalable && _subPageRegion == null) {
            synchronized (this) {
                // cap the anchor zoom level at the max anchor zoom level and render at that level
                _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorZoomLevel);
                _scalingFactor = _anchorScalingFactor;
            }
        } else {
            synchronized (this) {
                _anchorScalingFactor = anchorZoomLevel;
                _scalingFactor = zoomLevel;
            }
        }
    }

    @Override
    public void setViewport(Rect viewport) {

        // Only scalable renderers accept a viewport; a null or empty viewport is ignored, so the
        // previous viewport stays in effect.
        if (!_isViewportScalable) {
            throw new IllegalStateException(
                    "Only viewport scalable renderers take viewports. " +
                    "Non-viewport scalable renderers will render the entire pdf");
        } else if (viewport == null || viewport.isEmpty()) {
            return;
        }
        synchronized (this) {
            _viewportRect.set(viewport);
        }
    }

    @Override
    public Rect getViewport() {
        // Returns the field itself, not a copy.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size) {
        _contentDeclaredSize = size;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Calling this switches the renderer to overlay mode for good.
        _isOverlay = true;
        _scalingBehavior = scalingBehavior;
    }

    @Override
    public void setWindowSize(Dimension windowSize) {
        // Locked because render copies the window size under the same monitor.
        synchronized (this) {
            _windowSize = windowSize;
        }
    }
    
    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        _horizontalJustification = horizontalJustification;
    }
    
    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification) {
        _verticalJustification = verticalJustification;
    }

    @Override
    public void unload() {
        if (_pdfDoc != null) {
            // Detaches whichever sink is current (possibly null) before releasing the document;
            // clearing _pdfDoc makes the next render create a new one.
            _pdfDoc.detachSink(_sink);
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
            _pdfDoc = null;
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    public Rect getSubPageRegion() {
        return _subPageRegion;
    }

    /**
     * Receives the Tetra engine's asynchronous result. getPageBitmapViaTetra reads its public
     * fields after it wakes from the wait.
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
        /**
         * -1 means no result yet; the waiting loop spins on this value.
         */
        public int _status = -1; // pending
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal) {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox) {
            // The results are stored before notify, so a woken waiter that rechecks _status sees
            // it is no longer pending.
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;
            synchronized (_responseReadySignal) {
                _responseReadySignal.notify();
            }
        }
    }
   
    
}
