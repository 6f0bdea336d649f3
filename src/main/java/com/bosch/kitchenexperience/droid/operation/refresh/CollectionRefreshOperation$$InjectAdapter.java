package com.bosch.kitchenexperience.droid.operation.refresh;

import com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger member injector for CollectionRefreshOperation.
 *
 * @see CollectionRefreshOperation
 * @generated
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation>
    implements MembersInjector<CollectionRefreshOperation>
{
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityRefreshOperation> supertype;

  public CollectionRefreshOperation$$InjectAdapter()
  {
    super(null, "members/com.bosch.kitchenexperience.droid.operation.refresh.CollectionRefreshOperation", false,
        CollectionRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker)
  {
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.helpers.CollectionDependencyHelper",
        CollectionRefreshOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityRefreshOperation>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.refresh.EntityRefreshOperation",
        CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionRefreshOperation object)
  {
    object._helper = _helper.get();
    supertype.injectMembers(object);
  }
}
