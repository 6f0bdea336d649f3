package com.bosch.kitchenexperience.droid.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsTracker;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeViewType;
import com.bosch.kitchenexperience.droid.chrome.prefs.ChromeCheckBoxPreference;
import com.bosch.kitchenexperience.droid.chrome.prefs.ChromeListPreference;
import com.bosch.kitchenexperience.droid.chrome.prefs.ChromePreference;
import com.bosch.kitchenexperience.droid.chrome.prefs.ChromePreferenceCategory;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.push.PushService;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.AlertUtils;
import com.bosch.kitchenexperience.droid.utils.BackdoorUtils;
import com.bosch.kitchenexperience.droid.utils.DeviceUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.FontUtils;
import com.bosch.kitchenexperience.droid.utils.StorageLocation;
import com.bosch.kitchenexperience.droid.utils.StorageUtils;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * The Class SettingsFragment is used to show the listing for all settings previously added.
 */
public class SettingsFragment extends PreferenceFragment {

    /** The Settings Service. */
    @Inject SettingsService _settingsService;

    /** The Storage Utils. */
    @Inject StorageUtils _storageUtils;

    /** The File Utils. */
    @Inject FileUtils _fileUtils;

    /** The Backdoor Utils. */
    @Inject BackdoorUtils _backdoorUtils;

    /** The Analytics Tracker. */
    @Inject AnalyticsTracker _analyticsTracker;

    /** The Device Utils. */
    @Inject DeviceUtils _deviceUtils;

    /** The Push Service. */
    @Inject PushService _pushService;

    /** The Alert Utils. */
    @Inject AlertUtils _alertUtils;

    /** The Chrome Customization. */
    @Inject ChromeCustomization _chromeCustomization;

    /** The Font Utils. */
    @Inject FontUtils _fontUtils;


    /** The main pref screen instance. */
    private PreferenceScreen _mainPreferenceScreen = null;

    /** The general pref group. */
    private ChromePreferenceCategory _generalPreferenceGroup = null;

    /** The Analytics Enabled Preference. */
    private ChromeCheckBoxPreference _analyticsEnabledPreference = null;

    /** The Push Enabled Preference. */
    private ChromeCheckBoxPreference _pushEnabledPreference = null;

    /** The metered download preference. */
    private ChromeCheckBoxPreference _meteredDownloadPreference = null;

    /** The storage location preference. */
    private Preference _storageLocationPreference = null;

    /** The Privacy Button Preference. */
    private ChromePreference _privacyPolicyPreference = null;

    /** The about pref group. */
    private ChromePreferenceCategory _aboutPreferenceGroup = null;

    /** The version pref */
    private ChromePreference _versionPreference = null;

    /** The build pref */
    private ChromePreference _buildPreference = null;

    /**
     * The preference divider height in pixels
     */
    private int DIVIDER_HEIGHT = 2;

    /** The Acknowledgement button Preference. */
    private ChromePreference _acknowledgementPreference = null;

    /** The Server endpoint List Preference. */
    private ChromeListPreference _configServiceListPreference = null;

    /** The Publication Id List Preference. */
    private ChromeListPreference _publicationIdListPreference = null;

    /** The alert dialog. */
    private AlertDialog _clearDataDialog = null;

    /**
     * Handle storage state change
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override public void onDispatch(final Void data) {
            refreshUi();
        }
    };

    /** The flag already customized. */
    private boolean _alreadyCustomized = false;


    /**
     * Constructor.
     */
    public SettingsFragment() {
        // Fields are injected here in the constructor, before onCreate runs, so every injected
        // service is already set when onCreate and the preference listeners use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preference tree must be inflated first; every findPreference call below returns null
        // until this resource has been added.
        addPreferencesFromResource(R.xml.preferences);

        _backdoorUtils.loadBackdoorFile();

        // Added for future references in order to add provision of
        // dynamically hide/show categories and sub-preferences
        _mainPreferenceScreen = (PreferenceScreen) findPreference(
            getResources().getString(R.string.pref_screen_main));

        // Get settings references
        _generalPreferenceGroup = (ChromePreferenceCategory) findPreference(
            getResources().getString(R.string.pref_category_general));

        _meteredDownloadPreference = (ChromeCheckBoxPreference) findPreference(
            getResources().getString(R.string.pref_metered_download));

        _analyticsEnabledPreference = (ChromeCheckBoxPreference) findPreference(
            getResources().getString(R.string.pref_track_usage));

        _pushEnabledPreference = (ChromeCheckBoxPreference) findPreference(
            getResources().getString(R.string.pref_push_notification));

        _storageLocationPreference = findPreference(getResources().getString(
            R.string.pref_storage_location));

        _privacyPolicyPreference = (ChromePreference) findPreference(getResources()
            .getString(R.string.pref_privacy_policy));

        _acknowledgementPreference = (ChromePreference) findPreference(getResources()
            .getString(R.string.pref_acknowledgement));

        _aboutPreferenceGroup = (ChromePreferenceCategory) findPreference(getResources()
            .getString(R.string.pref_category_about));

        _versionPreference = (ChromePreference) findPreference(
            getResources().getString(R.string.pref_version));

        _buildPreference = (ChromePreference) findPreference(
            getResources().getString(R.string.pref_build));

        // A null or empty "PrivacyPolicyUrl" removes the entry entirely, so the click handler
        // below is only installed when a URL exists to open.
        if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
            _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
        }
        else {
            _privacyPolicyPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        // The URL is read again at click time, not captured when the listener is
                        // built, so the value current when the user taps is the one opened.
                        final Uri uri = Uri.parse(_settingsService
                            .getString("PrivacyPolicyUrl"));
                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        // The click is tracked before the browser is started, so it is recorded
                        // even if startActivity throws for lack of a handler.
                        _analyticsTracker.trackURLClick(
                            uri.toString(),
                            AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER,
                            null);

                        // Start browser to see content
                        startActivity(intent);

                        // Indicate that we handled this one
                        return true;
                    }
                }
            );
        }

        // Prepare acknowledgment preference handling
        _acknowledgementPreference.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    final Intent intent = new Intent(getActivity(), AcknowledgementActivity.class);
                    startActivity(intent);

                    // Indicate that we handled this one
                    return true;

                }
            }
        );

        // Prepare analytics optin/optout user preference handling
        // Does not show in preview mode.
        if (_settingsService.isPreview()) {
            // In preview mode the analytics entry is removed and no listener is set, so opt-in
            // status cannot be changed from this screen.
            _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
        }
        else {
            // Update preference to show what user earlier opted in or out for
            _analyticsEnabledPreference.setChecked(_analyticsTracker.isOptedIn());

            // Install optin/optout change handler method to update status
            _analyticsEnabledPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        // Check if new value is in result
                        if (newValue instanceof Boolean) {
                            // Only Boolean values reach the tracker; any other type is ignored,
                            // yet true is still returned so the framework persists the new value.
                            _analyticsTracker.setPrivacyStatus((Boolean) newValue);
                        }
                        return true;
                    }
                }
            );
        }

        // Prepare push notification user preference handling
        // - Does not show in preview mode
        // - Only shows if the push notification service is enabled
        if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
            // The push entry is shown only outside preview mode and only when push is enabled;
            // otherwise it is removed before any listener is attached.
            _generalPreferenceGroup.removePreference(_pushEnabledPreference);
        }
        else {
            // Update preference to show what user earlier opted in or out for
            _pushEnabledPreference.setChecked(_pushService.isUserOptedIn());

            // Install optin/optout change handler method to update status
            _pushEnabledPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        // Check if new value is in result
                        if (newValue instanceof Boolean) {
                            // Only Boolean values reach the push service; true is returned either
                            // way, so the stored check state always follows the user's tap.
                            _pushService.setUserPushOptIn((Boolean)newValue);
                        }
                        return true;
                    }
                }
            );
        }

        // Storage location and metered download are always removed from the general group, even
        // though refreshUi and onPreferenceTreeClick still refer to the storage preference.
        _generalPreferenceGroup.removePreference(_storageLocationPreference);
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference);

        final String version = _deviceUtils.getMarketingVersion();
        final String build = _deviceUtils.getClientVersion();
        _versionPreference.setSummary(version);
        _buildPreference.setSummary(build);

        // Get service endpoint selection preference
        _configServiceListPreference = (ChromeListPreference) findPreference(
            getResources().getString(R.string.pref_service_endpoint));

        // Get publication id selection preference
        _publicationIdListPreference = (ChromeListPreference) findPreference(
            getResources().getString(R.string.pref_publication_id));

        // Remove service endpoint selection
        _generalPreferenceGroup.removePreference(_configServiceListPreference);

        // Remove publication id selection
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);


        // Remove "general" preferences category if no categories under it
        if (_generalPreferenceGroup.getPreferenceCount() == 0) {
            // This count check must come after every removal above; if run earlier, an emptied
            // general category would stay on screen as a bare header.
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
        }

        // Removed preferences are still registered for customization; registration does not depend
        // on whether an entry is still on screen.
        _chromeCustomization.registerViews(
            ChromeViewType.SETTINGS,

            _privacyPolicyPreference,
            _acknowledgementPreference,
            _versionPreference,
            _buildPreference,
            _meteredDownloadPreference,
            _analyticsEnabledPreference,
            _pushEnabledPreference,
            _configServiceListPreference,
            _publicationIdListPreference,
            _generalPreferenceGroup,
            _aboutPreferenceGroup);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every return to the foreground, so this flag limits view registration
        // and divider styling to the first start of this instance.
        if (!_alreadyCustomized) {
            // getView() is only available after onCreateView, which is why this work is done in
            // onStart and not in onCreate.
            _chromeCustomization.registerGenericView(
                ChromeViewType.SETTINGS, getView());

            // Customization snippet
            final ChromeStyleDescriptor ccsd = _chromeCustomization
                .getStyleDescriptorFor(ChromeViewType.SETTINGS);
            // Without a style descriptor or primary color the list keeps its default divider, and
            // the fragment is still marked customized.
            if (ccsd != null && ccsd.primaryColor != null) {
                final ListView preferenceList = (ListView) getView()
                    .findViewById(android.R.id.list);
                preferenceList.setDivider(new ColorDrawable(ccsd.primaryColor));
                // DIVIDER_HEIGHT is in pixels, so the divider is 2 px thick whatever the screen
                // density.
                preferenceList.setDividerHeight(DIVIDER_HEIGHT);
                preferenceList.setFooterDividersEnabled(true);
            }
            _alreadyCustomized = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first refresh waits for onActivityCreated, since refreshUi reads resources and needs
        // the fragment attached.
        refreshUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
            final Preference preference) {
        if (preference == _storageLocationPreference) {
            // The tag check stops repeated taps from stacking several storage selector dialogs.
            if (getFragmentManager().findFragmentByTag(
                    "storageSelectorFragmentTag") == null) {
                final StorageSelectorFragment fragment = new StorageSelectorFragment();
                fragment.show(getFragmentManager(),
                        "storageSelectorFragmentTag");
                // Running pending transactions at once makes the dialog findable by tag, so a
                // quick second tap sees it and adds no duplicate.
                getFragmentManager().executePendingTransactions(); // Ensures fragment object exists
            }
        }

        // Not consumed here
        return false;
    }

    /**
     * Refresh ui.
     */
    private void refreshUi() {
        // The storage-changed handler may fire while the fragment is detached; isAdded() prevents
        // getResources() from being called then.
        if (isAdded()) {
            // Get the currently selected media storage location
            final StorageLocation selectedLocation = _storageUtils.getLocation(
                _storageUtils.getSelectedLocationVolumeId());

            if (selectedLocation != null) {
                // If this is a removable location...
                if (!selectedLocation.isInternal()) {
                    if (selectedLocation.canWrite()) {
                        // getReadableFileSize is called twice on the same byte count; .first and
                        // .second fill the two placeholders of the external-location string.
                        _storageLocationPreference.setSummary(String.format(
                            getResources().getString(R.string.storage_location_external),
                            _fileUtils.getReadableFileSize(selectedLocation
                                .getTotalBytes()).first,
                            _fileUtils.getReadableFileSize(selectedLocation
                                .getTotalBytes()).second));
                    } else {
                        _storageLocationPreference.setSummary(R.string.storage_location_description_removed);
                    }
                } else {
                    _storageLocationPreference.setSummary(R.string.storage_location_description_internal);
                }

                final List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);
                // Null entries are stripped first so that only real directories count toward the
                // enabled check below.
                viableDirs.removeAll(Collections.singleton(null));
                // The entry stays enabled while any external directory exists or while a removable
                // location is already selected, so the user can always switch back.
                _storageLocationPreference.setEnabled(
                    viableDirs.size() > 0 || !selectedLocation.isInternal());
            }
        }
    }
}
