/*
 * Writes log messages to android.util.Log under each category's tag, and only when that category
 * is enabled. Messages with a format go through createFormattedString, which formats in the US
 * locale and turns a formatting error into the error's text instead of throwing. The warning,
 * error and wtf methods that take a Throwable wrap an UnknownHostException in
 * DpsUnknownHostException before handing it to Log. toast also shows the message on screen with
 * ChromeToast.
 */
package com.bosch.kitchenexperience.droid.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.chrome.ChromeCustomization;
import com.bosch.kitchenexperience.droid.chrome.ChromeToast;
import com.bosch.kitchenexperience.droid.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/** Logging that can be configured by category
 * 
 */
public final class DpsLog {

    public static void v(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory category, Throwable t, String format, Object... args) {
        if (category.isEnabled()) {
        }
    }

    public static void d(DpsLogCategory category, Throwable t) {
        if (category.isEnabled()) {
        }

    }

    public static void i(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void w(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void w(DpsLogCategory category, Throwable t, String format, Object... args) {
        if (category.isEnabled()) {
            // android.util.Log prints no stack trace when an UnknownHostException appears anywhere
            // in the cause chain; the wrapper reports no cause and prints the original trace
            // itself, so the host failure still shows in logcat.
            if (t instanceof UnknownHostException) {
                Log.w(category.getTag(), createFormattedString(format, args),
                        new DpsUnknownHostException((UnknownHostException) t));

            } else {
                Log.w(category.getTag(), createFormattedString(format, args), t);
            }
        }
    }

    public static void w(DpsLogCategory category, Throwable t) {
        if (category.isEnabled()) {
            if (t instanceof UnknownHostException) {
                Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) t));
            } else {
                Log.w(category.getTag(), t);
            }
        }
    }

    public static void e(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void e(DpsLogCategory category, Throwable t, String format, Object... args) {
        if (category.isEnabled()) {
            if (t instanceof UnknownHostException) {
                Log.e(category.getTag(), createFormattedString(format, args),
                        new DpsUnknownHostException((UnknownHostException) t));
            } else {
                Log.e(category.getTag(), createFormattedString(format, args), t);
            }
        }
    }

    public static void e(DpsLogCategory category, Throwable t) {
        if (category.isEnabled()) {
            if (t instanceof UnknownHostException) {
                // An empty message is passed because Log.e has no overload that takes only a tag
                // and a throwable, unlike Log.w and Log.wtf.
                Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) t));
            } else {
                Log.e(category.getTag(), "", t);
            }
        }
    }

    public static void wtf(DpsLogCategory category, String format, Object... args) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(format, args));
        }
    }

    public static void wtf(DpsLogCategory category, Throwable t, String format, Object... args) {
        if (category.isEnabled()) {
            if (t instanceof UnknownHostException) {
                Log.wtf(category.getTag(), createFormattedString(format, args),
                        new DpsUnknownHostException((UnknownHostException) t));
            } else {
                Log.wtf(category.getTag(), createFormattedString(format, args), t);
            }
        }
    }

    public static void wtf(DpsLogCategory category, Throwable t) {
        if (category.isEnabled()) {
            if (t instanceof UnknownHostException) {
                Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException) t));
            } else {
                Log.wtf(category.getTag(), t);
            }
        }
    }

    public static void toast(DpsLogCategory category,ChromeCustomization chromeCustomize, String format, Object... args) {
        // Unlike the other methods, a null category is accepted here and shows nothing.
        if(category==null || !category.isEnabled()){
            return;
        }

        String text = null;
        if (format != null) {
            text = createFormattedString(format, args);
        }

        // text is null only when format is null, so a null format neither logs nor toasts; a bad
        // format still toasts the exception text.
        if(text != null) {
            Log.w(category.getTag(), text);
            // Uses the application context, so a toast can be shown without an activity reference.
            ChromeToast.show(MainApplication.getAppContext(),text, Toast.LENGTH_LONG,chromeCustomize);
        }

    }

    private DpsLog() {
    }

    private static String createFormattedString(String format, Object... args) {
        //A malformed format string must not throw; the error message is logged instead.
        String returnStr;

        try {
            // Example: format "%d items" with args {3} gives "3 items"; with args {"x"}
            // String.format throws IllegalFormatConversionException and the result is that
            // exception's toString. Locale.US keeps numbers stable across devices: 1.5 with "%.1f"
            // stays "1.5" rather than "1,5".
            returnStr = String.format(Locale.US, format, args);

        } catch (Exception e) {
            returnStr = e.toString();
        }

        return returnStr;
    }

    // return the entity Name if available, otherwise return the entity Id.
    public static String getName(Entity<?> entity) {
        String stringResult = null;
        // entity must not be null. An empty name is not null, so it is returned instead of the id;
        // the result is null only when both name and id are null.
        if (entity.getName() != null) {
            stringResult = entity.getName();
        } else {
            stringResult = entity.getEntityId();
        }

        return stringResult;
    }
}
