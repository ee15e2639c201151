/*
 * Holds permission names as string constants: one app-specific permission and one platform
 * permission.
 */
package com.brirelix.suur;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.brirelix.suur.permission.C2D_MESSAGE";
        public static final String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL";
    }
}
