/*
 * Runs logcat at error level on a background thread and appends lines holding crash markers to a
 * fixed file, creating the file first if it is missing. Each startLogcat call starts its own
 * thread and logcat process.
 */
package com.galbero.launcher;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatHelper {

    private final static String LOG_FILE_PATH = "/data/UserData/logs/crash_logs.txt";

    /**
     * Creates the parent directories and an empty file only when the file is missing; a creation
     * failure is printed, not rethrown.
     */
    private static void checkFilePath() {
        File file = new File(LOG_FILE_PATH);

        // 检查日志文件是否存在，不存在则创建文件
        if (!file.exists()) {
            file.getParentFile().mkdirs();  // 创建父目录
            try {
                file.createNewFile();  // 创建文件
            } catch (IOException e) {
                e.printStackTrace();  // 处理文件创建异常
            }
        }
    }

    public static void startLogcat() {
        new Thread(() -> {
            try {
                checkFilePath();
                // 使用 logcat 命令，过滤出崩溃和关键错误日志
                Process logcatProcess = Runtime.getRuntime().exec("logcat *:E"); // 仅接收错误日志

                // 创建 BufferedReader 来读取系统日志输出
                BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));

                // 记录最新的日志堆栈信息
                try (FileWriter fileWriter = new FileWriter(new File(LOG_FILE_PATH), true)) { // append 模式
                    String logLine;
                    // readLine blocks while logcat waits for new entries and returns null only
                    // when its output closes.
                    while ((logLine = reader.readLine()) != null) {
                        // 仅记录包含崩溃信息的行
                        if (logLine.contains("FATAL EXCEPTION") || logLine.contains("SIGSEGV") ||
                                logLine.contains("DEBUG") || logLine.contains("AndroidRuntime:")) {
                            fileWriter.append(logLine).append("\n");
                            // Flushing after each matching line hands it to the file at once
                            // rather than leaving it buffered in the writer.
                            fileWriter.flush();
                        }
                    }
                } finally {
                    // logcat does not end by itself: stop it, which also closes its output
                    logcatProcess.destroy();
                }

            } catch (IOException e) {
                // Covers failure to start logcat or to open or write the file; the thread then
                // ends without retrying.
                Log.e("LogcatHelper", "Error starting logcat", e);
            }
        }).start();
    }
}
