/*
 * Turns a delivered alarm broadcast into a notification by reading package, class, title, icon ID,
 * ticker, message, tag and auto-cancel flag from the intent extras and passing them to
 * ShowNotification.sendNotify. An absent icon ID or tag becomes 0, absent auto-cancel becomes
 * true, and absent strings arrive as null.
 */
package com.renralia.vcode.localpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renralia.util.ResourceUtil;

/**
 * AlertSender が予約したアラームを受信し、通知を出す。
 */
public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 通知IDは localPushCancelInJava がキャンセルする「app_nameのID + tag」
        ShowNotification.sendNotify(context,
                intent.getStringExtra("packageName"),
                intent.getStringExtra("className"),
                intent.getStringExtra("title"),
                intent.getIntExtra("smallIconId", 0),
                intent.getStringExtra("tickerMessages"),
                intent.getStringExtra("message"),
                ResourceUtil.getAppNameId(context) + intent.getIntExtra("tag", 0),
                intent.getBooleanExtra("isAutoCancel", true));
    }
}
