/*
 * Joins every message argument in order, with no separator, and writes the joined text as one
 * debug-level log entry under the given tag.
 */
package com.renralia.util.log;

import android.util.Log;

/**
 * デバッグログを出力する。
 */
public class Logger {

    private Logger() {
    }

    /**
     * @param tag タグ
     * @param messages つなげて出力するメッセージ
     */
    public static void debug(String tag, String... messages) {
        // With no messages the builder stays empty, so an empty debug entry is still written.
        StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            builder.append(message);
        }
        Log.d(tag, builder.toString());
    }
}
