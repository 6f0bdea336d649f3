/*
 * Test helpers that let a Robolectric test act like a user on a device. launch and launchStartedBy
 * first reset the device and the app's static state, then build and resume an activity. run,
 * runUntil and runDrawing advance the main looper in real time, with runDrawing also forcing draw
 * passes, while tap, drag and tapText dispatch touches or clicks. The view searches walk the
 * hierarchy depth first and skip views that are not shown, and the file helpers copy and delete
 * data folders, fetch a page over HTTP and save screenshots.
 */
package com.bosch.kitchenexperience.droid;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.DrawableInflater;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as Android would: the launcher activity resolved from the
 * manifest, its lifecycle, and the main looper kept running while background work posts back.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /**
     * The device state a real phone has and Robolectric leaves empty.
     */
    @SuppressWarnings("unchecked")
    public static void prepareDevice() {
        // Gives the app a fixed ANDROID_ID, which Robolectric leaves unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4a60");
        // The support library's TintResources loads framework drawables named by class (the
        // indeterminate ProgressBar's) through the system class loader: on a phone it holds the
        // framework, here it is not Robolectric's, so the drawable's constructor is given ahead.
        try {
            Field constructors = DrawableInflater.class.getDeclaredField("CONSTRUCTOR_MAP");
            constructors.setAccessible(true);
            // The map is static in DrawableInflater, so the registered constructor lasts for the
            // rest of the process; a missing field or class fails setup with
            // IllegalStateException.
            Class<?> drawable = Class.forName("com.android.internal.graphics.drawable.AnimationScaleListDrawable");
            ((Map<String, Constructor<?>>) constructors.get(null)).put(drawable.getName(), drawable.getConstructor());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Every launch goes through here, so each one starts with the app's static state cleared.
        freshProcess();
    }

    /**
     * Robolectric runs every test's app in one process, so the app's process-wide state (the DAOs,
     * the open helper, the publication, the background audio) would still be an earlier test's,
     * pointing at its database. A launch starts from what a new process has.
     */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field count = com.bosch.kitchenexperience.droid.persistence.ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
            count.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicInteger) count.get(null)).set(0);
            // Zeroes the open helper's instance count and clears ORMLite's stored helper and DAO
            // cache, so none of them still refers to the earlier test's database.
            com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null);
            com.j256.ormlite.dao.DaoManager.clearCache();
            String[] daoOwners = {"model.FilteredCollectionData", "model.PagedChunk", "model.preflight.MasterAccount",
                    "model.SharedResource", "model.Banner", "model.CardTemplate", "model.Publication", "model.Collection",
                    "model.Layout", "model.joins.CollectionElement", "model.joins.ArticleSharedResource",
                    "model.joins.LayoutCardTemplate", "model.joins.DynamicBannerSharedResource",
                    "model.joins.UnversionedReference", "model.DynamicBanner", "model.Article", "entitlement.Entitlement"};
            // Each listed class keeps its DAO in a static _dao field, and nulling it drops the
            // earlier test's DAO. A model class added later with its own _dao field must be added
            // to this list, or it keeps the previous test's DAO.
            for (String owner : daoOwners) {
                java.lang.reflect.Field dao = Class.forName("com.bosch.kitchenexperience.droid." + owner).getDeclaredField("_dao");
                dao.setAccessible(true);
                dao.set(null, null);
            }
            java.lang.reflect.Field publication = MainApplication.class.getDeclaredField("_publication");
            publication.setAccessible(true);
            publication.set(null, null);
            java.lang.reflect.Field backgroundAudio = com.bosch.kitchenexperience.droid.content.MediaPlaybackManager.class.getDeclaredField("_backgroundAudioPlayable");
            backgroundAudio.setAccessible(true);
            backgroundAudio.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field surfaces here as a failed setup, rather than as a test
            // quietly using stale state.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the activity that answers the intent, as the launcher would: created, started,
     * resumed and visible.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Intent intent) throws ClassNotFoundException {
        prepareDevice();
        if (intent.getComponent() == null) {
            // An intent without a component, such as the launcher intent, is resolved through the
            // package manager as Android would pick the activity; if no activity answers, the
            // component stays null and the next line throws NullPointerException.
            intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        }
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start, post-create, resume and visible, as the
        // launcher would.
        return (ActivityController<Activity>) Robolectric.buildActivity(activityClass, intent).setup();
    }

    /**
     * Starts, as Android would, the activity last asked for and not yet started here; null if none.
     */
    public static ActivityController<Activity> launchStartedBy(Activity activity) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent it returns, so each started activity is
        // launched at most once through this method.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : launch(intent);
    }

    /**
     * The launcher's intent for this package, from the manifest's MAIN/LAUNCHER filter.
     */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Runs the main looper for the given real time, so that work on background threads and the
     * messages it posts back both go on.
     */
    public static void run(long millis) {
        // Wall-clock time, not the looper's: each step advances the main looper's clock by 20 ms
        // and also sleeps 20 ms so background threads really progress. Example: run(100) makes
        // about five steps, and a slow machine makes fewer.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops early, so the caller can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs the main looper until the condition holds or the time is up; returns the condition.
     */
    public static boolean runUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The condition is checked before each 50 ms run and once more after the deadline, so
            // a condition that turns true during the last step is still reported.
            if (condition.call()) {
                return true;
            }
            run(50);
        }
        return condition.call();
    }

    /**
     * Runs the main looper while the screen draws a frame every step, as a device does: a drawer
     * slides, a page scrolls and a view animation ends (with real view animations on, see
     * ShadowView.setUseRealViewAnimations) only in draw passes, which Robolectric does not make by
     * itself. Each frame carries its time, as the view root gives it.
     */
    public static void runDrawing(Activity activity, long millis) throws ReflectiveOperationException {
        View screen = activity.getWindow().getDecorView();
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(screen);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        // The bitmap is at least one pixel each way because a view not yet laid out has zero size,
        // and createBitmap rejects zero.
        Bitmap frame = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        // The frames cover the time on the looper's clock, however slowly the machine runs them.
        long end = android.os.SystemClock.uptimeMillis() + millis;
        while (android.os.SystemClock.uptimeMillis() < end) {
            run(25);
            // Draw passes read the frame time from the attach info, so it is set to the looper
            // clock before each draw; animations then advance by the time that passed.
            drawingTime.setLong(info, android.os.SystemClock.uptimeMillis());
            screen.draw(new Canvas(frame));
        }
    }

    /**
     * Taps the middle of the view as a finger would: down and up, fed to the activity's touch
     * handling, then the looper runs past the double-tap timeout so a single tap is confirmed.
     */
    public static void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Centre of the view in window coordinates, which the activity's dispatchTouchEvent
        // expects. Example: a view at (100, 200) that is 80 by 40 is tapped at (140, 220).
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long downTime = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(downTime, downTime, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(downTime, downTime + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        activity.dispatchTouchEvent(down);
        activity.dispatchTouchEvent(up);
        // 400 ms exceeds Android's default double-tap timeout of 300 ms, so a detector waiting for
        // a second tap confirms a single one.
        run(400);
    }

    /**
     * A finger presses at (x, y), moves by dy (up when negative) in twenty steps and lifts.
     */
    public static void drag(Activity activity, float x, float y, float dy) {
        long downTime = android.os.SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(downTime, downTime, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            run(16);
            // Each move goes one twentieth further with its own event time about 16 ms later.
            // Example: dy = -200 moves through y - 10, y - 20 and so on up to y - 200.
            activity.dispatchTouchEvent(android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, x, y + dy * step / 20, 0));
        }
        activity.dispatchTouchEvent(android.view.MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Whether a shown text view with the text lies on the screen (not on a neighbouring page off it). */
    public static boolean onScreen(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            // getGlobalVisibleRect is false for a view clipped entirely away, such as one on a
            // neighbouring page; the result is returned without searching inside that view, and
            // the caller goes on with the next sibling.
            return view.getGlobalVisibleRect(new android.graphics.Rect());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (onScreen(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The texts of the shown text views under the view, in drawing order.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and the others are trimmed; a hidden view ends the walk for
            // its whole subtree, since isShown is false under a hidden parent too.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * A copy of the stand-in server's data (stubs/server/data) in a new temporary folder, for a
     * test that serves the sample with a change of its own.
     */
    public static Path copyOfStandInData() throws IOException {
        Path source = new File("stubs/server/data").toPath();
        Path copy = Files.createTempDirectory("standin-data");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk visits a directory before its contents, so each target directory exists
            // before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return copy;
    }

    /** Deletes the folder with everything in it. */
    public static void delete(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        }
    }

    /** The first shown view of the type in the view's tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth first in child order, returning the first match; the view itself is checked before
        // its children.
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the view showing the text as a finger would: the nearest clickable view holding it (a
     * card, a button) is clicked. Returns false when no shown view holds the text.
     */
    public static boolean tapText(View root, String text) {
        View view = findText(root, text);
        // Climbs from the matched text view to the nearest clickable ancestor, itself included;
        // reaching the root without one returns false.
        while (view != null && !view.isClickable()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view != null && view.performClick();
    }

    /**
     * Signs the sample member in through the sign-in dialog that a tap has opened on the activity.
     */
    public static void signInThroughTheDialog(Activity activity) throws Exception {
        // Waits up to 20 seconds for the dialog tagged AuthDialog, since it appears only after the
        // looper has processed the tap.
        if (!runUntil(20000, () -> activity.getFragmentManager().findFragmentByTag("AuthDialog") != null)) {
            throw new AssertionError("no sign-in dialog");
        }
        // The dialog found by the wait is filled in with the sample account's id and password and
        // submitted with its positive button.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog");
        ((EditText) dialog.getDialog().findViewById(R.id.auth_edit_id)).setText("chef@kitchen.example");
        ((EditText) dialog.getDialog().findViewById(R.id.auth_edit_password)).setText("sous-vide-42");
        dialog.getDialog().findViewById(R.id.auth_button_positive).performClick();
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // Matches the trimmed text exactly, unlike onScreen's untrimmed comparison; hidden
        // subtrees are skipped.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The page at the url, fetched as a browser or web view would; an answer other than 200 throws.
     */
    public static String fetch(String url) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Any status but 200 throws, naming the url and the status.
        if (connection.getResponseCode() != 200) {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        try (java.util.Scanner body = new java.util.Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next returns the whole body
            // as one token; an empty body makes next throw NoSuchElementException.
            return body.useDelimiter("\\A").next();
        }
    }

    /**
     * Draws the view into a PNG file.
     */
    public static File screenshot(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the target folder if needed; the PNG is written at full quality, and the stream
        // is closed even if compressing fails.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }
}
