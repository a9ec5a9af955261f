/*
 * The app's start, a notification tap and the bridge, with MainActivity started as a launch or a
 * tap starts it. The update server is down here; UpdaterTest covers the update button.
 */
package org.branetor.hacos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The asset url MainActivity loads; every expected load is this alone or this followed by an
   * in-app route.
   */
  private static final String PAGE = "file:///android_asset/index.html";

  @After
  public void settle() throws Exception {
    // Start.settle idles the UI thread until no thread named hacos-update is left, so an update
    // check started by onCreate cannot end in a later test's dialogs or toasts.
    Start.settle();
  }

  private static String loaded(MainActivity activity) {
    // Start.web takes the content view's first child, the WebView that onCreate set as the whole
    // screen.
    return shadowOf(Start.web(activity)).getLastLoadedUrl();
  }

  @Test
  public void startLoadsThePageWithTheBridge() {
    // setup() runs create, start and resume with no saved state, so the bare page loads and, with
    // the permission not yet granted, the notification permission is requested.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(PAGE, loaded(activity));
    assertTrue(Start.web(activity).getSettings().getJavaScriptEnabled());
    assertNotNull(Start.bridge(activity));
    assertArrayEquals(
      new String[] {Manifest.permission.POST_NOTIFICATIONS},
      shadowOf(activity).getLastRequestedPermission().requestedPermissions
    );
  }

  @Test
  public void tapOpensAnAppRouteOnly() {
    // The first tap reaches onCreate; each newIntent call goes through onNewIntent, as a tap on
    // the running activity would.
    ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class, Start.tap("#/account")).setup();
    assertEquals(PAGE + "#/account", loaded(controller.get()));
    // This url holds a route but does not start with "#/", so isAppPath rejects it and the bare
    // page loads.
    controller.newIntent(Start.tap("https://example.com/#/account"));
    assertEquals(PAGE, loaded(controller.get()));
    controller.newIntent(Start.tap("#/today"));
    assertEquals(PAGE + "#/today", loaded(controller.get()));
  }

  @Test
  public void bridgeSavesThePlanReportsItAndTests() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.Bridge bridge = Start.bridge(activity);
    // An hour ahead, so the entry is in the future and counts among the scheduled reminders.
    long at = System.currentTimeMillis() + 60 * 60 * 1000;
    bridge.replace(
      "[{\"id\":\"a\",\"title\":\"Stretch\",\"url\":\"#/today\",\"at\":" + at + "}]"
    );
    assertEquals(1, new JSONObject(bridge.state()).getInt("scheduled"));

    bridge.test();
    // The test notification is the only one posted here, so it is first in the list.
    Notification posted = shadowOf(activity.getSystemService(NotificationManager.class))
      .getAllNotifications().get(0);
    assertEquals(
      activity.getString(R.string.reminder_test_title),
      posted.extras.getString(Notification.EXTRA_TITLE)
    );
  }
}
