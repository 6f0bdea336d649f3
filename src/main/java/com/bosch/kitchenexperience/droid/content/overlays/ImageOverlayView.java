/*
 * Draws the asset of an image overlay in one of two modes. When asset scaling is on, sizing and
 * drawing are left to the base AssetView. Otherwise the constructor fixes the overlay and asset
 * sizes and configures the renderer. onSizeChanged tracks the view size. onDraw takes the newest
 * posted bitmap and calls updateRects to work out where the overlay and the bitmap go, then draws.
 * With a renderer whose viewport is not scalable, the area around the overlay is filled with its
 * background color, and the PDF background color stands in until a bitmap arrives.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.ImageOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.articlemodel.ScalingBehavior;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.AbstractRenderer;
import com.bosch.kitchenexperience.droid.content.AssetView;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.RefCountedPdfBitmap;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.PdfUtils;

/**
 * An {@link AssetView} that displays the image of an image overlay.
 * 
 */
public class ImageOverlayView extends AssetView implements IOverlayView
{
    /**
     * Spans (0, 0, view width, view height) and is used to position and snap the overlay. It is
     * null whenever asset scaling is on.
     */
    private final Rect _screenRect;
    /**
     * Starts at the declared asset size. updateRects overwrites it with a PDF bitmap's crop box
     * when that box is non-empty, and the new value carries into later draws.
     */
    private final Rect _cropBox;
    /**
     * Where the content sits inside _screenRect. It is recomputed on every updateRects call.
     */
    private final Rect _overlayRect;
  

    /**
     * Fixed at construction from the overlay bounds. Later size changes go only to _screenRect and
     * the renderer.
     */
    private final Dimension _overlayDimensions;
    private final Dimension _assetDimensions;
  
    private final DynamicContentContext _contentContext;
    private final ImageOverlay _overlay;
    /**
     * When true, the five geometry fields stay null and every override delegates to the base
     * class.
     */
    private final boolean _useAssetScaling;
    /**
     * Four band rects and one paint, reused on every non-scalable draw so painting allocates no
     * rects.
     */
    private final Background _background = new Background();



  

    public ImageOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, ImageOverlay overlay, Asset asset, AbstractRenderer renderer,
            LoadPriority.ContentType contentType, float anchorScale, SignalFactory signalFactory, boolean useAssetScaling)
    {
        // The base class gets a fixed extra scale of 1.0f. Java requires this call before the null
        // checks below can run.
        super(collectionContext, asset, renderer, contentType, anchorScale, 1.0f, signalFactory);
        
        if (contentContext == null)
        {
            throw new IllegalArgumentException("Context is null");
        }
        if (overlay == null)
        {
            throw new IllegalArgumentException("Overlay is null");
        }
     
        _contentContext = contentContext;
        _overlay = overlay;
        _useAssetScaling = useAssetScaling;
        // The geometry fields are final, so each branch must assign all five of them, null or not.
        if(_useAssetScaling)
        {
            _screenRect = null;
            _cropBox = null;
            _overlayRect = null;
            _overlayDimensions = null;
            _assetDimensions = null;
        }
        else
        {
            _screenRect = new Rect();
            _cropBox = new Rect();
            _overlayRect = new Rect();
     
        
            _screenRect.set(0, 0, _overlay.bounds.width(), _overlay.bounds.height());
     
            _overlayDimensions = new Dimension(_overlay.bounds.width(), _overlay.bounds.height());
            
            // For raster assets the size comes from overlay.asset and must be present. For other
            // assets it comes from _asset.size without a null check.
            if(_asset instanceof RasterAsset)
            {
                if(overlay.asset.size == null)
                {
                    throw new IllegalArgumentException("pdfAsset size is null");
                }
    
                _cropBox.set(0, 0, overlay.asset.size.width, overlay.asset.size.height);
                _assetDimensions = new Dimension(overlay.asset.size.width, overlay.asset.size.height);
            }
            else
            {
                _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
                _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
            }
    
    
           
            // The adjuster fits the asset inside the overlay. For example, an overlay of 400x300
            // with an asset of 800x400 gives min(0.5, 0.75) = 0.5. With NONE, the base class value
            // is left in place.
            if(_overlay.scalingBehavior != ScalingBehavior.NONE )
            {
                _scalingFactorAdjuster = Math.min(_overlayDimensions.width / (float) _assetDimensions.width, _overlayDimensions.height / (float) _assetDimensions.height);
            }
    
            
            // The renderer receives the same declared size and window size used here, so its
            // output matches the rects that updateRects computes.
            _renderer.setScalingBehavior(_overlay.scalingBehavior);
            _renderer.setContentDeclaredSize(_assetDimensions);
            _renderer.setWindowSize(_overlayDimensions);
            _renderer.setHorizontalJustification(overlay.horizontalJustification);
            _renderer.setVerticalJustification(overlay.verticalJustification);
    
        }
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if(_useAssetScaling)
        {
            super.onSizeChanged(w, h, oldw, oldh);
        }
        else
        {
            // Only the screen rect and the renderer window follow the new size. _overlayDimensions
            // keeps the bounds size, so the snap check in updateRects still compares bounds with
            // the asset.
            _screenRect.set(0, 0, w, h);
            _renderer.setWindowSize(new Dimension(w, h));
            DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right,
                _screenRect.bottom);

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDraw(Canvas c)
    {

        if(_useAssetScaling)
        {
            super.onDraw(c);
        }
        else
        {
          
    
            // A newly posted bitmap replaces the one being drawn. The old one is released first,
            // and clearing _postedBitmap makes the swap happen once per post.
            if (_postedBitmap != null)
            {
                if (_canvasBitmap != null)
                {
                    _canvasBitmap.release();
                    _canvasBitmap = null;
                }
    
                _canvasBitmap = _postedBitmap;
    
                _postedBitmap = null;
            }
    
    
            // In scalable mode a bitmap is drawn only if it has a non-empty draw rect, was
            // rendered at the current scaling factor, and that factor differs from the anchor
            // factor. In every other case the view gets a transparent color.
            if (_renderer.isViewportScalable())
            {
                if (_canvasBitmap == null || _canvasBitmap.getDrawRect() == null || _canvasBitmap.getDrawRect().isEmpty() || _scalingFactor == _anchorScalingFactor
                    || _canvasBitmap.getScalingFactor() != _scalingFactor)
                {
                    c.drawColor(Color.TRANSPARENT);
                }
                else
                {
                    updateRects(_canvasBitmap.getDrawRect());
    
                    // A failing drawBitmap is logged and not rethrown, so onDraw always returns
                    // normally.
                    try
                    {
                        c.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                    }
                    catch (Exception e)
                    {
                        DpsLog.e(DpsLogCategory.PDF, e);
                    }
                }
            }
            else
            {
                // With no bitmap yet, the current viewport positions the placeholder fill.
                Rect viewport = (_canvasBitmap == null) ? _currentViewport : _canvasBitmap.getDrawRect();
    
                updateRects(viewport);
    
                // The color bands are painted before the content, and only in non-scalable mode.
                paintBackgroundColor(c, _overlayRect, _overlay.backgroundColor);
    
                if(_canvasBitmap != null && _canvasBitmap.getBitmap() != null)
                {
                    c.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);                
                }
                else
                {
                    // The clip limits the fill to the bitmap destination, so only the area where
                    // content will appear shows the PDF background color.
                    c.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
                    c.drawColor(_overlay.pdfBackgroundColor);
                }
    
            }
        }
    }

    /**
     * The above and bottom bands span the whole canvas width. The left and right bands span only
     * the overlay's height, so no corner is painted twice. For example, on a 500x400 canvas with
     * an overlay at (50, 0, 450, 400), above and bottom are empty and skipped, left is (0, 0, 50,
     * 400) and right is (450, 0, 500, 400).
     */
    private void paintBackgroundColor(Canvas c, Rect overlayRect, int backgroundColor)
    {
        _background.above.set(0, 0, c.getWidth(), overlayRect.top);
        _background.bottom.set(0, overlayRect.bottom, c.getWidth(), c.getHeight());
        _background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
        _background.right.set(overlayRect.right, overlayRect.top, c.getWidth(), overlayRect.bottom);

        _background.paint.setColor(backgroundColor);

        if (!_background.above.isEmpty())
        {
            c.drawRect(_background.above, _background.paint);
        }

        if (!_background.left.isEmpty())
        {
            c.drawRect(_background.left, _background.paint);
        }

        if (!_background.right.isEmpty())
        {
            c.drawRect(_background.right, _background.paint);
        }

        if (!_background.bottom.isEmpty())
        {
            c.drawRect(_background.bottom, _background.paint);
        }
    }

    /**
     * Sets _overlayRect and the bitmap destination _canvasBitmapRect. onDraw calls it before every
     * bitmap draw or fill.
     */
    private void updateRects(Rect sourceRect)
    {
        Rect cropBoxFromPDF = null;
        // Only a PDF bitmap that actually holds pixels can supply a crop box.
        if(_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null)
        {
            cropBoxFromPDF = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
        }
        
        if(cropBoxFromPDF != null && !cropBoxFromPDF.isEmpty())
        {
            _cropBox.set(cropBoxFromPDF);
        }
       

       // PdfUtils places the crop-box-sized content in the screen using the scaling behavior, the
       // current scaling factor and the justification.
       _overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()), new Dimension(_cropBox.width(), _cropBox.height()), _overlay.scalingBehavior,
            _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification));


        // The destination origin is the overlay origin, pushed right or down to the source rect's
        // origin if that lies further in. For example, an overlay left of 20 with a source left of
        // 100 gives tx = 100.
        int tx = _overlayRect.left;
        int ty = _overlayRect.top;

        if (sourceRect != null && !sourceRect.isEmpty() )
        {
            tx = Math.max(tx, sourceRect.left);
            ty = Math.max(ty, sourceRect.top);

        }
       

        // A PDF bitmap in scalable mode is drawn at its own pixel size. Every other case stretches
        // to the overlay rect's size.
        if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null)
        {
            _canvasBitmapRect.set(tx, ty, _canvasBitmap.getBitmap().getWidth() + tx, _canvasBitmap.getBitmap().getHeight() + ty);
        }
        else
        {
            _canvasBitmapRect.set(tx, ty, _overlayRect.width() + tx, _overlayRect.height() + ty);
        }

   

        // Prevent cropping of one or two pixels by extending the drawing area to the borders only when the PDF is rendered in full resolution and is about to show up in the viewport fully
        if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions)
            && Math.abs(_assetDimensions.width - _cropBox.width()) < 3 && Math.abs(_assetDimensions.height - _cropBox.height()) < 3)
        {
            // Each edge within 2 px of the screen edge snaps to it. For example, a left of 1
            // becomes 0, and a right of 798 on an 800 wide screen becomes 800. The overlay rect
            // then copies the snapped rect.
            _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
            _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
            _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
            _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;

            _overlayRect.set(_canvasBitmapRect);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageOverlay getData()
    {
        return _overlay;
    }


    

    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }

    
    
    /**
     * Holds the band rects and paint for paintBackgroundColor. Its color is reset on every call.
     */
    private class Background
    {
        public final Rect above = new Rect();
        public final Rect bottom = new Rect();
        public final Rect left = new Rect();
        public final Rect right = new Rect();
        public final Paint paint = new Paint();

    }

}
