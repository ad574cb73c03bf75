package dev.path.cloudtest;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private static final String NEWER = "{\"versionCode\": 2, \"url\": \"https://updates.example/masar-2.apk\"}";
    private static HttpServer server;
    private static volatile String versionJson;
    private static final AtomicInteger fetches = new AtomicInteger();
    private MainActivity act;
    private MainActivity.Bridge page;

    @BeforeClass public static void serveTheVersionFile() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app-version.json", x -> {
            fetches.incrementAndGet();
            byte[] body = versionJson.getBytes(UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The version file's host is not reachable here: its https requests go to this server.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!"updates.example".equals(u.getHost())) throw new IOException("no network here");
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), u.getFile()).openConnection();
            }
        });
    }

    @AfterClass public static void stopServing() { server.stop(0); }

    @Before public void launchJustAfterACheck() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        RuntimeEnvironment.getApplication().getSharedPreferences("updater", Context.MODE_PRIVATE).edit()
                .putLong("last_check", System.currentTimeMillis()).apply();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static SigningInfo signedBy(String cert) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{new Signature(cert)});
        return info;
    }

    /** The page asks for an update and the prompt is accepted. */
    private AlertDialog accept() throws InterruptedException {
        ShadowAlertDialog.reset();
        page.checkForUpdate();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Android's part of the download: the file arrives, signed as given, and completes. */
    private File download(String installedCert, String apkCert) throws IOException {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://updates.example/masar-2.apk", shadowOf(request).getUri().toString());
        File apk = new File(shadowOf(request).getDestination().getPath());
        assertEquals("masar-update.apk", apk.getName());
        Files.write(apk.toPath(), new byte[]{1});
        shadowOf(act.getPackageManager()).getInternalMutablePackageInfo(act.getPackageName()).signingInfo =
                signedBy(installedCert);
        PackageInfo archive = new PackageInfo();
        archive.packageName = act.getPackageName();
        archive.signingInfo = signedBy(apkCert);
        shadowOf(act.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast comes from the download provider, another app, so the receiver is exported.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(r ->
                r.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        && (r.flags & Context.RECEIVER_EXPORTED) != 0));
        act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L).setPackage(act.getPackageName()));
        shadowOf(getMainLooper()).idle();
        return apk;
    }

    @Test public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        versionJson = NEWER;
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        accept();
        download("a1b2", "a1b2");
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://dev.path.cloudtest.fileprovider/updates/masar-update.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test public void automaticChecksWaitSixHours() throws Exception {
        versionJson = "{\"versionCode\": 1, \"url\": \"https://updates.example/masar-1.apk\"}";
        SharedPreferences prefs = act.getSharedPreferences("updater", Context.MODE_PRIVATE);
        long recent = System.currentTimeMillis() - 6 * 3600_000L + 60_000;
        prefs.edit().putLong("last_check", recent).apply();
        UpdateChecker.check(act);
        assertEquals(recent, prefs.getLong("last_check", 0));
        prefs.edit().putLong("last_check", recent - 120_000).apply();
        fetches.set(0);
        UpdateChecker.check(act);
        await(() -> fetches.get() == 1);
        assertTrue(prefs.getLong("last_check", 0) > recent);
    }

    @Test public void manualCheckSaysUpToDateOrFailsOnAPlainHttpUrl() throws Exception {
        versionJson = "{\"versionCode\": 1, \"url\": \"https://updates.example/masar-1.apk\"}";
        page.checkForUpdate();
        await(() -> "أنت على أحدث نسخة ✓".equals(ShadowToast.getTextOfLatestToast()));
        versionJson = "{\"versionCode\": 2, \"url\": \"http://updates.example/masar-2.apk\"}";
        page.checkForUpdate();
        await(() -> "معرفناش نتأكد دلوقتي — جرب تاني".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void noInstallPermissionOpensSettingsAndAForeignSignerIsDeleted() throws Exception {
        versionJson = NEWER;
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog settings = accept();
        assertEquals("إذن التثبيت", shadowOf(settings).getTitle());
        assertEquals(0, shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        accept();
        File apk = download("a1b2", "c3d4");
        assertFalse(apk.exists());
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
