/*
 * Builds and posts one expanded-text status-bar notification whose tap starts an activity with
 * "notification" and "reserve_id" extras. Each empty argument is filled from manifest meta-data
 * under com.renralia.vcode.fcm keys or from app resources. The small icon is chosen by API level,
 * and sound, vibration and lights are enabled only when VIBRATE is granted. The overload without a
 * reserve ID forwards an empty one. The class keeps no state.
 */
package com.renralia.vcode.fcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

/**
 * ステータスバーに通知する。
 */
public class VCShowNotification {

    /**
     * ログ用のタグ
     */
    private static final String TAG = "ShowNotification";

    /**
     * The private constructor blocks instances, so the class is used only through its static
     * methods.
     */
    private VCShowNotification() {
    }

    /**
     * ステータスバーに通知する。<br/>
     * @param ctx コンテキスト
     * @param packageName パッケージ名(設定時はそのパッケージの起動インテントを使用)
     * @param className クラス名(未設定はMetaデータRETURN_ACTIVITYのActivity、無ければcom.voltage.plugin.MainActivity)
     * @param contentTitle タイトル(未設定はアプリケーション名)
     * @param smallIconId アイコンID　未設定（0）はMetaデータNOTIFICATION_APP_ICON_NAMEのアイコン(デフォルト:app_icon)
     * @param tickerMessages 通知バーに表示するメッセージ(未設定はMetaデータNOTIFICATION_MESSAGE、無ければ通知を受け取りましたを表示)
     * @param message 通知内容
     * @param reserveId 予約ID
     * @param NOTIFY_ID 通知バーのID
     * @param isAutoCancel autoCancel
     */
    public static void sendNotify(Context ctx,
                                  String packageName,
                                  String className,
                                  String contentTitle,
                                  int smallIconId,
                                  String tickerMessages,
                                  String message,
                                  String reserveId,
                                  int NOTIFY_ID,
                                  boolean isAutoCancel) {
        VCLogger.debug(TAG, "sendNotify BigTextStyle -- start");
        // An empty or null message returns before any intent or builder is created, so nothing is
        // posted.
        if (isEmpty(message)) {
            return;
        }
        Intent notificationIntent = new Intent();
        // The target package's launch intent becomes the base, so its flags and categories carry
        // over.
        if (!isEmpty(packageName)) {
            notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        // A package without a launch intent is treated as not given.
        if (notificationIntent == null) {
            notificationIntent = new Intent();
        }
        if (!isEmpty(className)) {
            // setClassName with a Context takes the package from ctx, so the component always lies
            // in this app, whatever packageName was given.
            notificationIntent.setClassName(ctx, className);
        } else {
            String activityName = VCResourceUtil.loadMetaData(ctx,"com.renralia.vcode.fcm.RETURN_ACTIVITY", "com.renralia.plugin.MainActivity");
            notificationIntent.setClassName(ctx, activityName);
        }
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.putExtra("notification", true);
        notificationIntent.putExtra("reserve_id", reserveId);
        // NOTIFY_ID is the request code. Calls that share an ID and an equal intent reuse one
        // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest extras, such as the latest
        // reserve_id.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, NOTIFY_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder;
        // From API 26 the notification is posted on channel "general_1". Lower levels have no
        // channels, so they use the constructor without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//SDK_INT≧26
            mBuilder = new NotificationCompat.Builder(ctx, "general_1");
        } else {//SDK_INT<=25
            mBuilder = new NotificationCompat.Builder(ctx);
        }
        mBuilder.setContentIntent(contentIntent);
        if (isEmpty(tickerMessages)) {
            // When no ticker is given, the NOTIFICATION_MESSAGE meta-data is used, or the built-in
            // Japanese default if that is absent.
            tickerMessages = VCResourceUtil.loadMetaData(ctx, "com.renralia.vcode.fcm.NOTIFICATION_MESSAGE", "通知を受け取りました");
        }
        VCLogger.debug(TAG,"Ticker :" + tickerMessages);
        mBuilder.setTicker(tickerMessages);

        if (isEmpty(contentTitle)) {
            // A null or empty title becomes the app name, and this same value is reused below as
            // the expanded title.
            contentTitle = VCResourceUtil.getAppNameString(ctx);
        }
        VCLogger.debug(TAG,"Title :" + contentTitle);
        mBuilder.setContentTitle(contentTitle);

        VCLogger.debug(TAG,"Message :" + message);
        mBuilder.setContentText(message);

        VCLogger.debug(TAG,"iconId(Before) :" + smallIconId);
        // 0 means no icon was given. The icon name comes from meta-data, "app_icon" by default,
        // and is resolved to a resource ID that also supplies the large icon.
        if (smallIconId == 0) {
            String statusBarIcon = VCResourceUtil.loadMetaData(ctx, "com.renralia.vcode.fcm.NOTIFICATION_APP_ICON_NAME","app_icon");
            smallIconId = VCResourceUtil.getSmallIconID(ctx, statusBarIcon);
        }
        VCLogger.debug(TAG,"iconId(After)  :" + smallIconId);
        // The large icon is always decoded from smallIconId, whether it was passed in or resolved
        // above.
        Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), smallIconId);
        // The accent color comes from the color resource "notice_icon_background".
        mBuilder.setColor(ContextCompat.getColor(ctx,VCResourceUtil.getColorID(ctx,"notice_icon_background")));

        // This custom icon name is always the small icon from API 21. Below 21 it is used only if
        // the NOTIFICATION_IS_USE_CUSTOM_SMALL_ICON flag is true. For example, on API 19 with the
        // flag false and smallIconId 0, app_icon serves as both small and large icon.
        String versionIcon = VCResourceUtil.loadMetaData(ctx,"com.renralia.vcode.fcm.NOTIFICATION_APP_CUSTOM_SMALL_ICON_NAME", "push_icon");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //API21以上のバージョンではカラー付きかカラー無しを区別する
            mBuilder.setSmallIcon(VCResourceUtil.getSmallIconID(ctx, versionIcon));
        } else {
            final boolean usePushIcon = VCResourceUtil.loadMetaData(ctx, "com.renralia.vcode.fcm.NOTIFICATION_IS_USE_CUSTOM_SMALL_ICON", false);
            if (usePushIcon) {
                mBuilder.setSmallIcon(VCResourceUtil.getSmallIconID(ctx, versionIcon));
            } else {
                mBuilder.setSmallIcon(smallIconId);
            }
        }
        mBuilder.setLargeIcon(largeIcon);

        mBuilder.setWhen(System.currentTimeMillis());

        // Without VIBRATE, setDefaults is never called, so the notification gets no default sound,
        // vibration or lights.
        boolean grant_sound = isPermissionGranted(ctx, Manifest.permission.VIBRATE);
        // バイブレーションが許可されている場合のみ音・バイブ・ライトを設定
        if (grant_sound) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

        // When true, tapping the notification removes it from the status bar.
        mBuilder.setAutoCancel(isAutoCancel);
        // The style wraps the builder, and build() on the style builds the builder's notification.
        // The expanded view shows the full message under the same title.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
        bigTextStyle.bigText(message);
        bigTextStyle.setBigContentTitle(contentTitle);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with a NOTIFY_ID that is already shown replaces that notification instead of
        // adding a second one.
        manager.notify(NOTIFY_ID, bigTextStyle.build());
        VCLogger.debug(TAG, "sendNotify BigTextStyle -- end");
    }

    /**
     * ステータスバーへの通知(予約IDなし)<br/>
     * @param ctx ctx コンテキスト
     * @param packageName パッケージ名(設定時はそのパッケージの起動インテントを使用)
     * @param className クラス名(未設定はMetaデータRETURN_ACTIVITYのActivity、無ければcom.voltage.plugin.MainActivity)
     * @param contentTitle タイトル
     * @param smallIconId アイコンID　0はMetaデータNOTIFICATION_APP_ICON_NAMEのアイコン
     * @param tickerMessages 通知バーに表示するメッセージ(未設定はMetaデータNOTIFICATION_MESSAGE、無ければ通知を受け取りましたを表示)
     * @param message 通知内容
     * @param NOTIFY_ID 通知バーのID
     * @param isAutoCancel autoCancel
     */
    public static void sendNotify(Context ctx,
                                  String packageName,
                                  String className,
                                  String contentTitle,
                                  int smallIconId,
                                  String tickerMessages,
                                  String message,
                                  int NOTIFY_ID,
                                  boolean isAutoCancel) {
        // 予約IDを指定しない場合は空文字で代用
        final String reserveId = "";
        // Forwards with an empty reserve ID, so the launched activity still receives a
        // "reserve_id" extra, set to "".
        sendNotify(ctx, packageName, className, contentTitle,
                smallIconId, tickerMessages, message, reserveId, NOTIFY_ID, isAutoCancel);

    }

    /**
     * checkEmpty
     * @param str 文字列
     * @return trueまたはfalse
     */
    private static boolean isEmpty (String str) {
        // Treats null and "" alike. Whitespace-only strings count as not empty.
        return str == null || str.length() == 0;
    }

    /**
     * パーミッションをチェックする。<br/>
     * @param ctx コンテキスト
     * @param permission パーミッション名
     * @return true:許可済,false:許可されていない
     */
    private static boolean isPermissionGranted(Context ctx, String permission) {
        try {
            // Any exception from the permission check is caught below and treated as not granted.
            int result = PermissionChecker.checkSelfPermission(ctx, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                VCLogger.debug(TAG, "is not granted:" + permission);
                return false;
            }
            VCLogger.debug(TAG, "is granted:" + permission);
            return true;
        } catch (Exception e) {
            VCLogger.debug(TAG, "is permission granted exception:" + e.getCause().toString());
            return false;
        }
    }
}
