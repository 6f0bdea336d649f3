package com.bosch.kitchenexperience.droid.webview;

import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.model.ContentElement;

/**
 * Settings a DPS web view reads to configure itself.
 */
@SuppressWarnings("PMD.CommentDefaultAccessModifier") // Keep package internal
public interface IDpsWebViewSetting {

   /**
    * Retrieves the WebViewType
    *
    * @return the webview type
    */
   WebViewType getWebViewType();

   /**
    * Gets the unique identifier for this webview.
    *
    * @return the webview id
    */
   String getWebViewId();

   /**
    * gets the boolean which determines if user interaction is enabled.
    *
    * @return true if user interaction is enabled, else false
    */
   boolean userInteractionEnabled();

   /**
    * Gets the collection context.
    *
    * @return the collection context
    */
   CollectionContext getCollectionContext();

   /**
    * Gets the content context.
    *
    * @return the content context
    */
   DynamicContentContext getContentContext();

   /**
    * Gets the content element.
    *
    * @return the content element
    */
   ContentElement getContentElement();

   /**
    * Does the webview set the transparent background.
    *
    * @return true if transparent background false otherwise
    */
   boolean useTransparentBackground();

   /**
    * Does the webview scale the content to fit the screen.
    *
    * @return the answer if content will be scaled
    */
   boolean scaleContentToFit();

   /**
    * Information if webview has been migrated.
    *
    * @return the answer if webview has been migrated
    */
   boolean isMigrated();

   /**
    * Enum with possible webview type.
    */
   enum WebViewType {
      /**
       * Web view used for article display.
       */
      ARTICLE,

      /**
       * Web view used for overlay display.
       */
      OVERLAY,

      /**
       * Web view used for card display.
       */
      CARD,

      /**
       * Web view used for dialog display.
       */
      DIALOG
   }
}
