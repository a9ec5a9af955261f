/*
 * Update checks, downloads and installs against the stand-in update server in stubs/, which serves
 * a temporary folder; the JVM reaches it through the settings in the pom (stand.in). Robolectric's
 * package installer is the host that takes the committed session.
 */
package org.branetor.hacos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
  /**
   * Each test gets a fresh folder for the server to serve, so APKs published by one test are gone
   * in the next.
   */
  @Rule public TemporaryFolder served = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  private HttpsServer server;

  @Before
  public void serve() throws Exception {
    // Every test starts its own server on loopback port 443, so the previous one must be stopped
    // first.
    server = UpdateServer.start(served.getRoot());
  }

  @After
  public void stop() throws Exception {
    // Checks are waited out before the server stops, so none is still connecting when the port
    // closes; stop(0) closes at once, freeing the port for the next test.
    Start.settle();
    server.stop(0);
  }

  /** Serves the app's own APK, made by aapt, as the given version. */
  private Path publish(String version) throws Exception {
    // The server takes the version from this file name, not from the APK, so the same build is
    // offered as any version.
    return Files.copy(
      new File("target/hacos.apk").toPath(),
      served.getRoot().toPath().resolve("HACOS-" + version + ".apk")
    );
  }

  /** Starts the app with today's automatic check already done. */
  private MainActivity started() throws Exception {
    // commit() writes synchronously, so the activity's automatic check sees a check made now and
    // skips.
    app.getSharedPreferences("hacos", Context.MODE_PRIVATE).edit()
      .putLong("update_checked_at", System.currentTimeMillis()).commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Start.settle();
    return activity;
  }

  /** Presses the page's update button and waits for the check to end. */
  private static AlertDialog check(MainActivity activity) throws Exception {
    // update() hands Updater.manual to the UI thread; settle then runs it and waits out its
    // worker. The dialog returned may be an older one, or none, when the check ended in a toast.
    Start.bridge(activity).update();
    Start.settle();
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  private List<PackageInstaller.SessionInfo> sessions() {
    return app.getPackageManager().getPackageInstaller().getAllSessions();
  }

  @Test
  public void manualCheckOffersTheUpdateAndCommitsIt() throws Exception {
    // The message shows the size as whole kilobytes by integer division: 5,000,000 bytes gives
    // 4882 KB. "0.4.0" is the installed version.
    long size = Files.size(publish("0.5.0"));
    AlertDialog offer = check(started());
    assertTrue(offer.isShowing());
    assertEquals(
      app.getString(R.string.update_message, "0.5.0", "0.4.0", size / 1024 + " KB"),
      shadowOf(offer).getMessage()
    );

    // Accepting downloads the file and commits a package-installer session for this package.
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Start.settle();
    assertEquals(1, sessions().size());
    assertEquals("org.branetor.hacos", sessions().get(0).getAppPackageName());
    // Robolectric's installer reports the commit with no status extra, which UpdateReceiver
    // reads as a failure.
    assertEquals(app.getString(R.string.update_not_installed), ShadowToast.getTextOfLatestToast());
    // The download folder is left empty after the install attempt.
    assertEquals(0, new File(app.getCacheDir(), "update").list().length);
  }

  @Test
  public void manualCheckSaysWhenNothingIsNewerOrTheServerIsDown() throws Exception {
    // Publishing the installed version means nothing is newer, so the check ends in a toast naming
    // 0.4.0.
    publish("0.4.0");
    MainActivity activity = started();
    check(activity);
    assertEquals(app.getString(R.string.update_none, "0.4.0"), ShadowToast.getTextOfLatestToast());

    // The same activity checks again; with the server stopped the connection fails.
    server.stop(0);
    check(activity);
    assertEquals(app.getString(R.string.update_unreachable), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void fileThatDoesNotMatchIsDiscarded() throws Exception {
    Path file = publish("0.5.0");
    // latest.json, with the hash of the unchanged file, is fetched by this check; the file changes
    // only afterwards, so the download no longer matches.
    AlertDialog offer = check(started());
    // One byte changed in the resources keeps the file a readable APK of this package.
    byte[] bytes = Files.readAllBytes(file);
    // ISO-8859-1 maps each byte to one char, so the index of "Later" in the string is its byte
    // offset in the file.
    bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("Later")] = 'l';
    Files.write(file, bytes);

    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Start.settle();
    assertEquals(app.getString(R.string.update_mismatch), ShadowToast.getTextOfLatestToast());
    // The mismatching file never reaches the installer.
    assertTrue(sessions().isEmpty());
  }

  @Test
  public void autoChecksOnFirstStartAndNotAgainThatDay() throws Exception {
    publish("0.5.0");
    // No update_checked_at is stored, so the first start checks automatically and offers 0.5.0.
    Robolectric.buildActivity(MainActivity.class).setup();
    Start.settle();
    AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(offer.isShowing());
    offer.dismiss();

    Robolectric.buildActivity(MainActivity.class).setup();
    Start.settle();
    // A second start the same day opens no new dialog; the latest is still the one dismissed.
    assertSame(offer, ShadowAlertDialog.getLatestDialog());
  }

  @Test
  public void installerStatusesPromptOrTell() {
    // Statuses are sent straight to UpdateReceiver with no session behind them; on pending user
    // action the intent in EXTRA_INTENT is started.
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

    // An abort by the user and a plain failure each end in a different toast.
    status(PackageInstaller.STATUS_FAILURE_ABORTED, null);
    assertEquals(app.getString(R.string.update_cancelled), ShadowToast.getTextOfLatestToast());
    status(PackageInstaller.STATUS_FAILURE, null);
    assertEquals(app.getString(R.string.update_not_installed), ShadowToast.getTextOfLatestToast());
  }

  private void status(int status, Intent confirm) {
    // An explicit intent, so the broadcast reaches UpdateReceiver; idling the looper runs its
    // onReceive before the assertions.
    app.sendBroadcast(new Intent(app, UpdateReceiver.class)
      .setAction(Updater.ACTION_STATUS)
      .putExtra(PackageInstaller.EXTRA_STATUS, status)
      .putExtra(Intent.EXTRA_INTENT, confirm));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void startRemovesLeftoverDownloads() throws Exception {
    File leftover = new File(app.getCacheDir(), "update/HACOS-0.3.0.apk");
    // Both calls must succeed, so the file exists fresh before the app starts.
    assertTrue(leftover.getParentFile().mkdirs() && leftover.createNewFile());
    // Updater.cleanUp runs in onCreate and removes the earlier download.
    started();
    assertFalse(leftover.exists());
  }
}
