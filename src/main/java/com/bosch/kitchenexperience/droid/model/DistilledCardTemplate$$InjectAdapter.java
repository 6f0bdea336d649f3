/*
 * Dagger binding that supplies DistilledCardTemplate instances by calling its no-argument
 * constructor, with no member injection, so the class's static SignalFactory must already be set
 * before get() is called.
 */
package com.bosch.kitchenexperience.droid.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate>
    implements Provider<DistilledCardTemplate> {
  public DistilledCardTemplate$$InjectAdapter() {
    super("com.bosch.kitchenexperience.droid.model.DistilledCardTemplate", "members/com.bosch.kitchenexperience.droid.model.DistilledCardTemplate", false, com.bosch.kitchenexperience.droid.model.DistilledCardTemplate.class);
  }



  @Override
  public com.bosch.kitchenexperience.droid.model.DistilledCardTemplate get() {
    com.bosch.kitchenexperience.droid.model.DistilledCardTemplate result = new com.bosch.kitchenexperience.droid.model.DistilledCardTemplate();
    return result;
  }

}
