/*
 * Gathers device logs into the /sdcard/cuslogs staging directory, packs them into a gzip tar
 * archive and moves it to a caller-given path, all through one root shell session. Separate plain
 * Java stream helpers copy a single file or a whole directory tree.
 */
package com.galbero.watchdog.utils;

import android.content.Context;

import com.blankj.utilcode.util.ShellUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LogUtils {
    private static final String TAG = LogUtils.class.getSimpleName();
    private static final String PATH = "/sdcard/cuslogs/";

    /**
     * Returns 0 when the shell batch reports result 0, -1 when the staging path is not a directory
     * after the create attempt, and -2 otherwise. The origin argument is the destination path for
     * the finished archive.
     */
    public static int saveLogs(Context context, String origin) {
        boolean ret;
        File dir = new File(PATH);
        new File(origin);
        if (!dir.exists()) {
            dir.mkdir();
        }
        if (dir.isDirectory()) {
            // The app's own filelogs and crashMyLogcat folders are taken from under the
            // app-specific external files directory.
            String outerFilePath = context.getExternalFilesDir(null).getAbsolutePath();
            List<String> cmds = new ArrayList<>();
            String copySystemLogs = "cp /data/logs/ " + PATH + " -rf\n";
            String copyFileLogs = "cp " + outerFilePath + "/filelogs " + PATH + " -rf\n";
            String copyCrashLogs = "cp " + outerFilePath + "/crashMyLogcat " + PATH + " -rf\n";
            Timber.d("filelog " + copyFileLogs);
            Timber.d("crashlog " + copyCrashLogs);
            cmds.add(copySystemLogs);
            cmds.add(copyFileLogs);
            cmds.add(copyCrashLogs);
            // Every command goes to the same shell, so this cd makes the tar and mv below run
            // relative to /sdcard.
            cmds.add("cd /sdcard\n");
            // Names the archive logs_ plus a two-digit year, month and day, as in
            // logs_YY_MM_DD.tar.gz.
            cmds.add("tar -zcvf logs_`date  '+%y_%m_%d'`.tar.gz cuslogs");
            // 目标路径加单引号，避免被 shell 解析
            cmds.add("mv *.tar.gz '" + origin.replace("'", "'\\''") + "'\n");
            // Empties the staging directory so the next call starts without the previous copies.
            cmds.add("rm " + PATH + "* -rf");
            // The two true flags ask for a root shell and captured output, but only the result
            // code is checked.
            ret = (ShellUtils.execCmd(cmds, true, true).result == 0);
        } else return -1;

        if (!ret) return -2;
        return 0;
    }

    /**
     * Copies in 1024-byte chunks. I/O errors reach the caller, and the finally block closes both
     * streams whether or not the copy finished.
     */
    public static void copyFileUsingFileStreams(File source, File dest) throws IOException {

        InputStream input = null;
        OutputStream output = null;
        try {
            input = new FileInputStream(source);
            output = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(buf)) > 0) {
                output.write(buf, 0, bytesRead);
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Recursively mirrors a tree. Because mkdir creates only the last level, the parent of newPath
     * must already exist. When sourcePath is not a listable directory, list returns null and only
     * the empty target is made.
     */
    public static void copyDir(String sourcePath, String newPath) {
        File file = new File(sourcePath);
        File newFile = new File(newPath);
        String[] filePath = file.list();
        if (!newFile.exists()) {
            newFile.mkdir();
        }
        if (filePath == null) {
            return;
        }

        for (int i = 0; i < filePath.length; i++) {
            if ((new File(sourcePath + File.separator + filePath[i])).isDirectory()) {
                copyDir(sourcePath + File.separator + filePath[i], newPath + File.separator + filePath[i]);
            } else {
                copyFile(sourcePath + File.separator + filePath[i], newPath + File.separator + filePath[i]);
            }

        }
    }

    /**
     * Unlike copyFileUsingFileStreams, this prints and swallows errors, so copyDir carries on with
     * the remaining entries after one file fails.
     */
    public static void copyFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        File file = new File(newPath);
        try {
            try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(oldFile))) {
                try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = bufferedInputStream.read(buffer)) != -1) {
                        bufferedOutputStream.write(buffer, 0, size);
                    }
                    bufferedOutputStream.flush();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
