/*
 * Dagger members binding for CollectionElementsDownloadOperationBucket. attach resolves the
 * OperationFactory binding and the OperationBucket superclass members binding. getDependencies
 * reports both to the graph, and injectMembers sets the factory field before running the
 * superclass injection. The null provider key means the graph never constructs the bucket; it is
 * built with its collection arguments and then injected.
 */
package com.bosch.kitchenexperience.droid.operation.collection;

import com.bosch.kitchenexperience.droid.operation.OperationBucket;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionElementsDownloadOperationBucket$$InjectAdapter extends Binding<CollectionElementsDownloadOperationBucket> implements MembersInjector<CollectionElementsDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    super(null, "members/com.bosch.kitchenexperience.droid.operation.collection.CollectionElementsDownloadOperationBucket", false, CollectionElementsDownloadOperationBucket.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionElementsDownloadOperationBucket object) {
    // The factory must be in place before getItems runs, because each bucket item's
    // submitOperation calls it.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }
}
