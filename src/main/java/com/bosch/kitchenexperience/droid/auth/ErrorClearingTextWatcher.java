package com.bosch.kitchenexperience.droid.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

/**
 * <p>
 * <b>A {@link TextWatcher} intended to clear errors attached to an
 * EditText</b>.
 * If this is set as a TextWatcher on a particular EditText, then the
 * {@link NativeAuthenticationFragment}
 * is asked to clear the error whenever the text provided by the EditText changes.
 * </p>
 * 
 */
public class ErrorClearingTextWatcher implements TextWatcher {

    /** The string giving the text of the error message being added */
    private String _errorText = null;
    /** The view ID of the watched view. */
    private int _myViewId = -1;
    /**
     * The {@link NativeAuthenticationFragment} upon which we can notify when
     * text changes
     */
    private NativeAuthenticationFragment _authFragment = null;

    /**
     * Constructor for this {@link TextWatcher}
     * 
     * @param authFragment
     *            the {@link NativeAuthenticationFragment} upon which we call
     *            {@link NativeAuthenticationFragment#clearTransientError(int, ErrorClearingTextWatcher, String)}
     * @param myViewId
     *            the id of the view which we're monitoring for changes
     * @param myError
     *            the message that is displayed to the user, which we'll pass
     *            around as a handle to remove this error from the view
     */
    public ErrorClearingTextWatcher(NativeAuthenticationFragment authFragment, int myViewId, String myError) {
        // The fragment is not checked for null; afterTextChanged would throw if it is null.
        _authFragment = authFragment;
        _myViewId = myViewId;
        _errorText = myError;
        // Logs the error message along with the view ID.
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    /**
     * This method asks the fragment to clear the error of the watched view.
     */
    public void afterTextChanged(Editable s) {
        // Passes itself and the error text so the fragment can find this watcher and its error and
        // remove them, for example after the user edits the field.
        _authFragment.clearTransientError(_myViewId, this, _errorText);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    /** Empty implementation */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /** Empty implementation */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Get the message text
     * 
     * @return the error text associated with this error
     */
    public String getErrorText() {
        // The same string passed in at construction, used to identify this error.
        return _errorText;
    }

}
