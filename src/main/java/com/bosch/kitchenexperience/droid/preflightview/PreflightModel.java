/*
 * Keeps the list of master accounts, and the publications in each, that the signed-in user may
 * preview. The list is first read from the entity factory and later replaced by a permissions call
 * run on a background executor. refreshAccounts lets one call run at a time and drops publications
 * the user lacks producer rights for. setAccounts then carries logo data over from the old list,
 * clears the stored table and persists the new one, after which the refreshed signal fires with
 * the current list. isPublicationViewPermitted checks ids against that list, and
 * showRevokeAccessPrompt clears the saved preflight choice and routes through PreflightNavigator.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.preflight.MasterAccount;
import com.bosch.kitchenexperience.droid.model.preflight.PreflightPublication;
import com.bosch.kitchenexperience.droid.persistence.PersistenceManager;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;
import com.bosch.kitchenexperience.droid.utils.AmasParser;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.PreferencesService;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PreflightModel {

    /**
     * Static field; the constructor calls createSignal on it, so it must hold a factory by the
     * time the first model is built.
     */
    @Inject
    static SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    AmasParser _amasParser;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    PreferencesService _preferencesService;

    /**
     * Null when nothing is loaded, after clearAccounts, or after a 404 from the permissions call;
     * setAccounts replaces it as a whole.
     */
    private List<MasterAccount> _accounts = null;
    /**
     * True while a permissions call is queued or running; refreshAccounts drops calls made during
     * that time rather than queuing them.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;
    /**
     * The dialog is reused only while the same activity asks for it; _activity records which
     * activity it was built on.
     */
    private AlertDialog _alertDialog = null;
    private Activity _activity = null;

    public PreflightModel() {
        // Injection must come first, because the next two lines use injected members.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }


    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    public List<MasterAccount> getAccounts() {
        return _accounts;
    }

    /**
     * Does nothing if a call is already pending; otherwise the result arrives later through the
     * refreshed signal, not as a return value.
     */
    public void refreshAccounts() {

        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {

            // The token is read on the calling thread and captured for the background task.
            final AdobeAuthIdentityManagementService ims = AdobeAuthIdentityManagementService.getSharedInstance();
            final String token = ims.getAccessToken();

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Request request = _httpUtils.createRequestBuilder()
                                .url(_settingsService.getAuthEndpoint() + "/permissions")
                                .addHeader("Authorization", "Bearer " + token)
                                .addHeader("x-dps-api-key", "dps-int-Android-previewer")
                                .build();
                        Response response = _httpUtils.getHttpClient().newCall(request).execute();
                        ResponseBody body = response.body();
                        try {
                            // Only a successful response replaces the list; the stream goes
                            // straight to the parser.
                            if (response.isSuccessful()) {
                                final ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(body.byteStream());

                                // If the parser returns null, the loop is skipped but
                                // setAccounts(null) below still clears the list.
                                if (accounts != null) {
                                    for (MasterAccount account : accounts) {

                                        List<PreflightPublication> publications = account.getPublications();

                                        // The sort and the removals below act on the list that
                                        // getPublications returned, so the publications need a
                                        // natural ordering.
                                        Collections.sort(publications);

                                        // Accounts holding master_admin keep every publication.
                                        // Other accounts keep only publications that share at
                                        // least one permission with this list: one with just
                                        // "producer_preview" stays, one with no producer
                                        // permission is removed.
                                        if (!account.getPermissions().contains("master_admin")) {
                                            final List<String> grantingPermissions = Arrays.asList(new String[]{"producer_content_add", "producer_content_delete", "producer_content_view",
                                                    "producer_content_publish", "producer_preview",
                                                    "producer_layout_add", "producer_layout_delete", "producer_layout_view", "producer_layout_publish"});

                                            Iterator<PreflightPublication> it = publications.iterator();
                                            while (it.hasNext()) {
                                                PreflightPublication publication = it.next();
                                                if (Collections.disjoint(publication.getPermissions(), grantingPermissions)) {
                                                    // Removal goes through the iterator so the list can
                                                    // shrink during the loop.
                                                    it.remove();
                                                }
                                            }
                                        }
                                    }
                                }

                                PreflightModel.this.setAccounts(accounts);
                            } else {
                                // A 404 clears the accounts; any other failing code leaves the
                                // current list as it was and is only logged.
                                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                                    PreflightModel.this.setAccounts(null);
                                }

                                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                            }
                        } finally {
                            // The body is closed in finally so it is released on the success and
                            // failure paths alike.
                            if (body != null) {
                                body.close();
                            }
                        }
                    } catch (IOException e) {
                        // A network failure leaves the list unchanged.
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    }

                    // Fires after success, failure or exception alike, with whatever _accounts now
                    // holds, which may be null. The flag is reset only afterwards, so a new
                    // refresh can start only once listeners have run.
                    _accountsListRefreshed.dispatch(_accounts);
                    _hasCalledForAmasPermission.set(false);
                }
            });
        }
    }

    /**
     * True only if some account lists a publication with exactly this id; a null id, or no
     * accounts, gives false.
     */
    public boolean isPublicationViewPermitted(String publicationId) {
        if (publicationId == null || _accounts == null || _accounts.isEmpty()) {
            return false;
        }
        for (MasterAccount account : _accounts) {
            for (PreflightPublication publication : account.getPublications()) {
                if (publication.getId().equals(publicationId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void showRevokeAccessPrompt(Activity activity) {
        // Objects.equals also matches when both activities are null.
        if (_alertDialog != null && Objects.equals(_activity, activity)) {
            if (!_alertDialog.isShowing()) {
                _alertDialog.show();
            }
        } else {
            _activity = activity;
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));
            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the saved publication and orientation before leaving, then goes to
                    // login or the drawer depending on whether the user is still signed in.
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);
                    if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
                        PreflightNavigator.goToLoginActivity(_activity);
                    } else {
                        PreflightNavigator.goToDrawerActivity(_activity);
                    }
                }
            });
            // Not cancelable, so the OK button is the only way to dismiss it.
            builder.setCancelable(false);
            _alertDialog = builder.show();
        }
    }

    public void clearAccounts() {
        setAccounts(null);
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach _accounts, but the
     * MasterAccount objects themselves are shared.
     */
    private void setAccounts(List<MasterAccount> accounts) {
        List<MasterAccount> newAccounts = null;
        if (accounts != null) {
            newAccounts = new ArrayList<>(accounts);
        }

        // First, preserve the logo urls info from the old accounts
        if (newAccounts != null && _accounts != null) {
            // We need to collect the data first, then write it out to the objects
            Map<String, Pair<String, String>> logos = new HashMap<>();
            for (MasterAccount account : _accounts) {
                for (PreflightPublication pub : account.getPublications()) {
                    String logo = pub.getLogoUrl();
                    String edgeAuthToken = pub.getLogoEdgeAuthToken();
                    // A logo is carried over only when both the URL and its token are present. If
                    // old publication "p1" had both, the new "p1" gets that pair even when it
                    // brings a logo of its own.
                    if (logo != null && edgeAuthToken != null) {
                        logos.put(pub.getId(), new Pair<String, String>(logo, edgeAuthToken));
                    }
                }
            }
            for (MasterAccount account : newAccounts) {
                for (PreflightPublication pub : account.getPublications()) {
                    Pair<String, String> pair = logos.get(pub.getId());
                    if (pair != null) {
                        pub.setLogo(pair.first, pair.second);
                    }
                }
            }

        }

        // Second, flush the MasterAccount table.
        try {
            // The table is cleared only if it exists. A SQL error is logged, and the new list is
            // still set and persisted.
            if (MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }

        _accounts = newAccounts;
        persistAccounts();
    }

    /**
     * Each account starts its own background persist; a null list persists nothing.
     */
    public void persistAccounts() {
        if (_accounts != null) {
            for (MasterAccount account : _accounts) {
                account.backgroundPersist();
            }
        }
    }

}
