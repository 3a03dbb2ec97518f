/*
 * Forwards each call unchanged to the ResourceUtil method of the same name, so FCM code reads
 * manifest meta-data, the app_name string and its ID, and drawable and color IDs through this
 * class. Unset meta-data gives the caller's default, getSmallIconID gives null for an unknown
 * drawable name, and getColorID gives 0 for an unknown color name.
 */
package com.renralia.vcode.fcm;

import android.content.Context;

import com.renralia.util.ResourceUtil;

/**
 * FCM用のリソース参照。ResourceUtil に委譲する。
 */
public class VCResourceUtil {

    private VCResourceUtil() {
    }

    public static String loadMetaData(Context ctx, String key, String defaultValue) {
        return ResourceUtil.loadMetaData(ctx, key, defaultValue);
    }

    public static boolean loadMetaData(Context ctx, String key, boolean defaultValue) {
        return ResourceUtil.loadMetaData(ctx, key, defaultValue);
    }

    public static int getAppNameId(Context ctx) {
        return ResourceUtil.getAppNameId(ctx);
    }

    public static String getAppNameString(Context ctx) {
        return ResourceUtil.getAppNameString(ctx);
    }

    public static Integer getSmallIconID(Context ctx, String name) {
        return ResourceUtil.getSmallIconID(ctx, name);
    }

    public static int getColorID(Context ctx, String name) {
        return ResourceUtil.getColorID(ctx, name);
    }
}
