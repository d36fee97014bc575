/*
 * Each instance owns one OkHttpClient. download enqueues an asynchronous GET, streams the body to
 * a file on an OkHttp worker thread while reporting percent progress, then reports success or
 * failure to the listener.
 */
package com.galbero.watchdog.utils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file with OkHttp off the main thread and reports through an OnDownloadListener.
 */
public class HttpUtils {
    private final OkHttpClient mClient = new OkHttpClient();

    /**
     * All three callbacks arrive on an OkHttp background thread, so a listener that touches views
     * must post to the main thread itself.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    /**
     * Writes url's body to destDir/fileName. A malformed url throws IllegalArgumentException here.
     */
    public void download(String url, String destDir, String fileName, OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (ResponseBody body = response.body()) {
                    // A non-2xx status becomes an IOException, so it reaches onDownloadFailed
                    // through the same catch as a network error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    File dir = new File(destDir);
                    dir.mkdirs();
                    File file = new File(dir, fileName);
                    // contentLength is -1 when the server sends no length, and then no progress is
                    // reported at all. Otherwise, 4096 of 16384 bytes done gives 4096*100/16384 =
                    // 25.
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buf = new byte[8192];
                    // An existing file of the same name is overwritten. If the stream fails
                    // midway, the partial file stays where it is.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                            done += len;
                            if (total > 0) {
                                listener.onDownloading((int) (done * 100 / total));
                            }
                        }
                    }
                    listener.onDownloadSuccess(file);
                } catch (IOException e) {
                    listener.onDownloadFailed(e);
                }
            }
        });
    }
}
