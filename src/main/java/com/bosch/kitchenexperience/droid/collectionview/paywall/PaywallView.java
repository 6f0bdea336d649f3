/*
 * Builds and runs a screen-covering overlay that blocks or limits access to an article or
 * collection until the user picks an offer or signs in. After inflation, the caller must call
 * postConstruct exactly once. It finds the child views, wires the click, size and layout
 * listeners, and picks a PaywallMode from the content element's type and access state. In some
 * modes it also subscribes to the entitlement service's offers-changed signal. goToPaywallScreen
 * switches between a lock screen and a purchase-options screen, and updateLayoutParams
 * re-positions the status and offers views whenever sizes or visibility change. The background
 * image URL is built on a background executor and handed to Glide on the UI thread, and
 * PaywallSavedState keeps the current screen across instance-state saves.
 */
package com.bosch.kitchenexperience.droid.collectionview.paywall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.auth.NativeAuthenticationFragment;
import com.bosch.kitchenexperience.droid.auth.WebViewAuthenticationFragment;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeTextView;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnDoubleTapListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.HasOnGestureListener;
import com.bosch.kitchenexperience.droid.collectionview.gesture.OnGestureListener;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.entitlement.Offer;
import com.bosch.kitchenexperience.droid.glide.DpsGlideUrl;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.ContentElement;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.enums.AccessState;
import com.bosch.kitchenexperience.droid.purchasing.PurchasingService;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.SizeListeningImageView;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PaywallView is the view that covers most of the screen to deny (entirely in the case of
 * {@link PaywallMode#PROTECTED}) or hinder (partially in the case of
 * {@link PaywallMode#METERED}) access to the content.
 */
public class PaywallView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener {
   /**
    * Read once, when the class is first loaded, from the application context, so that context must
    * already exist by then. This is the tap-to-purchase bottom margin used on the lock screen.
    */
   private static final int MARGIN_BOTTOM = (int) MainApplication.getAppContext().getResources()
         .getDimension(R.dimen.paywall_margin_bottom_non_hit_region);
   /**
    * The lock-screen margin plus an extra translate distance. On Lollipop and above the
    * purchase-options screen uses it as the tap-to-purchase bottom margin, so ChangeBounds moves
    * that view up by the difference, e.g. 40 + 24 = 64 px gives a 24 px rise.
    */
   private static final int TAP_TO_PURCHASE_MARGIN_BOTTOM_END = MARGIN_BOTTOM + (int) MainApplication.getAppContext()
         .getResources().getDimension(R.dimen.paywall_tap_to_purchase_translate_y_on_transition);
   /**
    * Guards postConstruct against a second call; postConstruct throws when this is already true.
    */
   private boolean _hasPostConstructed = false;
   /**
    * Boxed so that null means "not computed yet". The first updateAuthenticationState call
    * therefore always applies its result, and later calls act only when the value flips.
    */
   private Boolean _showSignInOption = null;

   /**
    * Set and cleared by the transition and animator listeners. While it is true, animated calls to
    * goToPaywallScreen return without doing anything.
    */
   private boolean _isAnimating = false;

   private Collection _collection = null;
   private ContentElement<?> _contentElement = null;
   /**
    * loadImage starts a load only if it can flip this from false to true, so at most one load runs
    * per reset. The size-changed listener resets it to false whenever the image view gets a
    * non-zero size.
    */
   private AtomicBoolean _hasLoadedImage = new AtomicBoolean(false);
   /**
    * Stays null until postConstruct picks PROTECTED, METERED or OFFERS_DIALOG.
    * onDetachedFromWindow, goToPaywallScreen and the status-text methods all branch on it.
    */
   private PaywallMode _paywallMode = null;
   private View _offersViewGroup = null;
   private View _statusViewGroup = null;
   private ChromeTextView _statusTitleTextView = null;
   private ChromeTextView _statusSubtextTextView = null;
   private View _signInViewGroup = null;
   private ChromeTextView _tapToPurchaseView = null;
   private ImageView _closeView = null;
   private ImageView _lockView = null;
   private OffersRecyclerView _offersRecyclerView = null;
   private View _gradientView = null;
   private SizeListeningImageView _backgroundImageView = null;
   private ChromeTextView _alreadySubscribedTextView;
   private ChromeTextView _signInTextView;

   private EntitlementService _entitlementService = null;
   private AuthenticationModel _authenticationModel = null;
   private ThreadUtils _threadUtils = null;
   private BackgroundExecutor _executor = null;
   private SettingsService _settingsService = null;
   private DeviceUtils _deviceUtils = null;
   private ChromeCustomization _chromeCustomization = null;
   private PurchasingService _purchasingService = null;

   /**
    * Consumes down events so that this view receives the gestures that follow them.
    */
   private final OnGestureListener.SimpleOnGestureListener _gestureListener =
         new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
               return true;
            }
         };

   /**
    * Set when a PROTECTED or OFFERS_DIALOG paywall is detached. On the next attach the view then
    * re-adds the offers handler and refreshes offers that may have changed while it was
    * unsubscribed.
    */
   private boolean _needsUpdateOnReAttach = false;
   /**
    * Reacts only to changes for exactly this paywall's product set. It reads _collection, so it
    * must only be registered after postConstruct has assigned it.
    */
   private final Signal.Handler<Set<String>> _offersChangedHandler = new Signal.Handler<Set<String>>() {
      @Override
      public void onDispatch(Set<String> productIds) {
         // Both sides are compared as sets, so order and duplicates in the collection's product
         // ids do not matter. For example, ids [a, b, a] match a dispatched set {b, a}.
         if (productIds.equals(ImmutableSet.copyOf(_collection.getProductIds()))) {
            updateOffersOnUiThread();
         }
      }
   };

   /**
    * Constructor
    *
    * @param context the Android application context.
    * @param attrs   the Android view attributes.
    */
   public PaywallView(Context context, AttributeSet attrs) {
      // Only passes through to FrameLayout. The view holds no collaborators or child references
      // until postConstruct runs.
      super(context, attrs);
   }

   /**
    * Post-constructs the paywall.
    *
    * @param collection         the collection element.
    * @param contentElement     the content element.
    * @param entitlementService the entitlement service.
    * @param authenticationModel the authentication authenticationModel.
    * @param threadUtils        the thread utilities.
    * @param executor           the background thread executor.
    * @param settingsService    the settings service.
    * @param purchasingService  the purchasing service.
    * @param deviceUtils        the device utilities.
    * @param chromeCustomization the Chrome customization service.
    */
   public void postConstruct(
         Collection collection,
         ContentElement contentElement,
         EntitlementService entitlementService,
         AuthenticationModel authenticationModel,
         ThreadUtils threadUtils,
         BackgroundExecutor executor,
         SettingsService settingsService,
         PurchasingService purchasingService,
         DeviceUtils deviceUtils,
         ChromeCustomization chromeCustomization
   ) {
      // A second call would register listeners and signal handlers twice, so it fails fast
      // instead.
      if (_hasPostConstructed) {
         throw new IllegalStateException("Must only call postConstruct once");
      }

      _hasPostConstructed = true;
      _contentElement = contentElement;
      _entitlementService = entitlementService;
      _authenticationModel = authenticationModel;
      _threadUtils = threadUtils;
      _executor = executor;
      _settingsService = settingsService;
      _deviceUtils = deviceUtils;
      _chromeCustomization = chromeCustomization;
      _purchasingService = purchasingService;

      // The inflated layout must contain each of these ids, because the results are used below
      // without null checks.
      _offersViewGroup = dpsFindViewById(R.id.paywall_offers_container);
      _statusTitleTextView = (ChromeTextView) dpsFindViewById(R.id.paywall_status_title);
      _statusSubtextTextView = (ChromeTextView) dpsFindViewById(R.id.paywall_status_subtext);
      _signInViewGroup = dpsFindViewById(R.id.paywall_sign_in_container);
      _offersRecyclerView = (OffersRecyclerView) dpsFindViewById(R.id.paywall_offers_recycler_view);
      _closeView = (ImageView) dpsFindViewById(R.id.paywall_close);
      _tapToPurchaseView = (ChromeTextView) dpsFindViewById(R.id.paywall_tap_to_purchase);
      _backgroundImageView = (SizeListeningImageView) dpsFindViewById(R.id.paywall_background_image);
      _alreadySubscribedTextView =  (ChromeTextView) dpsFindViewById(R.id.subscribed);
      _signInTextView = (ChromeTextView) dpsFindViewById(R.id.sign_in);
      _lockView = (ImageView) dpsFindViewById(R.id.paywall_lock_icon);

      _signInTextView.setTextType(ChromeTextView.TYPE_HYPERLINK);
      _statusSubtextTextView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);

      // Applies the paywall chrome styling to the status texts and the sign-in texts. The
      // tap-to-purchase view is registered at the end of postConstruct, once its text and text
      // type are final.
      _chromeCustomization.registerViews(
            ChromeViewType.PAYWALL_STYLE, _statusTitleTextView, _statusSubtextTextView, _alreadySubscribedTextView, _signInTextView
      );

      // Tracks the whole paywall's height in a field local to this listener. It re-positions
      // children only when the measured height actually changes. The layout passes that
      // updateLayoutParams itself triggers through setLayoutParams therefore do not cause endless
      // recalculation.
      addOnLayoutChangeListener(new OnLayoutChangeListener() {
         private int _previousHeight = 0;

         @Override
         public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR,
               int oldB) {
            final int newHeight = PaywallView.this.getMeasuredHeight();
            if (newHeight != _previousHeight) {
               _previousHeight = newHeight;
               PaywallView.this.updateLayoutParams();
            }
         }
      });

      //Image loading might take place before the view's width and height have been calculated. In
      //this case the calculated image url will be based on bad width and height values. This
      //listener re-calculates and loads the image when the width and height have been calculated.
      _backgroundImageView.setOnSizeChangedListener(new SizeListeningImageView.OnSizeChangedListener() {
         @Override
         public void onSizeChanged(int width, int height) {
            // Zero sizes are ignored because the image URL is built from the view's dimensions.
            // Clearing the flag first lets loadImage run again for the new size, even if an
            // earlier load already started.
            if (width > 0 && height > 0) {
               _hasLoadedImage.set(false);
               loadImage();
            }
         }
      });

      // Same height-change guard as above, but for the offers container. It fires, for example,
      // when the adapter's offer list grows or shrinks and the container is measured at a new
      // height.
      _offersViewGroup.addOnLayoutChangeListener(new OnLayoutChangeListener() {
         private int _previousHeight = 0;

         @Override
         public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR,
               int oldB) {
            final int newHeight = _offersViewGroup.getMeasuredHeight();
            if (newHeight != _previousHeight) {
               _previousHeight = newHeight;
               updateLayoutParams();
            }
         }
      });

      // Opens the web-view or native sign-in dialog, whichever the entitlement service reports, on
      // the activity that is current at click time.
      _signInViewGroup.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(final View view) {
            Activity activity = MainApplication.getCurrentActivity();
            if (_entitlementService.isAuthenticationUsingWebView()) {
               WebViewAuthenticationFragment.showAuthenticationDialog(activity);
            } else {
               NativeAuthenticationFragment.showAuthenticationDialog(activity);
            }
         }
      });

      _tapToPurchaseView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);

      // The button offers purchase options when a purchasing service exists or when no
      // authentication is configured. Only when both are missing and authentication is available
      // does it become a sign-in prompt. For example, a null purchasing service with
      // hasAuthentication() true gives the sign-in text and dialog.
      if (_purchasingService != null || !_authenticationModel.hasAuthentication()) {
         _tapToPurchaseView.setText(R.string.paywall_purchase_options);
         _tapToPurchaseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
            }
         });
      } else {
         _tapToPurchaseView.setText(R.string.paywall_sign_in);
         _tapToPurchaseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               Activity activity = MainApplication.getCurrentActivity();
               if (_entitlementService.isAuthenticationUsingWebView()) {
                  WebViewAuthenticationFragment.showAuthenticationDialog(activity);
               } else {
                  NativeAuthenticationFragment.showAuthenticationDialog(activity);
               }
            }
         });
      }

      // Assigned before the mode branches: the article branch's OffersAdapter and offers handler
      // read it. The collection branch below overwrites it with the content element itself.
      _collection = collection;
      _statusViewGroup = dpsFindViewById(R.id.paywall_status_text_container);
      _gradientView = dpsFindViewById(R.id.paywall_gradient);

      // If the app developer customized any of the custom paywall icons then use the custom icon.
      Drawable customClose = _chromeCustomization
            .getCustomDrawable(ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_close, false);
      Drawable customLock = _chromeCustomization
            .getCustomDrawable(ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_lock, false);
      Drawable customGradient = _chromeCustomization
              .getCustomDrawable(ChromeViewType.PAYWALL_STYLE, R.drawable.paywall_gradient, true);
      if (customClose != null) {
         _closeView.setImageDrawable(customClose);
      }

      if (customLock != null) {
         _lockView.setImageDrawable(customLock);
      }

      // Unlike the close and lock icons, which keep the layout's drawable when there is no
      // customization, the gradient always gets a background set: the custom one or the default
      // resource.
      if (customGradient != null) {
         _gradientView.setBackground(customGradient);
      } else {
         _gradientView.setBackgroundResource(R.drawable.paywall_gradient);
      }

      // Articles become METERED only when their access state is METERED and metering is enabled.
      // Any other case, including a metered article with metering disabled, becomes PROTECTED.
      if (contentElement instanceof Article) {
         final Article article = (Article) contentElement;
         final AccessState state = article.getAccessState();

         if (state == AccessState.METERED
               && entitlementService.isMeteringEnabled()) {
            _paywallMode = PaywallMode.METERED;
            _statusViewGroup.setVisibility(View.VISIBLE);
         } else {
            _paywallMode = PaywallMode.PROTECTED;

            // Protected articles show the lock icon and use the application label as the title.
            // Only this branch subscribes to offer changes for articles, so METERED paywalls never
            // receive offer updates.
            dpsFindViewById(R.id.paywall_lock_icon).setVisibility(View.VISIBLE);
            _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());

            _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
         }

         // One-shot listener. It waits for the first layout in which tap-to-purchase has a
         // non-zero height, then removes itself and positions the status view. updateLayoutParams
         // subtracts that height when the offers are hidden, so running it earlier would place the
         // status view too low.
         _tapToPurchaseView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                  int oldTop, int oldRight, int oldBottom) {
               if (_tapToPurchaseView.getMeasuredHeight() > 0) {
                  _tapToPurchaseView.removeOnLayoutChangeListener(this);
                  updateLayoutParams();
               }
            }
         });

         if (_paywallMode == PaywallMode.METERED) {
            _statusTitleTextView.setText(R.string.paywall_metering_status_title);
            // Maps the metering period to a subtext. Only the exact strings "day", "week" and
            // "month" pick a specific text; null or any other value keeps the default.
            final String meteringPeriod = entitlementService.getMeteringPeriod();
            int textId = R.string.paywall_metering_status_subtext_default;
            if ("day".equals(meteringPeriod)) {
               textId = R.string.paywall_metering_status_subtext_daily;
            } else if ("week".equals(meteringPeriod)) {
               textId = R.string.paywall_metering_status_subtext_weekly;
            } else if ("month".equals(meteringPeriod)) {
               textId = R.string.paywall_metering_status_subtext_monthly;
            }
            _statusSubtextTextView.setText(textId);
         }

         // On articles, the close button goes back from the purchase options to the lock screen
         // with animation.
         _closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               goToPaywallScreen(PaywallScreen.LOCK, true);
            }
         });
         _offersRecyclerView.setCustomGesturesEnabled(true);
         _offersRecyclerView.setAdapter(new OffersAdapter(
                 _collection, true, entitlementService, _executor, _chromeCustomization, purchasingService
         ));
      } else if (contentElement instanceof Collection) {
         // Collection paywalls use the content element itself as the collection for offers, images
         // and the offers-changed product-id check.
         Collection collectionElement = (Collection) contentElement;
         _collection = collectionElement;

         // The cast requires collection content elements to be FilteredCollection instances. The
         // offers-only dialog is used only when a purchasing service exists and the collection
         // reports itself visible; otherwise the collection is PROTECTED.
         if (_purchasingService != null && ((FilteredCollection) _collection).isVisible()) {
            _paywallMode = PaywallMode.OFFERS_DIALOG;

            _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);

            _statusViewGroup.setVisibility(View.VISIBLE);
            _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());
            _statusSubtextTextView.setText(R.string.paywall_dialog_subtext);

            //Hide the close button, gradient view, and tap to purchase view right away on this type
            //of paywall.
            _closeView.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps these views in the layout, so the gradient can
            // later be faded back in by goToPaywallScreen.
            _gradientView.setVisibility(View.INVISIBLE);
            _tapToPurchaseView.setVisibility(View.INVISIBLE);

            //This will setup offers for this collection.
            _offersRecyclerView.setCustomGesturesEnabled(false);
            _offersRecyclerView.setAdapter(new OffersAdapter(
                    _collection, false, entitlementService, _executor, _chromeCustomization, purchasingService
            ));
         } else {
            // No offers-changed subscription is made here. Because onDetachedFromWindow flags
            // every PROTECTED paywall, one is added only after a detach and re-attach.
            _paywallMode = PaywallMode.PROTECTED;
            updateStatusTextForProtectedCollection();
            _closeView.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  goToPaywallScreen(PaywallScreen.LOCK, true);
               }
            });
         }
      }

      // The subtext is re-set to highlight because the branches above may have reset its text. The
      // tap-to-purchase view is styled here, after its text and listener are final.
      _statusSubtextTextView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
      _chromeCustomization.registerViews(
            ChromeViewType.PAYWALL_STYLE, _statusTitleTextView, _statusSubtextTextView, _tapToPurchaseView
      );
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();

      // Posting defers the switch until after the attach pass, so the transition runs on a view
      // that is in the window. An offers-only paywall then opens directly on the purchase options.
      if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
         post(new Runnable() {
            @Override
            public void run() {
               //Go directly to the purchase options screen if this paywall is for purchase options
               //only.
               goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
            }
         });
      }

      // Restores the subscription dropped in onDetachedFromWindow and pulls the current offers,
      // since changes dispatched while detached were missed.
      if (_needsUpdateOnReAttach) {
         _needsUpdateOnReAttach = false;
         _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
         updateOffersOnUiThread();
      }
   }

   @Override
   public void onDetachedFromWindow() {
      super.onDetachedFromWindow();

      // Only these modes can hold the offers handler; METERED paywalls never add it. Removing it
      // stops dispatches to a detached view, and the flag schedules the re-subscribe.
      if (_paywallMode == PaywallMode.PROTECTED || _paywallMode == PaywallMode.OFFERS_DIALOG) {
         _entitlementService.getOffersChangedSignal().remove(_offersChangedHandler);
         _needsUpdateOnReAttach = true;
      }
   }

   /**
    * Derives the screen from the first screen's visibility. Anything other than VISIBLE, including
    * GONE, reads as PURCHASE_OPTIONS.
    */
   private PaywallScreen getPaywallScreen() {
      final View firstScreen = dpsFindViewById(R.id.paywall_first_screen);
      return firstScreen.getVisibility() == View.VISIBLE ? PaywallScreen.LOCK : PaywallScreen.PURCHASE_OPTIONS;
   }

   /**
    * Finds a child view of this paywall by its id.
    */
   View dpsFindViewById(int id) {
      return this.findViewById(id);
   }

   /**
    * Switches between the lock and purchase-options screens by setting the visibility of the first
    * screen, the tap-to-purchase view, the offers container and, in protected mode, the status
    * group. When animate is true, the changes are wrapped in a delayed transition that starts
    * before any of them are made.
    */
   @SuppressLint("NewApi")
   private void goToPaywallScreen(final PaywallScreen screen, boolean animate) {
      final View firstScreen = dpsFindViewById(R.id.paywall_first_screen);
      final boolean lollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

      DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "PaywallView@%x.goToPaywallScreen(%s, %s)",
            hashCode(), screen, animate);

      if (animate) {
         // Animated requests that arrive mid-transition are dropped entirely, visibility changes
         // included. Non-animated calls, such as those from onRestoreInstanceState, always
         // proceed.
         if (_isAnimating) {
            return;
         }

         final TransitionSet transitionSet = new TransitionSet();

         transitionSet.setDuration(500);
         final Fade fadeOut = new Fade();

         // A Fade with no targets applies to every view that appears or disappears in this
         // paywall. For the offers dialog it is narrowed to the gradient alone, so the offers are
         // moved only by the Lollipop slide.
         if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
            //Fade out the gradient view during a transition for paywalls for purchase options only.
            fadeOut.addTarget(_gradientView);
         }

         transitionSet.addTransition(fadeOut);

         // Slide and bounds transitions are only used on lollipop and above.
         if (lollipop) {
            // The first screen slides out toward the top, and the offers container slides in from
            // the bottom. The two ChangeBounds animate tap-to-purchase and the status group to the
            // margins set in the switch below.
            final Slide slideUp = new Slide(Gravity.TOP);
            slideUp.addTarget(firstScreen);
            transitionSet.addTransition(slideUp);

            //Smoothly transition the tap to purchase view to its new position.
            final ChangeBounds tapToPurchaseBoundsChange = new ChangeBounds();
            tapToPurchaseBoundsChange.addTarget(_tapToPurchaseView);
            transitionSet.addTransition(tapToPurchaseBoundsChange);

            //Smoothly transition the status view to its new position.
            final ChangeBounds statusBoundsChange = new ChangeBounds();
            statusBoundsChange.addTarget(_statusViewGroup);
            transitionSet.addTransition(statusBoundsChange);

            final Slide slideDown = new Slide(Gravity.BOTTOM);
            slideDown.addTarget(_offersViewGroup);
            transitionSet.addTransition(slideDown);
         }

         final boolean lollipopForListener = lollipop;
         transitionSet.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
               _isAnimating = true;
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {
               _isAnimating = false;
            }

            @Override
            public void onTransitionEnd(Transition transition) {
               _isAnimating = false;
               // Before Lollipop the LOCK case below skips updateLayoutParams, so the status view
               // is re-positioned once the fade has finished.
               if (!lollipopForListener) {
                  if (screen == PaywallScreen.LOCK) {
                     updateLayoutParams();
                  }
               }
            }
         });
         // Must run before the visibility and margin changes below. It captures the current state
         // as the start, and the changes then become the end state of the transition.
         TransitionManager.beginDelayedTransition(this, transitionSet);
      }

      switch (screen) {
      case LOCK:
         firstScreen.setVisibility(View.VISIBLE);
         _tapToPurchaseView.setVisibility(View.VISIBLE);
         _offersViewGroup.setVisibility(View.INVISIBLE);
         if (_paywallMode == PaywallMode.PROTECTED) {
            _statusViewGroup.setVisibility(View.INVISIBLE);
         }

         // Restores the lock-screen bottom margin so ChangeBounds moves tap-to-purchase back down.
         // The status view is then positioned above it, because the offers are now INVISIBLE.
         if (lollipop) {
            final FrameLayout.LayoutParams params =
                  (FrameLayout.LayoutParams) _tapToPurchaseView.getLayoutParams();
            params.bottomMargin = PaywallView.MARGIN_BOTTOM;
            _tapToPurchaseView.setLayoutParams(params);
            updateLayoutParams();
         }
         break;
      case PURCHASE_OPTIONS:
         firstScreen.setVisibility(View.INVISIBLE);
         _tapToPurchaseView.setVisibility(View.INVISIBLE);
         _offersViewGroup.setVisibility(View.VISIBLE);
         if (_paywallMode == PaywallMode.PROTECTED) {
            _statusViewGroup.setVisibility(View.VISIBLE);
         }

         // The offers dialog fades its gradient in. Other modes on Lollipop lift tap-to-purchase
         // by the extra translate distance while it disappears.
         if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
            _gradientView.setVisibility(View.VISIBLE);
         } else if (lollipop) {
            final FrameLayout.LayoutParams params =
                  (FrameLayout.LayoutParams) _tapToPurchaseView.getLayoutParams();
            params.bottomMargin = PaywallView.TAP_TO_PURCHASE_MARGIN_BOTTOM_END;
            _tapToPurchaseView.setLayoutParams(params);
         }
         // Runs on every API level because the offers are now visible, so the offers height and
         // the status margin must be recomputed.
         updateLayoutParams();
         break;
      default:
         // Both enum constants are handled above; a null screen would already throw a
         // NullPointerException at the switch.
         throw new IllegalArgumentException("Unhandled screen type: " + screen);
      }
   }

   /**
    * Limits the offers view to the height left below the status view and positions the status
    * view directly above the offers view, or above the tap to purchase view when the offers are
    * hidden.
    */
   private void updateLayoutParams() {
      FrameLayout.LayoutParams statusParams = (FrameLayout.LayoutParams)
            _statusViewGroup.getLayoutParams();
      if (_offersViewGroup.getVisibility() == View.VISIBLE) {
         final int statusHeight = _statusViewGroup.getMeasuredHeight();
         // Uses measured heights from the last layout pass. Example: paywall 1000 px, status 200
         // px, so the offers may take at most 800 px. If the offers measure 500 px, their height
         // becomes 500 and the status top margin is 1000 - 500 - 200 = 300, so the status sits
         // directly above the offers at the bottom.
         final int offersHeight = getMeasuredHeight() - statusHeight;
         _offersViewGroup.measure(
                 FrameLayout.LayoutParams.MATCH_PARENT, MeasureSpec.makeMeasureSpec(offersHeight, MeasureSpec.AT_MOST)
         );
         final FrameLayout.LayoutParams offersParams = (FrameLayout.LayoutParams)
               _offersViewGroup.getLayoutParams();
         offersParams.height = Math.min(_offersViewGroup.getMeasuredHeight(), offersHeight);
         statusParams.topMargin = getMeasuredHeight() - offersParams.height - statusHeight;
         _offersViewGroup.setLayoutParams(offersParams);
      } else {
         final FrameLayout.LayoutParams tapToPurchaseParams = (FrameLayout.LayoutParams)
               _tapToPurchaseView.getLayoutParams();
         // With the offers hidden, the status view sits above tap-to-purchase. Example: paywall
         // 1000, bottom margin 40, tap-to-purchase 60, status 200 gives a top margin of 1000 - 40
         // - 60 - 200 = 700.
         statusParams.topMargin =
               getMeasuredHeight() - tapToPurchaseParams.bottomMargin -
               _tapToPurchaseView.getMeasuredHeight() - _statusViewGroup.getMeasuredHeight();
      }
      _statusViewGroup.setLayoutParams(statusParams);
   }

   /**
    * Hides the paywall.
    */
   @SuppressLint("NewApi")
   public void hidePaywall() {
      //LOLLIPOP
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         // The circle starts at the view's center with half the larger side as its radius and
         // shrinks to zero. For a 1080 x 1920 view this starts at radius 960 over 700 ms.
         final int radius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
         final Animator anim = ViewAnimationUtils.createCircularReveal(this, getMeasuredWidth() / 2,
               getMeasuredHeight() / 2, radius, 0);
         anim.setDuration(700);
         anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
               super.onAnimationStart(animation);
               _isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
               super.onAnimationEnd(animation);
               // Hide the paywall when done transitioning.
               PaywallView.this.setVisibility(View.GONE);
               _isAnimating = false;
               // Setting GONE in onAnimationEnd, rather than before starting, keeps the view drawn
               // while the circle shrinks. A cancelled animation leaves the paywall visible.
               PaywallView.this.clearAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
               super.onAnimationCancel(animation);
               _isAnimating = false;
            }
         });
         anim.start();
      } else {
         // Before Lollipop there is no circular reveal, so a fade is used instead. The delayed
         // transition must begin before the visibility change below so that hiding the view is
         // what gets faded.
         final Fade fader = new Fade();
         fader.setDuration(700);
         fader.addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {
               _isAnimating = true;
            }

            @Override
            public void onTransitionResume(Transition transition) {
            }

            @Override
            public void onTransitionPause(Transition transition) {
            }

            @Override
            public void onTransitionCancel(Transition transition) {
               _isAnimating = false;
            }

            @Override
            public void onTransitionEnd(Transition transition) {
               _isAnimating = false;
               PaywallView.this.clearAnimation();
            }
         });
         TransitionManager.beginDelayedTransition(this, fader);
         this.setVisibility(View.GONE);
      }
   }

   /**
    * Sets the content element for this paywall
    *
    * @param contentElement The new content element.
    */
   public void setContentElement(ContentElement contentElement) {
      // loadImage starts only while _hasLoadedImage is false. After a load has started, the new
      // element's image is fetched only once the image view's size changes again.
      _contentElement = contentElement;
      loadImage();
   }

   /**
    * Sets the paywall title.
    *
    * @param title the new paywall title.
    */
   public void setTitle(final String title) {
      // Registers the title view for paywall styling on every call, so the chrome styling follows
      // each new title text.
      ChromeTextView titleView = (ChromeTextView) dpsFindViewById(R.id.paywall_title);
      titleView.setText(title);
      _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, titleView);
   }

   /**
    * Sets the article author.
    *
    * @param author the new article author.
    */
   public void setAuthor(final String author) {
      final View authorView = this.dpsFindViewById(R.id.paywall_author);

      // A null or empty author hides the author line completely instead of showing the format with
      // an empty name.
      if (author == null || author.isEmpty()) {
         authorView.setVisibility(View.GONE);
         return;
      }

      authorView.setVisibility(View.VISIBLE);
      ChromeTextView authorTitle = (ChromeTextView) authorView;
      // The name is inserted into the paywall_author string resource with String.format.
      authorTitle.setText(String.format(getResources().getString(R.string.paywall_author), author));
      _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, authorTitle);
   }

   /**
    * Updates the authentication state and sign in prompt accordingly.
    */
   public void updateAuthenticationState() {
      // The sign-in option is shown only when authentication is configured and the user is not
      // signed in yet.
      final boolean showSignInOption = _authenticationModel.hasAuthentication()
            && !_authenticationModel.isSignedIn();

      // The first call always applies because the stored value is null. Later calls that compute
      // the same value skip the text, visibility and layout work.
      if (_showSignInOption == null || _showSignInOption != showSignInOption) {
         _showSignInOption = showSignInOption;
         // Only protected paywalls have sign-in-dependent status text; metered and offers-dialog
         // text is fixed in postConstruct.
         if (_paywallMode == PaywallMode.PROTECTED) {
            if (_contentElement instanceof Article) {
               updateStatusTextForProtectedArticle();
            } else if (_contentElement instanceof Collection) {
               updateStatusTextForProtectedCollection();
            }
         }

         _signInViewGroup.setVisibility(showSignInOption ? View.VISIBLE : View.GONE);
         // Showing or hiding the sign-in group changes heights in the lower part of the paywall,
         // so the status position is recomputed.
         updateLayoutParams();
      }
   }

   /**
    * Updates the status subtext view for a protected article. The text depends on whether the
    * sign in option is shown and, if not, on whether any offers exist for the collection.
    */
   private void updateStatusTextForProtectedArticle() {
      // Requires updateAuthenticationState to have run first, because unboxing a null
      // _showSignInOption throws a NullPointerException. In non-PROTECTED modes nothing changes,
      // which lets updateOffersOnUiThread call this unconditionally.
      if (_paywallMode == PaywallMode.PROTECTED) {
         if (_showSignInOption) {
            _statusSubtextTextView.setText(R.string.paywall_protected_article_subtext);
         } else {
            // A null or empty offer list counts as no offers and selects the plain unavailable
            // text.
            final List<Offer> offers = _entitlementService.getExistingOffers(_collection);
            if (offers != null && !offers.isEmpty()) {
               _statusSubtextTextView.setText(R.string.paywall_article_unavailable_with_offers_subtext);
            } else {
               _statusSubtextTextView.setText(R.string.paywall_article_unavailable_subtext);
            }
         }
      }
   }

   /**
    * Performs necessary actions for when a collection is protected.
    */
   private void updateStatusTextForProtectedCollection() {
      // Shows the lock icon and the first screen. For signed-in users it also shows the status
      // group with collection-unavailable texts and hides tap-to-purchase; signed-out users keep
      // the layout's defaults.
      dpsFindViewById(R.id.paywall_lock_icon).setVisibility(View.VISIBLE);
      dpsFindViewById(R.id.paywall_first_screen).setVisibility(View.VISIBLE);
      if (_authenticationModel.isSignedIn()) {
         _statusViewGroup.setVisibility(View.VISIBLE);
         _statusTitleTextView.setText(R.string.paywall_collection_unavailable_title);
         _statusSubtextTextView.setText(R.string.paywall_collection_unavailable_subtext);
         _tapToPurchaseView.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Retrieves the current offers for the collection from the entitlement service and shows them
    * in the paywall on the UI thread.
    */
   private void updateOffersOnUiThread() {
      // The refresh reads offers and updates views inside a runnable run through ThreadUtils on
      // the UI thread.
      _threadUtils.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            final List<Offer> offers = _entitlementService.getExistingOffers(_collection);
            DpsLog.d(DpsLogCategory.OFFERS, "Offers changed. Updating paywall offers for element %s to %s", _collection.getId(), offers);

            updateStatusTextForProtectedArticle();

            // The adapter is null on protected collections, which never set one, so only status
            // text and layout are refreshed there.
            OffersAdapter adapter = (OffersAdapter) _offersRecyclerView.getAdapter();
            if (adapter != null) {
               adapter.setOffers(offers);
            }
            updateLayoutParams();
         }
      });
   }

   /**
    * Loads the image into the background image view using Glide.
    */
   private void loadImage() {
      // Skips the load without a content element, or before the image view has a non-zero size.
      // compareAndSet lets exactly one caller start a load until the flag is reset.
      if (_contentElement != null
            && _backgroundImageView.getWidth() > 0
            && _backgroundImageView.getHeight() > 0
            && _hasLoadedImage.compareAndSet(false, true)) {

         Runnable r = new Runnable() {
            @Override
            public void run() {
               try {
                  // The URL is built for the image view's current pixel size and the device's
                  // image-size percent. Any IOException from building the URLs is caught below,
                  // logged, and no image is loaded.
                  final String baseUrl = _settingsService
                        .createDeliveryUrl(_contentElement.getSelfHref(),
                              _contentElement.getDynamicThumbnailHref().getHrefForSize(
                                    _backgroundImageView.getWidth(),
                                    _backgroundImageView.getHeight(),
                                    _deviceUtils.getImageSizePercent()));
                  final String fallbackUrl;
                  // A fallback URL is built only when the collection has a dynamic background
                  // href. It uses the collection's default thumbnail URL and is null when that
                  // would equal baseUrl.
                  if (_collection.getDynamicBackgroundHref() != null) {
                     final String initialUrl = _settingsService
                           .createDeliveryUrl(_collection.getSelfHref(),
                                 _collection.getDynamicThumbnailHref().getDefaultHref());
                     if (initialUrl.equals(baseUrl)) {
                        fallbackUrl = null;
                     } else {
                        fallbackUrl = initialUrl;
                     }
                  } else {
                     fallbackUrl = null;
                  }

                  DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching paywall background %s",
                        baseUrl);
                  DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "paywall %s x %s url: %s",
                        _backgroundImageView.getWidth(), _backgroundImageView.getHeight(), baseUrl);

                  _threadUtils.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        if (baseUrl != null) {
                           // Assumes the view's context is an Activity. Glide is skipped for a
                           // destroyed activity, and the image view keeps its current content.
                           Activity activity = (Activity) getContext();
                           if (activity != null && ! activity.isDestroyed()) {
                             Glide.with(activity)
                                   .load(new DpsGlideUrl(_contentElement, null, baseUrl, fallbackUrl))
                                   .centerCrop()
                                   .crossFade()
                                   .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                   .into(_backgroundImageView);
                           }
                        }
                     }
                  });
               } catch (IOException e) {
                  DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get paywall thumbnail url");
               }
            }
         };
         _executor.execute(r);
      }
   }

   /** {@inheritDoc} */
   @Override
   public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
      // The same listener serves both the gesture and double-tap interfaces, so down events are
      // consumed for either.
      return _gestureListener;
   }

   /** {@inheritDoc} */
   @Override
   public OnGestureListener getOnGestureListener() {
      return _gestureListener;
   }

   @Override
   public Parcelable onSaveInstanceState() {
      // Only the visible screen is saved; mode, offers and texts are rebuilt by postConstruct.
      PaywallSavedState savedState = new PaywallSavedState(super.onSaveInstanceState());
      savedState._paywallScreen = getPaywallScreen();
      DpsLog
            .d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x).onSaveInstanceState(%x)", getClass().getSimpleName(),
                  hashCode(), savedState.hashCode());
      return savedState;
   }

   @Override
   public void onRestoreInstanceState(Parcelable state) {
      DpsLog
            .d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x).onRestoreInstanceState(%x)", getClass().getSimpleName(),
                  hashCode(), state != null ? state.hashCode() : 0);
      // Passes only the wrapped parent state to FrameLayout, which expects its own state rather
      // than this paywall's wrapper.
      super.onRestoreInstanceState(
            state instanceof AbsSavedState ? ((AbsSavedState) state).getSuperState() : state);
      if (state instanceof PaywallSavedState) {
         PaywallSavedState savedState = (PaywallSavedState) state;
         // Restores the screen without animation so the restored view appears in its final state
         // at once.
         goToPaywallScreen(savedState._paywallScreen, false);
      }
   }

   /**
    * Enumeration of modes that paywall can create.
    */
   private enum PaywallMode {
      /** {@code PaywallMode} for loading paywall when view is protected */
      PROTECTED, METERED, OFFERS_DIALOG
   }

   /**
    * Enumeration of screens that can be shown to user.
    */
   private enum PaywallScreen {
      /**
       * LOCK is the first screen with tap-to-purchase, and PURCHASE_OPTIONS shows the offers. The
       * ordinals are written to the parcel, so reordering these constants changes which screen a
       * saved state restores.
       */
      LOCK, PURCHASE_OPTIONS
   }

   /**
    * Carries the visible PaywallScreen across instance-state saves by parcelling its ordinal after
    * the parent state.
    */
   static class PaywallSavedState extends BaseSavedState {
      PaywallScreen _paywallScreen;

      public PaywallSavedState(Parcel source) {
         this(source, null);
      }

      @TargetApi(Build.VERSION_CODES.N)
      public PaywallSavedState(Parcel source, ClassLoader loader) {
         super(source, loader);
         // Reads the ordinal written by writeToParcel. A value outside the enum's range throws
         // ArrayIndexOutOfBoundsException.
         _paywallScreen = PaywallScreen.values()[source.readInt()];
      }

      @Override
      public void writeToParcel(Parcel out, int flags) {
         super.writeToParcel(out, flags);
         // Written after the parent state so the read order in the Parcel constructor matches.
         out.writeInt(_paywallScreen.ordinal());
      }

      public PaywallSavedState(Parcelable superState) {
         super(superState);
      }

      /**
       * A ClassLoaderCreator, so the framework can hand over a class loader when restoring. The
       * one-argument variant passes a null loader.
       */
      public static final Creator<PaywallSavedState> CREATOR = new ClassLoaderCreator<PaywallSavedState>() {
         @Override
         public PaywallSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new PaywallSavedState(in, loader);
         }

         @Override
         public PaywallSavedState createFromParcel(Parcel in) {
            return new PaywallSavedState(in);
         }

         @Override
         public PaywallSavedState[] newArray(int size) {
            return new PaywallSavedState[size];
         }
      };
   }
}
