/*
 * Checks a fixed update server for a newer Android build, asks the user, downloads the APK,
 * verifies it and hands it to the system package installer. A check fetches and validates
 * latest.json on a worker thread and compares its version with the running 0.4.0. If the version
 * is newer, the UI thread shows a dialog whose confirm button starts the download. The download
 * streams the file into the cache folder, verifies its size, SHA-256 and package name, and commits
 * it to a PackageInstaller session whose outcome arrives as an ACTION_STATUS broadcast to
 * UpdateReceiver. A static busy flag keeps checks, downloads and cleanup from overlapping, and the
 * time of the last successful check is kept in shared preferences.
 */
package org.branetor.hacos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class Updater {
    /**
     * Action of the broadcast that the installer session sends to UpdateReceiver when a commit
     * finishes; install sets it on the status intent.
     */
    static final String ACTION_STATUS = "org.branetor.hacos.UPDATE_STATUS";

    static final String BASE = "https://updates.example/downloads/hacos/";
    private static final String PREFS = "hacos";
    private static final String KEY_CHECKED = "update_checked_at";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long CHECK_EVERY = 24L * 60 * 60 * 1_000;
    /**
     * Largest APK size an offer may announce, 52,428,800 bytes; parse rejects anything above it.
     */
    private static final long MAX_APK = 50L * 1024 * 1024;
    /**
     * Cap on the manifest body, 65,536 bytes, enforced while fetch reads.
     */
    private static final int MAX_MANIFEST = 64 * 1024;
    /**
     * Only names like HACOS-1.2.3.apk match, with no slashes or other characters, so BASE + file
     * and the cache path stay a single plain entry.
     */
    private static final Pattern FILE =
            Pattern.compile("HACOS-[0-9]+(\\.[0-9]+){1,3}\\.apk");
    private static final Pattern VERSION =
            Pattern.compile("[0-9]+(\\.[0-9]+){1,3}");
    /**
     * Lowercase hex only, the same form hex produces, so receive can compare with equals and no
     * case folding.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Set on the UI thread when a check or download starts and cleared in its UI-thread callback.
     * It refuses a second run and makes cleanUp leave files alone.
     */
    private static volatile boolean busy;

    private Updater() {}

    /**
     * Checks silently when the last successful check is a day or more old, or lies in the future
     * after the clock was set back. A missing key reads as 0, so a first call checks.
     */
    static void auto(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long checked = prefs.getLong(KEY_CHECKED, 0);
        long now = System.currentTimeMillis();
        if (checked > now || now - checked >= CHECK_EVERY) check(activity, false);
    }

    static void manual(Activity activity) {
        check(activity, true);
    }

    /** Deletes downloaded files left in the update folder, unless an update is running. */
    static void cleanUp(Context context) {
        // Skipping while busy keeps a download in progress from losing its file.
        if (busy) return;
        File[] files = folder(context).listFiles();
        // listFiles returns null when the folder does not exist or cannot be read.
        if (files == null) return;
        for (File file : files) file.delete();
    }

    private static File folder(Context context) {
        return new File(context.getCacheDir(), "update");
    }

    private static void check(Activity activity, boolean manual) {
        if (busy) {
            if (manual) toast(activity, R.string.update_busy);
            return;
        }
        busy = true;
        // The worker uses the application context for preferences because it can outlive the
        // activity.
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            Offer offer = null;
            boolean online = false;
            try {
                offer = parse(new String(fetch("latest.json"), StandardCharsets.UTF_8));
                online = true;
                // Stored only after the manifest was fetched and parsed, so an unreachable server
                // leaves the next auto call free to retry.
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putLong(KEY_CHECKED, System.currentTimeMillis()).apply();
            } catch (IOException | JSONException | RuntimeException error) {
                // No offer; only a manual check reports the failure.
            }
            // An offer is kept only above the running 0.4.0: 0.4.1 is kept, while 0.4 equals it
            // and is dropped.
            Offer result = offer != null && newer(offer.version, "0.4.0") ? offer : null;
            boolean reached = online;
            activity.runOnUiThread(() -> {
                // Cleared before the gone check, so a finished activity does not leave the flag
                // stuck.
                busy = false;
                if (gone(activity)) return;
                if (result != null) {
                    ask(activity, result);
                } else if (manual) {
                    // reached is true whenever the manifest downloaded and parsed, even if it held
                    // no valid offer. That separates "no newer version" from "server not reached".
                    toast(activity, reached
                            ? activity.getString(R.string.update_none, "0.4.0")
                            : activity.getString(R.string.update_unreachable));
                }
            });
        }, "hacos-update-check").start();
    }

    /**
     * Reads the whole body into memory. Any status other than 200 throws, including redirects
     * because open disables following them, and so does a body longer than MAX_MANIFEST.
     */
    private static byte[] fetch(String name) throws IOException {
        HttpsURLConnection connection = open(name);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    // Checked before writing, so exactly 65,536 bytes pass and one more fails.
                    if (out.size() + read > MAX_MANIFEST) throw new IOException("too large");
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only configures the connection; the request goes out at the first getResponseCode call.
     */
    private static HttpsURLConnection open(String name) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(BASE + name).openConnection();
        // A 3xx reply then fails the 200 check instead of loading from another location.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "HACOS-Android/0.4.0");
        return connection;
    }

    /**
     * Only the android object is read. Missing fields fall back to defaults that fail the checks
     * below, so an incomplete entry yields null rather than a partial offer.
     */
    private static Offer parse(String text) throws JSONException {
        JSONObject latest = new JSONObject(text).optJSONObject("android");
        if (latest == null) return null;
        Offer offer = new Offer();
        offer.version = latest.optString("version", "");
        offer.file = latest.optString("file", "");
        offer.size = latest.optLong("size", 0);
        offer.sha256 = latest.optString("sha256", "");
        return VERSION.matcher(offer.version).matches()
                && FILE.matcher(offer.file).matches()
                && SHA256.matcher(offer.sha256).matches()
                && offer.size > 0 && offer.size <= MAX_APK ? offer : null;
    }

    /**
     * Compares the numeric parts left to right and pads the shorter version with zeros. 1.10
     * against 1.9 gives 10 > 9, so true; 1.2 against 1.2.0 gives false, since equal versions are
     * not newer.
     */
    static boolean newer(String candidate, String current) {
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static void ask(Activity activity, Offer offer) {
        // 3,670,016 bytes shows as 3.5 MB, and 500 bytes gives 0 KB, which is raised to 1 KB.
        // Locale.ROOT keeps the decimal point fixed.
        String size = offer.size >= 1_048_576
                ? String.format(Locale.ROOT, "%.1f MB", offer.size / 1024.0 / 1024.0)
                : Math.max(1L, offer.size / 1024) + " KB";
        new AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(activity.getString(R.string.update_message, offer.version, "0.4.0", size))
                .setPositiveButton(R.string.update_now, (dialog, which) -> download(activity, offer))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }

    private static void download(Activity activity, Offer offer) {
        if (busy) return;
        busy = true;
        // A one-element array lets the cancel button signal the worker, which polls it inside
        // receive.
        boolean[] cancelled = {false};
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // Progress counts tenths of a percent: received * 1000 / size, so 262,144 of 1,048,576
        // bytes shows as 250.
        bar.setMax(1000);
        // 24 dp converted to pixels for the padding around the bar.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        FrameLayout body = new FrameLayout(activity);
        body.setPadding(pad, pad / 2, pad, 0);
        body.addView(bar);
        // Not cancelable, so only the button or the worker's callback closes it.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_downloading, offer.version))
                .setView(body)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, (d, which) -> cancelled[0] = true)
                .show();
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            File target = new File(folder(app), offer.file);
            int result = 0;
            try {
                result = receive(app, offer, target, cancelled,
                        received -> activity.runOnUiThread(() ->
                                bar.setProgress((int) (received * 1000 / offer.size))));
                // install runs only when receive returned 0, meaning size, hash and package name
                // all matched.
                if (result == 0 && !cancelled[0]) install(app, target);
            } catch (IOException | RuntimeException error) {
                target.delete();
                result = R.string.update_failed;
            } finally {
                // The APK is removed on every path; once install succeeds its bytes are already
                // copied into the installer session.
                target.delete();
            }
            // A cancel suppresses every message, including a failure that followed it.
            int outcome = cancelled[0] ? 0 : result;
            activity.runOnUiThread(() -> {
                busy = false;
                if (gone(activity)) return;
                dialog.dismiss();
                // A successful install reports nothing here; its result comes through the status
                // broadcast.
                if (outcome != 0) toast(activity, outcome);
            });
        }, "hacos-update-download").start();
    }

    /**
     * Receives the running byte total; download turns each call into a progress update posted to
     * the UI thread.
     */
    private interface Progress {
        void at(long received);
    }

    /** @return 0, R.string.update_failed or R.string.update_mismatch */
    private static int receive(Context app, Offer offer, File target, boolean[] cancelled,
                               Progress progress) throws IOException {
        File parent = target.getParentFile();
        // Creates the cache folder if needed, failing only when it is neither present nor
        // creatable.
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs())) {
            throw new IOException("no cache folder");
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException(error);
        }
        HttpsURLConnection connection = open(offer.file);
        long written = 0;
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                return R.string.update_failed;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                // Progress is reported every 256 KiB and at the end; bytes beyond the
                // announced size are refused.
                long announced = 0;
                while ((read = in.read(buffer)) > 0) {
                    // Returns 0 at once; download then skips install because the flag is set.
                    if (cancelled[0]) return 0;
                    written += read;
                    // Checked before writing, so the file never grows past the announced size.
                    if (written > offer.size) return R.string.update_mismatch;
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    if (written - announced >= 256L * 1024 || written == offer.size) {
                        progress.at(written);
                        announced = written;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        // A short download and a hash difference both count as a mismatch.
        if (written != offer.size || !offer.sha256.equals(hex(digest.digest()))) {
            return R.string.update_mismatch;
        }
        // Pre-check the identity so a wrong file is rejected before the installer is involved.
        PackageManager pm = app.getPackageManager();
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK, which is also
        // rejected.
        PackageInfo archive = pm.getPackageArchiveInfo(target.getPath(), 0);
        if (archive == null || !app.getPackageName().equals(archive.packageName)) {
            return R.string.update_mismatch;
        }
        return 0;
    }

    /**
     * Two lowercase hex digits per byte, high nibble first. Masking with 0xf drops sign extension,
     * so byte -1 gives "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            out.append(Character.forDigit((value >> 4) & 0xf, 16));
            out.append(Character.forDigit(value & 0xf, 16));
        }
        return out.toString();
    }

    /**
     * Copies the verified APK into a new full-install session and commits it. The outcome arrives
     * later as an ACTION_STATUS broadcast, not as a return value.
     */
    private static void install(Context app, File target) throws IOException {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Restricts the session to this application's own package.
        params.setAppPackageName(app.getPackageName());
        params.setSize(target.length());
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try {
            try (InputStream in = new FileInputStream(target);
                 OutputStream out = session.openWrite("hacos.apk", 0, target.length())) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                // Flushes the written bytes to storage before the stream closes and the session
                // commits.
                session.fsync(out);
            }
            Intent intent = new Intent(app, UpdateReceiver.class).setAction(ACTION_STATUS);
            // The installer adds its status extras to this intent, so from API 31 it has to be mutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // The session id serves as the request code, so each session gets its own
            // PendingIntent.
            session.commit(PendingIntent.getBroadcast(app, id, intent, flags).getIntentSender());
        } catch (IOException | RuntimeException error) {
            // A failure before commit abandons the session so it does not linger, then rethrows
            // for download to report update_failed.
            session.abandon();
            throw error;
        } finally {
            session.close();
        }
    }

    private static boolean gone(Activity activity) {
        // UI callbacks use this to skip dialogs and toasts for an activity that is finishing or
        // destroyed.
        return activity.isFinishing() || activity.isDestroyed();
    }

    private static void toast(Activity activity, int message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    private static void toast(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Holds one validated android entry; parse returns it only when all four fields passed their
     * checks.
     */
    private static final class Offer {
        String version;
        String file;
        long size;
        String sha256;
    }
}
