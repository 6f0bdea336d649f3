/*
 * Displays one PDF page, or a sub-region of one, and makes its hyperlinks tappable. On the first
 * posted bitmap the page's links are clipped to the sub-page region and shifted to be relative to
 * it. They are then scaled by the current scaling factor, and rescaled on every setScalingFactor
 * call. A confirmed single tap is converted to view coordinates, hit-tested against the scaled
 * rectangles and routed to the navigation controller. When the preference is set, link outlines
 * are also drawn into each bitmap before it is posted.
 */
package com.bosch.kitchenexperience.droid.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.image.RefCountedBitmap;
import com.bosch.kitchenexperience.droid.image.RefCountedPdfBitmap;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import java.util.ArrayList;

import javax.inject.Inject;

public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener {
	@Inject PreferencesService _preferencesService;
	
	/**
	 * Makes sure the links are fetched and clipped only once, when the first bitmap arrives, and
	 * never again for later bitmaps.
	 */
	private boolean _firstPostBitmap = true;
	
	// All hyperlinks of the page are stored in _pdfAsset.hyperLinks.
	// Only those intersecting _subPageRegion are copied to this list. Their RectF is intersected with _subPageRegion,
	// with the offsets made relative to _subPageRegion.
	private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;
	private final PdfAsset _pdfAsset;
	private final RectF _subPageRegion;
	private final boolean _hyperlinkOutlinerEnabled;
	
    /**
     * One listener instance serves both as the gesture listener and as the double-tap listener
     * returned below.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
    {
    	@Override public boolean onDown(MotionEvent e) {
    		// Nothing is done on the down event, but it must return true to receive further events.
        	return true;
        }  

   	@Override public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean wasHandled = false;

		// if there is no hyperLink at all, just return.
		if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty()) {
			return wasHandled;
		}

		// Tap positions come in raw screen coordinates, so the view's screen origin is subtracted.
		// For example, a tap at (500, 800) on a view placed at (100, 200) gives (400, 600), which
		// is then compared with the scaled link rectangles.
		int[] currentLocation = new int[2];
		PdfAssetView.this.getLocationOnScreen(currentLocation);

		// get the coordinates of the tap relative to this view
		float x = e.getRawX() - currentLocation[0];
		float y = e.getRawY() - currentLocation[1];
		PointF ptOnDown = new PointF();
		ptOnDown.x = x;
		ptOnDown.y = y;

		// The loop does not break on a hit, so every link whose rectangle contains the tap is
		// dispatched, not just the first one.
		for (int i = 0; i < _hyperLinksInSubPageRegion.size(); ++i) {
			LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(i);
			RectF pageRectListI = linkInfo.scaledRect;

			// the tap falls in this hyperLink
			if (pageRectListI != null && pageRectListI.contains(ptOnDown.x, ptOnDown.y)) {
				if (linkInfo instanceof LinkInfoExternal) {
					LinkInfoExternal linkInfoExternal = (LinkInfoExternal) linkInfo;

					DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", linkInfoExternal.url);

					// Create the uri from the tapped hyperlink
					Uri uri = Uri.parse(linkInfoExternal.url);

					// External URLs that start with "navto" go to the nav-to handler; any other
					// URL goes to the general URI handler.
					if (uri.toString().startsWith("navto")) {
						_context.getNavigationController().handleNavToUri(uri);
					} else {
						_context.getNavigationController().handleUri(null, uri, true);
					}
					wasHandled = true;
				} else if (linkInfo instanceof LinkInfoInternal) {
					LinkInfoInternal linkInfoInternal = (LinkInfoInternal) linkInfo;

					DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.",
							linkInfoInternal.pageNumber);

					// Generate a navto uri pointing at the page in the current article
					String navTo = new String("navto://relative/current#");
					String page_number = Integer.toString(linkInfoInternal.pageNumber);
					navTo += page_number;
					Uri uri = Uri.parse(navTo);

					_context.getNavigationController().handleNavToUri(uri);
					wasHandled = true;
				} else if (linkInfo instanceof LinkInfoRemote) {
					LinkInfoRemote linkInfoRemote = (LinkInfoRemote) linkInfo;
					DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.",
							linkInfoRemote.fileSpec,
							linkInfoRemote.pageNumber);
				} else { // Neither internal, external, nor remote
					DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s" + linkInfo.toString());
				}
			}
		}

		// True only if the tap fell inside at least one external or internal link.
		return wasHandled;
	}


    };

    public PdfAssetView(CollectionContext context, PdfAsset asset, PdfAssetRenderer renderer, LoadPriority.ContentType contentType, float anchorScalingFactor, float displayScale, SignalFactory signalFactory)
	{
		super(context, asset, renderer, contentType, anchorScalingFactor, displayScale, signalFactory);

    	_pdfAsset = asset;
    	// A whole page (fixed layout) has no sub-page region: every link of the page counts.
    	_subPageRegion = renderer.getSubPageRegion() != null ? new RectF(renderer.getSubPageRegion()) : new RectF(0, 0, Float.MAX_VALUE, Float.MAX_VALUE);
    	_hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
	}
    
    @Override public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }
    
    @Override public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }
    
    @Override public void setScalingFactor(float anchorScalingFactor, float displayScale, Rect windowVisibleRect, boolean animationEnded) {
    	super.setScalingFactor(anchorScalingFactor, displayScale, windowVisibleRect, animationEnded);
    	// Keeps the link rectangles in step with the zoom, so taps keep hitting the right places
    	// after scaling.
    	updateHyperLinks();
    }
	
	@Override protected synchronized void postBitmap(RefCountedBitmap image) {
		if (_firstPostBitmap) {
			_firstPostBitmap = false;
			fetchAndUpdateHyperLinks();
		}

		// Assumes the renderer always hands over a RefCountedPdfBitmap.
		RefCountedPdfBitmap pdfBitmap = (RefCountedPdfBitmap)image;
		if (_hyperlinkOutlinerEnabled) {
			// Outlines are drawn before the superclass gets the bitmap, so they appear in the
			// displayed image.
			outlinePdfHyperlink(pdfBitmap);
		}

		super.postBitmap(pdfBitmap);
	}
	
	private void fetchAndUpdateHyperLinks() {
		if (_pdfAsset == null || _pdfAsset.hyperLinks == null) {
			return;
		}
		_hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();
		LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;

		for (int i = 0; i < hyperLinksInPage.length; ++i) {
			LinkInfo linkInfo = hyperLinksInPage[i];
			RectF pageRect = new RectF(linkInfo.rect);
			// intersect clips the link to the region and returns false when they don't overlap,
			// which drops the link. Example: a link (20,100,80,120) with region (50,80,300,400) is
			// clipped to (50,100,80,120) and then offset to (0,20,30,40).
			if (pageRect.intersect(_subPageRegion)) {
				pageRect.offset(-_subPageRegion.left, -_subPageRegion.top);
				_hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(linkInfo, pageRect));
			}
		}

		// Scales the freshly clipped rectangles right away, so scaledRect is set before any tap
		// can be tested.
		updateHyperLinks();
	}
	
	private void updateHyperLinks() {
		if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty()) {
			return;
		}

		for (int i = 0; i < _hyperLinksInSubPageRegion.size(); ++i) {
			LinkInfo linkInfo = _hyperLinksInSubPageRegion.get(i);
			// Here rect is the clipped, region-relative rectangle of the copy. With _scalingFactor
			// 2, (0,20,30,40) becomes (0,40,60,80).
			RectF pageScaledRect = linkInfo.rect;
			RectF scaledRect = new RectF(
					pageScaledRect.left * _scalingFactor,
					pageScaledRect.top * _scalingFactor,
					pageScaledRect.right * _scalingFactor,
					pageScaledRect.bottom * _scalingFactor);
			// save the scaled RectF in the LinkInfo.
			linkInfo.scaledRect = scaledRect;
		}
	}

	private void outlinePdfHyperlink(RefCountedPdfBitmap pdfBitmap) {
		if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty() || pdfBitmap == null) {
			return;
		}

		Bitmap bitmap = pdfBitmap.getBitmap();
		// Draws straight into the rendered bitmap, which Canvas requires to be mutable.
		Canvas canvas = new Canvas(bitmap);
		for (int i = 0; i < _hyperLinksInSubPageRegion.size(); ++i) {
			LinkInfo lInfo = _hyperLinksInSubPageRegion.get(i);
			if (lInfo.scaledRect != null) {
				// Outlines are 2-pixel blue strokes with no fill.
				Paint paint = new Paint();
				paint.setColor(Color.BLUE);
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(lInfo.scaledRect.left, lInfo.scaledRect.top, lInfo.scaledRect.right, lInfo.scaledRect.bottom, paint);
			}
		}
	}

	/**
	 * Create a new LinkInfo from a given LinkInfo and associate it with a different rectangle.
	 *
	 * @param linkInfo the LinkInfo to copy
	 * @param newRectF the rectangle of the new LinkInfo
	 * @return the new LinkInfo, or null for an unknown LinkInfo type
	 */
	private LinkInfo copyLinkInfoWithNewRect(LinkInfo linkInfo, RectF newRectF) {
		// Only the fields passed to each constructor are carried over to the copy.
		LinkInfo newLinkInfo = null;
		if (linkInfo instanceof LinkInfoExternal) {
			newLinkInfo = new LinkInfoExternal(newRectF.left, newRectF.top, newRectF.right, newRectF.bottom, ((LinkInfoExternal)linkInfo).url);
		} else if (linkInfo instanceof LinkInfoInternal) {
			newLinkInfo = new LinkInfoInternal(newRectF.left, newRectF.top, newRectF.right, newRectF.bottom, ((LinkInfoInternal)linkInfo).pageNumber);
		} else if (linkInfo instanceof LinkInfoRemote) {
			newLinkInfo = new LinkInfoRemote(newRectF.left, newRectF.top, newRectF.right, newRectF.bottom, ((LinkInfoRemote)linkInfo).fileSpec, ((LinkInfoRemote)linkInfo).pageNumber, ((LinkInfoRemote)linkInfo).newWindow);
		} else {
			DpsLog.e(DpsLogCategory.PDF_HYPER_LINK,  "Invalid LinkInfo");
		}

		return newLinkInfo;
	}
}
