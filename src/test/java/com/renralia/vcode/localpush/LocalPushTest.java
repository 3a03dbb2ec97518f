/*
 * Tests scheduling, firing and cancelling local pushes through AlertSender, and calls
 * ShowNotification.sendNotify directly, on a Robolectric Activity. An alarm is fired by sending
 * its PendingIntent and idling the main looper. After that, the notification is found under the
 * app_name resource ID plus the tag, which is the ID AlertReceiver builds.
 */
package com.renralia.vcode.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.renralia.util.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    private Activity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // ホストアプリが用意するもの: 通知チャンネルとランチャーActivity
        notificationManager.createNotificationChannel(
                new NotificationChannel("general_1", "general", NotificationManager.IMPORTANCE_DEFAULT));
        // This entry makes the package's MAIN/LAUNCHER intent resolve to
        // com.renralia.plugin.MainActivity, which the fallback test expects as the target of the
        // tap intent.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = activity.getPackageName();
        launcher.activityInfo.name = "com.renralia.plugin.MainActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName()), launcher);
    }

    @Test
    public void scheduledAlarmFiresAndPostsTheNotification() throws Exception {
        long before = System.currentTimeMillis();
        schedule("push_icon", 7);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // RTC is a wall-clock alarm that does not wake the device. The push was scheduled 60000 ms
        // ahead, so it triggers no earlier than the time read before scheduling plus 60000.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000);

        // Sending the PendingIntent delivers the broadcast to AlertReceiver at once, and the idle
        // lets it post the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notificationManager)
                .getNotification(ResourceUtil.getAppNameId(activity) + 7);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker", notification.tickerText.toString());
        // schedule passes auto-cancel as true, so the FLAG_AUTO_CANCEL bit is set.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void cancelRemovesTheAlarmAndTheShownNotification() throws Exception {
        schedule("push_icon", 7);
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notificationManager).size());

        // Cancelling with the same tag, 7, clears both the pending alarm and the notification
        // already shown.
        new AlertSender().localPushCancelInJava(activity, 7);

        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void sendNotifyFallsBackToAppNameMetaDataTickerAndIcons() {
        // A null package and class, an empty title and ticker, and icon ID 0 make sendNotify use
        // its fallbacks, while auto-cancel is false.
        ShowNotification.sendNotify(activity, null, null, "", 0, "", "Body", 5, false);

        Notification notification = shadowOf(notificationManager).getNotification(5);
        assertEquals("general_1", notification.getChannelId());
        // The title comes from the app_name string, the text appears as big text, the ticker comes
        // from a built-in default, the small icon comes from the push_icon drawable, and the color
        // comes from notice_icon_background.
        assertEquals("Renralia Plugin", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("通知を受け取りました", notification.tickerText.toString());
        assertEquals((int) ResourceUtil.getSmallIconID(activity, "push_icon"), notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(activity.getColor(ResourceUtil.getColorID(activity, "notice_icon_background")), notification.color);
        assertEquals("com.renralia.plugin.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // 起動インテントの無いパッケージ名でも通知する
        ShowNotification.sendNotify(activity, "com.example.missing", null, "", 0, "", "Body", 6, false);
        assertNotNull(shadowOf(notificationManager).getNotification(6));
    }

    @Test
    public void nothingIsPostedOrScheduledWithoutMessagePackageLiveActivityOrIcon() {
        // An empty message posts nothing, even when a title is given.
        ShowNotification.sendNotify(activity, null, null, "Title", 0, "", "", 5, true);
        assertEquals(0, shadowOf(notificationManager).size());

        AlertSender sender = new AlertSender();
        // An empty package name schedules no alarm.
        sender.localPushInJava(activity, "", null, "Title", "push_icon", "Ticker", "Hello", 60000, 1, "", true);
        // An icon name with no matching drawable schedules no alarm.
        sender.localPushInJava(activity, activity.getPackageName(), null, "Title", "no_such_icon", "Ticker", "Hello", 60000, 2, "", true);
        // Once the Activity is finishing, scheduling is skipped as well.
        activity.finish();
        schedule("push_icon", 3);
        // Together, the three attempts leave no alarm scheduled.
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    /**
     * Schedules with a 60000 ms delay, the given icon name and tag, time zone Asia/Tokyo and
     * auto-cancel on.
     */
    private void schedule(String icon, int id) {
        new AlertSender().localPushInJava(activity, activity.getPackageName(), null,
                "Title", icon, "Ticker", "Hello", 60000, id, "Asia/Tokyo", true);
    }
}
