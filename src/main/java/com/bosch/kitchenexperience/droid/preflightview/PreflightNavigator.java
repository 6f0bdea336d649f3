/*
 * Opens the preflight screens from a current activity by turning NavigationDetails options into
 * intent flags and an optional finish of the caller. Each method starts its target without a
 * transition animation. The goTo methods choose option sets for each screen.
 * goToCollectionActivity builds its own intent, adding the publication and orientation as extras.
 */
package com.bosch.kitchenexperience.droid.preflightview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bosch.kitchenexperience.droid.collectionview.CollectionActivity;

import java.util.Arrays;
import java.util.List;

public class PreflightNavigator {
    /**
     * Options may come in any order, and repeats have no effect. For goToLoginActivity the intent
     * gets NO_ANIMATION and CLEAR_TOP, and the caller then finishes.
     */
    private static void launchActivity(Activity currentActivity, Class<?> activityClass, NavigationDetails... details) {

        Context context = currentActivity.getApplicationContext();
        Intent intent = new Intent(context, activityClass);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        List<NavigationDetails> detailsList = Arrays.asList(details);
        if (detailsList.contains(NavigationDetails.CLEAR_TOP)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (detailsList.contains(NavigationDetails.NEW_TASK)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Adjacent launch exists only from Android N, so older versions ignore ADJACENT.
        if (detailsList.contains(NavigationDetails.ADJACENT) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        currentActivity.startActivity(intent);

        if (detailsList.contains(NavigationDetails.FINISH) ||
                detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK)) {
            // Below Lollipop, FINISH_AND_REMOVE_TASK falls back to a plain finish.
            if (detailsList.contains(NavigationDetails.FINISH_AND_REMOVE_TASK) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                currentActivity.finishAndRemoveTask();
            } else {
                currentActivity.finish();
            }
        }
    }

    public static void goToLoginActivity(Activity activity) {
        launchActivity(activity, PreflightLoginActivity.class, NavigationDetails.CLEAR_TOP,
                        NavigationDetails.FINISH);
    }

    public static void goToDrawerActivity(Activity activity) {
        // When leaving CollectionActivity, the drawer opens in a new task and the caller's task is
        // removed.
        if (activity instanceof CollectionActivity) {
            // isInMultiWindowMode exists only from N; in split screen the drawer is placed beside
            // the current window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
                launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP,
                        NavigationDetails.NEW_TASK, NavigationDetails.FINISH_AND_REMOVE_TASK,
                        NavigationDetails.ADJACENT);
            } else {
                launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP,
                        NavigationDetails.NEW_TASK, NavigationDetails.FINISH_AND_REMOVE_TASK);
            }
        } else {
            launchActivity(activity, PreflightDrawerActivity.class, NavigationDetails.CLEAR_TOP,
                            NavigationDetails.FINISH);
        }
    }

    /**
     * With no options, only NO_ANIMATION is set and the caller stays open.
     */
    public static void goToProfileActivity(Activity activity) {
        launchActivity(activity, PreflightProfileActivity.class);
    }

    public static void goToCollectionActivity(Activity activity, String projectId, String orientation) {
        Intent intent = new Intent(activity, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
        }
        // The extras use the same keys as the preferences that PreflightModel clears.
        intent.putExtra("PreflightPublication", projectId);
        intent.putExtra("PreflightOrientation", orientation);
        activity.startActivity(intent);
    }

    /**
     * Flags read by launchActivity: FINISH variants end the caller after the start; the rest map
     * to intent flags.
     */
    public enum NavigationDetails {
        FINISH, FINISH_AND_REMOVE_TASK, CLEAR_TOP, NEW_TASK, ADJACENT
    }
}
