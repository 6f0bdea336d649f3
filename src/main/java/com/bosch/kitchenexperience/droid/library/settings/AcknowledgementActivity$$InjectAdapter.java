/*
 * Dagger binding that builds and member-injects AcknowledgementActivity. attach looks up bindings
 * for the three injected fields and for DpsActivity's members, and getDependencies reports them to
 * the graph. injectMembers copies each provided value into the activity, then hands the activity
 * to the DpsActivity binding. attach must run before get or injectMembers, because the binding
 * fields stay null until then.
 */
package com.bosch.kitchenexperience.droid.library.settings;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.DpsActivity;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that will inject com.bosch.kitchenexperience.droid.library.settings.AcknowledgementActivity instances
 * upon request.
 */
public final class AcknowledgementActivity$$InjectAdapter extends Binding<AcknowledgementActivity> implements MembersInjector<AcknowledgementActivity>, Provider<AcknowledgementActivity> 
{
	/**
	 * Filled by attach; a get() call on each of these supplies the value written into the matching
	 * activity field.
	 */
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<FontUtils> _fontUtils;
	/**
	 * Injects the fields DpsActivity declares, so the activity's inherited members are covered
	 * too.
	 */
	private Binding<DpsActivity/*com.bosch.kitchenexperience.droid.utils.DpsActivity*/> supertype;

	@SuppressWarnings("unchecked")
	public AcknowledgementActivity$$InjectAdapter()
	{
		// The provide key is the class name and the members key adds the members/ prefix; false
		// marks the binding as not a singleton, so each get() makes a new activity.
		super("com.bosch.kitchenexperience.droid.library.settings.AcknowledgementActivity", "members/com.bosch.kitchenexperience.droid.library.settings.AcknowledgementActivity", false, AcknowledgementActivity.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according to their
	 * dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", AcknowledgementActivity.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", AcknowledgementActivity.class, getClass().getClassLoader());
		_fontUtils = (Binding<FontUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils", AcknowledgementActivity.class, getClass().getClassLoader());
		// The supertype is requested by its members/ key with mustHaveInjections false, so the
		// lookup is accepted even if DpsActivity has no injected fields of its own.
		supertype = (Binding<DpsActivity/*com.bosch.kitchenexperience.droid.utils.DpsActivity*/>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.DpsActivity", AcknowledgementActivity.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally to obtain dependencies for an injectable constructor at run time.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// Only members bindings are reported; getBindings stays empty because construction uses
		// the no-argument constructor.
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(_fontUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns a fully-injected instance.
	 */
	@Override
	public AcknowledgementActivity get()
	{
		final AcknowledgementActivity result = new AcknowledgementActivity();

		injectMembers(result);

		return result;
	}

	/**
	 * Injects the members of an already-constructed instance.
	 */
	@Override
	public void injectMembers(AcknowledgementActivity object)
	{
		object._deviceUtils = _deviceUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._fontUtils = _fontUtils.get();
		// Own fields are set first, then the supertype binding fills the DpsActivity fields on the
		// same object.
		supertype.injectMembers(object);
	}
}
