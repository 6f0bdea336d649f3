/*
 * Fills the dependency fields of an already constructed ImageCardView through the Dagger linker.
 * attach looks up one binding per service type by its fully qualified name, plus a members binding
 * for the CardView superclass. getDependencies reports all thirteen bindings to the graph.
 * injectMembers then copies each binding's value into the view's matching field and hands the same
 * object to the superclass binding. attach must run before the other two methods, because they
 * read the binding fields it sets.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import com.bosch.kitchenexperience.droid.analytics.ArticleEvents;
import com.bosch.kitchenexperience.droid.analytics.BannerEvents;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injection adapter to inject an {@link ImageCardView} with
 * its dependencies.
 */
public final class ImageCardView$$InjectAdapter extends Binding<ImageCardView>
		implements MembersInjector<ImageCardView> {

	/**
	 * Each field holds the binding for one injected ImageCardView field of the same type; all stay
	 * null until attach runs.
	 */
	private Binding<SettingsService> _settingsService;
	private Binding<PreferencesService> _preferencesService;
	private Binding<BackgroundExecutor> _executor;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<CollectionEvents> _collectionEvents;
	private Binding<ArticleEvents> _articleEvents;
	private Binding<BannerEvents> _bannerEvents;
	private Binding<FontUtils> _fontUtils;
	private Binding<OperationManager> _operationManager;
	private Binding<ApplicationDownloadManager> _downloadManager;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<OperationFactory> _operationFactory;

	/**
	 * Members binding for CardView, so that fields declared in the superclass are injected as
	 * well.
	 */
	private Binding<CardView> supertype;

	/**
	 * Passes a null provide key and a members-only key, so this binding fills the fields of a view
	 * that its own constructor has already built rather than creating one; the false flag marks it
	 * as not a singleton.
	 */
	public ImageCardView$$InjectAdapter() {
		super(null, "members/com.bosch.kitchenexperience.droid.browseview.view.ImageCardView",
				false, ImageCardView.class);
	}

	/**
	 * Names ImageCardView as the requester for every lookup. The casts are unchecked because the
	 * linker returns a binding of unknown type.
	 */
	@Override
	public void attach(Linker linker) {
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.configuration.SettingsService", ImageCardView.class,
				getClass().getClassLoader());
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.PreferencesService", ImageCardView.class,
				getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor", ImageCardView.class,
				getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils", ImageCardView.class,
				getClass().getClassLoader());
		_collectionEvents = (Binding<CollectionEvents>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.analytics.CollectionEvents", ImageCardView.class,
				getClass().getClassLoader());
		_articleEvents = (Binding<ArticleEvents>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.analytics.ArticleEvents", ImageCardView.class,
				getClass().getClassLoader());
		_bannerEvents = (Binding<BannerEvents>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.analytics.BannerEvents", ImageCardView.class,
				getClass().getClassLoader());
		_fontUtils = (Binding<FontUtils>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.FontUtils", ImageCardView.class,
				getClass().getClassLoader());
		_operationManager = (Binding<OperationManager>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.operation.OperationManager", ImageCardView.class,
				getClass().getClassLoader());
		_downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.operation.download.ApplicationDownloadManager", ImageCardView.class,
				getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.DeviceUtils", ImageCardView.class,
				getClass().getClassLoader());
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.operation.OperationFactory", ImageCardView.class,
				getClass().getClassLoader());
		// The extra flags let CardView be linked even if it declares no injectable members of its
		// own, treating it as a library binding.
		supertype = (Binding<CardView>) linker.requestBinding(
				"members/com.bosch.kitchenexperience.droid.browseview.view.CardView", ImageCardView.class,
				getClass().getClassLoader(), false, true);
	}

	/**
	 * All bindings are added to injectMembersBindings. getBindings stays empty because this
	 * adapter never provides instances, only injects into them.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_collectionEvents);
		injectMembersBindings.add(_articleEvents);
		injectMembersBindings.add(_bannerEvents);
		injectMembersBindings.add(_fontUtils);
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Assigns the view's fields directly, which compiles only because they are package-private and
	 * this adapter lives in the same package; each get() returns whatever instance that type's
	 * binding supplies.
	 */
	@Override
	public void injectMembers(ImageCardView object) {
		object._settingsService = _settingsService.get();
		object._preferencesService = _preferencesService.get();
		object._executor = _executor.get();
		object._threadUtils = _threadUtils.get();
		object._collectionEvents = _collectionEvents.get();
		object._articleEvents = _articleEvents.get();
		object._bannerEvents = _bannerEvents.get();
		object._fontUtils = _fontUtils.get();
		object._operationManager = _operationManager.get();
		object._downloadManager = _downloadManager.get();
		object._deviceUtils = _deviceUtils.get();
		object._operationFactory = _operationFactory.get();
		// Superclass members are injected after the subclass fields, using the same object.
		supertype.injectMembers(object);
	}

}
