/*
 * Exercises the watchdog service end to end under Robolectric: the boot and heartbeat timers that
 * launch the main app, the firmware check and download against a local MockWebServer, and log
 * archiving. Timers fire only as tests advance the main looper with idleFor, so each pair of
 * durations brackets a timer's deadline. Queued server responses are consumed one per request in
 * order, so each checkNewVersion call or update broadcast gets the next one. Installing the main
 * app at 00.01.01 gives the version the server's answers are compared against.
 */
package com.galbero.watchdog;

import static com.galbero.watchdog.GuardTestSupport.installMainApp;
import static com.galbero.watchdog.GuardTestSupport.nextLaunchDefault;
import static com.galbero.watchdog.GuardTestSupport.startWatchdog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galbero.iguardservice.IGuardService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final GuardTestSupport.RecordingListener listener = new GuardTestSupport.RecordingListener();
    /**
     * Stays null in tests that never call serve, which is why tearDown checks it.
     */
    private MockWebServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            // Frees port 80 so the next test can bind it again.
            server.shutdown();
        }
    }

    /** stubs/hosts sends support.vendor.example to this machine, where the update server listens on port 80. */
    private void serve(MockResponse... responses) throws Exception {
        server = new MockWebServer();
        for (MockResponse response : responses) {
            server.enqueue(response);
        }
        // Port 80 is fixed because the firmware URL names no port; start throws if the port is
        // already taken.
        server.start(InetAddress.getByName("127.0.0.1"), 80);
    }

    /**
     * Only the version varies; the URL points back at the same host, so the firmware download is
     * also served from the queue.
     */
    private static MockResponse scope(String version) {
        return new MockResponse().setBody("<scope><firmware><series>DHO4000</series><version>" + version
                + "</version><url>http://support.vendor.example/DHO4000Update.GEL</url>"
                + "<comment_cn>cn</comment_cn><comment_en>en</comment_en></firmware></scope>");
    }

    @Test
    public void bootTimerStartsMainApp() throws Exception {
        installMainApp("00.01.01");
        startWatchdog(listener);
        // Nothing at 9 seconds and a launch by 11 places the boot timer's deadline between the
        // two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, nextLaunchDefault());
    }

    @Test
    public void staleHeartbeatAndCrashBroadcastRestartMainApp() throws Exception {
        installMainApp("00.01.01");
        IGuardService service = startWatchdog(listener);
        service.setPackageName(GuardTestSupport.MAIN_APP);
        service.heartbeat();
        // No activity after 59 seconds, although the boot timer would fire by then, so the
        // heartbeat also held that launch; after 61 seconds the stale heartbeat restarts the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, nextLaunchDefault());

        app.sendBroadcast(new Intent("com.galbero.watchdog.business.process.crash"));
        // Runs the crash receiver, which is expected to launch the app once more.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, nextLaunchDefault());
    }

    @Test
    public void checkNewVersionReportsUpdateOrError() throws Exception {
        installMainApp("00.01.01");
        // Consumed in order: a newer version, a firmware element with no fields, and a version
        // older than the installed 00.01.01.
        serve(scope("00.01.02"), new MockResponse().setBody("<scope><firmware/></scope>"), scope("00.01.00"));
        IGuardService service = startWatchdog(listener);

        service.checkNewVersion("DHO4000");
        assertEquals("onUpdate 00.01.02 http://support.vendor.example/DHO4000Update.GEL", listener.await("onUpdate"));
        // The query carries the series as sn; the rest of the query is not checked.
        assertTrue(server.takeRequest().getPath().startsWith("/api/Support/ProductUpgradeFile?sn=DHO4000&"));

        service.checkNewVersion("DHO4000");
        // The empty firmware element gives 1001, and the older 00.01.00 then gives 1003.
        assertEquals("onError 1001 firmware parse error", listener.await("onError"));
        service.checkNewVersion("DHO4000");
        assertEquals("onError 1003 firmware version invalid", listener.await("onError"));
    }

    @Test
    public void updateBroadcastDownloadsAndInstallsFirmware() throws Exception {
        installMainApp("00.01.01");
        // The scope answers the check, the 404 fails the first download, and 65536 'x' characters
        // serve the second.
        serve(scope("00.01.02"), new MockResponse().setResponseCode(404),
                new MockResponse().setBody(new String(new char[64 * 1024]).replace('\0', 'x')));
        IGuardService service = startWatchdog(listener);
        service.checkNewVersion("DHO4000");
        listener.await("onUpdate");

        app.sendBroadcast(new Intent("com.galbero.watchdog.update.app"));
        // The 404 is expected to surface as error 2000 rather than as a saved file.
        assertTrue(listener.await("onError").startsWith("onError 2000 package file download error"));

        app.sendBroadcast(new Intent("com.galbero.watchdog.update.app"));
        assertEquals("onDownload 100", listener.await("onDownload 100"));
        File firmware = new File(app.getExternalFilesDir(null), "DHO4000Update.GEL");
        // The file takes its name from the URL's last segment, and its length equals the body's
        // 65536 ASCII bytes.
        assertEquals(64 * 1024, firmware.length());
        // The install script is the device's: here its shell reports that it is missing.
        assertTrue(listener.await("onError 3000").contains("do_update.sh"));
    }

    @Test
    public void saveLogArchivesLogsAtPath() throws Exception {
        IGuardService service = startWatchdog(listener);
        File staging = new File("/sdcard/cuslogs");
        new File("/sdcard").mkdirs();
        // Deleted first so a leftover folder from an earlier run cannot make the next check pass
        // or fail by chance.
        staging.delete();
        // An empty path is expected to create no staging folder.
        service.saveLog("");
        assertFalse(staging.exists());

        File archive = new File(Files.createTempDirectory("logs").toFile(), "logs.tar.gz");
        service.saveLog(archive.getPath());
        // Needs a tar on the host; -tzf lists the archive's entries, one per line.
        Process tar = new ProcessBuilder("tar", "-tzf", archive.getPath()).start();
        String listing = new BufferedReader(new InputStreamReader(tar.getInputStream())).lines()
                .reduce("", (a, b) -> a + b + "\n");
        // The listing doubles as the failure message, so a miss shows what the archive held.
        assertTrue(listing, listing.contains("cuslogs/filelogs/"));
    }
}
