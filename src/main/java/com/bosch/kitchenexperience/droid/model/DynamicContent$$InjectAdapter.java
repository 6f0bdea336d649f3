/*
 * Connects DynamicContent to Dagger's object graph: attach asks the Linker for the SignalFactory
 * binding and the ContentElement members binding, and getDependencies reports both. get builds an
 * instance and fills it through injectMembers. attach must run before get or injectMembers,
 * because both bindings stay null until then.
 */
package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * DI Injection Adapter for DynamicContent
 *
 */
public final class DynamicContent$$InjectAdapter extends Binding<DynamicContent> implements MembersInjector<DynamicContent>, Provider<DynamicContent>
{
	private Binding<SignalFactory> _signalFactory;
	private Binding<ContentElement> supertype;
	
	public DynamicContent$$InjectAdapter()
	{
		// The false marks the binding as not a singleton, so each get call builds a new instance.
		super("com.bosch.kitchenexperience.droid.model.DynamicContent<T>", "members/com.bosch.kitchenexperience.droid.model.DynamicContent", false, DynamicContent.class);
	}
	
    @Override
    @SuppressWarnings("unchecked") 
    public void attach(Linker linker)
    {
    	_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.bosch.kitchenexperience.droid.signal.SignalFactory", DynamicContent.class, getClass().getClassLoader());
    	supertype = (Binding<ContentElement>) linker.requestBinding("members/com.bosch.kitchenexperience.droid.model.ContentElement", DynamicContent.class,
                getClass().getClassLoader(), false, true);
    }
    
    @Override
    @SuppressWarnings("unchecked") 
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
      // Both bindings go in the members set because only injectMembers uses them, not a
      // constructor.
      injectMembersBindings.add(_signalFactory);
      injectMembersBindings.add(supertype);
    }
    
    @Override
	public DynamicContent get()
	{
    	DynamicContent result = new DynamicContent();
    	injectMembers(result);
		return result;
	}

    @Override
    @SuppressWarnings("unchecked") 
	public void injectMembers(DynamicContent object)
	{
    	object._signalFactory = _signalFactory.get();
    	// Delegating to the ContentElement members binding fills the fields the superclass
    	// declares for injection.
    	supertype.injectMembers(object);
	}
}
