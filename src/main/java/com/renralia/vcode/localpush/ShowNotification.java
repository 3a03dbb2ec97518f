/*
 * Turns one message into a posted status-bar notification whose tap starts an activity with a
 * "notification" extra. Empty arguments fall back to meta-data or resources, the small icon
 * depends on API level, and sound, vibration and lights are enabled only when VIBRATE is granted.
 * Unlike VCShowNotification, no reserve ID is attached and no meta-data switch controls the small
 * icon below API 21.
 */
package com.renralia.vcode.localpush;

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

import com.renralia.util.CheckUtil;
import com.renralia.util.ResourceUtil;
import com.renralia.util.log.Logger;

/**
 * Static-only helper for local-push notifications. It reads meta-data under com.renralia.vcode.*
 * keys and uses fixed "app_icon" and "push_icon" names.
 */
public class ShowNotification {

	private static final String TAG = "ShowNotification";

	private ShowNotification(){

	}

	/**
	 *
	 * @param ctx ctx コンテキスト
	 * @param packageName パッケージ名(設定時はそのパッケージの起動インテントを使用)
	 * @param className クラス名(未設定はMetaデータRETURN_ACTIVITYのActivity、無ければcom.voltage.plugin.MainActivity)
	 * @param contentTitle タイトル
	 * @param smallIconId アイコンID　0はapp_iconのアイコン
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

		Logger.debug(TAG, "sendNotify BigTextStyle -- start");
		// An empty or null message returns before anything is built, so no notification is posted.
		if (CheckUtil.isEmpty(message)) {

			return;
		}

		//パッケージ名が未指定の場合はインテントを初期化
		Intent notificationIntent = new Intent();

		//パッケージ名の設定
		if(!CheckUtil.isEmpty(packageName)) {

			// The target package's launch intent becomes the base, so its flags and categories are
			// kept.
			notificationIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
		}

		// A package without a launch intent is treated as not given.
		if (notificationIntent == null) {

			// getLaunchIntentForPackage returns null for a package with no launcher entry, and
			// this line prevents the NullPointerException that would follow.
			notificationIntent = new Intent();
		}

		//クラスネームが未指定の場合はMetaデータ(RETURN_ACTIVITY)に設定したActivity、
		//無ければ「com.renralia.plugin.MainActivity」から起動する
		if (!CheckUtil.isEmpty(className)) {

			// The package comes from ctx, so the component always lies in this app even when
			// packageName named another one.
			notificationIntent.setClassName(ctx, className);
		}
		else {

			String activityName = ResourceUtil.loadMetaData(ctx,
					"com.renralia.vcode.RETURN_ACTIVITY", "com.renralia.plugin.MainActivity");
			notificationIntent.setClassName(ctx, activityName);
		}

		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.putExtra("notification", true);

		// NOTIFY_ID as request code keeps one PendingIntent per notification ID.
		// FLAG_UPDATE_CURRENT refreshes its extras when the ID is reused.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx,
				NOTIFY_ID,
				notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder;

		// Notifications are posted on channel "general_1" from API 26. Lower levels have no
		// channels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			//SDK_INT≧26
			mBuilder = new NotificationCompat.Builder(ctx, "general_1");
		}
		else {

			//SDK_INT<=25
			mBuilder = new NotificationCompat.Builder(ctx);
		}

		mBuilder.setContentIntent(contentIntent);

		//TickerMessagesの設定
		if (CheckUtil.isEmpty(tickerMessages)) {

			// Without a ticker, the NOTIFICATION_MESSAGE meta-data is used, or the built-in
			// default text if that key is missing.
			tickerMessages = ResourceUtil.loadMetaData(ctx,
					"com.renralia.vcode.NOTIFICATION_MESSAGE", "通知を受け取りました");
		}

		Logger.debug(TAG,"Ticker :" + tickerMessages);
		mBuilder.setTicker(tickerMessages);

		//タイトルがnullまたは「""」の場合はapp_name（strings.xml）が設定される
		if (CheckUtil.isEmpty(contentTitle)) {

			// The resolved title is reused below as the expanded-view title.
			contentTitle = ResourceUtil.getAppNameString(ctx);
		}

		Logger.debug(TAG,"Title :" + contentTitle);
		mBuilder.setContentTitle(contentTitle);

		Logger.debug(TAG,"Message :" + message);
		mBuilder.setContentText(message);

		Logger.debug(TAG,"iconId(Before) :" + smallIconId);

		// 0 means no icon was given, and the fixed "app_icon" resource is resolved instead. That
		// ID also supplies the large icon.
		if (smallIconId == 0) {

			smallIconId = ResourceUtil.getSmallIconID(ctx, "app_icon");
		}

		Logger.debug(TAG,"iconId(After)  :" + smallIconId);
		Bitmap largeIcon = BitmapFactory.decodeResource(ctx.getResources(), smallIconId);
		// The accent color is read from the color resource "notice_icon_background".
		mBuilder.setColor(ContextCompat.getColor(ctx,
				ResourceUtil.getColorID(ctx,"notice_icon_background")));

		//API21以上のバージョンではカラー付きかカラー無しを区別する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// From API 21 the small icon is always "push_icon" and the smallIconId is ignored.
			// Below 21 smallIconId is used. For example, on API 19 with smallIconId 0, app_icon is
			// both the small and the large icon.
			mBuilder.setSmallIcon(ResourceUtil.getSmallIconID(ctx, "push_icon"));
		}
		else {

			mBuilder.setSmallIcon(smallIconId);
		}

		mBuilder.setLargeIcon(largeIcon);
		mBuilder.setWhen(System.currentTimeMillis());

		// Without VIBRATE, no defaults are set, so the notification is silent, does not vibrate
		// and shows no lights.
		boolean grant_sound = isPermissionGranted(ctx, Manifest.permission.VIBRATE);

		//バイブレーションが許可されている場合のみ音・バイブ・ライトを設定
		if (grant_sound) {

			mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		}

		// When true, tapping the notification also dismisses it.
		mBuilder.setAutoCancel(isAutoCancel);

		//通知がスライドした後に表示される拡張メッセージの設定
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
		// The expanded view shows the full message and the same title, and build() on the style
		// builds the wrapped builder's notification.
		bigTextStyle.bigText(message);
		bigTextStyle.setBigContentTitle(contentTitle);

		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing a NOTIFY_ID that is already shown replaces that notification in place.
		manager.notify(NOTIFY_ID, bigTextStyle.build());
		Logger.debug(TAG, "sendNotify BigTextStyle -- end");
	}

	/**
	 * パーミッションをチェックする。<br/>
	 * @param ctx コンテキスト
	 * @param permission パーミッション名
	 * @return true:許可済,false:許可されていない
	 */
	private static boolean isPermissionGranted(Context ctx, String permission) {

		try {

			// Any exception from this check is caught below and reported as not granted.
			int result = PermissionChecker.checkSelfPermission(ctx, permission);

			if (result != PackageManager.PERMISSION_GRANTED) {

				Logger.debug(TAG, "is not granted:" + permission);
				return false;
			}

			Logger.debug(TAG, "is granted:" + permission);
			return true;
		} catch (Exception e) {

			Logger.debug(TAG, "is permission granted exception:" + e.getCause().toString());
			return false;
		}
	}
}
