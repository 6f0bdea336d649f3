package com.bosch.kitchenexperience.droid.collectionview;

import android.os.Build;

import com.bosch.kitchenexperience.droid.model.DynamicContent;
import com.bosch.kitchenexperience.droid.model.SharedResource;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that encapsulates dynamic content objects
 */
public class DynamicContentContext {

  /**
   * Stores collection element.
   */
  private final CollectionElement _collectionElement;

  /**
   * Stores dynamic content.
   */
  private final DynamicContent _dynamicContent;

  /**
   * Shared Resources map
   */
  private final Map<String, SharedResource> _sharedResources;

  /**
   * keep track of whether this version of Android allow WebView caching to occur
   */
  private final boolean _enableWebViewCaching;

  /**
   * Default constructor.
   * @param collectionElement collection element
   * @param dynamicContent dynamic content
   * @param sharedResources shared resources
   */
  public DynamicContentContext(CollectionElement collectionElement,
      DynamicContent dynamicContent, List<SharedResource> sharedResources) {
    _collectionElement = collectionElement;
    _dynamicContent = dynamicContent;
    Map<String, SharedResource> sharedResourceMap = new HashMap<String, SharedResource>();
    // A later resource with the same entity id replaces an earlier one in the map; a null list
    // throws NullPointerException here.
    for(SharedResource sharedResource : sharedResources){
      sharedResourceMap.put(sharedResource.getEntityId(), sharedResource);
    }
    _sharedResources = sharedResourceMap;
    // Caching is on when there are no shared resources or the device runs Lollipop or newer; only
    // older versions with shared resources disable it. The null check never succeeds, since the
    // map is always created above.
    _enableWebViewCaching = (_sharedResources == null) || (_sharedResources.isEmpty()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
  }

  /**
   * Returns collection element.
   * @return CollectionElement
   */
  public CollectionElement getCollectionElement() {
    return _collectionElement;
  }

  /**
   * Returns dynamic content.
   * @return DynamicContent
   */
  public DynamicContent getDynamicContent() {
    return _dynamicContent;
  }

  /**
   * Returns shared resource map.
   * @return shared resource map
   */
  public Map<String, SharedResource> getSharedResources() {
    return _sharedResources;
  }

  public boolean isWebViewCachingEnabled() {
    return _enableWebViewCaching;
  }

}
