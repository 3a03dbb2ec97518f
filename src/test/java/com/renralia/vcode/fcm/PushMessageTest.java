/*
 * Tests VCFirebaseMessagingService, VCFirebaseInstanceIdService and VCShowNotification under
 * Robolectric. setUp registers the general_1 channel and creates the messaging service. Each test
 * gives the service a RemoteMessage built from a data map, a notification body or both, and then
 * reads the notification posted under the app_name resource ID. The checks cover the reserve_id
 * carried in the tap intent, data text taking precedence over the body, empty text posting
 * nothing, the token's register ID, and a toast switched on by manifest meta-data.
 */
package com.renralia.vcode.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.renralia.util.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private Application app;
    private NotificationManager notificationManager;
    private VCFirebaseMessagingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(
                new NotificationChannel("general_1", "general", NotificationManager.IMPORTANCE_DEFAULT));
        service = Robolectric.buildService(VCFirebaseMessagingService.class).create().get();
    }

    @Test
    public void dataMessageShowsItsTextWithReserveId() {
        service.onMessageReceived(new RemoteMessage(data("Hello", "r-1"), null));

        Notification notification = posted();
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("r-1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("reserve_id"));
    }

    @Test
    public void refreshedTokenIsTheRegisterIdOfThisInstall() {
        // The default Firebase app is set up before onTokenRefresh runs. The assertions expect a
        // non-null register ID that is the same whether getRegisterId receives null or the
        // application.
        FirebaseApp.initializeApp(app);
        Robolectric.buildService(VCFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        String token = VCFirebaseInstanceIdService.getRegisterId(null);
        assertNotNull(token);
        assertEquals(token, VCFirebaseInstanceIdService.getRegisterId(app));
    }

    @Test
    public void notificationMessageUsesItsBodyAndDataWinsOverIt() {
        service.onMessageReceived(new RemoteMessage(null, "From the body"));
        assertEquals("From the body", posted().extras.getString(Notification.EXTRA_TEXT));
        // With no reserve_id field, the tap intent still carries reserve_id, as an empty string.
        assertEquals("", shadowOf(posted().contentIntent).getSavedIntent().getStringExtra("reserve_id"));

        // Both messages post under the app_name ID, so the second replaces the first. Because this
        // one has both data and a body, the data text is the one shown.
        service.onMessageReceived(new RemoteMessage(data("From the data", null), "From the body"));
        assertEquals("From the data", posted().extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idle();
        // No toast appears, because the toast meta-data flag is not set in this test.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void packageWithoutLaunchIntentStillPostsTheNotification() {
        // The call has no title, icon ID 0, no ticker, the text "Hi", ID 9 and auto-cancel on, and
        // the notification must still be posted even though the package cannot be launched.
        VCShowNotification.sendNotify(app, "com.example.missing", null, null, 0, null, "Hi", 9, true);
        assertNotNull(shadowOf(notificationManager).getNotification(9));
    }

    @Test
    public void emptyTextPostsNothing() {
        service.onMessageReceived(new RemoteMessage(data("", "r-2"), null));
        service.onMessageReceived(new RemoteMessage(null, ""));
        // The idle runs any posted work before counting, so work deferred to the main looper would
        // also have been counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void toastFlagAlsoShowsTheTextAsAToast() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.renralia.vcode.fcm.NOTIFICATION_IS_TOAST", true);
        // The flag is read from the application's manifest meta-data, so the test writes it into
        // the package info that the PackageManager hands back.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        service.onMessageReceived(new RemoteMessage(data("Toasted", "r-3"), null));
        // The idle runs the work queued on the main looper, so a toast queued there is shown
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Toasted", ShadowToast.getTextOfLatestToast());
        assertEquals("Toasted", posted().extras.getString(Notification.EXTRA_TEXT));
    }

    private Notification posted() {
        // Push notifications are looked up under the app_name string resource ID, which is the ID
        // the service is expected to post them with.
        return shadowOf(notificationManager).getNotification(ResourceUtil.getAppNameId(app));
    }

    private static Map<String, String> data(String message, String reserveId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("message", message);
        // reserve_id is left out when it is null, so a message without that field can be sent.
        if (reserveId != null) {
            data.put("reserve_id", reserveId);
        }
        return data;
    }
}
