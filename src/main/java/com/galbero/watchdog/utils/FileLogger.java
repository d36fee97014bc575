/*
 * Static logger that always sends each message to Timber. Once init has set a directory, it also
 * appends the message to a per-day file there. The synchronized d keeps lines from concurrent
 * callers whole.
 */
package com.galbero.watchdog.utils;

import com.galbero.watchdog.common.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Appends timestamped lines to a daily file under {@code path} + {@link Constants#STATION_LOGS_DIR},
 * where LogUtils.saveLogs collects them.
 */
public class FileLogger {
    private static File sLogDir;

    public static void init(String path) {
        sLogDir = new File(path + Constants.STATION_LOGS_DIR);
        sLogDir.mkdirs();
    }

    public static synchronized void d(String tag, String msg) {
        Timber.tag(tag).d(msg);
        // Before init, only the Timber line is written.
        if (sLogDir == null) {
            return;
        }
        Date now = new Date();
        // The file name and the line's timestamp come from the same Date, so a line written just
        // past midnight goes into the new day's file with a matching stamp.
        File file = new File(sLogDir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Timber.e(e, "write file log failed");
        }
    }
}
