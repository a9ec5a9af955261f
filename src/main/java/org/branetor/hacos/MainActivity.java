/*
 * The app's one screen: a WebView showing the page shipped in assets, with a JavaScript bridge
 * that hands the page's calls to Reminders and Updater. A notification tap opens the page at the
 * route in its url extra, whether the activity starts from the tap or is already running.
 */
package org.branetor.hacos;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Hosts the web page and starts the update check. Only in-app routes from
 * an intent reach the WebView; anything else opens the page as usual.
 */
public class MainActivity extends Activity {
  private static final String PAGE = "file:///android_asset/index.html";

  private WebView web;

  /** True for a route of the page such as "#/account"; false for a null, empty or other url. */
  static boolean isAppPath(String url) {
    return url != null && url.startsWith("#/");
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new Bridge(), "hacos");
    setContentView(web);
    open(getIntent());
    Updater.cleanUp(this);
    Updater.auto(this);
    // Test and reminder notifications show only once this is granted; asked on a fresh start.
    if (
      state == null &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
    }
  }

  /** A tap on a notification while the activity is on top arrives here (SINGLE_TOP). */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    open(intent);
  }

  private void open(Intent intent) {
    String url = intent == null ? null : intent.getStringExtra(Reminders.EXTRA_URL);
    web.loadUrl(isAppPath(url) ? PAGE + url : PAGE);
  }

  /** The page's calls, named as its script calls them on window.hacos. */
  final class Bridge {
    @JavascriptInterface
    public void replace(String json) {
      Reminders.replace(MainActivity.this, json);
    }

    @JavascriptInterface
    public String state() {
      return Reminders.state(MainActivity.this);
    }

    @JavascriptInterface
    public void test() {
      Reminders.test(MainActivity.this);
    }

    /** Bridge calls arrive on a WebView thread; Updater starts its checks on the UI thread. */
    @JavascriptInterface
    public void update() {
      runOnUiThread(() -> Updater.manual(MainActivity.this));
    }
  }
}
