package com.renralia.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * アプリのリソースとMetaデータを名前で参照する。
 */
public class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * Metaデータ(文字列)を取得する。
     * @param ctx コンテキスト
     * @param key キー
     * @param defaultValue 未設定の場合の値
     * @return 値
     */
    public static String loadMetaData(Context ctx, String key, String defaultValue) {
        Bundle metaData = getMetaData(ctx);
        if (metaData == null || metaData.get(key) == null) {
            return defaultValue;
        }
        return String.valueOf(metaData.get(key));
    }

    /**
     * Metaデータ(真偽値)を取得する。
     * @param ctx コンテキスト
     * @param key キー
     * @param defaultValue 未設定の場合の値
     * @return 値
     */
    public static boolean loadMetaData(Context ctx, String key, boolean defaultValue) {
        Bundle metaData = getMetaData(ctx);
        if (metaData == null) {
            return defaultValue;
        }
        return metaData.getBoolean(key, defaultValue);
    }

    /**
     * @param ctx コンテキスト
     * @return app_name(strings.xml)のID
     */
    public static int getAppNameId(Context ctx) {
        return ctx.getResources().getIdentifier("app_name", "string", ctx.getPackageName());
    }

    /**
     * @param ctx コンテキスト
     * @return app_name(strings.xml)の文字列
     */
    public static String getAppNameString(Context ctx) {
        return ctx.getString(getAppNameId(ctx));
    }

    /**
     * @param ctx コンテキスト
     * @param name drawableの名前
     * @return drawableのID、見つからない場合は null
     */
    public static Integer getSmallIconID(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
        return id == 0 ? null : id;
    }

    /**
     * @param ctx コンテキスト
     * @param name colorの名前
     * @return colorのID
     */
    public static int getColorID(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "color", ctx.getPackageName());
    }

    private static Bundle getMetaData(Context ctx) {
        try {
            ApplicationInfo info = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
