/*
 * Dagger members injector and provider for SettingsActivity. attach resolves bindings for
 * DeviceUtils, ChromeCustomization, FontUtils and the DpsActivity members. injectMembers reads one
 * value from each binding and assigns it to the activity. The linker must call attach before get
 * or injectMembers run, because those binding fields start null.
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
 * A binding that will inject com.bosch.kitchenexperience.droid.library.settings.SettingsActivity instances
 * upon request.
 */
public final class SettingsActivity$$InjectAdapter extends Binding<SettingsActivity> implements MembersInjector<SettingsActivity>, Provider<SettingsActivity> 
{
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<FontUtils> _fontUtils;
	/**
	 * Binding for DpsActivity's own injected members, applied after this class's fields.
	 */
	private Binding<DpsActivity/*com.bosch.kitchenexperience.droid.utils.DpsActivity*/> supertype;

	@SuppressWarnings("unchecked")
	public SettingsActivity$$InjectAdapter()
	{
		// false means not a singleton, so every get() returns a fresh SettingsActivity.
		super("com.bosch.kitchenexperience.droid.library.settings.SettingsActivity", "members/com.bosch.kitchenexperience.droid.library.settings.SettingsActivity", false, SettingsActivity.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time according to their
	 * dependency graph.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker)
	{
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", SettingsActivity.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", SettingsActivity.class, getClass().getClassLoader());
		_fontUtils = (Binding<FontUtils>)linker.requestBinding("com.bosch.kitchenexperience.droid.utils.FontUtils", SettingsActivity.class, getClass().getClassLoader());
		// Requested with mustHaveInjections false, so the lookup succeeds even if DpsActivity
		// declares no @Inject fields.
		supertype = (Binding<DpsActivity/*com.bosch.kitchenexperience.droid.utils.DpsActivity*/>)linker.requestBinding("members/com.bosch.kitchenexperience.droid.utils.DpsActivity", SettingsActivity.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used internally to obtain dependencies for an injectable constructor at run time.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All four are members dependencies; no constructor bindings are added because the
		// no-argument constructor takes none.
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(_fontUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns a fully-injected instance.
	 */
	@Override
	public SettingsActivity get()
	{
		final SettingsActivity result = new SettingsActivity();

		// The new instance gets its fields from this binding through injectMembers.
		injectMembers(result);

		return result;
	}

	/**
	 * Injects the members of an already-constructed instance.
	 */
	@Override
	public void injectMembers(SettingsActivity object)
	{
		object._deviceUtils = _deviceUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._fontUtils = _fontUtils.get();
		// Delegating last lets the DpsActivity binding fill the inherited fields on the same
		// object.
		supertype.injectMembers(object);
	}
}
