/*
 * Refreshes a search collection. After the parent's collection dependency processing, it rejects a
 * result with no items and marks the descriptor as a search result carrying this collection's
 * keyword and self href. EntityRefreshOperation calls this hook before it compares or persists
 * anything, so the no-results exception ends the refresh unsaved, and the fields set here are part
 * of the descriptor that doWork goes on to apply.
 */
package com.bosch.kitchenexperience.droid.operation.refresh;

import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.operation.exceptions.ModelObjectException;

/**
 * {@link SearchRefreshOperation} updates a {@link Collection} with new search data from a {@link CollectionDescriptor}.
 */
public class SearchRefreshOperation extends CollectionRefreshOperation
{
  private final Collection _collection;

  /**
   * The analytics helpers come through the constructor; they are not injected.
   */
  private SearchEvents _searchEvents;
  private CollectionEvents _collectionEvents;

  public SearchRefreshOperation(Collection collection,
                                SearchEvents searchEvents,
                                CollectionEvents collectionEvents)
  {
    super(collection);
    _collection = collection;
    _searchEvents = searchEvents;
    _collectionEvents = collectionEvents;
  }

  @Override
  protected void processDependencies(final EntityDescriptor newDesc) throws Throwable
  {
    // The parent's dependency update runs first, so it happens even when the search then turns out
    // to be empty.
    super.processDependencies(newDesc);
    CollectionDescriptor collectionDescriptor = (CollectionDescriptor) newDesc;

    //Check for No Results
    if (collectionDescriptor.elements.totalNumberOfItems.intValue() <= 0)
    {
      // The search yielded no results, fire an analytics event and throw an exception.
      _searchEvents.trackEmptySearchViewResults();

      // Clear out any cached collection analytics.
      _collectionEvents.clearCachedCollectionMetrics();

      // A total of zero or below counts as no results; the analytics call and the metric clearing
      // above run before this throw, on every empty search.
      throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS, "Elements list contain zero results", null);
    }

    ((CollectionDescriptor) newDesc).isSearch = true;
    ((CollectionDescriptor) newDesc).searchKeyword = _collection.getSearchKeyword();
    ((CollectionDescriptor) newDesc).selfHref = _collection.getSelfHref();
  }
}
