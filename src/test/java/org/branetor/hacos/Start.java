/*
 * Starts the app in Robolectric, its host here; not a test. MainActivity opens as a notification
 * tap would open it, with the route given as the first argument, and the url its WebView loaded is
 * printed. Then the page's update button is pressed through the bridge, and the dialog or toast
 * that the check ends in is printed.
 */
package org.branetor.hacos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {
  public static void main(String[] args) {
    System.setProperty("hacos.route", args.length > 0 ? args[0] : "");
    boolean ok = new JUnitCore().run(Request.method(Start.class, "start")).wasSuccessful();
    System.exit(ok ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    Intent tap = tap(System.getProperty("hacos.route"));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    System.out.println("loaded: " + shadowOf(web(activity)).getLastLoadedUrl());
    settle();
    bridge(activity).update();
    settle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    System.out.println(dialog != null && dialog.isShowing()
      ? "dialog: " + shadowOf(dialog).getMessage()
      : "toast: " + ShadowToast.getTextOfLatestToast());
  }

  /** The intent a notification tap with this url starts MainActivity with. */
  static Intent tap(String url) {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
      .putExtra(Reminders.EXTRA_URL, url);
  }

  static WebView web(MainActivity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** The object the page calls as window.hacos. */
  static MainActivity.Bridge bridge(MainActivity activity) {
    return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("hacos");
  }

  /** Runs the UI thread until no update check or download is left on its worker thread. */
  static void settle() throws InterruptedException {
    do {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    } while (
      Thread.getAllStackTraces().keySet().stream()
        .anyMatch(thread -> thread.getName().startsWith("hacos-update"))
    );
    shadowOf(Looper.getMainLooper()).idle();
  }
}
