/*
 * Content that shows an overlay, exposing the overlay model it renders and the dynamic content
 * context it belongs to.
 */
package com.bosch.kitchenexperience.droid.content.overlays;

import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.content.IContent;

public interface IOverlayView extends IContent {
  public DynamicContentContext getContentContext();
  public Overlay getData();
}
