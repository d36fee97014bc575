/*
 * Process-wide uncaught-exception handler kept as a singleton. init installs it as the default
 * handler. On each crash it first appends the stack trace to a timestamped file. It then either
 * ends the process or forwards the exception to the handler installed before it, as chosen by
 * setUseUserCrash.
 */
package com.galbero.watchdog.utils;

import android.content.Context;
import android.os.Process;

import com.galbero.watchdog.common.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Writes the stack trace of an uncaught exception to a file under
 * {@code <external files dir>} + {@link Constants#STATION_CRASH_LOGS_DIR}, where LogUtils.saveLogs
 * collects it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private boolean mUseUserCrash = true;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Installs this handler and remembers the one that was there before it.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Guards against a second init. Without this check, that call would store this handler as
        // its own predecessor, and forwarding would recurse.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * false hands the exception on to the handler that was there before, true ends the process
     * here.
     */
    public void setUseUserCrash(boolean useUserCrash) {
        mUseUserCrash = useUserCrash;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is written first because both branches may end the process.
        saveCrashLog(thread, ex);
        if (!mUseUserCrash) {
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            }
        } else {
            Process.killProcess(Process.myPid());
            // Reached only if killProcess returns.
            System.exit(1);
        }
    }

    private void saveCrashLog(Thread thread, Throwable ex) {
        File dir = new File(mContext.getExternalFilesDir(null).getAbsolutePath() + Constants.STATION_CRASH_LOGS_DIR);
        dir.mkdirs();
        // Files are named to the second, so two crashes within one second share a file, which the
        // append flag allows. For example, a crash at 14:05:09 gives a name ending in
        // _14-05-09.log.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".log"), true))) {
            writer.println(time + " thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            Timber.e(e, "save crash log failed");
        }
    }
}
