/*
 * Singleton service created through constructor injection with an application Context and a
 * PreferencesService. It keeps two lookup maps, from each CollectionView to its PeekabooController
 * and from each entity view controller to its CollectionView. Together they let a controller be
 * resolved to its strip through its collection view.
 */
package com.bosch.kitchenexperience.droid.placeholder.peekaboo;

import android.content.Context;

import com.bosch.kitchenexperience.droid.collectionview.controller.AbstractEntityViewController;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionView;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager {

	private final Context _context;
	private final PreferencesService _preferencesService;

	private Map<CollectionView, PeekabooController> _collectionViewMap = new HashMap<>();
	private Map<AbstractEntityViewController, CollectionView> _viewControllerMap = new HashMap<>();

	@Inject
	public PeekabooManager(Context context, PreferencesService preferencesService) {
		_context = context;
		_preferencesService = preferencesService;
	}
}
