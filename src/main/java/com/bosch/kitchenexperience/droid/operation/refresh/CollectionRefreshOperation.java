package com.bosch.kitchenexperience.droid.operation.refresh;

import com.bosch.kitchenexperience.droid.model.Collection;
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

  public CollectionRefreshOperation(Collection collection)
  {
    super(collection);
    _collection = collection;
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
  }
}
