/*
 * Shows an image pan overlay as a 2D scroll view sized to the overlay bounds. The scroll view
 * contains either one asset view for a raster asset or, for a PDF, a crossfade between the full
 * rendering and a viewport rendering. The overlay starts disabled: content is hidden, scrolling
 * and scaling are off, and the view sits at the initial scaled position. A single tap on hidden
 * content enables it. A double tap on visible content, or losing focus, disables it again.
 * Lifecycle events go to the overlay delegate first and then to the inner content. The constructor
 * injects the factories before it uses them.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.ImagePanOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.collectionview.controller.WindowLocation;
import com.bosch.kitchenexperience.droid.content.AssetView;
import com.bosch.kitchenexperience.droid.content.CrossfadeView;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.content.RendererFactory;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.content.delegates.ContentLifecycleDelegate;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView
{
    /**
     * Both factories are filled by the inject call in the constructor. They are null before that
     * call.
     */
    @Inject
    ViewFactory _viewFactory;
    @Inject
    RendererFactory _rendererFactory;
   
    private final IContent _contentView;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ScrollView2D _scrollView;
    /**
     * Holds whether the zoom range is non-empty. Enabling restores scaling only when this is true.
     */
    private final boolean _scalingEnabled;
    /**
     * These scroll offsets are where every disable returns the view.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;
    
    private final DynamicContentContext _contentContext;
    private final ImagePanOverlay _overlay;

    public ImagePanOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, ImagePanOverlay imagePanOverlay, float anchorScale, SignalFactory signalFactory)
    {
        if (collectionContext == null || contentContext == null || imagePanOverlay == null)
        {
            throw new IllegalArgumentException("context and overlay must not be null");
        }
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _contentContext = contentContext;
        _overlay = imagePanOverlay;

        // Without an initial viewport, the whole asset is the starting viewport.
        final Rect initialViewport = _overlay.initialViewport == null ? 
            new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height) : _overlay.initialViewport;

        
        if (_overlay.asset instanceof RasterAsset)
        {
            _contentView = new AssetView(collectionContext, _overlay.asset, _rendererFactory.rendererForAsset(_overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory);
        }
        else if (_overlay.asset instanceof PdfAsset)
        {
            // PDFs crossfade from the full asset rendering to a viewport rendering
            final AssetView foreground = new AssetView(collectionContext, _overlay.asset, _rendererFactory.rendererForAsset(_overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory);
            // The second view uses a PDF renderer built with true and no extra argument, and loads
            // under the OVERLAY_VIEWPORT priority.
            final AssetView viewport = new AssetView(collectionContext, _overlay.asset, _rendererFactory.rendererForPdfAsset((PdfAsset)_overlay.asset, true, null), LoadPriority.ContentType.OVERLAY_VIEWPORT, anchorScale, 1.0f, signalFactory);
            _contentView = new CrossfadeView(collectionContext.getActivity(), LoadPriority.ContentType.OVERLAY, null, foreground, viewport, signalFactory, 200);
        }
        else
        {
            // Only raster and PDF assets are supported. Any other asset type fails construction.
            throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);
        }
        

        // Each positional event runs the overlay's own handling before being forwarded to the
        // content. Focus is not forwarded, unfocus disables the overlay, and the ready state is
        // always FULL whatever the content's state.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location)
            {
                super.onNear(subPriority, location);
                _contentView.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location)
            {
                super.onFar(subPriority, location);
                _contentView.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();

                setOverlayEnabled(false);
            }
            
            @Override
            public IContentLifecycle.ReadyState getReadyState()
            {
                return IContentLifecycle.ReadyState.FULL; 
            }
        };
        
        _scrollView = _viewFactory.createScrollView(collectionContext.getActivity());
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        final float boundsWidth = _overlay.bounds.width();
        final float boundsHeight = _overlay.bounds.height();
        // These counts are the asset size in units of the bounds, with no snapping. For example,
        // an asset 1600 wide in bounds 400 wide gives 4.0 horizontal chunks.
        final float horizontalChunkCount = _overlay.asset.size.width / boundsWidth;
        final float verticalChunkCount = _overlay.asset.size.height / boundsHeight;
                
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _overlay.bounds.width(), horizontalChunkCount, _overlay.bounds.height(), verticalChunkCount, false);
        
        final float scaleLimitMax = 1.0f;
        // The minimum scale takes the larger ratio, so the asset always covers the bounds in both
        // directions, and it is capped at 1.0 so the asset never zooms past its native size. For
        // example, bounds of 400x300 with an asset of 1600x900 give max(0.25, 0.333) = 0.333.
        final float scaleLimitMin = Math.min(Math.max(boundsWidth / (float)_overlay.asset.size.width, boundsHeight / (float)_overlay.asset.size.height), scaleLimitMax);
                
        // The initial scale makes the initial viewport cover the bounds, clamped to the limits.
        // For example, an 800x600 viewport in 400x300 bounds gives 0.5, which stays inside [0.333,
        // 1].
        float initialScale = Math.max(boundsWidth / (float)initialViewport.width(), boundsHeight / (float)initialViewport.height());
        initialScale = Math.min(Math.max(initialScale, scaleLimitMin), scaleLimitMax);
        
        // The content is laid out at the asset's native pixel size, and the scroll view scales it
        // from there.
        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(_overlay.asset.size.width, _overlay.asset.size.height));

        // When the asset is no larger than the bounds in width or in height, the minimum reaches
        // 1.0 and scaling stays off.
        _scalingEnabled = (scaleLimitMin != scaleLimitMax);

        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(scaleLimitMin, scaleLimitMax, initialScale, true);
        _scrollView.setDoubletapEnabled(false);
        
        // The initial scroll offset moves the viewport origin by the anchor point times the bounds
        // times (scale - 1). For example, left 200, anchor x 0.5, bounds 400 and scale 0.5 give
        // 200 + 200 * -0.5 = 100. The int cast truncates the result.
        _initialScrollX = (int) ((initialViewport.left + (_overlay.anchorPoint.x * boundsWidth) * (initialScale - 1.0f)));
        _initialScrollY = (int) ((initialViewport.top + (_overlay.anchorPoint.y * boundsHeight) * (initialScale - 1.0f)));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

       
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // A single tap is consumed only when it enables hidden content. Otherwise it
                // passes on.
                if(_scrollView.getContentView().getVisibility() == View.INVISIBLE)
                {
                    setOverlayEnabled(true);
                    return true;
                }
                else
                {
                    return false;
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                // A double tap is consumed only when it disables visible content.
                if(_scrollView.getContentView().getVisibility() == View.VISIBLE)
                {
                    setOverlayEnabled(false);
                    return true;
                }
                else
                {
                    return false;
                }
            }

        });

        // Every new overlay starts hidden, at its initial position.
        setOverlayEnabled(false);
    }

 
    /**
     * Disabling hides the content, locks scrolling and scaling, resets the scale to its default,
     * ends any running animation and jumps without animation to the initial offsets. Enabling only
     * unlocks the view and does not move it.
     */
    private void setOverlayEnabled(boolean enable)
    {
        if (enable)
        {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        }
        else
        {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
         
        }
    }

    @Override
    public View getView()
    {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    /**
     * The layer type applies to the inner content, not to the scroll view.
     */
    @Override
    public boolean setLayerType(int layerType)
    {
        return _contentView.setLayerType(layerType);        
    }

 
  

  
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
      
        // Only the inner content's estimate is reported.
        return _contentView.getMemoryEstimate(state);

    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }



    @Override
    public DynamicContentContext getContentContext()
    {
        return _contentContext;
    }
    
}
