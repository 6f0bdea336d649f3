/*
 * Dagger members-injection binding that fills the five @Inject fields of SplashScreenView. The
 * linker first calls attach, which looks up a binding for each field's type by its fully qualified
 * class name. getDependencies then reports those bindings so the graph can link them. Finally
 * injectMembers pulls an instance from each binding and assigns it to the matching field of the
 * view. injectMembers relies on attach having run first; before that every binding field is still
 * null.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of SplashScreenView.
 */
public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView>  implements MembersInjector<SplashScreenView> {
	/**
	 * There is one binding per injected field of the view, and each stays null until attach is
	 * called.
	 */
	private Binding<ThreadUtils>  _threadUtils; 
	private Binding<SettingsService>  _settingsService; 
	private Binding<BackgroundExecutor>  _backgroundExecutor; 
	private Binding<DeviceUtils>  _deviceUtils; 
	private Binding<ChromeCustomization>  _chromeCustomization; 

	/**
	 * No provide key is passed, so this binding only injects members of a view that already exists
	 * and never constructs one. The members key names the view class, and the false flag marks the
	 * binding as not a singleton.
	 */
	public SplashScreenView$$InjectAdapter() {
		super(null, "members/com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView", false, com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView.class);
	}
	@Override
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils> )linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", SplashScreenView.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService> )linker.requestBinding("com.bosch.kitchenexperience.droid.configuration.SettingsService", SplashScreenView.class, getClass().getClassLoader());
		_backgroundExecutor = (Binding<BackgroundExecutor> )linker.requestBinding("com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", SplashScreenView.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils> )linker.requestBinding("com.bosch.kitchenexperience.droid.utils.DeviceUtils", SplashScreenView.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization> )linker.requestBinding("com.bosch.kitchenexperience.droid.chrome.ChromeCustomization", SplashScreenView.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All five are member-injection dependencies. Nothing goes into getBindings because this
		// binding constructs nothing.
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_chromeCustomization);
	}

	@Override
	public void injectMembers(com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView object) {
		// Assigns the view's fields directly, which works only while they stay non-private and the
		// view stays in this package.
		object._threadUtils = _threadUtils.get();
		object._settingsService = _settingsService.get();
		object._backgroundExecutor = _backgroundExecutor.get();
		object._deviceUtils = _deviceUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
	}

}
