package com.bosch.kitchenexperience.droid.auth;

import android.content.Intent;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;
import com.bosch.kitchenexperience.droid.collectionview.controller.LoadAt;
import com.bosch.kitchenexperience.droid.collectionview.pinning.PinManager;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.FilteredCollection;
import com.bosch.kitchenexperience.droid.model.joins.CollectionElement;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.operation.Operation;
import com.bosch.kitchenexperience.droid.operation.OperationFactory;
import com.bosch.kitchenexperience.droid.operation.OperationOwner;
import com.bosch.kitchenexperience.droid.operation.OperationOwnerDelegate;
import com.bosch.kitchenexperience.droid.operation.SignInOperation;
import com.bosch.kitchenexperience.droid.operation.SignOutOperation;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.DatabaseUtils;
import com.bosch.kitchenexperience.droid.utils.ModificationKey;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles sign-in and sign-out against the {@link AuthenticationProvider}
 * and reports authentication state changes to observers.
 * 
 */
@Singleton
public class AuthenticationModel implements OperationOwner {

    /** Manages Operations associated with this object */
    private final OperationOwnerDelegate _operationOwnerDelegate;

    /**
     * Built in the constructor after the delegate, but the delegate's callback reads it only when
     * an operation changes, after construction has finished.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;

    /** The {@link OperationFactory} for creating operations */
    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    PinManager _pinManager;

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    SettingsService _settingsService;

    /** The {@link AuthenticationProvider} wrapped by this class */
    private final AuthenticationProvider _authenticationProvider;

    /**
     * Constructor for the {@link AuthenticationModel}
     * 
     * @param signalFactory
     *            the {@link SignalFactory} which created {@link Signal}s to be
     *            consumed by observers
     * @param authenticationProvider
     *            the {@link AuthenticationProvider} used to actually perform
     *            sign-in and sign-out
     */

    @Inject
    public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        // The override turns every change of the current operation into a
        // "currentStateChangingOperation" change event, which AuthenticationHandler watches.
        _operationOwnerDelegate = new OperationOwnerDelegate(null) {

            protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "currentStateChangingOperation", oldOperation,
                        newOperation));
            }

        };
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        // Subscribing in the constructor means provider events can arrive before field injection;
        // the handler then uses the settings, database and pin fields, which are still null at
        // that point.
        _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
    }

    /** {@inheritDoc} */
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /** {@inheritDoc} */
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    /** {@inheritDoc} */
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    /** {@inheritDoc} */
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    /**
     * Get the {@link Signal} which can be used to observe changes in the
     * {@link AuthenticationModel}
     * 
     * @return the {@link Signal} dispatched during certain phases of
     *         sign-in/sign-out
     */
    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Returns a "started" {@link SignInOperation} which can be used to get the
     * result of a sign-in operation
     * 
     * @return the "started" {@link SignInOperation} or {@code null} if a
     *         sign-in or sign-out is currently in progress
     */
    public SignInOperation signIn(final String username, final String password) {
        // Only one sign-in or sign-out runs at a time; a call made while one is current returns
        // null without starting anything.
        if (getCurrentStateChangingOperation() == null) {
            SignInOperation operation = _operationFactory.createSignIn(this, username, password);
            try {
                operation.start(_executor);
                return operation;
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * Returns a "started" {@link SignOutOperation} which can be used to get the
     * result of a sign-out operation
     * 
     * @return the "started" {@link SignOutOperation} or {@code null} if a
     *         sign-in or sign-out is currently in progress
     */
    public SignOutOperation signOut() {
        // Same single-operation rule as signIn.
        if (getCurrentStateChangingOperation() == null) {
            SignOutOperation operation = _operationFactory.createSignOut(this);
            try {
                operation.start(_executor);
                return operation;
            }
            catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }
        return null;
    }

    /**
     * @return true if we are signed in, else false
     */
    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * @return true if we authentication is using a webview, else false
     */
    public boolean isAuthenticationUsingWebView() {
        return _authenticationProvider.isAuthenticationUsingWebView();
    }

    /**
     * 
     * @return true if authentication is enabled, else false
     */
    public boolean hasAuthentication() {
        return _authenticationProvider.isAuthenticationEnabled();
    }

    /**
     * Marks all restricted collections to force auto update all of their
     * versions.
     */
    public void markRestrictedContentToForceAutoUpdate() {
        // The raw list is iterated with a typed loop variable, so every element is taken to be a
        // collection reference.
        List<UnversionedReference> manyUnversionedRefsColl = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();

        for (UnversionedReference<FilteredCollection> coll : manyUnversionedRefsColl) {
            coll.setForceAutoUpdate(true);
            // Each reference is persisted separately in the background; an empty list does
            // nothing.
            coll.backgroundPersist();
        }
    }

    /**
     * Marks all restricted collections to:<br >
     * try auto visibility update of their versions <br >
     * try auto update of their versions
     */
    public void markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate() {
        List<UnversionedReference> manyUnversionedRefsColl = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();

        for (UnversionedReference<FilteredCollection> coll : manyUnversionedRefsColl) {
            coll.setTryAutoVisibilityUpdate(true);
            coll.setTryAutoUpdate(true);
            coll.backgroundPersist();
        }
    }

    /**
     * Listens to the {@link AuthenticationProvider}. On a change of the
     * authentication state it marks cached restricted content for update
     * (unless in preview) and, after a logout, unpins non-entitled
     * collections and returns to the top level content.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {

        public void onDispatch(PropertyChange<AuthenticationProvider> data) {
            // Only these two provider properties are forwarded; any other property name is
            // ignored.
            if (data.getPropertyName().equals("isAuthenticated")) {
                // Preview mode skips marking restricted content, but observers are still told
                // about the sign-in change.
                if (!_settingsService.isPreview()) {
                    // Unboxing the new value throws if the provider sends null.
                    if ((Boolean) data.getNewValue()) {
                        markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate();
                    }
                    else {
                        markRestrictedContentToForceAutoUpdate();
                    }
                }
                // Observers get the change after the content is marked and before the logout
                // handling below.
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "isSignedIn", data.getOldValue(), data.getNewValue()));
                // On logout, non-entitled pins are dropped and the app restarts at the top-level
                // content.
                if (!(Boolean) data.getNewValue()) {
                    // unpin entries that are not entitled when the user is
                    // no longer authenticated
                    _pinManager.unpinNonEntitledCollections();
                    // Assumes a current publication with top-level content exists; otherwise this
                    // throws.
                    CollectionElement topLevelElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
                    LoadAt loadContext = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId());

                    Intent goToHome = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
                    goToHome.putExtra("load_at", loadContext);
                    // NEW_TASK is required when starting from the application context; CLEAR_TASK
                    // removes the activities that were showing restricted content.
                    goToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    MainApplication.getAppContext().startActivity(goToHome);
                }
            }
            else if (data.getPropertyName().equals("isAuthenticationEnabled")) {
                // The provider name isAuthenticationEnabled is republished under the model's name
                // hasAuthentication.
                _changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this, "hasAuthentication", data.getOldValue(),
                        data.getNewValue()));
            }
        }
    };

}
