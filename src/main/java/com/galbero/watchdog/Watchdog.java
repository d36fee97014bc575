/*
 * Keeps one launcher app running and relays update and motor control between that app and the
 * device. onCreate wires up the handler, the broadcast receiver and the key-event callback, starts
 * a 20-second status loop after one minute, and starts a 10-second countdown that launches the app
 * if it has not checked in yet. A bound client feeds heartbeats through the binder stub; if
 * heartbeats stop, the loop relaunches the app. Update checks download a description XML up to
 * three times. All download callbacks post messages to WatchHandler, which compares versions,
 * later downloads the package and runs a root install script. The fields for heartbeat time, start
 * flag, recovery flag, update flag, firmware and listener are shared by binder calls, the
 * runnables, the timer and the handler.
 */
package com.galbero.watchdog;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ShellUtils;
import com.blankj.utilcode.util.Utils;
import com.galbero.iguardservice.IGuardListener;
import com.galbero.iguardservice.IGuardService;
import com.galbero.lib.data.Firmware;
import com.galbero.pioneer.GalberoPioneer;
import com.galbero.util.PackageUtil;
import com.galbero.util.ToastUtils;
import com.galbero.watchdog.common.Constants;
import com.galbero.watchdog.common.HandlerWrapper;
import com.galbero.watchdog.keyevent.KeyEventProcess;
import com.galbero.watchdog.utils.HttpUtils;
import com.galbero.watchdog.utils.LogUtils;
import com.galbero.watchdog.utils.XMLParseUtils;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class Watchdog extends Service {
    private HttpUtils mHttpUtils; /* 下载 */
    /**
     * Set only from compareVersion's result on the handler. It stops further version checks, and
     * it gates START_DOWNLOAD_PACKAGE. It is cleared when a new check is requested and as soon as
     * the install thread is launched.
     */
    private boolean isUpdate = false;
    private EventBroadcastReceiver mEventBroadcastReceiver; /* 升级广播 */
    /**
     * The single client callback, replaced by each setListener call. Every notification checks it
     * for null, because no client may have registered one yet.
     */
    private IGuardListener guardListener;

    private static final String UPDATE_DESCRIPTION_FILE_NAME = "scope.xml"; /* 升级描述文件 */
    private static final String UPDATE_DESCRIPTION_FILE_URL = "http://api.vendor.example/api/Support/ProductUpgradeFile?sn=DP8F241800235&hardware=1.0&behaviour=soft&software=00.01.01.05.08";

    private Firmware firmware;
    private static final String UPDATE_SHELL_SCRIPT_PATH = "/galbero/shell/do_update.sh";
    /**
     * Built in onCreate from the external files directory and the description file name. It is the
     * same location the description download writes to, which is why compareVersion can parse it
     * right after XML_DOWNLOAD_SUCCESS.
     */
    private String descFilePath = null;

    private WatchHandler mWatchHandler;

    /**
     * Wall-clock millis of the last sign of life from the app: a heartbeat, a setPackageName call,
     * or the service's own start or launch. checkAppStatus measures staleness against it.
     */
    private long mHeartbeatTime = 0L;
    /**
     * Counts attempts since the last checkNewVersion request. With MAX_CHECK_UPDATE_TIMES at 3,
     * the checks run at about 0 s, 60 s and 120 s, and then stop.
     */
    private int mCheckUpdateTimes = 0;
    private static final int MAX_CHECK_UPDATE_TIMES = 3;
    private String localSeries = null;

    private static final String SP_KEY_WAIT_TO_RESTART_APP = "wait_times_restart_app";
    /**
     * Stays false until the first heartbeat or the countdown's launch. Until then checkAppStatus
     * skips the staleness test, and the countdown launches the app only while it is still false.
     */
    private boolean isAPPStart = false;
    /**
     * 20000 ms, used both as the staleness limit and as the polling period. A heartbeat that stops
     * at time h is therefore noticed by the first poll after h+20 s, somewhere between 20 and 40
     * seconds later.
     */
    private static long WATCH_DOG_INTERVAL = 1000 * 20;
    private static final long TIME_CHECK_PACKAGE_UPDATE  = 1000 * 60;

    /**
     * While true, reStartAPP returns at once and checkAppStatus does nothing but reschedule
     * itself. It starts true so nothing is relaunched during the startup countdown.
     */
    private boolean onRecoveryMode = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.getApp();
        ToastUtils.INSTANCE.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0).setTextSize(25);

        descFilePath = this.getExternalFilesDir(null) + File.separator + UPDATE_DESCRIPTION_FILE_NAME;
        mHttpUtils = new HttpUtils();
        mWatchHandler = new WatchHandler(this);
        initBroadcast();
        KeyEventProcess.getInstance().setCallback(keyProcessCallback);

        // Seeding the heartbeat here keeps the first status check from comparing against zero;
        // that first check runs one minute after creation.
        mHeartbeatTime = System.currentTimeMillis();
        mWatchHandler.postDelayed(checkAppStatus, 1000 * 60);

        // Recovery mode holds off every relaunch until the countdown finishes or a client binds,
        // whichever happens first.
        onRecoveryMode = true;
        mLaterStartActivityTimer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding clears recovery mode, so a client that binds before the countdown ends turns on
        // the watchdog at once.
        onRecoveryMode = false;
        return mInterface;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mEventBroadcastReceiver != null) {
            unregisterReceiver(mEventBroadcastReceiver);
        }
        // Both runnables reschedule themselves, so removing their pending posts is what actually
        // ends the two loops.
        KeyEventProcess.getInstance().close();
        mLaterStartActivityTimer.cancel();
        mWatchHandler.removeCallbacks(checkAppStatus);
        mWatchHandler.removeCallbacks(checkNewVersion);
    }

    /**
     * Runs the command synchronously on a pooled root shell and blocks until it ends, so it is
     * only called from a separate thread. Each stderr line is reported as error 3000, and each
     * stdout line goes to onInstall(0, line). A dead shell is only printed, and the client hears
     * nothing about it.
     */
    private static void installPackage(final Watchdog service, String command) {
        try {
            Shell.Pool.SU_2.run(command, new Shell.OnSyncCommandLineListener() {
                @Override
                public void onSTDERR(@NonNull String line) {
                    Timber.e("install package result: %s", line);
                    if(service.guardListener != null) {
                        try {
                            service.guardListener.onError(3000, line);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onSTDOUT(@NonNull String line) {
                    if(service.guardListener != null) {
                        try {
                            service.guardListener.onInstall(0, line);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Binder calls from the client arrive on binder threads. They write the same fields that the
     * runnables, the timer and the handler read.
     */
    private final IGuardService.Stub mInterface = new IGuardService.Stub() {
        @Override
        public void setListener(IGuardListener listener) {
            guardListener = listener;
            // The same listener is also handed to GalberoPioneer, so that object can report to the
            // client directly.
            GalberoPioneer.setGuardListener(guardListener);
        }

        @Override
        public void saveLog(String path) {
            if(TextUtils.isEmpty(path)) {
                Timber.e(" path is empty");
                return;
            }
            LogUtils.saveLogs(Watchdog.this, path);
        }

        @Override
        public void heartbeat() {
            Timber.d("Feeding Watchdog");
            mHeartbeatTime = System.currentTimeMillis();
            // The first heartbeat also marks the app as started, which turns on checkAppStatus's
            // staleness test and stops the startup countdown from launching the app.
            isAPPStart = true;
        }

        @Override
        public void setPackageName(String packageName)  throws RemoteException {
            Timber.d("packageName: %s", packageName);
            // Counts as a sign of life but does not set isAPPStart. An empty name is not stored,
            // so the last saved package name is kept.
            mHeartbeatTime = System.currentTimeMillis();
            if(!TextUtils.isEmpty(packageName)) {
                SPUtils.getInstance().put("launch_package_name", packageName);
            }
        }

        @Override
        public void checkNewVersion(String series) throws RemoteException {
            localSeries = series;
            isUpdate = false;
            mCheckUpdateTimes = 0;
            // Removing a pending retry before posting keeps repeated requests from running two
            // retry chains at once; the counter and flag reset give the new chain a full three
            // attempts.
            mWatchHandler.removeCallbacks(checkNewVersion);
            mWatchHandler.post(checkNewVersion);
        }

        @Override
        public void setLocked(boolean isLocked) throws RemoteException {
            KeyEventProcess.getInstance().setLocked(isLocked);
        }

        @Override
        public void setMotorPos(int value, boolean needUp) throws RemoteException {
            // The target and direction are stored in KeyEventProcess before the motor is
            // commanded, so its later position callbacks refer to the new target.
            KeyEventProcess.getInstance().setbHandle(false);
            KeyEventProcess.getInstance().setMotorNeedUp(needUp);
            KeyEventProcess.getInstance().setMotorDesPos(value);
            GalberoPioneer.runMotor(value);
        }

        @Override
        public void setMotorForward() throws RemoteException {
            // Steps five units toward 100 and clamps there; for example, a current position of 97
            // gives min(102, 100) = 100, and 40 gives 45.
            int forwardPos = Math.min(KeyEventProcess.getInstance().getMotorCurPos()+5, 100);
            KeyEventProcess.getInstance().setbHandle(false);
            KeyEventProcess.getInstance().setMotorDesPos(forwardPos);
            KeyEventProcess.getInstance().setMotorNeedUp(true);
            GalberoPioneer.runMotor(forwardPos);
        }

        @Override
        public void setMotorReverse() throws RemoteException {
            // Steps five units toward 0 and clamps there; for example, a current position of 3
            // gives max(-2, 0) = 0.
            int reversePos = Math.max(KeyEventProcess.getInstance().getMotorCurPos()-5, 0);
            KeyEventProcess.getInstance().setMotorDesPos(reversePos);
            KeyEventProcess.getInstance().setMotorNeedUp(true);
            GalberoPioneer.runMotor(reversePos);
        }

        @Override
        public void setMotorRecovery() throws RemoteException {
            // Re-sends the last stored destination, so the motor heads back to where it was last
            // told to go.
            int motorDes = KeyEventProcess.getInstance().getMotorDesPos();
            GalberoPioneer.runMotor(motorDes);
        }

        @Override
        public void setSystemPowerOff() throws RemoteException {
            GalberoPioneer.setSystemPowerOff();
        }

        @Override
        public void setMotorManualReset() throws RemoteException {
            KeyEventProcess.getInstance().setMotorNeedUp(false);
            GalberoPioneer.setMotorManualReset();
        }
    };

    /**
     * Each pass checks heartbeat age only when recovery mode is off and the app has started. For
     * example, with the last heartbeat at 0 and a pass at 25 s, 25000 > 20000 calls reStartAPP(1).
     * isUIProcess runs on every active pass for its side effect, whatever the heartbeat age.
     */
    private final Runnable checkAppStatus = new Runnable() {
        @Override
        public void run() {
            if(!onRecoveryMode) {
                if(isAPPStart) {
                    if (System.currentTimeMillis() - mHeartbeatTime > WATCH_DOG_INTERVAL) {
                        reStartAPP(1);
                    }
                    isUIProcess();
                }
            }

            // Rescheduling happens even on skipped passes, so the loop outlives recovery mode and
            // starts checking again once it ends.
            mWatchHandler.postDelayed(checkAppStatus, WATCH_DOG_INTERVAL);
        }
    };

    // check scope.xml
    private final Runnable checkNewVersion = new Runnable() {
        @Override
        public void run() {
            // Returning here does not reschedule, so an empty series ends the retry chain.
            if(TextUtils.isEmpty(localSeries)) {
                Timber.e("localSeries is null");
                return;
            }
            // A retry stops once an earlier check has found an update
            if (isUpdate) {
                return;
            }
            Timber.d("checkNewVersion times = %s, localSeries = %s", mCheckUpdateTimes, localSeries);
            // Incremented before the download, so the count includes the attempt now starting.
            mCheckUpdateTimes++;
            // The series given by the client is placed in the sn query parameter of the
            // description request.
            String downloadUrl = "http://support.vendor.example/api/Support/ProductUpgradeFile?sn="+localSeries+"&hardware=1.0&behaviour=soft&software=00.01.01";
            //downloading
            Timber.d("downloadUrl: %s", downloadUrl);
            // The listener only posts messages; parsing and version comparison happen later in
            // WatchHandler.
            mHttpUtils.download(downloadUrl, getExternalFilesDir(null).getAbsolutePath(), UPDATE_DESCRIPTION_FILE_NAME, new HttpUtils.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Message msg = mWatchHandler.obtainMessage();
                    msg.what = Constants.HandlerMsg.XML_DOWNLOAD_SUCCESS;
                    mWatchHandler.sendMessage(msg);
                }

                @Override
                public void onDownloading(int progress) {
                    Message msg = mWatchHandler.obtainMessage();
                    msg.what = Constants.HandlerMsg.XML_DOWNLOAD_LOADING;
                    msg.arg1 = progress;
                    mWatchHandler.sendMessage(msg);
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Message msg = mWatchHandler.obtainMessage();
                    msg.what = Constants.HandlerMsg.XML_DOWNLOAD_FAILED;
                    mWatchHandler.sendMessage(msg);
                }
            });

            // retry until MAX_CHECK_UPDATE_TIMES or an update is found
            if (mCheckUpdateTimes < MAX_CHECK_UPDATE_TIMES && !isUpdate) {
                mWatchHandler.postDelayed(checkNewVersion, TIME_CHECK_PACKAGE_UPDATE);
            } else {
                mWatchHandler.removeCallbacks(checkNewVersion);
            }
        }
    };

    /**
     * Forwards KeyEventProcess events to the client listener. Each forward is skipped when no
     * listener is set, and a RemoteException is only printed.
     */
    private final KeyEventProcess.Callback keyProcessCallback = new KeyEventProcess.Callback() {

        @Override
        public void onLocked(boolean locked) {
            if(guardListener != null) {
                try {
                    Timber.d("onLockEnable: %s", locked);
                    guardListener.onLocked(locked);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void updateMotorPos(int pos, boolean motorNeedUp) {
            if(guardListener != null) {
                try {
                    guardListener.onMotorPos(pos, motorNeedUp);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void updateMotorError() {
            if(guardListener != null) {
                try {
                    Timber.e("updateMotorError");
                    guardListener.onMotorError();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void updateMotorNeedManualReset() {
            if(guardListener != null) {
                try {
                    Timber.e("updateMotorNeedManualReset");
                    guardListener.onMotorNeedManualReset();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void updateMotorPinchHand() {
            if(guardListener != null) {
                try {
                    Timber.e("updateMotorPinchHand");
                    guardListener.onMotorPinchHand();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void updatePowerOffMotorPinch() {
            if(guardListener != null) {
                try {
                    Timber.e("updatePowerOffMotorPinch");
                    guardListener.onPowerOffMotorPinch();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRecoveryMode() {
            Timber.d("Recovery Mode: open");
            // Entering recovery mode cancels the startup countdown so it never launches the app,
            // blocks reStartAPP, and then announces the mode by broadcast.
            onRecoveryMode = true;
            mLaterStartActivityTimer.cancel();
            Intent intent = new Intent();
            intent.setAction("com.galbero.launcher.RECOVERY_MODE");
            intent.putExtra("is_recovery_mode", true);
            sendBroadcast(intent);
        }

        @Override
        public void onPowerDownButtonClicked() {
            // Both loops stop here, and only onCreate posts checkAppStatus again, so the heartbeat
            // watchdog stays off for the rest of this service instance.
            mWatchHandler.removeCallbacks(checkAppStatus);
            mWatchHandler.removeCallbacks(checkNewVersion);
            GalberoPioneer.cancelPowerDown();
            Intent intent = new Intent();
            intent.setAction("com.galbero.launcher.STANDBY_MODE");
            sendBroadcast(intent);
        }
    };

    /**
     * A 10-second countdown that ticks every second. Remaining time is truncated to whole seconds,
     * so 8700 ms reads as 8. Once fewer than 9 seconds remain and the fixed device file exists, it
     * finishes early by calling onFinish itself and then cancelling, so the timer's own finish
     * never runs.
     */
    private final CountDownTimer mLaterStartActivityTimer = new CountDownTimer(1000 * 10, 1000) {
        private File file = new File("/dev/xdma0_bypass");
        @Override
        public void onTick(long millisUntilFinished) {
            long time = millisUntilFinished / 1000;
            Timber.d("Time expire: %ds", time);
            if(time < 9 && file.exists()) {
                onFinish();
                cancel();
            }
        }

        @Override
        public void onFinish() {
            // Launches only if no heartbeat has arrived yet. The heartbeat is reset so the status
            // loop does not see a stale time, and recovery mode must be cleared before the call
            // because reStartAPP returns while it is on.
            if(!isAPPStart) {
                Timber.e("Normal starting APP");
                mHeartbeatTime = System.currentTimeMillis();
                onRecoveryMode = false;
                reStartAPP(0);
                isAPPStart = true;
            }
        }
    };

    /**
     * The flag goes out as the launch_default extra: 0 from the startup countdown, 1 from the
     * stale-heartbeat check and the crash broadcast. Recovery mode or a null launch intent means
     * nothing starts.
     */
    private void reStartAPP(int flag) {
        Timber.d("reStartAPP, flag: %s", flag);
        if(onRecoveryMode) {
            Timber.d("RecoveryMode.");
            return;
        }
        Intent intent = PackageUtil.INSTANCE.getLaunchAppIntent();
        if (intent != null) {
            Log.e("INTENT_EXTRA_LAUNCH_DEFAULT", "INTENT_EXTRA_LAUNCH_DEFAULT");
            intent.putExtra("launch_default", flag);
            ActivityUtils.startActivity(intent);
        }
    }

    /**
     * Routes every download result and broadcast request to the owning service. When the owner is
     * no longer available, the message falls through to the base handler.
     */
    private static class WatchHandler extends HandlerWrapper<Watchdog> {
        WatchHandler(Watchdog watchdog) {
            super(watchdog);
        }

        @SuppressLint("SdCardPath")
        @Override
        public void handleMessage(Message msg) {
            Watchdog watchdog = getOwnerInstance();
            if(watchdog == null) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case Constants.HandlerMsg.XML_DOWNLOAD_SUCCESS:
                    // try parse xml
                    try {
                         // A RemoteException can only come from compareVersion's onError calls; if
                         // one fails, it is swallowed and isUpdate keeps its previous value.
                         watchdog.isUpdate = watchdog.compareVersion();
                    } catch (RemoteException e) {
                    }
                    break;
                case Constants.HandlerMsg.XML_DOWNLOAD_FAILED:
                    Timber.e("desc xml file download failed!");
                    if(watchdog.guardListener != null) {
                        try {
                            // Error codes seen by the client: 1000 description download, 1001
                            // parse failure, 1003 version rejected, 1004 empty URL, 2000 package
                            // download, 3000 install stderr.
                            watchdog.guardListener.onError(1000, "desc file download error");
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case Constants.HandlerMsg.PACKAGE_DOWNLOAD_SUCCESS:
                    if(watchdog.guardListener != null) {
                        try {
                            watchdog.guardListener.onDownload(100);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // This file name must match the one downloadPackage writes, and the install
                    // script receives it as its only argument.
                    String file = watchdog.getExternalFilesDir(null) + File.separator + "DHO4000Update.GEL";
                    String command = "su -c \""+ UPDATE_SHELL_SCRIPT_PATH + " " +file +"\"";
                    Timber.d("install package command: %s", command);
                    // The root install runs for its whole length: keep it off the service's main thread
                    new Thread(() -> installPackage(watchdog, command)).start();
                    // The flag is cleared as soon as the install thread starts, not when it ends,
                    // so another update broadcast is ignored until a new check finds an update.
                    watchdog.isUpdate =false;
                    break;
                case Constants.HandlerMsg.PACKAGE_DOWNLOAD_FAILED:
                    Timber.e("package file download error!");
                    try {
                        if(watchdog.guardListener != null) {
                            watchdog.guardListener.onError(2000, "package file download error: " +msg.obj);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case Constants.HandlerMsg.PACKAGE_DOWNLOAD_LOADING:
                    try {
                        if(watchdog.guardListener != null) {
                            watchdog.guardListener.onDownload(msg.arg1);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case Constants.HandlerMsg.START_DOWNLOAD_PACKAGE:
                    // A package download starts only if the latest check accepted the server
                    // version; otherwise the broadcast is dropped.
                    if(watchdog.isUpdate) {
                        watchdog.downloadPackage();
                    }
                    break;
                case Constants.HandlerMsg.RESTART_APK:
                    Timber.e("HandlerMsg.RESTART_APK");
                    watchdog.reStartAPP(1);
                    break;
                default:
                    break;
            }
        }
    }

    private void initBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galbero.watchdog.update.app");
        filter.addAction("com.galbero.watchdog.update.sys");
        filter.addAction("com.galbero.watchdog.business.process.crash");
        mEventBroadcastReceiver = new EventBroadcastReceiver();
        // Registered with a broadcast permission, so only senders holding
        // Constants.Broadcast.PERMISSION reach this receiver.
        registerReceiver(mEventBroadcastReceiver, filter, Constants.Broadcast.PERMISSION, null);
    }

    private class EventBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Message message = mWatchHandler.obtainMessage();
            if(action != null) {
                switch (action) {
                    case "com.galbero.watchdog.update.app":
                        message.what = Constants.HandlerMsg.START_DOWNLOAD_PACKAGE;
                        mWatchHandler.sendMessage(message);
                        break;
                    case "com.galbero.watchdog.update.sys":
                        break;
                    case "com.galbero.watchdog.business.process.crash":
                        Timber.d("BUSINESS_PROCESS_CRASH");
                        message.what = Constants.HandlerMsg.RESTART_APK;
                        mWatchHandler.sendMessage(message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Parses the downloaded description file and accepts the update only if the local launcher
     * version is non-empty, the version utility approves the local and trimmed server versions,
     * and the firmware URL is non-empty. Each rejection reports its own error code and returns
     * false. On success the client gets onUpdate with the parsed firmware. The parsed firmware
     * stays stored even when rejected, and downloadPackage reads it later.
     */
    private boolean compareVersion() throws RemoteException {

        firmware = XMLParseUtils.parseFirmwareXml(descFilePath);
        if (firmware != null) {
            String versionLocal = AppUtils.getAppVersionName(PackageUtil.INSTANCE.getLaunchAppPackageName());
            String versionServer = firmware.getVersion();
            if (TextUtils.isEmpty(versionLocal) || !com.galbero.watchdog.utils.Utils.compareVersion(versionLocal, versionServer.trim())) {
                Timber.e("firmware version invalid, localVersion: %s, serverVersion: %s", versionLocal, firmware.getVersion());
                if(guardListener != null) {
                    guardListener.onError(1003,"firmware version invalid");
                }
                return false;
            }
            if(TextUtils.isEmpty(firmware.getUrl())) {
                Timber.e("firmware url invalid, url: %s", firmware.getUrl());
                if(guardListener != null) {
                    guardListener.onError(1004,"firmware url invalid");
                }
                return false;
            }
            if(guardListener != null) {
                try {
                    guardListener.onUpdate(firmware);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else {
            Timber.e("firmware invalid" );
            if(guardListener != null) {
                guardListener.onError(1001,"firmware parse error");
            }
            return false;
        }
    }

    /**
     * Scans running processes for one fixed process name and stops at the first match. If none is
     * found, it starts that package's MainActivity through an asynchronous root shell command.
     * Returns true when the process was found and false when it had to be started.
     */
    public boolean isUIProcess() {
        boolean needRestart = false;

        boolean appPidExist = false;
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : appList) {
            if ("com.galbero.webcontrol".equals(runningAppProcessInfo.processName)) {
                appPidExist = true;
                break;
            }
        }

        if (!appPidExist) {
            String pkgName = "com.galbero.webcontrol";
            String openPkg = "am start -n "+ pkgName + "/.MainActivity";
            ShellUtils.execCmdAsync(openPkg, true, result -> Timber.d(result.toString()));
            Log.e("Restart process:", pkgName);
            needRestart = false;
        } else {
            /* 存在 */
            needRestart = true;
        }

        return needRestart;
    }

    /**
     * Does nothing without a parsed firmware URL. The package is written under a fixed name in the
     * external files directory. An IllegalArgumentException from the download call is reported the
     * same way as a failed download, with its message appended to the error 2000 text.
     */
    private void downloadPackage() {
        if (firmware != null && !TextUtils.isEmpty(firmware.getUrl())) {
            //downloading
            try {
                mHttpUtils.download(firmware.getUrl(), this.getExternalFilesDir(null).getAbsolutePath(), "DHO4000Update.GEL", new HttpUtils.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        Message msg = mWatchHandler.obtainMessage();
                        msg.what = Constants.HandlerMsg.PACKAGE_DOWNLOAD_SUCCESS;
                        mWatchHandler.sendMessage(msg);
                    }

                    @Override
                    public void onDownloading(int progress) {
                        Message msg = mWatchHandler.obtainMessage();
                        msg.what = Constants.HandlerMsg.PACKAGE_DOWNLOAD_LOADING;
                        msg.arg1 = progress;
                        mWatchHandler.sendMessage(msg);
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        Message msg = mWatchHandler.obtainMessage();
                        msg.what = Constants.HandlerMsg.PACKAGE_DOWNLOAD_FAILED;
                        msg.obj = e.getMessage();
                        mWatchHandler.sendMessage(msg);
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                Message msg = mWatchHandler.obtainMessage();
                msg.what = Constants.HandlerMsg.PACKAGE_DOWNLOAD_FAILED;
                msg.obj = e.getMessage();
                mWatchHandler.sendMessage(msg);
            }

        }
    }

}
