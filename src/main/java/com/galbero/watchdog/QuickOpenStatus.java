/*
 * Receives a broadcast that carries a quick-open status string and copies it into the static flag
 * in KeyEventProcess as a boolean: exactly "1" gives true, and any other non-null value gives
 * false.
 */
package com.galbero.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blankj.utilcode.util.LogUtils;
import com.galbero.watchdog.keyevent.KeyEventProcess;

public class QuickOpenStatus extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts with any other action are ignored.
        if ("com.galbero.watchdog.QuickOpenStatus".equals(action)) {
            String quickOpen = intent.getStringExtra("quickOpenStatus");
            LogUtils.e("wxz data watchdog", quickOpen);
            // A missing extra leaves the flag unchanged instead of clearing it.
            if (quickOpen != null) {
                if (quickOpen.equals("1")){
                    // 1,快速开机成功,按键要变亮
                    KeyEventProcess.setbQuickOpenStatus(true);
                } else {
                    KeyEventProcess.setbQuickOpenStatus(false);
                }
            }
        }

    }

}
