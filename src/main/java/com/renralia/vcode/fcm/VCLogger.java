/*
 * Passes one tag and message straight to Logger.debug as a single entry.
 */
package com.renralia.vcode.fcm;

import com.renralia.util.log.Logger;

/**
 * FCM用のログ出力。Logger に委譲する。
 */
public class VCLogger {

    private VCLogger() {
    }

    public static void debug(String tag, String message) {
        Logger.debug(tag, message);
    }
}
