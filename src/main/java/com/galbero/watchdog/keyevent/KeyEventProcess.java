/*
 * Reads a keyboard and motor board through GalberoPioneer and turns its raw codes into queued
 * shorts. A loop then collapses repeated codes and either checks them against an unlock sequence,
 * raises callbacks, or injects them as key events through Instrumentation. The constructor
 * initialises the keyboard, and only when that returns 0 does it start the two worker tasks on the
 * thread pool. recvThread then schedules a 100 ms overload poll and a 50 ms key and motor poll.
 * keyScanQueue and MotorBean are shared between these threads, and queue access and the public
 * motor accessors use the class lock. close() clears flag through keyDestroy before it shuts both
 * executors down.
 */
package com.galbero.watchdog.keyevent;

import android.app.Instrumentation;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.blankj.utilcode.util.ProcessUtils;
import com.blankj.utilcode.util.Utils;
import com.galbero.pioneer.GalberoPioneer;
import com.galbero.watchdog.bean.MotorBean;
import com.galbero.watchdog.common.Constants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Singleton bridging GalberoPioneer hardware polling to key events and motor callbacks. A scheduled
 * executor fills keyScanQueue, and analysisThread drains it.
 */
public class KeyEventProcess {
    private static KeyEventProcess instance;
    /**
     * When the quick-power property is 1 and this is false, every key except power goes down the
     * locked path.
     */
    private static boolean bQuickOpenStatus;
    /**
     * Becomes true only after keyboardInit returns 0. Both worker loops keep running while it is
     * true.
     */
    private volatile boolean flag = false;
    private ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Raw codes in arrival order. The high byte carries press or release status and the low byte
     * carries the key.
     */
    private Vector<Short> keyScanQueue = new Vector<>();
    /**
     * Starts true, so no key is delivered until the four codes in unlockNumbers are released in
     * order.
     */
    private boolean locked = true;
    /**
     * Counts the 234 and 235 codes swallowed after a check starts. When it reaches 2, the check
     * ends.
     */
    int timer50ms = 0;
    boolean isCheck = false;
    short[] unlockNumbers = new short[]{65, 49, 114, 81};
    /**
     * Released codes entered so far toward the unlock sequence.
     */
    List<Short> clickNumbers = new ArrayList<>();

    short KEY_USER = 33;
    short KEY_POWER = 27;

    Callback callback;

    private MotorBean mMotorBean = new MotorBean();

    /**
     * Encode_ScanCode moves a scan code into a private key-code range. For example, 33 becomes
     * 0x40000021.
     */
    private static final int KEYCODE_MASK  = 0xffff;
    private static final int USER_DEFINED  = 0x40000000;
    /**
     * With an unbounded queue, the pool never grows past its 2 core threads, which the two
     * submitted tasks occupy.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(2,4,30, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
    private KeyEventProcess() {
        int retInit = initKeyboard();
        if (retInit == 0) {
            flag = true;
            // flag is set before submitting the tasks. Otherwise the loops inside them would exit
            // on their first check.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    recvThread();
                }
            });
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    analysisThread();
                }
            });
        } else {
            Timber.d("uart is not work and return = %s", retInit);
        }
    }

    /**
     * Returns the live vector, not a copy.
     */
    public Vector<Short> getKeyScanQueue() {
        return this.keyScanQueue;
    }

    public static void setbQuickOpenStatus(boolean bQuickOpenStatus) {
        KeyEventProcess.bQuickOpenStatus = bQuickOpenStatus;
    }

    /**
     * Uses the same class lock as getKeyQueue and the motor accessors.
     */
    public boolean appendKeyQueue(short key) {
        synchronized (KeyEventProcess.class) {
            return this.keyScanQueue.add(key);
        }
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Vector.firstElement throws NoSuchElementException on an empty queue, so callers check
     * isEmpty first.
     */
    public short getKeyQueue() {
        synchronized (KeyEventProcess.class) {
            short head = this.keyScanQueue.firstElement();
            this.keyScanQueue.removeElementAt(0);
            return head;
        }
    }

    /**
     * Double-checked creation, so initKeyboard and the worker start run once per process.
     */
    public static KeyEventProcess getInstance() {
        if (null == instance) {
            synchronized (KeyEventProcess.class) {
                if (null == instance) {
                    instance = new KeyEventProcess();
                }
            }
        }
        return instance;
    }

    /**
     * keyDestroy clears flag first so both loops end. shutdownNow then interrupts analysisThread's
     * sleep; the interrupt is printed and the loop sees flag false and stops.
     */
    public void close() {
        keyDestroy();
        scheduledExecutor.shutdown();
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /**
     * Every 50 ms this drains the queue and posts each run of equal codes once, with its length.
     * For example, 0x221, 0x221, 0x021 gives postKey(0x221, 2) and then postKey(0x021, 1). loops
     * counts empty ticks since the last batch that ended in a non-press code, capped at 200 (10
     * 000 ms). loops * interval is passed to postKey as longtimes.
     */
    private void analysisThread() {
        Timber.d("analysisThread start");
        int maxsecs = 200;
        int interval = Constants.KEY_PROC_INTERVAL;
        int loops = 0;
        short PreCode = Constants.KEYBOARD_INVALID_KEYVAL;
        int basetimes = 0;
        int times = basetimes;
        while (flag) {
            PreCode = Constants.KEYBOARD_INVALID_KEYVAL;
            times = basetimes;
            // Collapse consecutive identical codes into one post with a repeat count
            while (!getKeyScanQueue().isEmpty()) {
                short key = getKeyQueue();
                if (key == PreCode) {
                    times += 1;
                } else {
                    // times is 0 only before the first key of a tick, so the invalid starting code
                    // is never posted.
                    if (times != 0) {
                        postKey(PreCode, times, loops * interval);
                    }
                    PreCode = key;
                    times = 1;
                }
            }
            if (times > 0) {
                postKey(PreCode, times, loops * interval);
                // A batch ending in a press keeps loops running. Only a batch ending in a release
                // or other non-press code resets it.
                if (KEY_STATUS(PreCode) != Constants.KEY_DOWN) {
                    loops = 0;
                }
            } else {
                loops += 1;
                if (loops > maxsecs) {
                    loops = maxsecs;
                }
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * praw is the raw code, times is the number of repeats collapsed into this call, and longtimes
     * comes from the idle count. Only codes that pass the check filter and the locked path reach
     * injection.
     */
    void postKey(short praw, int times, int longtimes) {
        // After one of the listed codes is posted, the next two posts of 234 or 235 are dropped.
        // For example, 3, 235, 234, 235 delivers 3 and the last 235. These comparisons happen
        // before masking, so only codes whose high byte is 0 match.
        if (isCheck && (praw == 235 || praw == 234)) {
            timer50ms += 1;
            if (timer50ms == 2) {
                isCheck = false;
                timer50ms = 0;
            }
            return;
        }
        if (praw == 3 || praw == 4 || praw == 8 || praw == 9 || praw == 13 || praw == 14 || praw == 18 || praw == 19 || praw == 23 || praw == 24) {
            isCheck = true;
            timer50ms = 0;
        }
        String quickPowerStr = "";
        try {
            // The property is read through reflection on every post. If the read fails,
            // quickPowerStr stays empty.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            quickPowerStr = (String) get.invoke(clazz, "persist.galbero.quick_power");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty value means 0. A non-numeric value makes parseInt throw NumberFormatException
        // out of postKey.
        int quickPower = !Objects.equals(quickPowerStr, "") ? Integer.parseInt(quickPowerStr) : 0;

        int action = 0;
        // A 0x200 status is a press and keeps only the low byte; for example, 0x221 becomes 33
        // with ACTION_DOWN. A status of 0 is a release. Any other status is also treated as a
        // release, but its high byte is kept.
        if(KEY_STATUS(praw) == Constants.KEY_DOWN)
        {
            praw = (short) (praw & 0xFF);
            action = KeyEvent.ACTION_DOWN;
        }
        else
        {
            if (KEY_STATUS(praw) == Constants.KEY_UP)
            {
                praw = (short) (praw & 0xFF);
            }
            action = KeyEvent.ACTION_UP;
        }

        try {
            // The unlock path is taken when the keyboard is locked, or when quick power is on,
            // quick-open is off and the key is not power.
            if (locked || (quickPower == 1 && !bQuickOpenStatus && praw != KEY_POWER))
            {
                // While locked, released keys are matched against the unlock sequence
                if (KeyEvent.ACTION_UP == action)
                {
                    // Each release is compared as a prefix of unlockNumbers. On a mismatch the
                    // list is cleared, and the wrong key is not kept as a new start. For example,
                    // 65, 49, 50 clears the list, and the next key must be 65 again.
                    clickNumbers.add(praw);
                    Timber.d("Keyboard locked! current input keyCode: " + praw);
                    int i;
                    for (i = 0; i < clickNumbers.size(); i ++)
                    {
                        if (unlockNumbers[i] != clickNumbers.get(i))
                        {
                            Timber.e("Keyboard locked! input KeyCode error!");
                            clickNumbers.clear();
                            break;
                        }
                    }
                    // i reaches 4 only when all four entries matched. A match clears locked and
                    // notifies the callback, even when the key came here through quick power
                    // alone.
                    if (i == unlockNumbers.length)
                    {
                        Timber.d("Keyboard unlocked!");
                        clickNumbers.clear();
                        locked = false;
                        if (callback != null) {
                            callback.onLocked(false);
                        }
                    }
                }
            }
            else
            {
                String foregroundProcessName = ProcessUtils.getForegroundProcessName();
                String packageName = Utils.getApp().getPackageName();

                // The power-button release is reported here, and the key still goes on to the
                // foreground check below.
                if (KeyEvent.ACTION_UP == action && praw == KEY_POWER)
                {
                    Timber.tag("StandBy").d("Click Power Button");
                    if (callback != null) {
                        callback.onPowerDownButtonClicked();
                    }
                }

                // While this app is in the foreground nothing is injected. Only a KEY_USER release
                // triggers onRecoveryMode, and every release clears the unlock progress.
                if (!TextUtils.isEmpty(foregroundProcessName) && foregroundProcessName.equals(packageName))
                {
                    if (KeyEvent.ACTION_UP == action)
                    {
                        if (praw == KEY_USER)
                        {
                            clickNumbers.add(praw);
                            clickNumbers.clear();
                            if (callback != null) {
                                callback.onRecoveryMode();
                            }
                        }
                        else
                        {
                            clickNumbers.clear();
                        }
                    }
                }
                else
                {
                    long now = System.currentTimeMillis();
                    // The key code is the encoded scan code. The event uses repeat count times,
                    // device id -1, scan code 0, flags longtimes, and source SOURCE_KEYBOARD.
                    int skey = Encode_ScanCode(praw);
                    int source = getSource(0, InputDevice.SOURCE_KEYBOARD);
                    Instrumentation inst = new Instrumentation();
                    KeyEvent event = new KeyEvent(now, now, action, skey, times, 0, -1, 0, longtimes, source);
                    try {
                        // Any exception during injection is logged and the key is dropped.
                        inst.sendKeySync(event);
                    } catch (Exception e) {
                        Log.e("sendKeySync error", e.getMessage());
                    }
                }
            }
        } catch (SecurityException e) {
            Timber.e("ext" + e);
        }
    }
    /**
     * A return of 0 means success; the constructor checks for it.
     */
    private int initKeyboard() {
        return GalberoPioneer.keyboardInit();
    }
    private void keyDestroy() {
        // Guarded by flag, so repeated close calls release the hardware once.
        if (flag) {
            Timber.e("keyDestroy");
            flag = false;
            GalberoPioneer.keyboardClose();
        }
    }
    /**
     * Both polls run on the single-thread scheduler, so they never overlap each other. This method
     * returns right away, which frees its pool thread.
     */
    private void recvThread() {
        scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            short afeOverLoad;
            @Override
            public void run() {
                // The scan result is read as decimal digits; 255 means no reading. Each nonzero
                // digit among the lowest four queues one code. For example, 1010 queues 242 (tens)
                // and 244 (thousands). These codes have a high byte of 0, so they are posted as
                // releases. This task does not check flag; it stops only when the scheduler is
                // shut down.
                afeOverLoad = GalberoPioneer.afeScan();
                if (afeOverLoad != 255) {
                    if (afeOverLoad % 10 > 0) {
                        appendKeyQueue((short) 241);
                    }

                    if (afeOverLoad / 10 % 10 > 0) {
                        appendKeyQueue((short) 242);
                    }
                    if (afeOverLoad / 100 % 10 > 0) {
                        appendKeyQueue((short) 243);
                    }
                    if (afeOverLoad / 1000 % 10 > 0) {
                        appendKeyQueue((short) 244);
                    }
                }
            }
        },0, 100,TimeUnit.MILLISECONDS);
        scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            short key;
            short motorPos;
            short motorErrorFlag;
            short motorPinchHandFlag;
            short motorPowerOffFlag;
            short afeOverLoad;
            int errTime;
            @Override
            public void run() {
                // Once keyDestroy clears flag, the next tick shuts the scheduler down.
                if (!flag) {
                    scheduledExecutor.shutdown();
                    return;
                }
                // After one scan, each pass reads one key and the full motor state, until the key
                // read is the invalid value.
                GalberoPioneer.keyboardScan();
                while (true) {
                    key = GalberoPioneer.keyboardGetKey();
                    motorPos = GalberoPioneer.keyboardGetMotorPos();
                    motorErrorFlag = GalberoPioneer.keyboardGetMotorErrorFlag();
                    motorPinchHandFlag = GalberoPioneer.keyboardGetMotorPinchHandFlag();
                    motorPowerOffFlag = GalberoPioneer.keyboardGetMotorPowerOffHandFlag();
                    // While the error flag is set, position, pinch and power-off changes are not
                    // processed.
                    mMotorBean.setbMotorError(motorErrorFlag != 0);
                    // Counts error passes. The count goes 0 to 11 one per pass, then
                    // updateMotorError fires and the count latches at 100, so the callback fires
                    // on the 12th consecutive error pass. At 100 neither branch runs.
                    if (mMotorBean.isbMotorError()) {
                        errTime = mMotorBean.getS32MotorErrorTimes();
                        if (errTime > 10 && errTime < 100) {
                            if (callback != null) {
                                callback.updateMotorError();
                            }
                            errTime = 100;
                            mMotorBean.setS32MotorErrorTimes(errTime);
                        }
                        else if (errTime < 100) {
                            errTime++;
                            mMotorBean.setS32MotorErrorTimes(errTime);
                        }
                    } else {
                        // An error that clears before it was reported (count 1 to 99) asks for a
                        // manual reset and zeroes the count. A count latched at 100 is left as it
                        // is.
                        if (mMotorBean.getS32MotorErrorTimes() != 0 && mMotorBean.getS32MotorErrorTimes() < 100) {
                            if (callback != null) {
                                callback.updateMotorNeedManualReset();
                            }
                            mMotorBean.setS32MotorErrorTimes(0);
                        }

                        // On a change in the power-off flag the new value is stored, and a rising
                        // edge sets the UI-update flag.
                        if(motorPowerOffFlag != (mMotorBean.isbPowerOffHandFlag()?1:0))
                        {
                            mMotorBean.setbPowerOffHandFlag(motorPowerOffFlag == 1);
                            if(motorPowerOffFlag == 1)
                            {
                                mMotorBean.setbUpdateUI(true);
                            }
                        }
                        // On a change in pinch, the new value is recorded. If power-off is also
                        // set, the hardware is told, updatePowerOffMotorPinch fires, and the
                        // power-off flag is cleared. A pinch alone sets the UI-update flag and
                        // fires updateMotorPinchHand. A falling edge is only recorded.
                        if (motorPinchHandFlag != (mMotorBean.isbHandle()?1:0)) {
                            mMotorBean.setbHandle(motorPinchHandFlag == 1);
                            if (1 == motorPowerOffFlag && 1 == motorPinchHandFlag)
                            {
                                mMotorBean.setbPowerOffHandFlag(true);
                                GalberoPioneer.setPinchHandFlag(mMotorBean.isbPowerOffHandFlag());
                                if (callback != null) {
                                    callback.updatePowerOffMotorPinch();
                                }
                                mMotorBean.setbPowerOffHandFlag(false);
                            } else if (1 == motorPinchHandFlag)
                            {
                                mMotorBean.setbUpdateUI(true);
                                if (callback != null) {
                                    callback.updateMotorPinchHand();
                                }
                            }
                        }
                        // A changed position is stored and sent to the hardware, then reported
                        // with the current UI-update flag. That flag is not cleared here;
                        // setMotorNeedUp clears it.
                        if (motorPos != mMotorBean.getS32MotorPos()) {
                            mMotorBean.setS32MotorPos(motorPos);
                            GalberoPioneer.setMotorCurPos(motorPos);
                            if (callback != null) {
                                callback.updateMotorPos(motorPos, mMotorBean.isbUpdateUI());
                            }
                            // The next pass reads again at once, so the key read in this pass is
                            // queued here and is not treated as the end marker.
                            if (Constants.KEYBOARD_INVALID_KEYVAL != key) {
                                appendKeyQueue(key);
                            }
                            continue;
                        }
                    }
                    // The invalid key ends this tick's drain; any other key is queued for
                    // analysisThread.
                    if (Constants.KEYBOARD_INVALID_KEYVAL == key) {
                        return;
                    } else {
                        appendKeyQueue(key);
                    }
                }
            }
        },0, 50,TimeUnit.MILLISECONDS);
    }

    /**
     * A plain field that is read from both the scheduler thread and the analysis thread.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Changes the stored baseline, so the next scan that reads a different position reports it.
     * For example, after setMotorCurPos(0) with the hardware at 50, updateMotorPos(50, ...) fires.
     */
    public void setMotorCurPos(int pos) {
        synchronized (KeyEventProcess.class) {
            mMotorBean.setS32MotorPos(pos);
        }
    }

    public int getMotorCurPos() {
        synchronized (KeyEventProcess.class) {
            return mMotorBean.getS32MotorPos();
        }
    }

    public void setbHandle(boolean bHandle) {
        synchronized (KeyEventProcess.class) {
            mMotorBean.setbHandle(bHandle);
        }
    }

    public boolean isbHandle() {
        synchronized (KeyEventProcess.class) {
            return mMotorBean.isbHandle();
        }
    }

    public void setbMotorError(boolean bMotorError) {
        synchronized (KeyEventProcess.class) {
            mMotorBean.setbMotorError(bMotorError);
        }
    }

    public boolean isbMotorError() {
        synchronized (KeyEventProcess.class) {
            return mMotorBean.isbMotorError();
        }
    }

    /**
     * Sets the flag passed as isUpdate with the next updateMotorPos call.
     */
    public void setMotorNeedUp(boolean isUp) {
        synchronized (KeyEventProcess.class) {
            mMotorBean.setbUpdateUI(isUp);
        }
    }

    public void setMotorDesPos(int pos) {
        synchronized (KeyEventProcess.class) {
            mMotorBean.setS32MotorDesPos(pos);
        }
    }

    public int getMotorDesPos() {
        synchronized (KeyEventProcess.class) {
            return mMotorBean.getS32MotorDesPos();
        }
    }

    /**
     * The motor methods run on the scheduler thread. onLocked, onRecoveryMode and
     * onPowerDownButtonClicked run on the analysis thread, not the main thread.
     */
    public interface Callback {
        void updateMotorPos(int pos, boolean isUpdate);

        void updateMotorPinchHand();
        void updateMotorError();
        void updateMotorNeedManualReset();
        void updatePowerOffMotorPinch();
        void onLocked(boolean locked);
        void onRecoveryMode();
        void onPowerDownButtonClicked();
    }

    /**
     * Reverses Encode_ScanCode for codes within the mask; for example, 0x40000021 becomes 33.
     */
    private int Decode_QtKey(int nKey)
    {
        return nKey - USER_DEFINED;
    }



    private int Encode_ScanCode(int scanCode)
    {
        return (scanCode&KEYCODE_MASK) + USER_DEFINED;
    }

    /**
     * Keeps only the high byte. For example, 0x221 becomes 0x200 and 0x21 becomes 0.
     */
    private short KEY_STATUS(short key)
    {
        return (short) (key&0xFF00);
    }

    /**
     * An id of 0 selects the default. postKey always passes 0, so every event gets
     * SOURCE_KEYBOARD.
     */
    private static final int getSource(int id, int defaultSource) {
        return (id == 0) ? defaultSource : id;
    }

}
