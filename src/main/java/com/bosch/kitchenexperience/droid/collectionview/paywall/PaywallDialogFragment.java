package com.bosch.kitchenexperience.droid.collectionview.paywall;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.WindowManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.auth.AuthenticationModel;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.factories.ViewFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Full-screen paywall for one collection. It closes itself once the user signs in or gains an
 * entitlement for one of the collection's products.
 */
public class PaywallDialogFragment extends DialogFragment {

    //
    // Fields
    //

    @Inject ViewFactory _viewFactory;
    /**
     * These fields are null until onAttach runs injection, so nothing may use them before the
     * fragment is attached.
     */
    @Inject AuthenticationModel _authenticationModel;
    @Inject EntitlementService _entitlementService;
    @Inject DatabaseUtils _databaseUtils;

    private Collection _collection = null;
    private PaywallView _paywallView = null;

    /**
     * Show the paywall dialog for a locked collection
     */
    public static void showDialog(final Activity activity, final Collection collection) {

        // Determine whether we have an activity
        final FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();
        // The tag lookup keeps a second paywall from stacking on top of one already showing. A
        // null activity makes this method do nothing.
        if (fragmentManager != null && fragmentManager.findFragmentByTag("PaywallDialog") == null) {

            // Create a paywall dialog box
            final PaywallDialogFragment paywallDialog = new PaywallDialogFragment();

            // Set the properties of the dialog
            final Bundle bundle = new Bundle();
            // Only the id goes into the arguments, so the fragment can be recreated from its
            // bundle; the collection is reloaded in onCreateDialog. The collection argument must
            // not be null.
            bundle.putString("collectionId", collection.getId());
            paywallDialog.setArguments(bundle);

            // Show the dialog in the fragment manager
            paywallDialog.show(fragmentManager, "PaywallDialog");
            // Runs the show transaction now, so an immediate second call finds the tag and does
            // not add a duplicate.
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Dismiss the paywall dialog
     */
    public static void dismissDialog(final Activity activity) {

        final FragmentManager fragmentManager = (activity == null) ? null : activity.getFragmentManager();
        if (fragmentManager != null) {
            // The tag must match the one used by showDialog.
            final DialogFragment paywallDialog = (DialogFragment) fragmentManager.findFragmentByTag("PaywallDialog");
            if (paywallDialog != null) {
                paywallDialog.dismiss();
            }
        }
    }

    /**
     * Call back when attaching the fragment to an activity; injects the dependencies.
     * Called before onCreate
     */
    @Override
    public void onAttach(final Activity activity) {
        // Injection happens here instead of in a constructor; onCreateDialog depends on the
        // injected fields, and it runs after this.
        super.onAttach(activity);

        ((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
    }

    /**
     * @return: Dialog about paywall request for purchases
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Verify the bundle which is passed in with the collection id is properly set
        final Bundle bundle = this.getArguments();
        // Arguments are only set by showDialog, so a missing bundle means the fragment was created
        // some other way.
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        final String collectionId = bundle.getString("collectionId");
        if (collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        // Get the collection object from the Database
        _collection =_databaseUtils.getCollection(collectionId);

        // Create a new Dialog and use a @style translucent to hide the title bar and the border
        final Dialog dialog = new Dialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

        // The collection is passed twice as the last two factory arguments. If the database lookup
        // returned null, null is passed on.
        _paywallView = _viewFactory.createPaywallView(getActivity(), null, _collection, _collection);

        // Listeners are registered here and removed in onDestroyView; the two methods must stay
        // paired or handlers will leak and fire on a dead fragment.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // Update the authentication state
        _paywallView.updateAuthenticationState();

        // Set the paywall dialog view according to the authentication state
        dialog.setContentView(_paywallView);

        // Pan the window so the focused input stays visible above the keyboard
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Allows user to kick out of dialog by touching outside the paywall view
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
    }

    /**
     * Dismisses only when the isSignedIn property changed and the model now reports signed in;
     * sign-out changes are ignored.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<AuthenticationModel>> data) {

                    for (PropertyChange<AuthenticationModel> change : data) {

                        if (change.getPropertyName().equals("isSignedIn") &&
                                _authenticationModel.isSignedIn()) {

                            // Uses the state-loss variant because the signal can fire after the
                            // activity has saved its state.
                            dismissAllowingStateLoss();
                        }
                    }

                }
            };

    /**
     * Receives product ids whose entitlements changed; dismisses if any of them belong to this
     * collection.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler =
            new Signal.Handler<List<String>>() {
                @Override
                public void onDispatch(final List<String> data) {
                    // Skips the check when the collection lookup found nothing or the dialog has
                    // not been created yet.
                    if (_collection != null) {
                        if (!Collections.disjoint(data, _collection.getProductIds())) {
                            dismissAllowingStateLoss();
                        }
                    }
                }
            };
}
