/*
 * Connects HtmlCardView's injected fields to Dagger's object graph. attach looks up one binding
 * for each of the eight dependency keys, plus the members binding of the CardView superclass.
 * getDependencies reports those bindings to the linker. injectMembers then assigns each field from
 * its binding and hands the same object to the superclass binding. attach must run before the
 * other two methods, because every binding field stays null until it does.
 */
package com.bosch.kitchenexperience.droid.browseview.view;

import com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationManager;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.bosch.kitchenexperience.droid.utils.SharedResourceUtils;
import com.bosch.kitchenexperience.droid.utils.ViewUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Adapter, for use by dagger, to inject dependencies into a given class.
 * 
 */
public final class HtmlCardView$$InjectAdapter extends Binding<HtmlCardView>
		implements MembersInjector<HtmlCardView> {

	private Binding<OperationManager> _operationManager;
	private Binding<OperationFactory> _operationFactory;
	private Binding<ArticleViewUtils> _articleViewUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<PurgeManager> _purgeManager;
	private Binding<SharedResourceUtils> _sharedResourceUtils;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<ViewUtils> _viewUtils;
	private Binding<CardView> supertype;

	/**
	 * With a null provide key and only a "members/" key, this binding can fill in an existing
	 * HtmlCardView but cannot create one; false means it is not a singleton.
	 */
	public HtmlCardView$$InjectAdapter() {
		super(null, "members/com.bosch.kitchenexperience.droid.browseview.view.HtmlCardView",
				false, HtmlCardView.class);

	}

	@Override
	public void attach(Linker linker) {
		// Each key is the dependency's fully qualified type name. HtmlCardView.class is recorded
		// as the requiring type, and this adapter's class loader is used to find the dependency's
		// binding.
		_operationManager = (Binding<OperationManager>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.operation.OperationManager",
						HtmlCardView.class, getClass().getClassLoader());
		_operationFactory = (Binding<OperationFactory>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.operation.OperationFactory",
						HtmlCardView.class, getClass().getClassLoader());
		_articleViewUtils = (Binding<ArticleViewUtils>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.collectionview.controller.ArticleViewUtils",
						HtmlCardView.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils",
						HtmlCardView.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.operation.purge.PurgeManager",
						HtmlCardView.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.utils.SharedResourceUtils",
						HtmlCardView.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker
				.requestBinding(
						"com.bosch.kitchenexperience.droid.utils.NetworkUtils",
						HtmlCardView.class, getClass().getClassLoader());
		_viewUtils = (Binding<ViewUtils>) linker
				.requestBinding("com.bosch.kitchenexperience.droid.utils.ViewUtils",
						HtmlCardView.class, getClass().getClassLoader());
		// The superclass members key lets CardView's own injected fields be filled in the same
		// pass. The false flag lets the request resolve even if CardView declares no injections.
		supertype = (Binding<CardView>) linker
				.requestBinding(
						"members/com.bosch.kitchenexperience.droid.browseview.view.CardView",
						HtmlCardView.class, getClass().getClassLoader(), 
						false, true);
	}

	/**
	 * Only injectMembersBindings is filled, since this adapter never provides instances;
	 * getBindings is left untouched.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_operationManager);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_viewUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Fields are assigned directly, so the target fields must not be private. This class's fields
	 * are set first, then the superclass binding sets CardView's. If attach has not run, the first
	 * get() throws NullPointerException.
	 */
	@Override
	public void injectMembers(HtmlCardView object) {
		object._operationManager = _operationManager.get();
		object._operationFactory = _operationFactory.get();
		object._articleViewUtils = _articleViewUtils.get();
		object._threadUtils = _threadUtils.get();
		object._purgeManager = _purgeManager.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
		object._networkUtils = _networkUtils.get();
		object._viewUtils = _viewUtils.get();
		supertype.injectMembers(object);
	}

}
