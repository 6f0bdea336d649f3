/*
 * Dagger provider that creates VersionedEntityMimeTypes with no members to inject. The true
 * constructor argument marks the binding as a singleton, so the graph calls get once and reuses
 * that instance.
 */
package com.bosch.kitchenexperience.droid.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements Provider<VersionedEntityMimeTypes> {

  public VersionedEntityMimeTypes$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes", "members/com.bosch.kitchenexperience.droid.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override
  public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }
}
