/*
 * Runs one HTTP GET off the calling thread and reports its outcome once, through the finish
 * callback of the chosen path: Start picks the in-memory path when savePath is null and the file
 * path otherwise. Both paths open the connection through open, accept only status 200, disconnect
 * in a finally block and call their finish callback after it, so an IOException ends as succ false
 * rather than reaching the caller. copy serves both paths and reports progress whenever a progress
 * listener was given.
 */
package com.unity3d.hookplayer;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP GET on a worker thread. Without a savePath the body is handed to IResult in memory;
 * with one it is written to that file, reporting IProgress as it goes. Callbacks arrive on the
 * worker thread.
 */
public class WWW {

    /**
     * bs is the whole body on success and null otherwise, including a 200 whose read ends in an
     * IOException.
     */
    public interface IResult {
        void OnFinish(boolean succ, byte[] bs);
    }

    /**
     * max is -1 when the server sent no length, and always -1 on the in-memory path.
     */
    public interface IProgress {
        void OnProgress(long max, long current);

        void OnFinish(boolean succ);
    }

    private static final String LOG_TAG = "WWW";
    /**
     * Milliseconds; running past either timeout throws SocketTimeoutException, an IOException, so
     * the fetch ends as a failure.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Progress is reported once per read, and a read returns at most this many bytes, e.g. a
     * 200,000-byte body gives at least four OnProgress calls.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private final String url;
    private final String savePath;
    private final IProgress progress;
    private final IResult result;

    public WWW(String url, String savePath, IProgress progress, IResult result) {
        this.url = url;
        this.savePath = savePath;
        this.progress = progress;
        this.result = result;
    }

    public void Start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The path depends on savePath alone, so a non-null savePath needs a non-null
                // progress and a null one needs a non-null result.
                if (savePath == null) {
                    fetchToMemory();
                } else {
                    fetchToFile();
                }
            }
        }).start();
    }

    private HttpURLConnection open() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    private void fetchToMemory() {
        HttpURLConnection connection = null;
        byte[] body = null;
        try {
            connection = open();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                try {
                    copy(in, out, -1);
                } finally {
                    in.close();
                }
                body = out.toByteArray();
            } else {
                Log.d(LOG_TAG, "http " + code + " > " + url);
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "fetch failed > " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached after errors as well; body is non-null only after a 200 read through to the end
        // of the stream.
        result.OnFinish(body != null, body);
    }

    /**
     * Any file already at savePath is replaced.
     */
    private void fetchToFile() {
        HttpURLConnection connection = null;
        boolean succ = false;
        try {
            connection = open();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // -1 when the response carries no length.
                long total = connection.getContentLengthLong();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(savePath);
                try {
                    long current = copy(in, out, total);
                    // With a known length only a complete copy counts, e.g. 1000 of 1200 bytes
                    // gives false; with no length any normal end of stream counts.
                    succ = total < 0 || current == total;
                } finally {
                    out.close();
                    in.close();
                }
            } else {
                Log.d(LOG_TAG, "http " + code + " > " + url);
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, "download failed > " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reported after disconnect, on the worker thread.
        progress.OnFinish(succ);
    }

    /**
     * Copies the stream and returns the byte count. With a progress listener each buffer written
     * is reported against total (-1 when the server gave no length).
     */
    private long copy(InputStream in, OutputStream out, long total) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long current = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
            current += len;
            if (progress != null) {
                progress.OnProgress(total, current);
            }
        }
        return current;
    }
}
