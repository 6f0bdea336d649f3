package com.bosch.kitchenexperience.droid.auth;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.articlemodel.parser.OverlayType;
import com.bosch.kitchenexperience.droid.chrome.ChromeAlertDialog;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.controller.HudViewController;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationState;
import com.bosch.kitchenexperience.droid.operation.SignInOperation;
import com.bosch.kitchenexperience.droid.utils.ExternalIntentHandler;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;
import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * <p>This class is responsible for displaying the user authentication "modal" dialog.</p>
 *
 */
public class NativeAuthenticationFragment extends DialogFragment {

    @Inject
    EntitlementService _entitlementService;

    @Inject
    SettingsService _settingsService;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    ChromeCustomization _chromeCustomization;

    @Inject
    FontUtils _fontUtils;

    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    private View _view = null;

    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);

    private boolean _progressDialogShowing = false;

    private AuthenticationHandler _handler = null;

    private Uri _createAccountUrl = null;
    private Uri _forgotPasswordUrl = null;

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_forgotPasswordUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _externalIntentHandler.handleUriWithAnalytics(_createAccountUrl, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _handler.handleAuthentication();
        }
    };

    /**
     * Returning false leaves the event unconsumed, so the keyboard still runs its own handling of
     * the action after sign-in is triggered. The key check is there because some keyboards send an
     * Enter key event instead of IME_ACTION_DONE; event is null for pure IME actions.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                _handler.handleAuthentication();
            }
            return false;
        }
    };

    /**
     * <p>Public constructor. Required by Android for {@link DialogFragment}; use {@link #showAuthenticationDialog(Activity)}
     * if you use this class directly.</p>
     */
    public NativeAuthenticationFragment() {
        // The framework recreates this fragment through the no-argument constructor after a
        // configuration change. So the injected fields must be filled here and not by the caller,
        // or a restored dialog would have null services.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * <p>A utility method which shows the authentication fragment dialog from an activity. This method is safe for calling multiple times,
     * for example if multiple components want to trigger the authentication dialog, or if multiple lifecycle callbacks want to trigger it.</p>
     */
    public static void showAuthenticationDialog(Activity activity) {
        // A null activity leaves the manager null, and the method then shows nothing.
        FragmentManager authDialogFragmentManager = activity == null ? null : activity.getFragmentManager();

        // only show the dialog if there is a fragment manager and no authentication dialog is showing yet
        if (authDialogFragmentManager != null && authDialogFragmentManager.findFragmentByTag("AuthDialog") == null) {
            DialogFragment authDialog = new NativeAuthenticationFragment();
            authDialog.show(authDialogFragmentManager, "AuthDialog");
            // Running the transaction at once makes the new fragment findable by tag right away.
            // Without it, a second call in the same frame would not see the pending dialog and
            // would show another one.
            authDialogFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get style descriptor
        ChromeStyleDescriptor styleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);

        // Use the Builder class to construct the dialog
        ChromeAlertDialog builder = new ChromeAlertDialog(getActivity(), styleDescriptor, _fontUtils);
        builder.setTitle(R.string.authenticationDialogTitle);

        // The handler is created before the view and reused by every listener, onPause and
        // onResume. It is rebuilt on each dialog creation, so it always refers to this fragment
        // instance.
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(this);

        // The view is inflated with no parent because the dialog builder, not a container, becomes
        // its parent through setView.
        _view = getActivity().getLayoutInflater().inflate(R.layout.view_authentication, null);

        customizeDialog();

        Button b = (Button) _view.findViewById(R.id.auth_button_positive);
        b.setOnClickListener(_signInButtonClickListener);

        EditText pwText = (EditText) _view.findViewById(R.id.auth_edit_password);
        pwText.setOnEditorActionListener(_doneButtonHandler);

        // A link with a missing or scheme-less URL is hidden, and its stored Uri stays null. The
        // click listener is only set when the Uri is usable, so a null Uri never reaches the
        // intent handler.
        _forgotPasswordUrl = connectWebLink(R.id.auth_forgot_password, _entitlementService.getForgotPasswordUrl(), _forgotPasswordListener);
        _createAccountUrl = connectWebLink(R.id.auth_create_account, _entitlementService.getCreateAccountUrl(), _createAccountListener);

        // On recreation, error messages saved per edit-text id get their clearing watchers back.
        // The progress flag is also carried over so that onResume can reconnect to the progress
        // dialog that the fragment manager restored.
        if (null != savedInstanceState) {
            restoreTextWatchers(savedInstanceState);

            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                _progressDialogShowing = true;
            }
        }

        builder.setView(_view);

        final Dialog dialog = builder.create();

        if (null != styleDescriptor && null != styleDescriptor.backgroundColor) {
            // use the style's background color for the dialog window
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(styleDescriptor.backgroundColor));
        }

        // pan the dialog so the focused field stays visible above the software keyboard
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Touching outside cancels the whole dialog. Only the progress dialog shown during sign-in
        // blocks input underneath.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Styles the sign-in view from two descriptors. SETTINGS covers the dialog body, labels and
     * buttons, and SIGN_IN covers the two input fields. Nothing is styled unless both descriptors
     * exist, and each attribute is applied only when it is non-null.
     */
    private void customizeDialog() {
        ChromeStyleDescriptor dialogDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SIGN_IN);
        ChromeStyleDescriptor styleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
        if (dialogDescriptor != null && styleDescriptor != null) {
            // resources
            TextView textPrompt = (TextView)_view.findViewById(R.id.auth_text_prompt);
            EditText idText = (EditText)_view.findViewById(R.id.auth_edit_id);
            EditText passwordText = (EditText)_view.findViewById(R.id.auth_edit_password);
            Button signInButton = (Button)_view.findViewById(R.id.auth_button_positive);
            Button forgotPasswordLink = (Button)_view.findViewById(R.id.auth_forgot_password);
            Button createAccountLink = (Button)_view.findViewById(R.id.auth_create_account);
            TextView errorText = (TextView)_view.findViewById(R.id.auth_error_text);

            // background color
            if (null != styleDescriptor.backgroundColor) {
                _view.setBackgroundColor(styleDescriptor.backgroundColor);
            }

            // font color
            if (null != styleDescriptor.fontColor) {
                textPrompt.setTextColor(styleDescriptor.fontColor);
                errorText.setTextColor(styleDescriptor.fontColor);
            }

            // highlighted font color
            if (null != styleDescriptor.fontColorHighlighted) {
                signInButton.setTextColor(styleDescriptor.fontColorHighlighted);
            }

            // highlighted font face
            if (null != styleDescriptor.fontFaceHighlighted) {
                signInButton.setTypeface(_fontUtils.getFontFace(styleDescriptor.fontFaceHighlighted));
            }

            // hyperlink font color
            if (null != styleDescriptor.hyperlinkFontColor) {
                forgotPasswordLink.setTextColor(styleDescriptor.hyperlinkFontColor);
                createAccountLink.setTextColor(styleDescriptor.hyperlinkFontColor);
            }

            // font face
            if (null != styleDescriptor.fontFace) {
                textPrompt.setTypeface(_fontUtils.getFontFace(styleDescriptor.fontFace));
                errorText.setTypeface(_fontUtils.getFontFace(styleDescriptor.fontFace));
            }

            // hyperlink font face
            if (null != styleDescriptor.hyperlinkFontFace) {
                forgotPasswordLink.setTypeface(_fontUtils.getFontFace(styleDescriptor.hyperlinkFontFace));
                createAccountLink.setTypeface(_fontUtils.getFontFace(styleDescriptor.hyperlinkFontFace));
            }

            // sign-in button background color
            if (null != styleDescriptor.primaryColor) {
                signInButton.setBackgroundColor(styleDescriptor.primaryColor);
            }

            // opacity
            if (null != styleDescriptor.primaryOpacity) {
                signInButton.setAlpha(styleDescriptor.primaryOpacity);
            }

            // font size
            if (null != styleDescriptor.fontSize) {
                signInButton.setTextSize(styleDescriptor.fontSize.intValue());
                forgotPasswordLink.setTextSize(styleDescriptor.fontSize.intValue());
                createAccountLink.setTextSize(styleDescriptor.fontSize.intValue());
                textPrompt.setTextSize(styleDescriptor.fontSize.intValue());
                errorText.setTextSize(styleDescriptor.fontSize.intValue());
            }

            // text widget background colors
            if (null != dialogDescriptor.backgroundColor) {
                // When the field background would match the dialog background, the fields would
                // vanish into it. So their existing background drawable is tinted with the sign-in
                // primary color instead of being filled flat.
                if (null != styleDescriptor.backgroundColor && styleDescriptor.backgroundColor.equals(dialogDescriptor.backgroundColor)
                        && null != dialogDescriptor.primaryColor) {

                    // SRC_IN keeps the drawable's shape and alpha but replaces its color with the
                    // filter color.
                    PorterDuffColorFilter mGrayColorFilter =
                            new PorterDuffColorFilter(dialogDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);

                    idText.getBackground().setColorFilter(mGrayColorFilter);
                    passwordText.getBackground().setColorFilter(mGrayColorFilter);
                } else {
                    idText.setBackgroundColor(dialogDescriptor.backgroundColor);
                    passwordText.setBackgroundColor(dialogDescriptor.backgroundColor);
                }
            } else {
                if (null != dialogDescriptor.primaryColor) {
                    PorterDuffColorFilter mGrayColorFilter =
                            new PorterDuffColorFilter(dialogDescriptor.primaryColor, PorterDuff.Mode.SRC_IN);

                    idText.getBackground().setColorFilter(mGrayColorFilter);
                    passwordText.getBackground().setColorFilter(mGrayColorFilter);
                }
            }

            // text widget font colors
            if (null != dialogDescriptor.fontColor) {
                idText.setTextColor(dialogDescriptor.fontColor);
                passwordText.setTextColor(dialogDescriptor.fontColor);
            }

            // text widget highlighted font colors
            if (null != dialogDescriptor.fontColorHighlighted) {
                idText.setHintTextColor(dialogDescriptor.fontColorHighlighted);
                passwordText.setHintTextColor(dialogDescriptor.fontColorHighlighted);
            }

            // text widget font face
            if (null != dialogDescriptor.fontFace) {
                idText.setTypeface(_fontUtils.getFontFace(dialogDescriptor.fontFace));
                passwordText.setTypeface(_fontUtils.getFontFace(dialogDescriptor.fontFace));
            }

            // text widget font face
            if (null != dialogDescriptor.fontFace) {
                idText.setTypeface(_fontUtils.getFontFace(dialogDescriptor.fontFace));
                passwordText.setTypeface(_fontUtils.getFontFace(dialogDescriptor.fontFace));
            }

            // text widget font size
            if (null != dialogDescriptor.fontSize) {
                idText.setTextSize(dialogDescriptor.fontSize.intValue());
                passwordText.setTextSize(dialogDescriptor.fontSize.intValue());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // check to make sure we have network
        validateNetwork();

        // Focus listeners are set in onResume, so every resume sets them again, and each replaces
        // the previous one. Leaving a field empty shows its validation error.
        EditText tvId = (EditText) _view.findViewById(R.id.auth_edit_id);
        tvId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });

        EditText tvPassword = (EditText) _view.findViewById(R.id.auth_edit_password);
        tvPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // The flag is only true after a restore or a showProgressDialog call, so the cast lookup
        // assumes a progress dialog with the "AuthProgressDialog" tag exists in the fragment
        // manager.
        if (_progressDialogShowing) {
            // the progress dialog was restored; wire it to this instance of the fragment
            AuthProgressDialog progressDialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
            progressDialog.setAuthFragment(this);

            // figure out if the operation is complete yet or not
            Operation<?> op = _authenticationModel.getCurrentStateChangingOperation();

            // Any state other than FAILED, including completed, keeps the handler attached to the
            // operation. Every other case, including a null operation, is treated as finished, and
            // the handler responds with null.
            if (op instanceof SignInOperation && op.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");

                // the sign-in operation has not failed, so keep listening to it
                _handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");

                // this dialog was showing, but the operation has completed already.
                dismissProgressDialog();

                // let the handler respond to the finished operation
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Each watched edit text's pending error is saved under its resource id written as a
        // string. restoreTextWatcher reads it back with the same key format, for example id
        // 2131230800 gives the key "2131230800".
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int resourceId = _viewsWithTextWatchers.keyAt(i);
            String errorMsg = _viewsWithTextWatchers.get(resourceId).getErrorText();

            savedInstanceState.putString(Integer.toString(resourceId), errorMsg);
        }

        if (_progressDialogShowing) {
            savedInstanceState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaching here stops operation callbacks while the fragment is not in the foreground.
        // onResume reattaches only if a progress dialog was showing.
        _handler.detach();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // if the parent activity is a collection activity, reset the state of its HUD view controller
        Activity parentActivity = getActivity();
        if (parentActivity instanceof CollectionActivity) {
            HudViewController hvc = ((CollectionActivity) parentActivity).getHudViewController();

            if (null != hvc) {
                hvc.resetState();
            }
        }
    }

    /**
     * <p>Gets the Authentication ID currently inside the auth dialog; this method returns
     * whatever is in the "ID" input box, even if it is invalid.</p>
     * @return the raw, verbatim Authentication ID
     */
    public String getAuthId() {
        EditText tvId = (EditText) _view.findViewById(R.id.auth_edit_id);
        return tvId.getText().toString();
    }

    /**
     * <p>Gets the password currently inside the auth dialog.</p>
     * @return the password
     */
    public String getPassword() {
        final EditText tvPassword = (EditText) _view.findViewById(R.id.auth_edit_password);
        return tvPassword.getText().toString();
    }

    /**
     * Only writes the error when the error area is empty, so the first error shown wins. Returns
     * whether this call actually displayed it.
     */
    public boolean showError(String error) {
        boolean errorDisplayed = false;
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);
        if (null == errorView.getText() || errorView.getText().length() < 1) {
            errorView.setText(error);
            errorDisplayed = true;
        }

        return errorDisplayed;
    }

    /**
     * <p>A simple utility method to remove the error from the error text area of the dialog
     * if the currently-set error text matches the passed value.</p>
     * @param errorText the error to remove, as a String
     * @return <code>true</code> if the error was cleared (i.e. was removed from view)
     */
    public boolean clearError(String errorText) {
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);

        boolean errorCleared = false;
        // This compares against the current text and only clears an exact match. A newer,
        // different error is therefore not wiped by a stale watcher.
        if (null != errorView.getText() && errorView.getText().equals(errorText)) {
            errorView.setText("");
            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * <p>A simple utility method to remove whatever the currently-set error text is from the dialog, returning
     * <code>true</code> if an error was removed from view (i.e. there was a non-0 length the error text box)</p>
     *
     * @return <code>true</code> if the error was cleared (i.e. was removed from view)
     */
    public boolean clearError() {
        TextView errorView = (TextView) _view.findViewById(R.id.auth_error_text);

        boolean errorCleared = false;
        if (null != errorView.getText() && errorView.getText().length() > 0) {
            errorView.setText("");

            // All watchers are removed, but the sparse array keeps its entries.
            // addClearingTextWatcherToView later finds them as old watchers and removes them
            // again.
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int resourceId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher textWatcher = _viewsWithTextWatchers.get(resourceId);
                removeTextWatcher(resourceId, textWatcher);
            }

            errorCleared = true;
        }

        return errorCleared;
    }

    /**
     * <p>Displays an error text on top of the auth dialog if no error is showing yet. The text will be cleared
     * from view when any of the edit boxes in the auth dialog have a change to their text.</p>
     * @param error the error text to display
     */
    public void showTransientError(String error) {
        if (showError(error)) {
            addClearingTextWatcher(R.id.auth_edit_id, error);
            addClearingTextWatcher(R.id.auth_edit_password, error);
        }
    }

    public void showTransientError(String error, int editTextId) {
        if (showError(error)) {
            addClearingTextWatcher(editTextId, error);
        }
    }

    /**
     * Called by a watcher when its field changes. The map entry and the listener are dropped only
     * if this watcher's own message was still the one on screen.
     */
    public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String errorText) {
        if (clearError(errorText)) {
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    private boolean validateAuthIdInput() {
        EditText tvId = (EditText) _view.findViewById(R.id.auth_edit_id);

        boolean isValid = false;
        if (!Strings.isNullOrEmpty(tvId.getText().toString())) {
            isValid = true;
        }

        if (!isValid) {
            showTransientError(getResources().getString(R.string.authenticationBadUsername), R.id.auth_edit_id);
        }

        return isValid;
    }

    private boolean validatePasswordInput() {
        String s = getPassword();

        boolean isValid = false;
        if (null != s && s.length() > 0) {
            isValid = true;
        }

        if (!isValid) {
            showTransientError(getResources().getString(R.string.authenticationNoPassword), R.id.auth_edit_password);
        }

        return isValid;
    }

    private boolean validateNetwork() {
        String noNetworkString = getResources().getString(R.string.authenticationNoNetwork);
        boolean hasNetwork = _networkUtils.isOnline();

        if (!hasNetwork) {
            showError(noNetworkString);
        } else {
            clearError(noNetworkString);
        }

        return hasNetwork;
    }

    public boolean isReadyToStartAuthentication() {
        // The && chain stops at the first failure, so only one validation error shows at a time,
        // checked in the order network, id, then password.
        return validateNetwork() && validateAuthIdInput() && validatePasswordInput();
    }

    public void showProgressDialog() {
        // stop the user from touching the controls underneath this authentication dialog
        AuthProgressDialog pDialog = _authProgressDialogFactory.createAuthProgressDialog();
        pDialog.setAuthFragment(this);

        // The progress dialog is shown with the tag "AuthProgressDialog", which
        // dismissProgressDialog and onResume use to find it again.
        pDialog.show(getFragmentManager(), "AuthProgressDialog");
        _progressDialogShowing = true;

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", pDialog.toString());
    }

    public void dismissProgressDialog() {
        FragmentManager fManager = getFragmentManager();
        if (null != fManager) {
            AuthProgressDialog pDialog = (AuthProgressDialog) fManager.findFragmentByTag("AuthProgressDialog");

            if (null != pDialog) {
                // Allowing state loss lets dismissal happen after onSaveInstanceState, when the
                // sign-in result arrives while the activity is stopping.
                pDialog.dismissAllowingStateLoss();
            } else {
                DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
            }
        } else {
            DpsLog.v(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no fragmentmanager was found.");
        }

        // Cleanup runs even if no dialog or fragment manager was found, so the flag always resets
        // and the handler always detaches.
        cleanupAfterDialog();
    }

    public void cleanupAfterDialog() {
        _handler.detach();

        _progressDialogShowing = false;
    }

    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_edit_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        String s = savedInstanceState.getString(Integer.toString(editTextId));
        if (null != s) {
            addClearingTextWatcher(editTextId, s);
        }
    }

    /**
     * <p>Attaches a text watcher to the given edit text view which clears the given error text the next time
     * the text of that view changes. A previous text watcher on the same view is replaced.</p>
     * @param id the text edit text view id to associate with the transient error message
     * @param error the error text to clear
     */
    private void addClearingTextWatcher(int id, String error) {
        EditText view = (EditText) _view.findViewById(id);
        addClearingTextWatcherToView(view, error);
    }

    private void addClearingTextWatcherToView(EditText view, String error) {
        // The new watcher is added before the old one is removed. The old listener's removal is
        // posted, so briefly both watchers are registered on the view.
        ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, view.getId(), error);
        view.addTextChangedListener(textWatcher);

        ErrorClearingTextWatcher oldTextWatcher = _viewsWithTextWatchers.get(view.getId());
        if (null != oldTextWatcher) {
            removeTextWatcher(view.getId(), oldTextWatcher);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", view.getId(), error);
        }

        _viewsWithTextWatchers.put(view.getId(), textWatcher);
    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        final EditText foundView = (EditText) _view.findViewById(editTextId);

        // defer the removal to the view's message queue
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",
                        editTextId, textWatcher.getErrorText());
            }
        });
    }

    private Uri connectWebLink(int linkId, String destinationUrl, View.OnClickListener listener) {
        TextView uiLink = (TextView) _view.findViewById(linkId);

        if(destinationUrl != null) {
            // create the destination Uri
            Uri retUri = Uri.parse(destinationUrl);

            if(retUri != null && retUri.getScheme() != null ) {
                uiLink.setOnClickListener(listener);

                return retUri;
            }
            else {
                uiLink.setVisibility(View.GONE);
            }
        } else {
            uiLink.setVisibility(View.GONE);
        }
        return null;
    }
}
