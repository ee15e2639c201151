/*
 * Reads the installed app's own versionCode from the package manager.
 */
package com.brirelix.suur.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Util {
    /**
     * @return the versionCode of the installed app
     */
    public static int getAppVersion(Context context) {
        try {
            // The lookup is for the app's own package name, so the checked exception is rethrown
            // unchecked instead of being passed on to callers.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
