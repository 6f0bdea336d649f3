/*
 * Asks the user to confirm a change to a collection's pin state and carries it out through the
 * injected pin manager. showDialog stores the collection element id and collection id as fragment
 * arguments. onCreateDialog reads them back, loads the element through its DAO and the collection
 * through DatabaseUtils, then picks a message from the collection's pin state or its last pin
 * operation. Depending on that case, the buttons either pin the current version again or unpin
 * every version, with unpinning run on the background executor.
 */
package com.bosch.kitchenexperience.droid.collectionview.pinning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.operation.pinning.PinCollectionOperationList;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;

import javax.inject.Inject;

public class PinCollectionDialogFragment extends DialogFragment {

    //
    // Fields
    //

    private CollectionElement _collectionElement = null;
    /**
     * Both fields are set in onCreateDialog and later read by the button listeners, so they must
     * be loaded before any click.
     */
    private FilteredCollection _collection = null;
    @Inject PinManager _pinManager;
    @Inject BackgroundExecutor _executor;
    @Inject DatabaseUtils _databaseUtils;

    /**
     * Dependencies are injected here rather than in onAttach, so a fragment built by the framework
     * through this no-argument constructor also gets them.
     */
    public PinCollectionDialogFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Show the pin dialog for a collection
     */
    public static void showDialog(final Activity activity, final CollectionElement collectionElement, final FilteredCollection collection) {

        // Determine whether we have an activity
        final FragmentManager fragmentManager = activity == null ? null : activity.getFragmentManager();
        // The tag lookup stops a second dialog from opening while one is attached; a null activity
        // or fragment manager makes the call do nothing.
        if (fragmentManager != null && fragmentManager.findFragmentByTag("PinCollectionDialog") == null) {

            // Create a pin collection dialog box
            final PinCollectionDialogFragment pinCollectionDialog = new PinCollectionDialogFragment();

            // Set the properties of the dialog
            final Bundle bundle = new Bundle();
            // Only ids go into the arguments; onCreateDialog reloads the element and the
            // collection from the database.
            bundle.putInt("collectionElementId", collectionElement.getId());
            bundle.putString("collectionId", collection.getId());
            pinCollectionDialog.setArguments(bundle);

            // Show the dialog in the fragment manager
            pinCollectionDialog.show(fragmentManager, "PinCollectionDialog");
            // Executing the pending transaction at once makes the fragment findable by its tag
            // before this method returns, so an immediate second call is ignored.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // Verify the bundle which is passed in with the collection id is properly set
        final Bundle bundle = this.getArguments();
        if (bundle == null) {
            throw new IllegalArgumentException("We should have a bundle containing a Collection Id");
        }

        // -1 is the default for a missing key, so a stored id of -1 is rejected the same way as no
        // id.
        final Integer collectionElementId = bundle.getInt("collectionElementId", -1);
        if (collectionElementId == -1) {
            throw new IllegalStateException("Bundle should contain a CollectionElement Id");
        }
        // The DAO query runs while holding CollectionElement.DATABASE_LOCK; a SQLException is
        // swallowed and leaves _collectionElement null, and that null is what pinCollection
        // receives if retry is chosen.
        synchronized (CollectionElement.DATABASE_LOCK) {
            try {
                _collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
            } catch (final SQLException e) {
                // will be null (which already is the case)!
            }
        }

        final String collectionId = bundle.getString("collectionId");
        if (collectionId == null) {
            throw new IllegalStateException("Bundle should contain a Collection Id");
        }

        // Get the collection object from the Database
        _collection = _databaseUtils.getFilteredCollection(collectionId);

        // Create a new AlertDialogBuilder
        final android.app.AlertDialog.Builder adBuilder = new android.app.AlertDialog.Builder(getActivity());

        Boolean forDownloadRetry = false;
        final String message;
        final int positiveBtnCaptionResourceId;
        final int negativeBtnCaptionResourceId;
        // Cases in priority order: PINNED asks to unpin; PINNED_WITH_ERROR offers a retry; a
        // failed pin operation offers a retry with a network or content message; anything else
        // shows the unpin_inprogress_collection text. Every case uses yes/no captions.
        if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            // collection is pinned => unpin?
            message = String.format(this.getResources().getString(R.string.unpin_pinned_collection), _collection.getTitle());
            positiveBtnCaptionResourceId = R.string.yes;
            negativeBtnCaptionResourceId = R.string.no;
        }
        else {
            if (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                message = this.getResources().getString(R.string.repin_failed_collection_content_not_found);
                forDownloadRetry = true;
                positiveBtnCaptionResourceId = R.string.yes;
                negativeBtnCaptionResourceId = R.string.no;
            }
            else {
                final PinCollectionOperationList operation = _pinManager.getPinOperation(_collection);
                // Only a FAILED operation counts here; a null operation or any other state falls
                // through to the in-progress message.
                if (operation != null && OperationState.FAILED == operation.getState()) {
                    final Throwable throwable = operation.getThrowable();
                    // The no-internet text needs a DistributionException with NETWORK_UNAVAILABLE;
                    // any other throwable, including null, gets the content-not-found text.
                    if (throwable instanceof DistributionException &&
                        ((DistributionException)throwable).getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                        message = this.getResources().getString(R.string.repin_failed_collection_no_internet);
                    }
                    else {
                        message = this.getResources().getString(R.string.repin_failed_collection_content_not_found);
                    }
                    // The error code is logged only when the throwable is a DistributionException,
                    // otherwise null is passed.
                    DpsLog.d(DpsLogCategory.PINNING, "Pin dialog showing message %s due to throwable %s and error code %s",
                            message, throwable,
                            throwable instanceof DistributionException
                                    ? ((DistributionException) throwable).getErrorCode()
                                    : null);
                    forDownloadRetry = true;
                    positiveBtnCaptionResourceId = R.string.yes;
                    negativeBtnCaptionResourceId = R.string.no;
                }
                else {
                    message = this.getResources().getString(R.string.unpin_inprogress_collection);
                    positiveBtnCaptionResourceId = R.string.yes;
                    negativeBtnCaptionResourceId = R.string.no;
                }
            }
        }

        // The message is parsed as HTML, so resource strings may carry markup; in the pinned case
        // the title is inserted by String.format before parsing.
        adBuilder.setMessage(Html.fromHtml(message));
        // Copied into a final local so the anonymous listeners below can read it.
        final Boolean b = forDownloadRetry;
        adBuilder.setPositiveButton(positiveBtnCaptionResourceId,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,final int id) {

                        // In retry mode the positive button calls pinCollection directly on the
                        // click thread with false; in the other modes it unpins all versions on
                        // the executor, passing true.
                        if (b) {
                            // pin current version
                            _pinManager.pinCollection(_collectionElement, _collection, false);
                        }
                        else {
                            // unpin - remove all versions!
                            _executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    _pinManager.unpinAllCollectionVersions(_collection, true);
                                }
                            });
                        }
                        dialog.dismiss();
                    }
                });

        adBuilder.setNegativeButton(negativeBtnCaptionResourceId,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {

                        // In retry mode the negative button unpins all versions with false; in the
                        // other modes it only closes the dialog.
                        if (b) {
                            // unpin - remove all versions!
                            _executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    _pinManager.unpinAllCollectionVersions(_collection, false);
                                }
                            });
                        }
                        dialog.dismiss();
                    }
                });

        // Create a new alert dialog and show it
        final android.app.AlertDialog ad = adBuilder.create();
        // The dialog is shown here, before being returned, because the message view looked up next
        // exists only once the dialog has been shown.
        ad.show();

        // center text in textview...
        final TextView textView = (TextView) ad.findViewById(android.R.id.message);
        // Centres the message text inside the standard alert layout.
        textView.setGravity(Gravity.CENTER);

        return ad;
    }
}
