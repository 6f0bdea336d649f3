/*
 * Builds a title-less, non-cancellable dialog holding only a 48 dp ProgressWheel on a transparent
 * window. The fragment instance is kept across configuration changes, and the dismiss message is
 * cleared when the view is destroyed, so the same dialog survives rotation.
 */
package com.bosch.kitchenexperience.droid.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import com.bosch.kitchenexperience.droid.collectionview.view.ProgressWheel;

/**
 * Modal "signing in" spinner shown while a native sign-in runs. It cannot be cancelled, so the
 * controls of the authentication dialog underneath stay blocked until the fragment dismisses it.
 * It is retained across rotation; NativeAuthenticationFragment re-wires it in onResume.
 */
public class AuthProgressDialog extends DialogFragment {

    private NativeAuthenticationFragment _authFragment;

    public AuthProgressDialog() {
        // Setting these in the constructor means they are in place before the framework first
        // calls onCreateDialog. Without setCancelable(false) on the fragment, the back key could
        // dismiss it.
        setCancelable(false);
        setRetainInstance(true);
    }

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app's own spinning wheel: the framework's ProgressDialog needs a platform drawable
        // class that the Robolectric runtime cannot load.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent background hides the default dialog frame, so only the wheel shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Converts 48 dp to pixels. At density 2.0 the wheel is 96 x 96 px, and the cast truncates
        // any fraction.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        dialog.setContentView(new ProgressWheel(getActivity(), null), new ViewGroup.LayoutParams(size, size));
        dialog.setCancelable(false);
        // The Dialog built here needs its own flags; otherwise a touch outside the wheel would
        // close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment loses its dialog on rotation unless the dismiss message is
        // cleared first.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
