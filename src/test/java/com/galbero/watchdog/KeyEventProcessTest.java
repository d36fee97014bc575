/*
 * Drives the watchdog's key handling through the same queue the key scan loop fills, then reads
 * the outcome from the callbacks GuardTestSupport's listener records, the broadcasts the shadow
 * application captured and the activities it started. setUp starts the watchdog and keeps the
 * IGuardService binder that every test calls. release feeds codes into KeyEventProcess's singleton
 * queue and returns only after the queue drains, so assertions follow the handling of those keys.
 * Broadcast receivers and timers on the main looper run only when a test idles that looper.
 */
package com.galbero.watchdog;

import static com.galbero.watchdog.GuardTestSupport.startWatchdog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galbero.iguardservice.IGuardService;
import com.galbero.watchdog.keyevent.KeyEventProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyEventProcessTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests read its calls list directly and await entries by name, comparing them as strings such
     * as "onLocked false".
     */
    private final GuardTestSupport.RecordingListener listener = new GuardTestSupport.RecordingListener();
    private IGuardService service;

    @Before
    public void setUp() throws Exception {
        service = startWatchdog(listener);
    }

    /** Queues key releases where the scan loop puts them, then waits until the analysis loop has posted them. */
    private static void release(int... keys) throws InterruptedException {
        for (int key : keys) {
            KeyEventProcess.getInstance().appendKeyQueue((short) key);
        }
        // Polls every 10 ms with no limit, so if the queue never drains the test blocks here.
        while (!KeyEventProcess.getInstance().getKeyScanQueue().isEmpty()) {
            Thread.sleep(10);
        }
        // An empty queue only shows the keys were taken off it; the extra 100 ms gives their
        // handling time to report.
        Thread.sleep(100);
    }

    private boolean broadcastSent(String action) throws InterruptedException {
        // Up to 100 checks 20 ms apart, about two seconds, before reporting the broadcast as
        // missing; every intent sent since the test began is scanned each time.
        for (int i = 0; i < 100; i++) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void unlockSequenceUnlocksOnlyInOrder() throws Exception {
        service.setLocked(true);
        // Differs from the unlocking sequence only in its third key, 50 instead of 114, and is
        // expected to produce no callback at all.
        release(65, 49, 50, 81);
        assertTrue(listener.calls.isEmpty());
        release(65, 49, 114, 81);
        assertEquals("onLocked false", listener.await("onLocked"));
    }

    @Test
    public void powerAndUserKeysSendStandbyAndRecovery() throws Exception {
        GuardTestSupport.installMainApp("00.01.01");
        service.setLocked(false);
        // Code 27 is expected to raise the standby broadcast and code 33 the recovery one.
        release(27);
        assertTrue(broadcastSent("com.galbero.launcher.STANDBY_MODE"));
        release(33);
        assertTrue(broadcastSent("com.galbero.launcher.RECOVERY_MODE"));
        // Recovery mode stops the boot timer from starting the main app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // WatchdogTest sees the boot launch between 9 and 11 seconds, so no started activity after
        // 11 seconds shows recovery cancelled it.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void motorPositionComesBackFromScanLoop() throws Exception {
        service.setMotorPos(50, true);
        assertEquals("onMotorPos 50 true", listener.await("onMotorPos"));
        service.setMotorForward();
        // The forward step is expected to move the position set above by 5, from 50 to 55.
        assertEquals("onMotorPos 55 true", listener.await("onMotorPos"));
    }

    @Test
    public void quickOpenStatusDecidesWhetherKeysCountAsLocked() throws Exception {
        ShadowSystemProperties.override("persist.galbero.quick_power", "1");
        service.setLocked(false);
        // With the quick power property on and status "1", the unlock sequence is expected to give
        // no callback; status "0" makes it report onLocked false.
        sendQuickOpenStatus("1");
        release(65, 49, 114, 81);
        assertTrue(listener.calls.isEmpty());

        sendQuickOpenStatus("0");
        release(65, 49, 114, 81);
        assertEquals("onLocked false", listener.await("onLocked"));
    }

    private void sendQuickOpenStatus(String status) {
        app.sendBroadcast(new Intent("com.galbero.watchdog.QuickOpenStatus").putExtra("quickOpenStatus", status));
        // Runs the receiver now, so the status is in place before the next keys are queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
