/*
 * Builds the app's views and the collection fragment, and hands its injected services to the views
 * that need them. Most methods get a LayoutInflater from the given Activity or Context, inflate a
 * layout and cast its root to the expected view class. Some then run a setup step: postConstruct
 * with services, registration with ChromeCustomization, or setActivity. Services arrive by field
 * injection, so the methods that use them work only after the injector has filled the fields.
 */
package com.bosch.kitchenexperience.droid.utils.factories;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.CollectionEvents;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.browseview.view.BrowseView;
import com.bosch.kitchenexperience.droid.browseview.view.HtmlCardView;
import com.bosch.kitchenexperience.droid.browseview.view.ImageCardView;
import com.bosch.kitchenexperience.droid.browseview.view.UpdatePill;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.collectionview.CollectionFragment;
import com.bosch.kitchenexperience.droid.collectionview.paywall.PaywallView;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinView;
import com.bosch.kitchenexperience.droid.collectionview.view.ArticleView;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionDrawerLayout;
import com.bosch.kitchenexperience.droid.collectionview.view.CollectionView;
import com.bosch.kitchenexperience.droid.collectionview.view.EntityView;
import com.bosch.kitchenexperience.droid.collectionview.view.SplashScreenView;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.content.ScrollView2D;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory
{
	/**
	 * Injected fields are package-private so the adapter in this package can set them directly;
	 * they stay null until injection runs.
	 */
	@Inject
	EntitlementService _entitlementService;

	@Inject
	AuthenticationModel _authModel;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	SettingsService _settingsService;

	@Inject
	PinManager _pinManager;

	@Inject
	CollectionEvents _collectionEvents;

	@Inject
	PurchasingService _purchasingService;

	@Inject
	DeviceUtils _deviceUtils;
	
	@Inject
	ChromeCustomization _chromeCustomization;

	@Inject
	public ViewFactory()
	{
	}

	public ScrollView2D createScrollView(Activity activity)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A null root drops the layout parameters on the layout's root and returns the view
		// unattached, so the caller must add it to a parent; the cast throws ClassCastException if
		// the root is not a ScrollView2D.
		return (ScrollView2D) inflater.inflate(R.layout.view_scrollview2d, null);
	}

	public void inflateVideoOverlayView(Context context, ViewGroup videoControlView)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root and no attach flag, the inflated layout is added as a child of
		// videoControlView, so there is nothing to return.
		inflater.inflate(R.layout.video_overlay, videoControlView);
	}

	public void inflateVideoControls(Context context, ViewGroup videoControlsView)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.video_controls, videoControlsView);
	}

	public ViewGroup createFullscreenVideoView(Activity activity)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (ViewGroup) inflater.inflate(R.layout.activity_fullscreen_video, null);
	}

	public ArticleView createArticleView(Activity activity)
	{
		return new ArticleView(activity);
	}
	
	public EntityView createBrowseView(Activity activity)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (EntityView) inflater.inflate(R.layout.view_browse_view_container, null);
	}

	public SplashScreenView createSplashScreenView(Activity activity, ViewGroup parentView)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parentView with attachToRoot false lets the inflater build layout parameters
		// suited to that parent without adding the view to it; the caller still has to add it.
		SplashScreenView vw = (SplashScreenView) inflater.inflate(R.layout.view_splash_screen, parentView, false);
		// Setup runs only after inflation, once the inflated child views exist.
		vw.postConstruct();
		return vw;
	}

	public PaywallView createPaywallView(Activity activity, ViewGroup parentView, Collection collection, ContentElement contentElement)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PaywallView vw = (PaywallView) inflater.inflate(R.layout.view_paywall, parentView, false);
		// The view receives the collection and content element along with eight of the injected
		// services, in this fixed order.
		vw.postConstruct(collection, contentElement, _entitlementService, _authModel, _threadUtils, _executor, _settingsService, _purchasingService, _deviceUtils, _chromeCustomization);
		return vw;
	}

	public UpdatePill createUpdatePill(Activity activity, ViewGroup parentView)
	{
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		UpdatePill vw = (UpdatePill) inflater.inflate(R.layout.view_update_pill, parentView, false);
		// Registers the pill with the chrome customization under the update-pill style type, so
		// the styling that service applies for this type reaches this view.
		_chromeCustomization.registerViews(ChromeViewType.UPDATE_PILL_STYLE, vw);
		return vw;
	}

	public PinView createPinView(Activity activity, ViewGroup parentView){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PinView vw = (PinView) inflater.inflate(R.layout.view_pin_button, parentView, false);
		// The pin button takes the navigation bar's style descriptor rather than one of its own
		// type.
		ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
		vw.postConstruct(_pinManager, _threadUtils, _collectionEvents, ccsd);
		return vw;
	}
	
	public ImageCardView createImageCardView(ViewGroup parentView)
	{
		// Uses the parent's context since no Activity is passed in; attachToRoot false leaves
		// adding the card to the caller.
		LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (ImageCardView) inflater.inflate(R.layout.image_card_view, parentView, false);
	}

	public HtmlCardView createHtmlCardView(BrowseView parentView)
	{
		return new HtmlCardView(parentView);
	}

	public View createSpinningWheelCardView(ViewGroup parentView)
	{
		return LayoutInflater.from(parentView.getContext()).inflate(R.layout.spinning_wheel, parentView, false);
	}

	public CollectionView createCollectionFragmentLayout (Activity activity){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return (CollectionView) inflater.inflate(R.layout.fragment_collection, null);
	}
	
	public CollectionDrawerLayout createCollectionDrawerLayout(Activity activity){
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CollectionDrawerLayout vw = (CollectionDrawerLayout) inflater.inflate(R.layout.activity_collection, null);
		// The drawer layout is handed its activity right after inflation, before it is returned.
		vw.setActivity(activity);
		return vw;
	}

	/**
	 * Example: on a first launch savedInstanceState is null and a new fragment is added. After
	 * recreation the fragment stored under collectionFragmentTag is returned, and if the bundle
	 * holds none, a new one is added instead.
	 */
	public CollectionFragment createCollectionFragment(FragmentActivity activity, Bundle savedInstanceState, String collectionFragmentTag){
		//No saved state: add a new CollectionFragment
		if (savedInstanceState == null){
			return addFragment(activity, collectionFragmentTag);
		//Otherwise, return the fragment that has already been loaded
		}else{
			FragmentManager fm = activity.getSupportFragmentManager();
			// getFragment reads a fragment reference stored in the bundle under this tag and
			// returns null when the bundle has none.
			CollectionFragment cf = (CollectionFragment) fm.getFragment(savedInstanceState, collectionFragmentTag);
			
			if (cf == null){
				return addFragment(activity, collectionFragmentTag);
			}else{
				return cf;
			}
		}
	}
	
	private CollectionFragment addFragment(FragmentActivity activity, String collectionFragmentTag){
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		CollectionFragment cf = new CollectionFragment();
		// The tag lets the fragment be found again later; commit only schedules the transaction,
		// so the returned fragment is not yet attached when the caller gets it.
		ft.add(R.id.collection_container, cf, collectionFragmentTag);
		ft.commit();
		return cf;
	}
}
