/*
 * Runs the library end to end under Robolectric, with a blank Activity as the calling game, and
 * prints what each call gives back instead of asserting anything. It first gives the package a
 * notification channel and a launcher entry. It then makes HTTP requests to a local server,
 * schedules, fires and cancels a local push, delivers a push message and reads the token, and runs
 * product, ownership and purchase calls against a StoreBillingService bound as the device's store.
 * After each asynchronous step, idle() runs the work queued on the main looper so callbacks happen
 * before the next print.
 */
package com.renralia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renralia.purchase.Purchase;
import com.renralia.purchase.PurchaseActivity;
import com.renralia.vcode.fcm.VCFirebaseInstanceIdService;
import com.renralia.vcode.fcm.VCFirebaseMessagingService;
import com.renralia.vcode.localpush.AlertSender;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the calling game and Android around it, and prints what each call of the library gives.
 * Run alone: mvn -B -ntp test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	@Test
	public void run() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// what the game itself has: its channel and its launcher activity
		notifications.createNotificationChannel(new NotificationChannel("general_1", "general", NotificationManager.IMPORTANCE_DEFAULT));
		// With this entry the package's MAIN/LAUNCHER intent resolves to
		// com.renralia.plugin.MainActivity, which LocalPushTest expects as the target of a tapped
		// notification.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = game.getPackageName();
		launcher.activityInfo.name = "com.renralia.plugin.MainActivity";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game.getPackageName()), launcher);

		// HTTP
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 lets the system pick a free port. The handler answers 200 with the request
		// method, a space and the request body, so the printed body shows how the plugin sent each
		// request.
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// VHttpPluginTest expects the empty params to go out as a GET, and the JSON object to go
		// out as a POST with form-encoded fields.
		for (String params : new String[] { "", "{\"score\":\"10 points\"}" }) {
			VHttpPlugin http = new VHttpPlugin();
			http.vhttpRequest(url, 5, "{\"X-Game\":\"example\"}", params);
			// The state stays 0 until a result arrives. This loop waits up to 500 rounds of 10 ms,
			// about 5 seconds, idling the main looper each round so work the plugin posted there
			// can run.
			for (int i = 0; i < 500 && http.vhttpGetState() == 0; i++) {
				idle();
				Thread.sleep(10);
			}
			System.out.println("HTTP: state " + http.vhttpGetState() + ", progress " + http.vhttpGetProgress()
					+ ", body \"" + new String(http.vhttpGetResponse(), "UTF-8") + "\"");
		}
		server.stop(0);

		// local push: schedule, the alarm fires, cancel
		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// Schedules a push 60000 ms ahead with tag 7, the push_icon drawable, a null class name,
		// time zone Asia/Tokyo and auto-cancel on.
		new AlertSender().localPushInJava(game, game.getPackageName(), null, "Stamina", "push_icon",
				"Stamina is full", "Your stamina is full again", 60000, 7, "Asia/Tokyo", true);
		// peekNextScheduledAlarm returns null when nothing is scheduled, so this print relies on
		// the call above having scheduled an alarm.
		System.out.println("Local push: alarm at " + new java.util.Date(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime));
		// Sending the alarm's PendingIntent fires it at once. The idle then lets AlertReceiver
		// post the notification under the app_name ID plus 7.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		idle();
		printNotifications("Local push", notifications);
		// Cancelling with the same tag, 7, removes both the alarm and the shown notification, so
		// LocalPushTest expects this line to print null and 0.
		new AlertSender().localPushCancelInJava(game, 7);
		System.out.println("Local push cancelled: alarm " + shadowOf(alarms).peekNextScheduledAlarm()
				+ ", notifications " + notifications.getActiveNotifications().length);

		// push message and token
		VCFirebaseMessagingService push = Robolectric.buildService(VCFirebaseMessagingService.class).create().get();
		// The message has only a message data field. PushMessageTest expects it to be posted under
		// the app_name resource ID.
		push.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "A new event has started"), null));
		printNotifications("Push message", notifications);
		System.out.println("Push token: " + VCFirebaseInstanceIdService.getRegisterId(game));

		// purchase against the store stand-in, which answers unpaid
		StoreBillingService store = new StoreBillingService(game.getApplication());
		store.addProduct("gem_100", "inapp", "100 gems", "A bag of gems", "¥120");
		store.addProduct("gem_500", "inapp", "500 gems", "A chest of gems", "¥480");
		shadowOf(game.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		// Binding to the billing intent now returns the StoreBillingService above, together with
		// its two products.
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "StoreBillingService"), store);
		Purchase purchase = Purchase.sharedManager();
		purchase.initPurchase(game, true);
		// The listener is set before any request is made, so every callback from the calls below
		// is printed.
		purchase.listener = new Purchase.PurchaseListener() {
			public void getProductsListener(String productsInfo) {
				System.out.println("Purchase products: " + productsInfo);
			}
			public void checkPurchasedListener(String purchasedProducts) {
				System.out.println("Purchase owned: " + purchasedProducts);
			}
			public void purchasedListener(String productId, String purchaseData, String dataSignature, boolean isRestore) {
				System.out.println("Purchased: " + productId + " " + purchaseData + " restore " + isRestore);
			}
			public void failedListener(int errorType) {
				System.out.println("Purchase failed: " + errorType);
			}
		};
		ArrayList<String> ids = new ArrayList<String>(Arrays.asList("gem_100", "gem_500"));
		// Each request is followed by an idle so the connection and the store's answer finish
		// before the next request. PurchaseTest expects a request made while another is still
		// connecting to fail with 102.
		purchase.getProducts(ids, game);
		idle();
		purchase.checkPurchased(ids, game);
		idle();
		// startPurchase only starts PurchaseActivity. The next statement takes that started intent
		// and builds the activity from it, as Android would.
		purchase.startPurchase("gem_100", "example-payload", game);
		idle();
		PurchaseActivity buyScreen = Robolectric.buildActivity(PurchaseActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		// no payment is made: the store's buy screen closes cancelled
		ShadowActivity shadow = shadowOf(buyScreen);
		// The buy screen closes cancelled with RESPONSE_CODE 1. PurchaseTest expects this result
		// to reach failedListener as 3, together with a cancellation alert.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED,
				new Intent().putExtra("RESPONSE_CODE", 1));
	}

	/**
	 * Prints the ID, title and text, taken from the extras, of every notification currently shown.
	 */
	private static void printNotifications(String what, NotificationManager notifications) {
		for (android.service.notification.StatusBarNotification shown : notifications.getActiveNotifications()) {
			Notification notification = shown.getNotification();
			System.out.println(what + ": notification " + shown.getId() + " \"" + notification.extras.getString(Notification.EXTRA_TITLE)
					+ "\": \"" + notification.extras.getString(Notification.EXTRA_TEXT) + "\"");
		}
	}

	/**
	 * Runs everything queued on the main looper so far, so that posted callbacks happen before the
	 * caller goes on.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
