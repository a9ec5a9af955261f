/*
 * Keeps a reminder plan as a JSON array in private preferences, arms one wake-up alarm per future
 * entry, and posts a notification when an alarm's id comes back through fire(). replace()
 * validates and caps the incoming entries, cancels the stored plan's alarms, saves the new plan
 * and schedules it; restore() re-arms the saved plan and fires entries missed within the catch-up
 * window. A second preferences map records, per id, the time of the occurrence already posted, so
 * one occurrence posts once. replace(), restore() and fire() are synchronized on the class, so
 * their reads and writes of this state do not interleave.
 */
package org.branetor.hacos;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native half of reminder delivery. This keeps its own copy of the
 * reminder plan, replaced whole by the bridge, and fires due reminders as
 * system notifications through alarms. Everything here is app-internal: no
 * network calls, no third-party libraries.
 */
final class Reminders {
  /**
   * The alarm intent carries the id extra, and the notification's tap intent carries the url
   * extra.
   */
  static final String ACTION_FIRE = "org.branetor.hacos.REMINDER";
  static final String EXTRA_ID = "id";
  static final String EXTRA_URL = "url";

  private static final String PREFS = "hacos.reminders";
  // Upper bound on the number of stored reminders.
  private static final int MAX = 60;
  /**
   * Six hours: on restore, a reminder due 2 hours ago still fires, while one due 8 hours ago is
   * dropped.
   */
  private static final long CATCH_UP = 6L * 60 * 60 * 1000;
  /**
   * Two days: after each fire, shown-map entries whose recorded occurrence time is older than this
   * are pruned.
   */
  private static final long FORGET_SHOWN = 2L * 24 * 60 * 60 * 1000;
  private static final String CHANNEL = "reminders";
  private static final String KEY_PLAN = "plan";
  private static final String KEY_SHOWN = "shown";

  private Reminders() {}

  /**
   * Replace the whole plan from the bridge. Anything unusable is dropped
   * entry by entry.
   */
  static synchronized void replace(Context context, String json) {
    // Bad entries are skipped without counting toward MAX, so with 100 entries whose first 10 fail
    // clean(), entries 11 to 70 are kept.
    JSONArray clean = new JSONArray();
    try {
      JSONArray raw = new JSONArray(json);
      for (int i = 0; i < raw.length() && clean.length() < MAX; i++) {
        JSONObject entry = clean(raw.optJSONObject(i));
        if (entry != null) clean.put(entry);
      }
    } catch (JSONException ignored) {
      return; // not a plan at all: keep what is scheduled
    }
    // The old plan is read and cancelled before it is overwritten, so ids left out of the new plan
    // keep no alarm; ids present in both plans are re-armed by schedule().
    cancelAll(context, plan(context));
    prefs(context).edit().putString(KEY_PLAN, clean.toString()).apply();
    // Passing false makes entries that are already due get skipped rather than fired.
    schedule(context, clean, false);
  }

  /** Re-arm the stored plan, firing recently missed reminders. */
  static synchronized void restore(Context context) {
    // Entries due within CATCH_UP fire now, and the shown map keeps an occurrence that was already
    // posted from posting twice.
    schedule(context, plan(context), true);
  }

  /**
   * Returns a normalized copy or null: id must have 1 to 200 chars, title must be non-empty, at
   * must be a positive epoch-millis time, and url must pass MainActivity.isAppPath. Title and body
   * are truncated rather than rejected, and duplicate ids are not removed.
   */
  private static JSONObject clean(JSONObject item) {
    if (item == null) return null;
    String id = item.optString("id", "");
    String title = item.optString("title", "");
    String body = item.optString("body", "");
    String url = item.optString("url", "");
    long at = item.optLong("at", 0);
    if (
      id.isEmpty() || id.length() > 200 ||
      title.isEmpty() ||
      at <= 0 ||
      !MainActivity.isAppPath(url)
    ) {
      return null;
    }
    try {
      return new JSONObject()
        .put("id", id)
        .put("at", at)
        .put("title", cut(title, 200))
        .put("body", cut(body, 1000))
        .put("url", url);
    } catch (JSONException ignored) {
      return null;
    }
  }

  private static String cut(String value, int limit) {
    return value.length() > limit ? value.substring(0, limit) : value;
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static JSONArray plan(Context context) {
    try {
      return new JSONArray(prefs(context).getString(KEY_PLAN, "[]"));
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  /**
   * Maps each id to the at of the occurrence last posted for it; unreadable data reads as empty.
   */
  private static JSONObject shown(Context context) {
    try {
      return new JSONObject(prefs(context).getString(KEY_SHOWN, "{}"));
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  /**
   * Setting and cancelling build this the same way, so AlarmManager.cancel matches the alarm that
   * was set for that id.
   */
  private static PendingIntent alarmIntent(Context context, String id) {
    Intent intent = new Intent(context, ReminderReceiver.class)
      .setAction(ACTION_FIRE)
      // Unique data keeps each reminder's PendingIntent distinct from all
      // others; extras alone do not tell PendingIntents apart.
      .setData(Uri.parse("hacos-reminder:" + Uri.encode(id)))
      .putExtra(EXTRA_ID, id);
    return PendingIntent.getBroadcast(
      context,
      0,
      intent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
  }

  /**
   * Below API 31, exact alarms need no special access; from API 31 on, the user-granted permission
   * decides.
   */
  static boolean exactAllowed(Context context) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager == null) return false;
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || manager.canScheduleExactAlarms();
  }

  private static void cancelAll(Context context, JSONArray plan) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager == null) return;
    for (int i = 0; i < plan.length(); i++) {
      JSONObject entry = plan.optJSONObject(i);
      if (entry != null) manager.cancel(alarmIntent(context, entry.optString("id")));
    }
  }

  /**
   * Because the PendingIntent is keyed on the id, setting an id again replaces its previous alarm,
   * so with duplicate ids the later entry's time is the one armed.
   */
  private static void schedule(Context context, JSONArray plan, boolean restore) {
    AlarmManager manager = context.getSystemService(AlarmManager.class);
    if (manager == null) return;
    long now = System.currentTimeMillis();
    boolean exact = exactAllowed(context);
    for (int i = 0; i < plan.length(); i++) {
      JSONObject entry = plan.optJSONObject(i);
      if (entry == null) continue;
      String id = entry.optString("id");
      long at = entry.optLong("at");
      if (at <= now) {
        // A restore after a long outage must not resurrect old reminders;
        // only recent misses still fire.
        if (restore && at > now - CATCH_UP) fire(context, id);
        continue;
      }
      PendingIntent intent = alarmIntent(context, id);
      try {
        if (exact) {
          manager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            at,
            intent
          );
        } else {
          manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
        }
      } catch (SecurityException revoked) {
        // The exact-alarm special access was revoked: this reminder still
        // fires, as an inexact alarm.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, intent);
      }
    }
  }

  /**
   * The channel is created only when absent, so later edits to its name or description strings do
   * not reach an existing channel; returns null when the service is unavailable.
   */
  private static NotificationManager channel(Context context) {
    NotificationManager manager =
      context.getSystemService(NotificationManager.class);
    if (manager != null && manager.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        context.getString(R.string.reminder_channel),
        NotificationManager.IMPORTANCE_HIGH
      );
      channel.setDescription(
        context.getString(R.string.reminder_channel_hint)
      );
      manager.createNotificationChannel(channel);
    }
    return manager;
  }

  /** Deliver one reminder now, once per id and occurrence. */
  static synchronized void fire(Context context, String id) {
    if (id == null) return;
    JSONObject entry = null;
    JSONArray plan = plan(context);
    long due = System.currentTimeMillis();
    for (int i = 0; i < plan.length(); i++) {
      JSONObject item = plan.optJSONObject(i);
      if (item == null || !id.equals(item.optString("id"))) continue;
      // With duplicate ids, the latest occurrence already due is the one whose alarm went off.
      long time = item.optLong("at"), kept = entry == null ? 0 : entry.optLong("at");
      if (entry == null || time <= due && (kept > due || time > kept)) entry = item;
    }
    // Only the currently planned occurrence ever fires.
    if (entry == null) return;
    long at = entry.optLong("at");
    JSONObject shown = shown(context);
    // The same id with the same at means this occurrence was already posted, for example when
    // restore() runs twice within CATCH_UP; a rescheduled entry with a new at posts again.
    if (shown.optLong(id, 0) == at) return;

    post(
      context,
      id,
      entry.optString("title"),
      entry.optString("body"),
      entry.optString("url"),
      at
    );

    // The mark is recorded after post(), and pruning keeps the map from growing with ids of old
    // occurrences.
    long now = System.currentTimeMillis();
    try {
      shown.put(id, at);
      Iterator<String> keys = shown.keys();
      while (keys.hasNext()) {
        if (shown.optLong(keys.next(), 0) < now - FORGET_SHOWN) keys.remove();
      }
    } catch (JSONException ignored) {}
    prefs(context).edit().putString(KEY_SHOWN, shown.toString()).apply();
  }

  /** Send one real test notification. */
  static void test(Context context) {
    // This posts directly, bypassing both the plan and the shown map; its fixed id means a second
    // test replaces the first notification.
    post(
      context,
      "test",
      context.getString(R.string.reminder_test_title),
      context.getString(R.string.reminder_test_body),
      "#/account",
      System.currentTimeMillis()
    );
  }

  private static void post(
    Context context,
    String id,
    String title,
    String body,
    String url,
    long when
  ) {
    NotificationManager manager = channel(context);
    if (manager == null) return;

    // The id-keyed data URI keeps each reminder's tap PendingIntent separate under request code 0;
    // FLAG_UPDATE_CURRENT refreshes the url extra when the same id is posted again.
    Intent open = new Intent(context, MainActivity.class)
      .setAction(Intent.ACTION_VIEW)
      .setData(Uri.parse("hacos-reminder:" + Uri.encode(id)))
      .putExtra(EXTRA_URL, url)
      .addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
      );
    PendingIntent tap = PendingIntent.getActivity(
      context,
      0,
      open,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );

    // The collapsed text is the body's first line: the body "Stretch\nTen minutes" shows "Stretch"
    // when collapsed and both lines when expanded.
    String summary = body;
    int line = body.indexOf('\n');
    if (line >= 0) summary = body.substring(0, line);

    Notification.Builder builder = new Notification.Builder(context, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(context.getColor(R.color.accent))
      .setContentTitle(title)
      .setContentText(summary)
      .setStyle(new Notification.BigTextStyle().bigText(body))
      .setCategory(Notification.CATEGORY_REMINDER)
      .setWhen(when)
      .setShowWhen(true)
      .setContentIntent(tap)
      .setAutoCancel(true);

    try {
      // Because the notification id is the hash of the reminder id, a later post for the same id
      // replaces the earlier notification.
      manager.notify(id.hashCode(), builder.build());
    } catch (SecurityException ignored) {
      // Notification permission revoked: state() reports the same denial.
    }
  }

  /**
   * The reminder state as JSON: whether the system currently allows
   * notifications from us, whether exact alarms are allowed, and how many
   * reminders are planned to fire.
   */
  static String state(Context context) {
    NotificationManager manager =
      context.getSystemService(NotificationManager.class);
    long now = System.currentTimeMillis();
    // Only entries due after now are counted, so reminders already past are not reported as
    // scheduled.
    JSONArray plan = plan(context);
    int scheduled = 0;
    for (int i = 0; i < plan.length(); i++) {
      JSONObject entry = plan.optJSONObject(i);
      if (entry != null && entry.optLong("at") > now) scheduled++;
    }
    try {
      return new JSONObject()
        .put(
          "notifications",
          manager != null && manager.areNotificationsEnabled()
        )
        .put("exact", exactAllowed(context))
        .put("scheduled", scheduled)
        .toString();
    } catch (JSONException ignored) {
      return "{}";
    }
  }
}
