/*
 * Robolectric tests of MainActivity's home screen. Each test builds a fresh resumed activity and
 * drives it with broadcasts, clicks and shadowed system services. It then checks view visibility,
 * toasts, extra windows and the main looper's schedule. Work answered on another thread is awaited
 * with idleUntil, which alternates sleeping with draining the main looper.
 */
package com.galbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.galbero.watchdog.GuardTestSupport;
import com.galbero.watchdog.common.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // utilcode must see this test's Application before the activity is created, because
        // Robolectric makes a new Application for each test.
        GuardTestSupport.initUtilcode();
        // setup runs create, start, post-create, resume and visible, so every test begins with a
        // resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Reads the visibility of the activity's view with the given id.
     */
    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void setRecoveryMode(boolean mode) {
        // Broadcasts are delivered on the main looper, so idle() must run before visibility is
        // read.
        app.sendBroadcast(new Intent("com.galbero.launcher.RECOVERY_MODE").putExtra("is_recovery_mode", mode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until condition holds or 5 s pass, while a shell command answers on another thread. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit. The loop returns quietly when time runs out, so
        // callers assert the condition again afterwards.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void homeScreenShowsWallpaperAndEthernetIp() throws Exception {
        assertEquals(View.VISIBLE, visibility(R.id.ip));
        // The activity is expected to have set a system wallpaper bitmap by the end of setup.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadowCm = shadowOf(cm);
        // The shadowed ConnectivityManager gets one connected ethernet network carrying ethernet
        // capabilities and one IPv4 link address, which is what EthernetUtil.getIpAddress looks
        // for.
        Network network = ShadowNetwork.newInstance(7);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
        shadowCm.addNetwork(network, info);
        shadowCm.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, info);
        shadowCm.setActiveNetworkInfo(info);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowCm.setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress("192.168.1.23/24"));
        shadowCm.setLinkProperties(network, properties);

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idleFor also runs tasks posted with up to 2 s of delay, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The view shows the address without its /24 prefix length.
        assertEquals("192.168.1.23", ((TextView) activity.findViewById(R.id.ip)).getText().toString());
    }

    @Test
    public void recoveryModeShowsButtonsUntilPause() {
        assertEquals(View.GONE, visibility(R.id.upgrade_btn));
        setRecoveryMode(true);
        assertEquals(View.VISIBLE, visibility(R.id.upgrade_btn));
        assertEquals(View.VISIBLE, visibility(R.id.restore_btn));
        setRecoveryMode(false);
        assertEquals(View.GONE, visibility(R.id.restore_btn));
        setRecoveryMode(true);
        // Pausing is expected to leave recovery mode and hide the buttons again.
        controller.pause();
        assertEquals(View.GONE, visibility(R.id.upgrade_btn));
        // Resumes so that the pause in tearDown follows a resume.
        controller.resume();
    }

    @Test
    public void restoreButtonStartsMainAppAndLeavesRecoveryMode() {
        // The main app with a launcher activity gives PackageUtil.getLaunchAppIntent something to
        // resolve.
        GuardTestSupport.installMainApp("00.01.01");
        setRecoveryMode(true);
        activity.findViewById(R.id.restore_btn).performClick();
        // The restore click must start a main-app activity whose launch_default extra is 1.
        assertEquals(1, GuardTestSupport.nextLaunchDefault());
        assertEquals(View.GONE, visibility(R.id.restore_btn));
    }

    @Test
    public void upgradeButtonRunsUpdateFromRemovableVolume() throws Exception {
        // With no removable volume mounted, the click fails at once and shows the failure toast.
        activity.findViewById(R.id.upgrade_btn).performClick();
        assertEquals(app.getString(R.string.err_msg_do_fail), ShadowToast.getTextOfLatestToast());

        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        // A mounted removable volume makes DiskUtil.getMountedDiskInfos return a removable entry,
        // so the next click starts the upgrade instead.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", new File("/mnt/usb"), "USB",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Clears the earlier failure toast, so showedToast below can match only a new one.
        ShadowToast.reset();
        activity.findViewById(R.id.upgrade_btn).performClick();
        assertEquals(app.getString(R.string.inf_upgrade_msg), ShadowToast.getTextOfLatestToast());
        // The update script is the device's: here the command fails and the failure is shown.
        idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.err_msg_do_fail)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.err_msg_do_fail)));
    }

    @Test
    public void standbyShowsProgressAndLoadingOverlay() throws Exception {
        // Standby is expected to show the progress view both in the layout and in a separate
        // window added through WindowManager.
        app.sendBroadcast(new Intent("com.galbero.launcher.STANDBY_MODE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.progress));
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadowWm = Shadow.extract(wm);
        // The extra window must hold a progress view and must not be the activity's own decor
        // view, which also contains one.
        assertTrue(shadowWm.getViews().stream().anyMatch(v -> v.findViewById(R.id.progress) != null
                && v != activity.getWindow().getDecorView()));

        // A second standby while quick power-on runs keeps polling the property
        app.sendBroadcast(new Intent("com.galbero.launcher.STANDBY_MODE"));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        // A scheduled task later than now shows the poll is waiting for its next round rather than
        // finished.
        assertTrue(looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        // getprop answers nothing here: the unset property counts as 0 and the poll goes on
        looper.idleFor(Duration.ofSeconds(1));
        // Waits until a task is pending again, since a zero next-task time means the looper has
        // nothing scheduled.
        idleUntil(() -> !looper.getNextScheduledTaskTime().isZero());
        assertTrue(looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
    }

    @Test
    public void onlySignedSendersReachTheBroadcastReceivers() throws Exception {
        // Starting the Watchdog registers its receivers too, so the list covers both the
        // launcher's and the Watchdog's.
        GuardTestSupport.startWatchdog(new GuardTestSupport.RecordingListener());
        List<String> guarded = new ArrayList<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Only receivers registered with the signature permission count. An action whose
            // receiver was registered without it is missing from guarded, so containsAll fails.
            if (Constants.Broadcast.PERMISSION.equals(receiver.broadcastPermission)) {
                receiver.intentFilter.actionsIterator().forEachRemaining(guarded::add);
            }
        }
        // Passing the list as the message shows which actions were found when the check fails.
        assertTrue(guarded.toString(), guarded.containsAll(Arrays.asList("com.galbero.launcher.RECOVERY_MODE",
                "com.galbero.launcher.STANDBY_MODE", "com.galbero.watchdog.update.app",
                "com.galbero.watchdog.business.process.crash")));
    }
}
