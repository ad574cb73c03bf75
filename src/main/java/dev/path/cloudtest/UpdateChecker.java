/*
 * Checks a remote JSON version record on a background thread and compares its versionCode with the
 * installed app's. When the remote version is newer, it asks the user, downloads the APK with
 * DownloadManager and opens the system installer. check and checkForced both stamp the
 * "last_check" preference and then call run, which hands its results to the UI thread; prompt
 * leads to startDownload. startDownload registers a receiver that waits for its own download id,
 * then checks the file with isSignedLikeInstalled before install, deleting a file that fails the
 * check.
 */
package dev.path.cloudtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Self-update flow:
 *   1. Fetches the version JSON (lightweight metadata).
 *   2. If server versionCode > installed versionCode, prompt user.
 *   3. On confirm, DownloadManager pulls the APK into the app's external Downloads directory.
 *   4. After completion, hand off to the package installer via a FileProvider URI.
 *
 * Expected JSON:
 *   {"versionCode": 3, "url": "https://...", "notes": "..."}   (notes is optional)
 */
public class UpdateChecker {

  private static final String VERSION_URL =
      "https://updates.example/app-version.json";
  private static final String PREFS = "updater";
  /**
   * 6 × 60 × 60 × 1000 = 21,600,000 ms between automatic checks.
   */
  private static final long THROTTLE_MS = 6L * 60 * 60 * 1000; // 6 hours

  /** Throttled to once per 6h. */
  public static void check(Activity act) {
    SharedPreferences p = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // A missing key reads as 0, so the first automatic check ever made always passes the throttle.
    long lastCheck = p.getLong("last_check", 0);
    // Example: a last check 5 hours ago gives 18,000,000 ms, which is below 21,600,000, so the
    // method returns without any network call.
    if (System.currentTimeMillis() - lastCheck < THROTTLE_MS) return;
    // The timestamp is saved before the request, so a failed or silent check still uses up the
    // 6-hour window.
    p.edit().putLong("last_check", System.currentTimeMillis()).apply();
    run(act, false /* not forced */);
  }

  /** Manual-trigger version that always checks and shows a feedback
   *  toast even when there's no update available. */
  public static void checkForced(Activity act) {
    SharedPreferences p = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Stamping here also resets the throttle, so an automatic check within the next 6 hours is
    // skipped.
    p.edit().putLong("last_check", System.currentTimeMillis()).apply();
    android.widget.Toast.makeText(act, "بيدور على تحديث…",
        android.widget.Toast.LENGTH_SHORT).show();
    run(act, true);
  }

  private static void run(Activity act, boolean manual) {
    // Network I/O cannot run on the main thread; every UI action below is posted back with
    // runOnUiThread.
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          HttpURLConnection c = (HttpURLConnection) new URL(VERSION_URL).openConnection();
          c.setConnectTimeout(8000);
          c.setReadTimeout(8000);
          // Bypass caches so a freshly published version file is seen right away.
          c.setRequestProperty("Cache-Control", "no-store");
          // A non-200 response returns without throwing, so no failure toast appears even for a
          // manual check.
          if (c.getResponseCode() != 200) { c.disconnect(); return; }
          BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
          StringBuilder sb = new StringBuilder();
          try {
            // readLine drops line breaks, which JSON tolerates because they are only whitespace
            // between tokens.
            String line; while ((line = in.readLine()) != null) sb.append(line);
          } finally { in.close(); c.disconnect(); }

          JSONObject j = new JSONObject(sb.toString());
          // getInt and getString throw JSONException when a key is missing, which the catch below
          // handles; notes falls back to an empty string.
          final int latest = j.getInt("versionCode");
          final String url = j.getString("url");
          final String notes = j.optString("notes", "");
          // A URL with no scheme gives a null scheme, and equalsIgnoreCase(null) is false, so it
          // is rejected here too, the same as http.
          if (!"https".equalsIgnoreCase(Uri.parse(url).getScheme())) {
            throw new IllegalArgumentException("update url must use https");
          }

          // The int from the server is widened to long for the comparison; an equal versionCode
          // counts as up to date.
          long current = act.getPackageManager()
              .getPackageInfo(act.getPackageName(), 0).getLongVersionCode();
          if (latest <= current) {
            if (manual) {
              act.runOnUiThread(new Runnable() {
                @Override public void run() {
                  android.widget.Toast.makeText(act,
                      "أنت على أحدث نسخة ✓",
                      android.widget.Toast.LENGTH_LONG).show();
                }
              });
            }
            return;
          }

          // AlertDialog must be built on the UI thread, so the prompt is posted rather than called
          // directly.
          act.runOnUiThread(new Runnable() {
            @Override public void run() {
              prompt(act, latest, url, notes);
            }
          });
        } catch (Exception e) {
          // Network/parse failure is silent unless the user explicitly asked.
          if (manual) {
            act.runOnUiThread(new Runnable() {
              @Override public void run() {
                android.widget.Toast.makeText(act,
                    "معرفناش نتأكد دلوقتي — جرب تاني",
                    android.widget.Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
    }).start();
  }

  private static void prompt(final Activity act, int versionCode,
                             final String url, String notes) {
    String msg = "فيه نسخة أحدث من التطبيق (v" + versionCode + ").";
    // The notes line is added only when the server sent non-empty notes.
    if (!notes.isEmpty()) msg += "\n" + notes;
    msg += "\n\nهيتنزّل الملف وبعدين أندرويد هيسألك تأكيد التثبيت.";

    new AlertDialog.Builder(act)
        .setTitle("تحديث متاح")
        .setMessage(msg)
        .setPositiveButton("نزّل التحديث", (d, w) -> {
          // If install permission is missing, this tap only opens the permission dialog, and the
          // user must start a new check after granting it.
          startDownload(act, url);
        })
        .setNegativeButton("مش دلوقتي", null)
        .show();
  }

  private static void startDownload(final Activity act, String url) {
    // Android 8+ requires user-granted permission to install APKs from
    // this app. If missing, send the user to the settings screen instead.
    if (Build.VERSION.SDK_INT >= 26
        && !act.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(act)
          .setTitle("إذن التثبيت")
          .setMessage("عشان التحديث يتثبت، أندرويد محتاج إذن \"تثبيت "
              + "تطبيقات غير معروفة\" للتطبيق ده. هفتحلك الإعدادات، "
              + "فعّلها وارجع.")
          .setPositiveButton("افتح الإعدادات", (d, w) -> {
            act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + act.getPackageName())));
          })
          .setNegativeButton("إلغاء", null)
          .show();
      // No download is queued on this path, so nothing here resumes after the settings screen.
      return;
    }

    // The file sits in the app's external files directory, which is the path install later passes
    // to FileProvider.
    File target = new File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        "masar-update.apk");
    // Removing any earlier APK means the file checked and installed later can only come from this
    // download.
    if (target.exists()) target.delete();

    DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
    req.setTitle("تحديث مسار ع الهوا");
    req.setDescription("بيتحمّل الإصدار الجديد…");
    req.setDestinationUri(Uri.fromFile(target));
    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // The receiver below captures this id to tell this download apart from others.
    final long downloadId = dm.enqueue(req);

    // Wait for completion via broadcast — then trigger install intent.
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context ctx, Intent intent) {
        // Completions for other ids are ignored, and the receiver stays registered until its own
        // id arrives.
        long completed = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (completed == downloadId) {
          // Unregistering first makes the handler run only once; the exception is swallowed in
          // case it was already unregistered.
          try { act.unregisterReceiver(this); } catch (Exception ignored) {}
          DownloadManager dm2 = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
          DownloadManager.Query q = new DownloadManager.Query().setFilterById(downloadId);
          android.database.Cursor c = dm2.query(q);
          if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // Any other status falls through to close the cursor and installs nothing.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
              c.close();
              // The APK is verified before the installer sees it, and a file that fails the check
              // is deleted.
              if (isSignedLikeInstalled(act, target)) {
                install(act, target);
              } else {
                target.delete();
              }
              return;
            }
          }
          if (c != null) c.close();
        }
      }
    };
    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // From API 33 the receiver must be exported: the completion broadcast comes from the system's
    // download provider, another app. Older versions use the two-argument form.
    if (Build.VERSION.SDK_INT >= 33) {
      act.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      act.registerReceiver(receiver, filter);
    }
  }

  /** The downloaded APK must be this app's package, signed by the installed app's signer(s). */
  private static boolean isSignedLikeInstalled(Context ctx, File apk) {
    try {
      PackageManager pm = ctx.getPackageManager();
      // GET_SIGNING_CERTIFICATES fills signingInfo so the archive's signers can be compared with
      // the installed app's signers.
      PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
          PackageManager.GET_SIGNING_CERTIFICATES);
      if (archive == null || archive.signingInfo == null
          || !ctx.getPackageName().equals(archive.packageName)) return false;
      PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES);
      if (installed.signingInfo == null) return false;
      SigningInfo a = archive.signingInfo;
      // With one signer, the certificate history also holds earlier rotated certificates, so a
      // match anywhere in that lineage passes; with several signers, only the current set is used.
      Signature[] archiveCerts = a.hasMultipleSigners()
          ? a.getApkContentsSigners() : a.getSigningCertificateHistory();
      Signature[] installedCerts = installed.signingInfo.getApkContentsSigners();
      if (archiveCerts == null || installedCerts == null || installedCerts.length == 0) return false;
      List<Signature> archiveList = Arrays.asList(archiveCerts);
      // Every installed signer must appear in the archive list, and extra archive certificates are
      // allowed. Example: installed {A} against archive history {A, B} passes, while installed {A,
      // C} against {A} fails.
      for (Signature s : installedCerts) {
        if (!archiveList.contains(s)) return false;
      }
      return true;
    } catch (Exception e) {
      // Any lookup or parse failure counts as a mismatch, so the caller deletes the file.
      return false;
    }
  }

  private static void install(Activity act, File apk) {
    // The authority must match a FileProvider declared for this package, and the read-grant flag
    // below lets the installer open the content URI.
    Uri uri = FileProvider.getUriForFile(act,
        act.getPackageName() + ".fileprovider", apk);
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(uri, "application/vnd.android.package-archive");
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    act.startActivity(i);
  }
}
