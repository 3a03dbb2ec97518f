package com.renralia.util;

import android.app.Activity;

/**
 * 入力チェック用のユーティリティ。
 */
public class CheckUtil {

    private CheckUtil() {
    }

    /**
     * @param str 文字列
     * @return null または「""」の場合 true
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * @param activity Activity
     * @return null または終了処理中の場合 true
     */
    public static boolean isDeadActivity(Activity activity) {
        return activity == null || activity.isFinishing();
    }
}
