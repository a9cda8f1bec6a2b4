package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownLoadActivityTest {

    private final byte[] apk = new byte[5000];
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The byte cast wraps, so 256 becomes 0 and 300 becomes 44; this varied pattern makes a
        // truncated, shifted or zero-filled copy of the right length fail assertArrayEquals.
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which download() reads back; backlog 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /version.apk is found; a length of -1 makes HttpServer send the
            // 404 with no body, and the download treats any non-2xx status as failure.
            boolean found = exchange.getRequestURI().getPath().equals("/version.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
            // Closing the body stream ends the exchange, even when nothing was written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(apk);
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops at once without waiting for open exchanges, so every test gets a fresh
        // server and port.
        server.stop(0);
    }

    /** 网页中点击下载 path，等到回调 onComplete 或 onFail */
    private ActivityController<DownLoadActivity> download(String path) throws InterruptedException {
        // MainActivity must be fully set up first, because the download listener fired below is
        // the one it registered on its WebView.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url", Contants.url)).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        // The listener sits on the shadow of the inner android WebView; user agent, disposition
        // and mime type are empty, and the length matches the 5000 served bytes.
        shadowOf((android.webkit.WebView) webView.getView()).getDownloadListener()
                .onDownloadStart("http://127.0.0.1:" + server.getAddress().getPort() + path, "", "", "", apk.length);
        // Robolectric records started activities rather than launching them, so the intent is
        // checked and then replayed into a real DownLoadActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DownLoadActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DownLoadActivity> controller = Robolectric.buildActivity(DownLoadActivity.class, intent).setup();
        // Polls at most 500 times at 10 ms, about 5 seconds. The download runs on a background
        // thread that posts its callbacks to the main looper, so each idle() delivers them. The
        // loop stops once an "ss" log mentions onComplete or onFail. A timeout does not fail here;
        // the later assertions do.
        for (int i = 0; i < 500 && !ShadowLog.getLogsForTag("ss").stream()
                .anyMatch(log -> log.msg.contains("onComplete") || log.msg.contains("onFail")); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    private void assertInstallerStarted(DownLoadActivity activity) throws Exception {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        //安装器经 content:// 临时授权读到下载的包
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver goes via ApkProvider, so this proves the URI
        // resolves to the downloaded file byte for byte.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // Once the installer is started the download screen must close.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadsAndInstallsWhenAllowed() throws Exception {
        // With installs allowed, checkInstallPermission grants at once and the install follows the
        // download with no dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        DownLoadActivity activity = download("/version.apk").get();

        assertArrayEquals(apk, Files.readAllBytes(new File(activity.APK_FILE_LOCATION).toPath()));
        //下载到应用私有目录，别的应用改不了
        assertEquals(activity.getFilesDir(), new File(activity.APK_FILE_LOCATION).getParentFile());
        // 5000 of 5000 bytes loaded must show as 100.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertInstallerStarted(activity);
    }

    @Test
    public void refusedInstallAsksForPermissionThenInstalls() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<DownLoadActivity> controller = download("/version.apk");
        DownLoadActivity activity = controller.get();

        // With installs refused, the finished download shows this dialog and keeps the screen open
        // instead of installing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertFalse(activity.isFinishing());

        //点击“设置”，打开设置页面；授权后回到本页
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs whatever the click posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:co.telnofen.bxsdkdemo", settings.getDataString());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming fires the resume listener that openInstallPermissionSetting
        // registered; it rechecks permission once, now granted, and the installer starts.
        controller.pause().resume();
        assertInstallerStarted(activity);
    }

    @Test
    public void failedDownloadStaysOpen() throws Exception {
        // The 404 makes the download fail before any onLoading call, so progress stays below 100
        // and nothing finishes the screen.
        DownLoadActivity activity = download("/missing.apk").get();

        assertTrue(((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress() < 100);
        assertFalse(activity.isFinishing());
    }
}
