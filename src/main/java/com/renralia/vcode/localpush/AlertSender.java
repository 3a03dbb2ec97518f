/*
 * Schedules and cancels local push notifications through AlarmManager. localPushInJava validates
 * its inputs and resolves the time zone, title and small-icon ID. It packs them as extras into an
 * "alertAction" broadcast for AlertReceiver and sets a one-shot RTC alarm keyed by NOTIFY_ID.
 * localPushCancelInJava rebuilds a matching PendingIntent from the same tag, cancels that alarm
 * and removes the posted notification. The nested singleton supplies the intent and the
 * AlarmManager to both methods.
 */
package com.renralia.vcode.localpush;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renralia.util.CheckUtil;
import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * ローカルプッシュ通知を予約・キャンセルする。
 *
 */
public class AlertSender {

    private static final String TAG = "AlertSender";

    /**
     * アラーム通知を予約する。
     * @param activity Activity
     * @param packageName パッケージ名(未設定の場合は予約しない)
     * @param className クラス名
     * @param title　タイトル(未設定はアプリケーション名)
     * @param smallIconName アイコン名
     * @param tickerMessages 通知バーに表示するメッセージ
     * @param message 通知内容
     * @param delayMillis 現在時刻に加算する遅延(ミリ秒)
     * @param NOTIFY_ID 通知バーのID
     * @param timeZone タイムゾーン
     * @param bAutoCancel 自動開放
     */
    public void localPushInJava(Activity activity,
                                String packageName,
                                String className,
                                String title,
                                String smallIconName,
                                String tickerMessages,
                                String message,
                                long delayMillis,
                                int NOTIFY_ID,
                                String timeZone,
                                boolean bAutoCancel) {
        Logger.debug(TAG, "localPushInJava - start -");

        // A dead activity or an empty packageName ends the call before any alarm is touched.
        if (CheckUtil.isDeadActivity(activity)
                || CheckUtil.isEmpty(packageName)) {
            return;
        }
        //タイムゾーンの設定
        TimeZone timeZoneInstance;
        if (CheckUtil.isEmpty(timeZone)) {
            timeZoneInstance = TimeZone.getDefault();
        } else {
            try {
                // TimeZone.getTimeZone does not throw for an unknown ID; it returns GMT. So "Foo"
                // silently schedules in GMT, and the catch covers only other exceptions.
                timeZoneInstance = TimeZone.getTimeZone(timeZone);
            } catch (Exception e) {
                Logger.debug(TAG,"TimeZone=",timeZone);
                return;
            }
        }

        //タイトルの設定
        String appName = title;
        if (CheckUtil.isEmpty(title)) {
            appName = ResourceUtil.getAppNameString(activity);
        }

        //スモールアイコンIDの設定
        Integer smallIconId = ResourceUtil.getSmallIconID(activity, smallIconName);
        // Without a resolvable icon, nothing is scheduled.
        if (smallIconId == null) {
            Logger.debug(TAG, "small icon id error");
            return;
        }
        Logger.debug(TAG,"small icon id = " + smallIconId);

        Calendar calendar = Calendar.getInstance();
        // delayMillis is added as milliseconds: 60000 fires one minute from now.
        calendar.setTimeInMillis(System.currentTimeMillis() + delayMillis);
        // The zone changes only the calendar's field view. getTimeInMillis stays the same instant,
        // so the alarm fires delayMillis from now in any zone.
        calendar.setTimeZone(timeZoneInstance);

        Logger.debug(TAG, "push notice is ", String.valueOf(calendar.getTimeInMillis()));

        // Every call builds a fresh explicit intent for AlertReceiver, and extras from earlier
        // calls are not reused.
        Intent intent = LocalPushSingleton.getInstance().getLocalPushIntent(activity);

        intent.setAction("alertAction");
        intent.putExtra("packageName", packageName);
        intent.putExtra("className", className);
        intent.putExtra("title", appName);
        intent.putExtra("smallIconId", smallIconId);
        intent.putExtra("tickerMessages", tickerMessages);
        intent.putExtra("message", message);
        // NOTIFY_ID travels both as the "tag" extra and as the request code below, which lets the
        // cancel method find this alarm by the same number.
        intent.putExtra("tag", NOTIFY_ID);
        intent.putExtra("isAutoCancel", bAutoCancel);
        // PendingIntents match on component, action and request code, not on extras.
        // FLAG_UPDATE_CURRENT therefore overwrites the extras of any earlier alarm with the same
        // ID.
        PendingIntent sender = PendingIntent.getBroadcast(activity,
                NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // いったんキャンセルしてから設定。
        LocalPushSingleton.getInstance().getAlarmManager(activity).cancel(sender);
        // RTC uses wall-clock time and does not wake a sleeping device; a due alarm fires at the
        // next wake. From API 19, set may also deliver it inexactly.
        LocalPushSingleton.getInstance().getAlarmManager(activity).set(AlarmManager.RTC, calendar.getTimeInMillis(), sender);

        Logger.debug(TAG, "localPushInJava - end -");
    }

    /**
     * 予約したプッシュ通知をキャンセルする。
     * @param activity Activity
     * @param tag 通知ID
     */
    public void localPushCancelInJava(Activity activity, int tag) {
        Logger.debug(TAG, "localPushCancelInJava - start -");
        if (CheckUtil.isDeadActivity(activity)) {
            return;
        }
        // Component, action and request code match those used when scheduling, so this
        // PendingIntent matches the scheduled one. FLAG_UPDATE_CURRENT overwrites its stored
        // extras with an empty message and the tag.
        Intent intent = LocalPushSingleton.getInstance().getLocalPushIntent(activity);
        intent.setAction("alertAction");
        intent.putExtra("message", "");
        intent.putExtra("tag", tag);

        PendingIntent sender = PendingIntent.getBroadcast(activity, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = LocalPushSingleton.getInstance().getAlarmManager(activity);
        // アラームをキャンセルする。
        am.cancel(sender);

        // ステータスバーに出ている通知をキャンセルする。
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancelled ID is getAppNameId plus tag, not the tag alone. With an app-name ID of 100
        // and tag 3, notification 103 is removed.
        manager.cancel(ResourceUtil.getAppNameId(activity) + tag);
        Logger.debug(TAG, "localPushCancelInJava - end -");
    }

    /**
     *
     * ローカルプッシュのシングルトン。
     *
     */
    private static class LocalPushSingleton {

        /**
         * Eagerly created and stateless; each getter builds or looks up a new object on every
         * call.
         */
        private static final LocalPushSingleton instance = new LocalPushSingleton();

        public static LocalPushSingleton getInstance() {
            return instance;
        }

        private Intent getLocalPushIntent(Activity activity) {
            return new Intent(activity, AlertReceiver.class);
        }

        private AlarmManager getAlarmManager(Activity activity) {
            return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        }
    }
}
