package com.bosch.kitchenexperience.droid.operation.refresh;

import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.model.vo.CollectionDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.EntityDescriptor;
import com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

/**
 * {@link CollectionRefreshOperation} updates a {@link Collection} with new data from a {@link CollectionDescriptor}.
 */
public class CollectionRefreshOperation extends EntityRefreshOperation
{
  @Inject
  CollectionDependencyHelper _helper;

  /**
   * Kept typed as Collection so the dependency helper receives it without casting the base entity.
   */
  private final Collection _collection;

  private CollectionDescriptor _refreshedDesc = null;

  public CollectionRefreshOperation(Collection collection)
  {
    super(collection);
    _collection = collection;
  }

  @Override
  protected void doWork() throws Throwable
  {
    super.doWork();
    // Refreshed in place, the collection is still shown through the filtered version it had (a
    // shell's has no visibility, so it shows everything): when the reader's visibility read with
    // it hides something, it is handed on as the filtered version to show, as a visibility check
    // hands it on.
    if (_refreshedDesc != null && _refreshedDesc.isFilterable() && _collection.isSame(_refreshedDesc)
        && _refreshedDesc.contentVisibilityResponse.contentVisibilityMap != null
        && _refreshedDesc.contentVisibilityResponse.contentVisibilityMap.containsValue(false))
    {
      UnversionedReference<FilteredCollection> reference = UnversionedReference.getDao().queryForId(_collection.getEntityId());
      FilteredCollection filtered = _entityFactory.getOrCreateFilteredCollection(_refreshedDesc);
      filtered.persist();
      if (reference != null && reference.getCurrent() != filtered)
      {
        reference.setTryAutoVisibilityUpdate(true);
        reference.setLatest(filtered);
      }
    }
  }

  @Override
  protected void processDependencies(EntityDescriptor newDesc) throws Throwable
  {
    // A Collection is expected to yield a CollectionDescriptor. Any other descriptor throws
    // ClassCastException before a dependency is touched.
    CollectionDescriptor collectionDesc = (CollectionDescriptor) newDesc;
    // The last parameter is true when no content visibility map came with the response
    _helper.updateDependencies((CollectionDescriptor) newDesc, _collection, false, collectionDesc.contentVisibilityResponse == null
        || collectionDesc.contentVisibilityResponse.contentVisibilityMap == null);
    _refreshedDesc = collectionDesc;
  }
}
