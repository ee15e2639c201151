/*
 * Keeps two static values that any code can read without a reference to the application: the
 * context stored in onCreate, and a count of started activities. Lifecycle callbacks keep the
 * count, adding one in onActivityStarted and removing one in onActivityStopped. The count is
 * therefore above zero exactly while some activity is between start and stop. The other callbacks
 * are left empty.
 */
package com.brirelix.suur;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Gives the code a context outside of its activities and tells whether one of its activities is on
 * screen.
 */
public class SuurApplication extends Application {
    private static Context context;
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line has run.
        context = getApplicationContext();
        startedActivities = 0;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isApplicationInForeground() {
        // For example, opening a second activity gives 2, which drops to 1 when the first one
        // stops. It reaches 0 only when the last started activity stops.
        return startedActivities > 0;
    }
}
