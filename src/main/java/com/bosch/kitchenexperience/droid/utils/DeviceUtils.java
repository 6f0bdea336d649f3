/*
 * Collects device and app facts for the rest of the app: device and app names, display density and
 * image scaling, screen size and orientation locking, memory limits, user profile, system bar
 * sizes and TalkBack state. The orientation entry points form a priority chain: setOrientation
 * checks the intent extra, then the preflight preference, then the tablet or phone setting, and
 * every branch ends in setRequestedOrientation, which posts the lock to the UI thread and reports
 * whether the activity must be recreated. The navigation bar queries build on each other: the
 * cached hasSoftNavigationBar feeds isImmersiveModeEnabled, which feeds
 * hasSoftNavigationBarInActivity, which gates the height, width and docking queries. The injected
 * fields are set only after construction, so settings-based methods need injection done first.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.SupportedOrientations;
import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.enums.Orientation;

import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DeviceUtils {

    /**
     * Scale factors returned by getImageSizePercent; they are public and not final, so a change
     * made by any caller applies to every caller.
     */
    public static float IMAGE_FULL_SIZE = 1;
    public static float IMAGE_70_SIZE = 0.7f;
    public static float IMAGE_50_SIZE = 0.5f;

    @Inject
    Resources _resources;
    /**
     * Supplies "EnableImageSizeOptimization" and the "ScreenOrientation/Tablet" or
     * "ScreenOrientation/Phone" values.
     */
    @Inject
    SettingsService _settingsService;
    /**
     * Supplies "PreflightOrientation", which is read only when the app runs in preflight mode.
     */
    @Inject
    PreferencesService _preferencesService;

    /**
     * Static and shared by all instances: null means the display has not been measured yet; after
     * the first measurement the answer is kept for the life of the process.
     */
    private static Boolean _hasSoftNavigationBar = null;
    private MemoryProfile _memoryProfile = null;

    private Dimension _portraitDisplaySpace = null;
    private Dimension _landscapeDisplaySpace = null;

    @Inject
    public DeviceUtils() {
    }

    /**
     * Screen edge that holds the soft navigation bar, as chosen by getSoftNavigationBarPosition.
     */
    public enum NavBarPosition {
        LEFT, RIGHT, BOTTOM
    }

    /**
     * Memory tiers, each carrying an upper bound in megabytes; HIGH uses Integer.MAX_VALUE, so in
     * practice it has no upper bound.
     */
    public enum MemoryProfile {

        LOW(180), MEDIUM(240), HIGH(Integer.MAX_VALUE);

        private final int _maxMemoryMB;

        MemoryProfile(int maxMemoryMB) {
            _maxMemoryMB = maxMemoryMB;
        }

    }


    /**
     * @return the model name for this device, e.g. "samsung s5600"
     */
    public String getDeviceName() {
        // Locale.US keeps lower-casing the same whatever the device locale is, so the result does
        // not change with the user's language.
        String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String model = Build.MODEL.toLowerCase(Locale.US);
        // The manufacturer is added only when the model does not already start with it:
        // manufacturer "maker" with model "x1" gives "maker x1", while model "maker x1" stays as
        // it is.
        if (!model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Keeps the original case but capitalises the first letter of each part and trims both. An
     * empty model falls back to the manufacturer, and an empty manufacturer is never prefixed. The
     * prefix test is case-sensitive, so "maker" with "x1" gives "Maker X1", but "maker" with
     * "MAKER X1" gives "Maker MAKER X1".
     */
    public String getDeviceReadableName() {
        String manufacturer = getCapitalizedString(Build.MANUFACTURER).trim();
        String model = getCapitalizedString(Build.MODEL).trim();
        if (model.isEmpty()) {
            model = manufacturer;
        } else if (!manufacturer.isEmpty() && !model.startsWith(manufacturer)) {
            model = manufacturer + " " + model;
        }
        return model;
    }

    /**
     * Null becomes the empty string and an empty string is returned unchanged. Otherwise only the
     * first character is upper-cased, so "maker" becomes "Maker" and the rest keeps its case.
     */
    private String getCapitalizedString(String input) {
        if (input == null) {
            input = "";
        } else if (!input.isEmpty()) {
            input = Character.toUpperCase(input.charAt(0)) + input.substring(1);
        }
        return input;
    }

    /**
     * Scale factor against the 160 dpi baseline, taken from the application context rather than
     * from any activity.
     */
    public float getDeviceDensity() {
        return MainApplication.getAppContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Returns 1 unless the setting is exactly Boolean.TRUE; a missing or null setting counts as
     * off.
     */
    public float getImageSizePercent() {
        float imageSize;
        Boolean isOptimized = _settingsService.getBoolean("EnableImageSizeOptimization");
        if(Boolean.TRUE.equals(isOptimized)){
            float deviceDpi = MainApplication.getAppContext().getResources().getDisplayMetrics().densityDpi;
            // The cut-offs are midpoints between standard densities: (320+240)/2 = 280 and
            // (480+240)/2 = 360. So 240 dpi gives full size, 320 dpi gives 0.7 and 420 dpi gives
            // 0.5.
            if ((deviceDpi <= (DisplayMetrics.DENSITY_XHIGH + DisplayMetrics.DENSITY_HIGH) / 2)) {
                imageSize = IMAGE_FULL_SIZE;
            } else if ((deviceDpi <= (DisplayMetrics.DENSITY_XXHIGH + DisplayMetrics.DENSITY_HIGH) / 2)) {
                imageSize = IMAGE_70_SIZE;
            } else {
                imageSize = IMAGE_50_SIZE;
            }
        }else{
            imageSize = IMAGE_FULL_SIZE;
        }
        return imageSize;
    }

    /**
     * Landscape only when the width is strictly greater than the height; a square usable area
     * counts as portrait.
     */
    public Orientation getCurrentOrientation() {
        Dimension dimen = getUsableScreenDimensions();
        return (dimen.width > dimen.height) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public boolean setRequestedOrientation(Activity activity, SupportedOrientations orientations) {
        Orientation currentOrientation = getCurrentOrientation();
        final int requestedOrientation;

        switch (orientations) {
            case LANDSCAPE_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to landscape.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
            case PORTRAIT_ONLY:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Restricting the device orientation to portrait.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            case BOTH:
                DpsLog.i(DpsLogCategory.ARTICLE_VIEW, "Permitting any device orientation.");
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            default:
                // Any value outside the three cases throws. A null argument fails sooner, with a
                // NullPointerException from the switch.
                throw new IllegalArgumentException("Unable to set device orientation to " + orientations);
        }

        // The lock is posted to the UI thread so this method can be called from any thread. The
        // weak reference keeps the pending task from holding a finished activity; if the activity
        // is collected before the task runs, the request is dropped.
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        final int i = requestedOrientation;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.setRequestedOrientation(i);
                }
            }
        });

        // currentOrientation was measured before the posted lock can take effect. Recreation is
        // needed only when a fixed lock opposes it: for example, a 1080x1920 screen with
        // LANDSCAPE_ONLY gives true. BOTH, or a lock that matches, gives false.
        boolean shouldRecreate = ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE) && (currentOrientation == Orientation.PORTRAIT)) ||
                ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) && (currentOrientation == Orientation.LANDSCAPE));

        DpsLog.d(DpsLogCategory.ACTIVITY, "shouldRecreate:%s, currentOrientation:%s, requestedOrientation:%s",
                shouldRecreate, currentOrientation, getStringFromActivityInfoScreenOrientation(requestedOrientation));

        return shouldRecreate;
    }

    /**
     * Used only to make the debug log readable; every landscape variant or portrait variant
     * collapses to one label.
     */
    private String getStringFromActivityInfoScreenOrientation(int screenOrientation) {
        switch (screenOrientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return "Landscape";

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return "Portrait";

            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                return "Unspecified";
        }

        return "Other";
    }

    /**
     * Matching ignores case. Null, empty or unknown values, which equalsIgnoreCase never matches,
     * fall through to BOTH.
     */
    public boolean setOrientationFromAppSettings(Activity activity) {
        String orientation;
        if (MainApplication.isTablet()) {
            orientation = _settingsService.getString("ScreenOrientation/Tablet");
        } else {
            orientation = _settingsService.getString("ScreenOrientation/Phone");
        }

        //Orientation parsing.
        boolean shouldRecreate;
        if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)) {
            shouldRecreate = setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
        } else if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation)) {
            shouldRecreate = setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
        } else {
            shouldRecreate = setRequestedOrientation(activity, SupportedOrientations.BOTH);
        }

        return shouldRecreate;
    }

    /**
     * Outside preflight mode, or when the preflight value is neither landscape nor portrait, it
     * defers to the app settings.
     */
    public boolean setOrientationFromPreflightOrientationThenAppSettings(Activity activity) {
        if (MainApplication.isPreflight()) {
            final String orientation = _preferencesService.getString("PreflightOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            }
            if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
        }
        return setOrientationFromAppSettings(activity);
    }

    /**
     * The intent extra "initialOrientation" wins over every other source. A non-String value under
     * that key throws ClassCastException at the cast, and an unrecognised string falls through to
     * the preflight and settings chain.
     */
    public boolean setOrientation(Activity activity) {
        final Bundle extras = activity.getIntent().getExtras();
        if(extras!=null&&extras.containsKey("initialOrientation")){
            final String orientation = (String) extras.get("initialOrientation");
            if (Orientation.LANDSCAPE.toString().equalsIgnoreCase(orientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.LANDSCAPE_ONLY);
            }
            if (Orientation.PORTRAIT.toString().equalsIgnoreCase(orientation)) {
                return setRequestedOrientation(activity, SupportedOrientations.PORTRAIT_ONLY);
            }
        }
        return setOrientationFromPreflightOrientationThenAppSettings(activity);
    }

    /**
     * Returns the package versionName, or "" when the package lookup fails; the failure is logged.
     */
    public String getMarketingVersion() {
        String clientVersion = "";
        try {
            clientVersion = MainApplication.getAppContext().getPackageManager().getPackageInfo(MainApplication.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app isn't installed?");
        }
        return clientVersion;
    }

    public String getApplicationId() {
        return MainApplication.getAppContext().getPackageName();
    }

    /**
     * The label is looked up through PackageManager; it stays "" when the lookup throws.
     */
    public String getApplicationLabel() {
        String label = "";

        try {
            PackageManager pm = MainApplication.getAppContext().getPackageManager();
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(getApplicationId(), PackageManager.GET_META_DATA);
            label = String.valueOf(pm.getApplicationLabel(applicationInfo));
        } catch (PackageManager.NameNotFoundException e) {
            DpsLog.wtf(DpsLogCategory.SETTINGS, e, "The app should always have a name");
        }

        return label;
    }

    /**
     * Formats as viewer version then the git hash in parentheses, for example "1.2 (abc123)".
     */
    public String getClientVersion() {
        return MainApplication.getViewerVersion() + " (" + MainApplication.getGitHash() + ")";
    }

    public Dimension getUsableScreenDimensions() {
        return getUsableScreenDimensions(null);
    }

    /**
     * Passing null uses the application context. getMetrics reports the area apps can use, without
     * system decorations, which hasSoftNavigationBar compares against the real size.
     */
    public Dimension getUsableScreenDimensions(Context context) {
        WindowManager w;

        if (context != null) {
            w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        } else {
            w = (WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        }
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Dimension(width, height);
    }


    /**
     * Takes the smaller of the runtime heap limit and the large memory class, in megabytes,
     * floored at 0. For example, a 256 MB heap limit and a large class of 512 give 256.
     */
    public int getMaxMemory() {
        Runtime rt = Runtime.getRuntime();
        int MB = 1024 * 1024;

        int maxMemoryApp = (int) (rt.maxMemory() / MB);
        ActivityManager am = (ActivityManager) MainApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        return Math.max(0, Math.min(am.getLargeMemoryClass(), maxMemoryApp));
    }

    /**
     * Heap currently in use, in bytes rather than megabytes: total heap minus its free part.
     */
    public int getCurrentMemoryUsage() {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long diff = total - free;
        return (int) diff;
    }

    /**
     * Before API 17, or without a UserManager, this always reports true; otherwise it is true only
     * when the current user's serial number is 0.
     */
    @TargetApi(17)
    public boolean isPrimaryUser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            UserManager um = (UserManager) MainApplication.getAppContext().getSystemService(Context.USER_SERVICE);
            if (um == null) {
                return true;
            }

            long serialNumberForPrimaryUser = 0;
            long serialNumberForCurrentUser = um.getSerialNumberForUser(android.os.Process.myUserHandle());
            return serialNumberForCurrentUser == serialNumberForPrimaryUser;
        } else {
            return true;
        }
    }

    /**
     * Returns null when the variable is not defined, as System.getenv does.
     */
    public String getEnv(String name) {
        return System.getenv(name);
    }


    /*
     * Navigation bar (soft keys) ----------------------------------------------------------------
     */

    @SuppressLint("NewApi")
    private static boolean hasSoftNavigationBar(Context ctx) {
        if (_hasSoftNavigationBar != null) {
            return _hasSoftNavigationBar;
        }

        // getRealMetrics is only reached on KitKat and later, which is why the NewApi lint check
        // is suppressed here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            _hasSoftNavigationBar = false;
        } else {
            Display d = ((WindowManager) ctx.getSystemService("window")).getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            // A real size larger than the usable size in either dimension means a bar is taking
            // space: real 1080x1920 against usable 1080x1794 gives true.
            _hasSoftNavigationBar = (realWidth > displayWidth) || (realHeight > displayHeight);
        }

        return _hasSoftNavigationBar;
    }

    /**
     * True when a soft bar exists and, from API 24 on, the activity is not in multi-window mode;
     * before API 24 only the bar check counts.
     */
    public boolean isImmersiveModeEnabled(Activity activity) {
        boolean returnValue = hasSoftNavigationBar(activity.getApplicationContext());

        if(returnValue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if (!activity.isInMultiWindowMode()) {
                returnValue = true;
            } else {
                returnValue = false;
            }
        }

        return returnValue;
    }

    /**
     * @param activity The activity to get the size from
     * @return is there a soft navigation bar with the given activity size?
     */
    public boolean hasSoftNavigationBarInActivity(Activity activity) {
        // Also reports no bar before API 24 while TalkBack is on, so every size and position query
        // below then treats the bar as absent.
        if (!isImmersiveModeEnabled(activity) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isTalkbackEnabled())) {
            return false;
        }

        return true;
    }

    public int getSoftNavigationBarHeightInActivity(Activity activity) {
        int height = 0;
        if (hasSoftNavigationBarInActivity(activity)) {
            // Uses the framework dimension "navigation_bar_height"; this is 0 when there is no bar
            // or the resource is missing.
            height = getResourceDimension("navigation_bar_height");
        }

        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "getSoftNavigationBarHeightInActivity=%d", height);
        return height;
    }

    /**
     * Starts at BOTTOM and moves to a side only in landscape with a smallest width under 600dp. It
     * is LEFT only when the bar stays docked and rotation is 270 degrees; otherwise it is RIGHT.
     * For example, a phone turned to 90 degrees gives RIGHT.
     */
    public NavBarPosition getSoftNavigationBarPosition(Activity activity) {
        NavBarPosition navigationBarPosition = NavBarPosition.BOTTOM;

        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                config.smallestScreenWidthDp < 600) {
            if (softNavigationBarStaysDocked(activity) && (rotation == Surface.ROTATION_270)) {
                navigationBarPosition = NavBarPosition.LEFT;
            } else {
                navigationBarPosition = NavBarPosition.RIGHT;
            }
        }

        return navigationBarPosition;
    }

    /**
     * True only above API 24 with a soft bar in the activity, a non-square display and a smallest
     * width under 600dp.
     */
    public boolean softNavigationBarStaysDocked(Activity activity) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && hasSoftNavigationBarInActivity(activity)) {

            Resources resources = activity.getResources();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();

            if (displayMetrics.widthPixels != displayMetrics.heightPixels &&
                    config.smallestScreenWidthDp < 600) {
                return true;
            }
        }
        return false;
    }


    public int getSoftNavigationBarWidthInActivity(Activity activity) {
        if (!hasSoftNavigationBarInActivity(activity)) {
            return 0;
        }

        // Uses the framework dimension "navigation_bar_width"; it is 0 when the resource is
        // missing.
        return getResourceDimension("navigation_bar_width");
    }

    public int getStatusBarHeight() {
        return getResourceDimension("status_bar_height");
    }

    /**
     * Resolves a framework ("android" package) dimension by name at run time. getIdentifier
     * returns 0 for an unknown name, and that case yields 0 pixels instead of throwing.
     */
    private int getResourceDimension(String resourceName) {
        Resources resources = MainApplication.getAppContext().getResources();
        int idInRes = resources.getIdentifier(resourceName, "dimen", "android");

        int valueInPixels = 0;

        if (idInRes > 0) {
            valueInPixels = resources.getDimensionPixelSize(idInRes);
        }

        return valueInPixels;
    }

    /**
     * Resolves actionBarSize from the activity's theme and defaults to 0 when the theme lacks it.
     * The TypedArray is recycled after reading, as the platform requires.
     */
    public int getActionBarHeight(Activity activity) {
        int actionBarHeight = 0;

        TypedArray tv = activity.getTheme().obtainStyledAttributes(new int[]{
                R.attr.actionBarSize
        });

        actionBarHeight = (int) tv.getDimension(0, 0);

        tv.recycle();
        return actionBarHeight;
    }

    /*
     * Accessibility (Talkback) ------------------------------------------------------------------
     */

    public AccessibilityManager getAccessibilityManager() {
        return (AccessibilityManager) MainApplication.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    /**
     * TalkBack is taken to be on when accessibility is enabled and touch exploration is active.
     */
    public boolean isTalkbackEnabled() {
        return getAccessibilityManager().isEnabled() && getAccessibilityManager().isTouchExplorationEnabled();
    }

}
