/*
 * Receives FCM messages and turns each into a status-bar notification, plus a toast when a
 * meta-data flag asks for one. Data payloads take priority: their "message" and "reserve_id"
 * entries are used, otherwise the notification body is used with an empty reserve ID. Both paths
 * meet in the two-argument SendNotify. It drops empty text, posts the toast through the handler
 * created in onCreate, and delegates to VCShowNotification.sendNotify.
 */
package com.renralia.vcode.fcm;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCMメッセージ受信サービス。
 */
public class VCFirebaseMessagingService extends FirebaseMessagingService {

    private Handler handler;

    /**
     * 生成イベント
     */
    @Override
    public void onCreate() {
        // Looper.prepare runs only when this thread has no looper yet, so that the no-argument
        // Handler created below has one to bind to.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        super.onCreate();
        handler = new Handler();
    }

    /**
     * 通知受信時に呼び出される処理。
     * @param remoteMessage RemoteMessage
     */
    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // A message that carries both data and a notification is handled only as data because of
        // the early return.
        if (remoteMessage.getData().size() > 0) {
            // メッセージ内にデータが存在する場合。
            DataMessageReceived(remoteMessage);
            return;
        }
        if (remoteMessage.getNotification() != null) {
            // 通知として送信されたメッセージ
            MessageReceived(remoteMessage);
        }
    }

    /**
     * Dataメッセージ受信時に呼び出される処理。<br/>
     * @param message RemoteMessage
     */
    protected void DataMessageReceived(RemoteMessage message) {
        SendNotify(message.getData().get("message"), message.getData().get("reserve_id"));
    }

    /**
     * メッセージ受信時に呼び出される処理。<br/>
     * @param message RemoteMessage
     */
    protected void MessageReceived(RemoteMessage message) {
        SendNotify(message.getNotification().getBody());
    }

    // 通知を出す。
    private void SendNotify(final String notificationContents, String reserveId) {
        if ((notificationContents == null) || (notificationContents.length() == 0)) {
            return;
        }
        // Firebaseから受け取ったメッセージ通知をトーストで表示したいフラグの取得
        boolean isToastShow = VCResourceUtil.loadMetaData(this, "com.renralia.vcode.fcm.NOTIFICATION_IS_TOAST", false);
        // If handler is still null, the toast is skipped but the status-bar notification below is
        // still sent.
        if (handler != null) {
            if (isToastShow) {
                handler.post(new Runnable() {
                    /**
                     * 通知メッセージを受信し、Toast表示する
                     */
                    @Override
                    public void run() {
                        Toast.makeText(VCFirebaseMessagingService.this, notificationContents, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
        // The nulls and the 0 icon make sendNotify fall back to meta-data and resources for the
        // activity, title, icon and ticker. The getAppNameId value is the notification ID, so
        // while it stays the same a later message replaces the earlier one.
        VCShowNotification.sendNotify(this,
                null,
                null,
                null,
                0,
                null,
                notificationContents,
                reserveId,
                VCResourceUtil.getAppNameId(this),
                true);
    }

    // 通知を出す。
    private void SendNotify(final String notificationContents) {
        // Notification payloads carry no reserve ID, so an empty string is passed as reserve_id.
        SendNotify(notificationContents, "");
    }
}
