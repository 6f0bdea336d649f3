package com.bosch.kitchenexperience.droid.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Modal "signing in" spinner shown while a native sign-in runs. It cannot be cancelled, so the
 * controls of the authentication dialog underneath stay blocked until the fragment dismisses it.
 * It is retained across rotation; NativeAuthenticationFragment re-wires it in onResume.
 */
public class AuthProgressDialog extends DialogFragment {

    private NativeAuthenticationFragment _authFragment;

    public AuthProgressDialog() {
        setCancelable(false);
        setRetainInstance(true);
    }

    public void setAuthFragment(NativeAuthenticationFragment authFragment) {
        _authFragment = authFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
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
