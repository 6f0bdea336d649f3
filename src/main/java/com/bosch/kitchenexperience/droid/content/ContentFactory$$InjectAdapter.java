/*
 * Supplies ContentFactory instances to Dagger's object graph. attach looks up the RendererFactory
 * and SignalFactory bindings by key through the Linker, and getDependencies reports them as
 * member-injection dependencies. get builds a ContentFactory with its no-argument constructor and
 * then fills both fields through injectMembers. attach must run before get or injectMembers,
 * because the two binding fields stay null until it does.
 */
package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    // The true argument marks this binding as a singleton, which matches the @Singleton annotation
    // on ContentFactory.
    super("com.bosch.kitchenexperience.droid.content.ContentFactory", "members/com.bosch.kitchenexperience.droid.content.ContentFactory", true, ContentFactory.class);
  }

  @Override public void attach(Linker linker) {
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into injectMembersBindings rather than getBindings because they fill fields
    // after construction and are not constructor parameters.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_signalFactory);
  }

  @Override public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

    @Override
    public void injectMembers(ContentFactory object) {
        object._rendererFactory = _rendererFactory.get();
        object._signalFactory = _signalFactory.get();
    }
}
