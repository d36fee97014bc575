/*
 * Starts app-wide services when the process launches: Timber debug logging, activity lifecycle
 * callbacks, the crash handler, a file logger under the app's external files directory, and then
 * the Watchdog service. The Watchdog is started last, so logging and crash handling are already
 * set up when it runs.
 */
package com.galbero.launcher;

import android.app.Application;
import android.content.Intent;

import com.galbero.util.ActivityLifecycleAdapter;
import com.galbero.watchdog.Watchdog;
import com.galbero.watchdog.utils.CrashHandler;
import com.galbero.watchdog.utils.FileLogger;

import timber.log.Timber;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
        registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter());
        initCrashHandler();
        initFileLogger();
        startService(new Intent(this, Watchdog.class));
    }

    /**
     * Gets the shared CrashHandler, initialises it with this Application and then turns user crash
     * handling off.
     */
    private void initCrashHandler() {
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
        crashHandler.setUseUserCrash(false);
    }

    private void initFileLogger() {
        final String path = getExternalFilesDir(null).getAbsolutePath();
        FileLogger.init(path);
        // Writes one marker line, which shows where each process start begins in the log file.
        FileLogger.d("APP", "init -----------------");
    }
}
