/*
 * Adapts CrossfadeView into an overlay view. The constructor passes the activity, content type,
 * background, foreground and viewport contents, signal factory and duration straight to
 * CrossfadeView. On top of that, the class only keeps the overlay data and dynamic content
 * context, returning them from getData and getContentContext.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import android.app.Activity;

import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.CrossfadeView;
import com.bosch.kitchenexperience.droid.content.IContent;
import com.bosch.kitchenexperience.droid.content.LoadPriority;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

/**
 * 
 * @ingroup Content.Overlays
 */
public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {
	private final DynamicContentContext _contentContext;
	private final Overlay _overlay;
	
	public CrossfadeOverlayView(Activity activity,
			LoadPriority.ContentType contentType,
			IContent backgroundView, 
			IContent foregroundView,
			IContent viewportView,
			SignalFactory signalFactory, 
			DynamicContentContext contentContext,
			Overlay overlay,
			int duration) {
		super(activity, contentType, backgroundView, foregroundView, viewportView, signalFactory, duration);
		_contentContext = contentContext;
		_overlay = overlay;
	}
	
	@Override
	public Overlay getData() {
		return _overlay;
	}
	
	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}
}
