package com.bosch.kitchenexperience.droid.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binder<Entitlement>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Providing Entitlement for other injections</li>
 * </ul>
 *
 * Do not modify this file.
 */
public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement> {

  public Entitlement$$InjectAdapter() {
    // The false flag means the binding is not a singleton, so each get() returns a new
    // Entitlement. Its static _persistenceManager is set by Entitlement$$StaticInjection instead.
    super("com.bosch.kitchenexperience.droid.entitlement.Entitlement", "members/com.bosch.kitchenexperience.droid.entitlement.Entitlement", false, Entitlement.class);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public Entitlement get() {
    Entitlement result = new Entitlement();
    return result;
  }

}
