/*
 * Application subclass that builds the Dagger object graph at launch and exposes process-wide
 * state through static accessors: the app context, the current activity, the cached publication
 * reference and build flags read from resources. onCreate stores the context and instance first,
 * because isPerformance and every other resource flag read go through that static context. It then
 * runs init, which creates the graph, caches the entity factory and settings service, and starts
 * background, upgrade, analytics and library setup. getPublication and getClientSecret depend on
 * the cached settings service, so they work only after init. The class also supplies the client ID
 * and secret for Adobe authentication.
 */
package com.bosch.kitchenexperience.droid;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.bosch.kitchenexperience.droid.analytics.AnalyticsAppEvents;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Publication;
import com.bosch.kitchenexperience.droid.model.factory.EntityFactory;
import com.bosch.kitchenexperience.droid.model.joins.UnversionedReference;
import com.bosch.kitchenexperience.droid.persistence.UpgradeHelper;
import com.bosch.kitchenexperience.droid.utils.PerformanceLogger;
import com.bosch.kitchenexperience.droid.utils.Version;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.newrelic.agent.android.NewRelic;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainApplication extends Application implements IAdobeAuthClientCredentials
{

    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);
    private static MainApplication _application;

    private static Context _context;

    private static Activity _currentActivity;

    private static EntityFactory _entityFactory;

    private static SettingsService _settingsService;

    private static UnversionedReference<Publication> _publication;

    private static boolean _isFirstActivityLaunch = true;

    private ObjectGraph _graph;

    @Override
    public void onCreate()
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");
        _context = getApplicationContext();
        _application = this;
        // Needs _context, set just above, because isPerformance reads a resource through it.
        if (isPerformance())
        {
            PerformanceLogger.init(_context);
            PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
        }

        init();

        super.onCreate();
    }

    protected void init()
    {
        // getModules is protected so a subclass can supply other modules; injectStatics then fills
        // static injected fields of classes the modules list for static injection.
        _graph = ObjectGraph.create(getModules().toArray());
        _graph.injectStatics();

        // Kept in static fields so getPublication and getClientSecret can reach them without the
        // graph.
        _entityFactory = getApplicationGraph().get(EntityFactory.class);
        _settingsService = getApplicationGraph().get(SettingsService.class);

        // Runs on the executor so any network lookup for the delivery endpoint stays off the
        // launch path; an IOException is swallowed and launch continues.
        getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Call in background, since it might perform network operations.
                    _settingsService.getDeliveryEndpoint();
                }
                catch (IOException e)
                {
                    // Failure is ignored here.
                }
            }
        });

        // The viewer upgrade runs synchronously during launch, before analytics records the
        // creation event.
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
        getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);

        // In preflight builds only, the Adobe foundation is initialized. When the settings are not
        // production, the application context is registered and the staging identity environment
        // is selected before initialization.
        if (isPreflight())
        {
            // if we're not in production, then utilize Adobe's staging environment
            if (!_settingsService.isProduction())
            {
                AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(getApplicationContext());
                AdobeAuthIdentityManagementService.getSharedInstance().setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
            }

            AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
        }

        // Init the calligraphy font customization, that will replace fontPath attr,
        // statically on each XML inflation.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build());

        // NewRelic starts only when the token lookup is non-null. It is configured with the viewer
        // version and with interaction tracing and logging turned off, and performance builds
        // bracket the start with timestamps.
        if (getNewRelicToken() != null)
        {
            DpsLog.i(DpsLogCategory.SETTINGS, "Starting NewRelic");

            if (isPerformance())
            {
                PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");
            }

            NewRelic.withApplicationToken(getNewRelicToken()).withApplicationVersion(getViewerVersion())
                .withInteractionTracing(false).withLoggingEnabled(false).start(this);

            if (isPerformance())
            {
                PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");
            }
        }
    }

    protected List<Object> getModules()
    {
        return Arrays.asList((Object) (new ApplicationModule(this)));
    }

    public static Context getAppContext()
    {
        return _context;
    }

    public static Activity getCurrentActivity()
    {
        return _currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        _currentActivity = currentActivity;
    }

    /**
     * Lazily loads the publication reference once and caches it. The static synchronized method
     * holds the class monitor, shared with setPublication, so callers never see a half-set
     * reference, and DATABASE_LOCK is held around the DAO query. If the query throws SQLException,
     * the error is logged and the code falls through. If no row is found, or the query failed, a
     * new Publication is built from the project id and publication href, persisted in the
     * background and wrapped in an unversioned reference by the factory.
     */
    public static synchronized UnversionedReference<Publication> getPublication()
    {
        if (_publication == null)
        {
            // The database id is the project id with a "urn:" prefix, e.g. project "abc" gives
            // "urn:abc".
            final String projectId = "urn:" + _settingsService.getProjectId();

            synchronized (UnversionedReference.DATABASE_LOCK)
            {
                try
                {
                    _publication = UnversionedReference.<Publication>getDao().queryForId(projectId);
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e,
                        "Unable to load unversioned Publication reference from database");
                }
            }

            if (_publication == null)
            {
                Publication publication = _entityFactory.createPublication(_settingsService.getProjectId(),
                            _settingsService.getPublicationHref());
                publication.backgroundPersist();
                _publication = _entityFactory.<Publication>getOrCreateUnversionedReference(
                            publication.getEntityId(), publication);
            }

        }

        return _publication;
    }

    /**
     * Replaces the cached reference under the same class lock as getPublication, enabling auto
     * update and queuing a background persist before it becomes visible to readers.
     */
    public static synchronized void setPublication(UnversionedReference<Publication> publicationRef)
    {
        publicationRef.setTryAutoUpdate(true);
        publicationRef.backgroundPersist();
        _publication = publicationRef;
    }

    public static MainApplication getApplication()
    {
        return _application;
    }

    public static String getResourceString(int resourceId)
    {
        return getAppContext().getResources().getString(resourceId);
    }

    public ObjectGraph getApplicationGraph()
    {
        return _graph;
    }

    public static boolean getIsFirstActivityLaunch()
    {
        return _isFirstActivityLaunch;
    }

    public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch)
    {
        _isFirstActivityLaunch = isFirstActivityLaunch;
    }

    @Override
    public String getClientID()
    {
        return "dps-android-viewer";
    }

    @Override
    public String getClientSecret()
    {
        // Adobe CSDK client secret for the production or staging environment.
        return _settingsService.isProduction() ? "YOUR_PRODUCTION_CLIENT_SECRET"
                : "YOUR_STAGING_CLIENT_SECRET";
    }

    /**
     * These flags and strings are read from resources on each call and need onCreate to have set
     * the static context first.
     */
    public static boolean isPreflight()
    {
        return getAppContext().getResources().getBoolean(R.bool.isPreflight);
    }

    public static boolean isPerformance()
    {
        return getAppContext().getResources().getBoolean(R.bool.isPerformance);
    }

    public static String getViewerVersion()
    {
        return getAppContext().getResources().getString(R.string.viewerVersion);
    }

    static String getNewRelicToken()
    {
        return getAppContext().getResources().getString(R.string.newRelicToken);
    }

    public static String getGitHash()
    {
        return getAppContext().getResources().getString(R.string.gitHash);
    }

    public static boolean isTablet()
    {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }
}
