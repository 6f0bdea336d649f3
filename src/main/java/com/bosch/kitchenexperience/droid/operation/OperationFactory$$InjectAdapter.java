/*
 * Wires OperationFactory through Dagger's runtime binding API. attach asks the Linker for one
 * Binding per injected field, and getDependencies reports those bindings so the graph links them.
 * get then builds a factory with its no-argument constructor and fills it through injectMembers.
 * The binding fields are shared state that attach must set before get or injectMembers runs, since
 * they are null until then. The eighteen bindings appear with the same keys and in the same order
 * in four places: the field list, attach, getDependencies and injectMembers, so a new
 * OperationFactory field has to be added to all four.
 */
package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.analytics.SearchEvents;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.DynamicContentManifestXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.FolioXmlReader;
import com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader;
import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bosch.kitchenexperience.droid.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * {@link OperationFactory} dependency injection adapter
 *
 */
public final class OperationFactory$$InjectAdapter extends
		Binding<OperationFactory> implements MembersInjector<OperationFactory>,
		Provider<OperationFactory> {
	/**
	 * Binding for the object graph itself, keyed as dagger.ObjectGraph; the factory uses the graph
	 * it yields to inject every operation it creates.
	 */
	private Binding<ObjectGraph> _applicationGraph;

	/**
	 * Bindings for the collaborators the factory hands to operation constructors, each keyed by
	 * the fully qualified class name of its type.
	 */
	private Binding<DpsDownloadManager> _downloadManager;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<StreamFactory> _streamFactory;
	private Binding<ArticleXmlReader> _articleXmlReader;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<DynamicContentManifestXmlReader> _manifestXmlReader;
	private Binding<ManifestJsonReader> _manifestJsonReader;
	private Binding<BackgroundExecutor> _executor;
	private Binding<SettingsService> _settingsService;
	private Binding<DatabaseUtils> _databaseUtils;
	private Binding<ArticleViewUtils> _articleViewUtils;
	private Binding<SignalFactory> _signalFactory;
	private Binding<SearchEvents> _searchEvents;
	private Binding<CollectionEvents> _collectionEvents;
	private Binding<SharedResourceUtils> _sharedResourceUtils;

	public OperationFactory$$InjectAdapter() {
		super("com.bosch.kitchenexperience.droid.operation.OperationFactory",
				"members/com.bosch.kitchenexperience.droid.operation.OperationFactory",
				true, OperationFactory.class);
	}

	/**
	 * Run by the Linker while the graph links; each requestBinding returns a binding the linker
	 * resolves afterwards, records OperationFactory as the type requiring it, and loads the key's
	 * class through this adapter's class loader.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// The cast is unchecked because requestBinding returns an untyped Binding; a key string
		// that named the wrong type would only fail later, when get() is used.
		_applicationGraph = (Binding<ObjectGraph>) linker.requestBinding(
				"dagger.ObjectGraph", OperationFactory.class, getClass()
						.getClassLoader());

		_downloadManager = (Binding<DpsDownloadManager>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager",
						OperationFactory.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils",
						OperationFactory.class, getClass().getClassLoader());
		_fileUtils = (Binding<FileUtils>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.FileUtils",
				OperationFactory.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.DeviceUtils",
				OperationFactory.class, getClass().getClassLoader());
		_streamFactory = (Binding<StreamFactory>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.utils.factories.StreamFactory",
						OperationFactory.class, getClass().getClassLoader());
		_articleXmlReader = (Binding<ArticleXmlReader>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.articlemodel.parser.ArticleXmlReader",
						OperationFactory.class, getClass().getClassLoader());
		_folioXmlReader = (Binding<FolioXmlReader>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.articlemodel.parser.FolioXmlReader",
						OperationFactory.class, getClass().getClassLoader());
		_manifestXmlReader = (Binding<DynamicContentManifestXmlReader>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.articlemodel.parser.DynamicContentManifestXmlReader",
						OperationFactory.class, getClass().getClassLoader());
		_manifestJsonReader = (Binding<ManifestJsonReader>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.articlemodel.parser.ManifestJsonReader",
						OperationFactory.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor",
						OperationFactory.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.configuration.SettingsService",
						OperationFactory.class, getClass().getClassLoader());
		_databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding(
				"com.bosch.kitchenexperience.droid.utils.DatabaseUtils",
				OperationFactory.class, getClass().getClassLoader());
		_articleViewUtils = (Binding<ArticleViewUtils>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils",
						OperationFactory.class, getClass().getClassLoader());
		_signalFactory = (Binding<SignalFactory>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.signal.SignalFactory",
						OperationFactory.class, getClass().getClassLoader());
		_searchEvents = (Binding<SearchEvents>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.analytics.SearchEvents",
						OperationFactory.class, getClass().getClassLoader());
		_collectionEvents = (Binding<CollectionEvents>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.analytics.CollectionEvents",
						OperationFactory.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.utils.SharedResourceUtils",
						OperationFactory.class, getClass().getClassLoader());
	}

	/**
	 * Every binding goes into the members-injection set and none into the get set, because the
	 * factory's constructor takes no arguments and all of its dependencies arrive as fields.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_applicationGraph);

		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_streamFactory);
		injectMembersBindings.add(_articleXmlReader);
		injectMembersBindings.add(_folioXmlReader);
		injectMembersBindings.add(_manifestXmlReader);
		injectMembersBindings.add(_manifestJsonReader);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_databaseUtils);
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_searchEvents);
		injectMembersBindings.add(_collectionEvents);
		injectMembersBindings.add(_sharedResourceUtils);
	}

	@Override
	public OperationFactory get() {
		// Creates a new instance on every call; the singleton flag given to the constructor is
		// what lets the graph keep and reuse one factory.
		OperationFactory result = new OperationFactory();
		// Members are injected before the instance is returned, so callers receive a factory with
		// all eighteen fields already assigned.
		injectMembers(result);
		return result;
	}

	/**
	 * Copies each linked binding's value into the matching package-private field, which is why
	 * this adapter sits in OperationFactory's package. Called before attach, it throws
	 * NullPointerException at the first binding.
	 */
	@Override
	public void injectMembers(OperationFactory object) {
		object._applicationGraph = _applicationGraph.get();

		object._downloadManager = _downloadManager.get();
		object._threadUtils = _threadUtils.get();
		object._fileUtils = _fileUtils.get();
		object._deviceUtils = _deviceUtils.get();
		object._streamFactory = _streamFactory.get();
		object._articleXmlReader = _articleXmlReader.get();
		object._folioXmlReader = _folioXmlReader.get();
		object._manifestXmlReader = _manifestXmlReader.get();
		object._manifestJsonReader = _manifestJsonReader.get();
		object._executor = _executor.get();
		object._settingsService = _settingsService.get();
		object._databaseUtils = _databaseUtils.get();
		object._articleViewUtils = _articleViewUtils.get();
		object._signalFactory = _signalFactory.get();
		object._searchEvents = _searchEvents.get();
		object._collectionEvents = _collectionEvents.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
	}
}
