package com.bosch.kitchenexperience.droid.auth;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.ViewerException;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.SignInOperation;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * This is the {@link AuthenticationHandler}. It listens to the
 * {@link Signal}s dispatched by {@link AuthenticationModel} during sign-in
 * and updates the {@link NativeAuthenticationFragment} accordingly.
 * 
 */
public class AuthenticationHandler {

    /** {@link AuthenticationModel} to listen and handle signals from */
    @Inject
    AuthenticationModel _authenticationModel;

    /** The {@link ThreadUtils} to run on UI thread */
    @Inject
    ThreadUtils _threadUtils;

    /**
     * {@link Signal.Handler} which listens to changes sent from the
     * {@link AuthenticationModel}
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {

        /**
         * Only changes of the current state changing operation are of
         * interest; once it is a sign-in operation, its completion is
         * monitored.
         */
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    // The new operation is read back from the model rather than from the change
                    // data, so it reflects the model's state at the time of dispatch.
                    Operation<?> currentOp = _authenticationModel.getCurrentStateChangingOperation();
                    // Only a sign-in operation is tracked; a sign-out in progress passes through
                    // without registering a completion handler.
                    if (currentOp instanceof SignInOperation) {
                        ((SignInOperation) currentOp).getWorkDoneSignal().addOnce(_signInDoneHandler);
                    }
                }
            }
        }
    };

    /**
     * {@link Signal.Handler} to monitor the success or failure of our
     * {@link SignInOperation}
     */
    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {

        // This runs on whatever thread completes the operation, so the fragment update is posted
        // to the UI thread.
        public void onDispatch(Operation<Void> operation) {
            // The throwable is captured before posting, so the UI step sees the outcome of this
            // operation even if the model moves on.
            final Throwable throwable = operation.getThrowable();
            _threadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    respondToAuthentication(throwable);
                }
            });
        }
    };

    /**
     * Final and checked in the constructor, so every method can use it without a null check.
     */
    private final NativeAuthenticationFragment _authFragment;

    /**
     * Creates the handler; injected members are set afterwards by the
     * {@link AuthenticationHandlerFactory}.
     * 
     * @param authFragment
     *            the {@link NativeAuthenticationFragment} this is acting upon
     * @throws IllegalArgumentException
     *             if the parameter is {@code null}
     */
    protected AuthenticationHandler(NativeAuthenticationFragment authFragment) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // Verify parameters
        if (authFragment == null) {
            // Fails at construction rather than later on the first UI call.
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
        }

        _authFragment = authFragment;

    }

    /**
     * Starts authentication with the user name and password entered in the
     * fragment.
     * 
     * This method must be called then the input is done, by hitting the sign in
     * button.
     * 
     * @see #attach()
     * @see #detach()
     */
    public void handleAuthentication() {
        _authFragment.clearError();
        if (_authFragment.isReadyToStartAuthentication()) {
            // The dialog is shown before the sign-in starts, so a fast completion cannot dismiss
            // it before it appears.
            _authFragment.showProgressDialog();
            // Attaching before signIn means the change handler already listens when the new
            // operation is announced as the current state changing operation.
            attach();
            SignInOperation op = _authenticationModel.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
            // A null result means another sign-in or sign-out is running; the change listener
            // stays attached, so the done handler is still added once a sign-in becomes current.
            if (op != null) {
                // The handler may be added both here and through the change handler's addOnce for
                // the same operation.
                op.getWorkDoneSignal().add(_signInDoneHandler);
            }
        }
    }

    /**
     * Attaches the handler to the signals from {@link AuthenticationModel}
     * 
     * @see #detach()
     */
    public void attach() {
        _authenticationModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    /**
     * detaches this handler from the signals from {@link AuthenticationModel}
     * 
     * @see #attach()
     */
    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _authenticationModel.getChangedSignal().remove(_changeHandler);
        // The completion handler is removed only from the operation that is current now; one that
        // has already finished is not touched.
        Operation<?> oldOp = _authenticationModel.getCurrentStateChangingOperation();
        if (oldOp instanceof SignInOperation) {
            ((SignInOperation) oldOp).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    /**
     * This routine consumes the results of the {@link AuthenticationModel}
     * sign-in process and updates the fragment accordingly when the
     * {@link Operation} completes.
     * 
     * @param throwable
     *            the {@link Throwable} containing the results of the sign-in
     */
    public void respondToAuthentication(Throwable throwable) {
        // The dialog is dismissed first, whatever the outcome.
        _authFragment.dismissProgressDialog();

        // Sign in completed, so either close the fragment on success or
        // show an error
        if (_authenticationModel.isSignedIn()) {
            // Allowing state loss lets the dismissal go ahead even after the fragment's state has
            // been saved, which a delayed sign-in result can hit.
            _authFragment.dismissAllowingStateLoss();
        }
        // handle a failed sign-in attempt
        else {
            // Only a ViewerException flagged as temporary gets the temporary message; a null or
            // any other throwable gets the permanent-failure message.
            if (throwable instanceof ViewerException && ((ViewerException) throwable).temporary) {
                _authFragment.showTransientError(MainApplication.getResourceString(R.string.authenticationFailedTemporary));
            }
            else {
                _authFragment.showTransientError(MainApplication.getResourceString(R.string.authenticationFailedNotTemporary));
            }
        }
        // Detaching last stops further change and completion callbacks from reaching a fragment
        // that may now be dismissed.
        detach();
    }
}
