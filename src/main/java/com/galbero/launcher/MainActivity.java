/*
 * Launcher home screen. It binds two observable flags to the layout, sets the bundled wallpaper
 * and listens for recovery and standby broadcasts and network changes. A recovery broadcast
 * toggles the restore and upgrade controls. The restore button launches an app intent. The upgrade
 * button runs an update script with a file on the first removable disk. A standby broadcast puts a
 * full-screen loading overlay on top and hands off to the handler. The handler polls a system
 * property once a second until it reads 100. Receivers and the network listener are registered in
 * onCreate and unregistered in onDestroy.
 */
package com.galbero.launcher;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.ObservableBoolean;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ShellUtils;
import com.bumptech.glide.Glide;
import com.galbero.launcher.databinding.ActivityMainBinding;
import com.galbero.util.DiskInfo;
import com.galbero.util.DiskUtil;
import com.galbero.util.EthernetUtil;
import com.galbero.util.PackageUtil;
import com.galbero.util.ToastUtils;
import com.galbero.watchdog.common.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, NetworkUtils.OnNetworkStatusChangedListener {

    private ActivityMainBinding binding;

    /**
     * Set by recoveryReceiver. Cleared after a successful restore click and on every onPause.
     */
    private final ObservableBoolean isRecoveryMode = new ObservableBoolean(false);

    /**
     * Set to true by standbyReceiver; the shown code never sets it back to false.
     */
    private final ObservableBoolean isShowPowerDownProgress = new ObservableBoolean(false);

    private final String PROP_QUICK_POWER_ON = "persist.galbero.quick_power_on";

    private final String PROP_QUICK_POWER_OFF = "persist.galbero.quick_power_off";

    /**
     * Message codes. Each one also picks which property the handler polls.
     */
    private final int MSG_QUICK_POWER_ON = 0;

    private final int MSG_QUICK_POWER_OFF = 1;

    /**
     * True from the start of the quick power-on script until its property reaches 100. It stops a
     * second standby broadcast from starting the script again.
     */
    private boolean isQuickPowerOn = false;

    private WindowManager wm;

    private WindowManager.LayoutParams wmParams;

    /**
     * The overlay added by the most recent addLoadingView call.
     */
    private View loadingView;

    // Polls the quick power on/off property every second until it reports 100
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            // Copied into a final local because the lambdas run after handleMessage returns, when
            // msg may already have been recycled.
            final int what = msg.what;
            try {
                if (what == MSG_QUICK_POWER_ON) {
                    ShellUtils.execCmdAsync("getprop " + PROP_QUICK_POWER_ON, true, result -> {
                        handleCommandResult(result, what);
                    });
                } else if (what == MSG_QUICK_POWER_OFF) {
                    ShellUtils.execCmdAsync("getprop " + PROP_QUICK_POWER_OFF, true, result -> {
                        handleCommandResult(result, what);
                    });
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        private void handleCommandResult(ShellUtils.CommandResult result, int what) {
            System.out.println(result + ", " + what);
            // An unset or unreadable property counts as 0, so polling goes on
            final int power = !TextUtils.isEmpty(result.successMsg) ? Integer.parseInt(result.successMsg) : 0;
            if (power < 100) {
                sendEmptyMessageDelayed(what, 1000);
            } else {
                if (what == MSG_QUICK_POWER_ON) {
                    isQuickPowerOn = false;
                }
                // Also drops any duplicate poll of the same kind that is still queued, so only one
                // loop per property survives.
                removeMessages(what);
            }
        }
    };

    private void initSystemWindow(Context context) {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        wmParams.packageName = context.getPackageName();
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so the window never takes key focus. Not touch-modal, so touches outside
        // its bounds go to the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.CENTER;
        // Sized to the whole screen when the activity is created; addLoadingView reuses these
        // params.
        wmParams.width = ScreenUtils.getScreenWidth();
        wmParams.height = ScreenUtils.getScreenHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());
        // Both flags must be handed to the binding before any change to them can reach the layout.
        binding.setIsRecoveryMode(isRecoveryMode);
        binding.setIsShowPowerDownProgress(isShowPowerDownProgress);
        initSystemWindow(this);
        binding.upgradeBtn.setOnClickListener(this);
        binding.restoreBtn.setOnClickListener(this);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loading)
                .into(binding.progress);
        setWallpaper();
        IntentFilter recoveryFilter = new IntentFilter();
        recoveryFilter.addAction("com.galbero.launcher.RECOVERY_MODE");
        // Only broadcasts from senders that hold the permission in Constants.Broadcast.PERMISSION
        // are delivered.
        registerReceiver(recoveryReceiver, recoveryFilter, Constants.Broadcast.PERMISSION, null);
        IntentFilter standbyFilter = new IntentFilter();
        standbyFilter.addAction("com.galbero.launcher.STANDBY_MODE");
        registerReceiver(standbyReceiver, standbyFilter, Constants.Broadcast.PERMISSION, null);
        NetworkUtils.registerNetworkStatusChangedListener(this);
    }

    private void addLoadingView() {
        // Inflated with no parent because the WindowManager attaches it with wmParams.
        loadingView = LayoutInflater.from(this).inflate(R.layout.full_loading, null);
        ImageView ivProgress = loadingView.findViewById(R.id.progress);
        Glide.with(this)
                .asGif()
                .load(R.drawable.loading)
                .into(ivProgress);
        // Each call inflates and adds a new overlay view.
        wm.addView(loadingView, wmParams);
    }

    private void setWallpaper() {
        WallpaperManager wallpaperManager;
        try {
            wallpaperManager = WallpaperManager.getInstance(this);
            if (wallpaperManager != null) {
                Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wallpaper);
                // A null crop hint uses the whole bitmap. The image is applied to both the lock
                // and the home wallpaper, with backup allowed.
                wallpaperManager.setBitmap(sourceBitmap, null, true, WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registrations in onCreate.
        unregisterReceiver(recoveryReceiver);
        unregisterReceiver(standbyReceiver);
        NetworkUtils.unregisterNetworkStatusChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.restore_btn) {
            final Intent intent = PackageUtil.INSTANCE.getLaunchAppIntent();
            // With no launch intent, nothing starts and recovery mode stays on.
            if (intent != null) {
                intent.putExtra("launch_default", 1);
                ActivityUtils.startActivity(intent);
                isRecoveryMode.set(false);
            }
        } else if (id == R.id.upgrade_btn) {
            // Only removable mounted disks are listed; the first one in the list is used.
            List<String> diskList = getDiskList();
            if (diskList.isEmpty()) {
                ToastUtils.showShort(R.string.err_msg_do_fail);
                return;
            }

            String updatePath = diskList.get(0) + File.separator + "DHO4000Update.GEL";
            ToastUtils.showLong(R.string.inf_upgrade_msg);
            // Runs the update script through su with the package path and a second argument of 1.
            // Exit code 0 shows the success toast; any other code shows the failure toast.
            ShellUtils.execCmdAsync("su -c \"/galbero/shell/do_update.sh " + updatePath + "  1\"", true,
                    commandResult -> {
                        if (commandResult.result == 0) {
                            ToastUtils.showLong(R.string.inf_upgrade_h4);
                        } else {
                            ToastUtils.showShort(R.string.err_msg_do_fail);
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Timber.d("onResume" + "n");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen hides recovery mode, so it shows again only after a new broadcast.
        isRecoveryMode.set(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Timber.d("onRestart");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Timber.d("newConfig:%s", newConfig);
    }

    private final BroadcastReceiver recoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra switches recovery mode off.
            final boolean mode = intent.getBooleanExtra("is_recovery_mode", false);
            isRecoveryMode.set(mode);
        }
    };

    private final BroadcastReceiver standbyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.e("standbyReceiver action = " + intent.getAction());
            isShowPowerDownProgress.set(true);
            boolean isForeground = AppUtils.isAppForeground();
            // Both pending polls are cancelled first, so at most one polling loop runs after this
            // broadcast.
            handler.removeMessages(MSG_QUICK_POWER_ON);
            handler.removeMessages(MSG_QUICK_POWER_OFF);
            List<String> cmds = new ArrayList<>();
            // The overlay goes up on every standby broadcast, including the early-return path
            // below.
            addLoadingView();
            // In the foreground the quick power-on script is started and its property polled. In
            // the background only the power-off property is polled, and no script runs.
            if (isForeground) {
                if (isQuickPowerOn) {
                    // Quick power-on is already running: keep polling it instead of starting it again
                    handler.sendEmptyMessageDelayed(MSG_QUICK_POWER_ON, 1000);
                    return;
                }
                isQuickPowerOn = true;
                cmds.add("su -c \"/galbero/shell/quick_boot_test.sh on\"");
                // The result is only printed. Progress is tracked by polling the property.
                ShellUtils.execCmdAsync(cmds, true, System.out::println);
                handler.sendEmptyMessageDelayed(MSG_QUICK_POWER_ON, 1000);
            } else {
                handler.sendEmptyMessageDelayed(MSG_QUICK_POWER_OFF, 1000);
            }
        }
    };

    /**
     * Keeps the order returned by getMountedDiskInfos, skipping null entries and non-removable
     * disks.
     */
    public static List<String> getDiskList() {
        List<String> result = new ArrayList<>();
        final List<DiskInfo> diskInfos = DiskUtil.INSTANCE.getMountedDiskInfos();
        for (int i = 0; i < diskInfos.size(); i++) {
            final DiskInfo diskInfo = diskInfos.get(i);
            if (diskInfo != null && diskInfo.isRemovable()) {
                result.add(diskInfo.getPath());
            }
        }
        return result;
    }

    @Override
    public void onConnected(NetworkUtils.NetworkType networkType) {
        // The Ethernet address is preferred, with a fallback to NetworkUtils' IPv4 address. If
        // both are empty, the label keeps its previous text.
        String ip = EthernetUtil.getIpAddress(this);
        if (TextUtils.isEmpty(ip)) {
            ip = NetworkUtils.getIPAddress(true);
        }
        if (!TextUtils.isEmpty(ip)) {
            binding.ip.setText(ip);
        }
    }

    @Override
    public void onDisconnected() {
    }
}
