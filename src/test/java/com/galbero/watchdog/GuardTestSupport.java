/*
 * Shared Robolectric helpers for launcher and watchdog tests. installMainApp registers a fake
 * main-app package with a launcher activity. startWatchdog creates the Watchdog service and binds
 * to it through the AIDL stub. RecordingListener turns every IGuardListener callback into a text
 * line that tests wait for with await. initUtilcode must run before any code that uses utilcode's
 * Application.
 */
package com.galbero.watchdog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.galbero.iguardservice.IGuardListener;
import com.galbero.iguardservice.IGuardService;
import com.galbero.lib.data.Firmware;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Puts the main app on the device, starts the Watchdog as Android does and records its callbacks. */
public class GuardTestSupport {
    /**
     * Equal to PackageUtil's default launch package, so launches without a stored package resolve
     * to this fake app.
     */
    public static final String MAIN_APP = "com.galbero.webcontrol";

    public static void installMainApp(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        info.versionName = versionName;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // An installed PackageInfo alone has no launch intent. The activity plus a MAIN/LAUNCHER
        // filter is what getLaunchIntentForPackage resolves.
        ComponentName main = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** The launch_default extra of the next activity started, which must be the main app. */
    public static int nextLaunchDefault() {
        // Pops the next started activity from the shadow queue, so each call consumes one start.
        // If none was started, the null fails here with a NullPointerException.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MAIN_APP, started.getComponent().getPackageName());
        // -1 stands for an intent without the extra.
        return started.getIntExtra("launch_default", -1);
    }

    /**
     * On a device utilcode takes the Application once per process. Robolectric makes a new one for
     * each test, so each test hands it on, as utilcode's own start-up does.
     */
    public static void initUtilcode() {
        Utils.init(RuntimeEnvironment.getApplication());
    }

    public static IGuardService startWatchdog(IGuardListener listener) throws Exception {
        initUtilcode();
        // create runs onCreate only, and onStartCommand is never called.
        Watchdog watchdog = Robolectric.buildService(Watchdog.class).create().get();
        // Binding in the same process returns the Stub itself, so asInterface yields the local
        // object and calls run directly on this thread without IPC.
        IGuardService service = IGuardService.Stub.asInterface(watchdog.onBind(new Intent()));
        service.setListener(listener);
        return service;
    }

    /** Records each callback as one line, such as "onError 1001" or "onMotorPos 50 true". */
    public static class RecordingListener extends IGuardListener.Stub {
        /**
         * Callbacks may arrive from other threads while await iterates and removes. This list
         * allows that without a ConcurrentModificationException.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        /** Runs the main looper until a call starting with prefix arrives, or fails after 10 s. */
        public String await(String prefix) throws InterruptedException {
            // 500 rounds of 20 ms give the 10 s limit. Each round drains the main looper first so
            // posted callbacks get delivered.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        // The earliest matching line is taken and removed, so a second await for
                        // the same prefix needs a second callback.
                        calls.remove(call);
                        return call;
                    }
                }
                Thread.sleep(20);
            }
            throw new AssertionError("no " + prefix + " in " + calls);
        }

        @Override public void onError(int code, String msg) { calls.add("onError " + code + " " + msg); }
        @Override public void onInstall(int code, String msg) { calls.add("onInstall " + code + " " + msg); }
        @Override public void onDownload(int progress) { calls.add("onDownload " + progress); }
        /**
         * Records only version and url, as in onUpdate <version> <url>.
         */
        @Override public void onUpdate(Firmware firmware) { calls.add("onUpdate " + firmware.getVersion() + " " + firmware.getUrl()); }
        @Override public void onLocked(boolean locked) { calls.add("onLocked " + locked); }
        @Override public void onMotorPos(int pos, boolean isUpdate) { calls.add("onMotorPos " + pos + " " + isUpdate); }
        @Override public void onMotorError() { calls.add("onMotorError"); }
        @Override public void onMotorNeedManualReset() { calls.add("onMotorNeedManualReset"); }
        @Override public void onMotorPinchHand() { calls.add("onMotorPinchHand"); }
        @Override public void onPowerOffMotorPinch() { calls.add("onPowerOffMotorPinch"); }
    }
}
