/*
 * Robolectric test that runs the real application start-up and checks three effects. The init line
 * appears in the file log. MainActivity starts the Watchdog service. A crash on a background
 * thread leaves its message in the crash log directory.
 */
package com.galbero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galbero.watchdog.Watchdog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Starts the app as Android does: App, the home screen, and the Watchdog that App starts. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static String readAll(File dir) throws Exception {
        StringBuilder text = new StringBuilder();
        // Joins the contents of every file in dir. listFiles returns null for a missing directory,
        // so a log that was never written fails the test with a NullPointerException.
        for (File file : dir.listFiles()) {
            text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return text.toString();
    }

    @Test
    public void appStartsLoggingCrashHandlerAndWatchdog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File files = app.getExternalFilesDir(null);
        assertTrue(readAll(new File(files, "filelogs")).contains("APP: init -----------------"));

        Robolectric.buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Watchdog.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(Watchdog.class, service).create();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        thread.start();
        // join returns only after the uncaught exception has passed through the default handler on
        // that thread, so the crash file exists before it is read.
        thread.join();
        assertTrue(readAll(new File(files, "crashMyLogcat")).contains("crash for the report"));
    }
}
