/*
 * Reminder plans saved through Reminders, their alarms going off into ReminderReceiver through the
 * manifest, the boot broadcast's catch-up, and the rules that entries must pass.
 */
package org.branetor.hacos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {
  private static final long HOUR = 60 * 60 * 1000;

  /**
   * These tests call Reminders and send broadcasts on the application context directly, with no
   * activity started.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms =
    shadowOf(app.getSystemService(AlarmManager.class));
  private final ShadowNotificationManager notifications =
    shadowOf(app.getSystemService(NotificationManager.class));
  /**
   * Read once per test; every entry's time is an offset from it, so the hour margins stay fixed
   * while the test runs.
   */
  private final long now = System.currentTimeMillis();

  private static JSONObject entry(String id, String title, String url, long at)
    throws Exception {
    // The body is the title plus " now", which lets a test check that the posted text comes from
    // the entry's body.
    return new JSONObject()
      .put("id", id)
      .put("title", title)
      .put("body", title + " now")
      .put("url", url)
      .put("at", at);
  }

  private List<String> postedTitles() {
    // Idling the main looper lets broadcasts sent to ReminderReceiver run before the notifications
    // are read; titles come back in posting order.
    shadowOf(Looper.getMainLooper()).idle();
    return notifications.getAllNotifications().stream()
      .map(posted -> posted.extras.getString(Notification.EXTRA_TITLE))
      .toList();
  }

  @Test
  public void alarmPostsTheReminderOnce() throws Exception {
    // Of three entries one is an hour in the past, so only two alarms are armed.
    Reminders.replace(app, new JSONArray()
      .put(entry("stretch", "Stretch", "#/today", now + HOUR))
      .put(entry("walk", "Walk", "#/today", now + 2 * HOUR))
      .put(entry("past", "Past", "#/today", now - HOUR))
      .toString());
    assertEquals(2, alarms.getScheduledAlarms().size());

    // The earliest alarm is Stretch, an hour ahead of Walk; sending its PendingIntent delivers the
    // fire action with Stretch's id to ReminderReceiver.
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    alarm.operation.send();
    assertEquals(List.of("Stretch"), postedTitles());
    Notification posted = notifications.getAllNotifications().get(0);
    assertEquals("Stretch now", posted.extras.getString(Notification.EXTRA_TEXT));

    // After cancelAll the same alarm is sent again and nothing is posted, so one reminder is shown
    // at most once even when its alarm arrives twice.
    app.getSystemService(NotificationManager.class).cancelAll();
    alarm.operation.send();
    assertTrue(postedTitles().isEmpty());
  }

  @Test
  public void bootReArmsAndFiresOnlyRecentMisses() throws Exception {
    Reminders.replace(app, new JSONArray()
      .put(entry("recent", "Two hours ago", "#/today", now - 2 * HOUR))
      .put(entry("old", "Eight hours ago", "#/today", now - 8 * HOUR))
      .put(entry("later", "Later", "#/today", now + HOUR))
      .toString());
    // Saving a plan posts none of its past entries; only a boot or package replacement catches up.
    assertTrue(postedTitles().isEmpty());
    // A restart clears every alarm.
    ShadowAlarmManager.reset();

    // The boot broadcast reaches ReminderReceiver, whose restore posts the entry two hours late
    // but not the one eight hours late, and arms one alarm, for Later.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(List.of("Two hours ago"), postedTitles());
    assertEquals(1, alarms.getScheduledAlarms().size());
  }

  @Test
  public void badEntriesAreDroppedAndThePlanIsCapped() throws Exception {
    // Apart from "ok", each entry breaks one rule: an empty id, an empty title, a time of 0, or a
    // url that is not an in-app "#/" route.
    Reminders.replace(app, new JSONArray()
      .put(entry("ok", "Kept", "#/today", now + HOUR))
      .put(entry("", "No id", "#/today", now + HOUR))
      .put(entry("title", "", "#/today", now + HOUR))
      .put(entry("at", "No time", "#/today", 0))
      .put(entry("web", "Web page", "https://example.com/", now + HOUR))
      .toString());
    assertEquals(1, new JSONObject(Reminders.state(app)).getInt("scheduled"));

    JSONArray many = new JSONArray();
    // Seventy valid entries with distinct ids and times a millisecond apart; only sixty are kept
    // and armed.
    for (int i = 0; i < 70; i++) many.put(entry("r" + i, "Reminder", "#/today", now + HOUR + i));
    Reminders.replace(app, many.toString());
    assertEquals(60, new JSONObject(Reminders.state(app)).getInt("scheduled"));
    assertEquals(60, alarms.getScheduledAlarms().size());

    // Text that is no plan keeps what is scheduled.
    Reminders.replace(app, "not a plan");
    assertEquals(60, alarms.getScheduledAlarms().size());
  }
}
