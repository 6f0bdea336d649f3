package com.bosch.kitchenexperience.droid.entitlement;

import com.bosch.kitchenexperience.droid.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder<DirectEntitlementParser>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the methods of DirectEntitlementParser</li>
 * <li>Providing DirectEntitlementParser for other injections</li>
 * </ul>
 *
 * Do not modify this file.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  /**
   * Injects the members declared in BaseXmlParser, because this class has no injected fields of
   * its own.
   */
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // The true flag makes the binding a singleton, matching @Singleton on the parser.
    super("com.bosch.kitchenexperience.droid.entitlement.DirectEntitlementParser", "members/com.bosch.kitchenexperience.droid.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Requests the members binding of the superclass, not a provider. mustHaveInjections is false,
    // so a superclass with no injected fields is accepted.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.BaseXmlParser", DirectEntitlementParser.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public DirectEntitlementParser get() {
    // Constructed directly, then the superclass members are injected before the instance is handed
    // out.
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code DirectEntitlementParser}.
   */
  @Override
  public void injectMembers(DirectEntitlementParser object) {
    supertype.injectMembers(object);
  }

}
