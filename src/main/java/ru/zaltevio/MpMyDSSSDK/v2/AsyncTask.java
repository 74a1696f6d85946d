package ru.zaltevio.MpMyDSSSDK.v2;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A running service request. Cancelling it closes the stream it is reading or writing, so a
 * blocked transfer stops, and its callback is never called. A finished task can no longer be
 * cancelled.
 */
public final class AsyncTask {
    private boolean cancelled;
    private boolean finished;
    private InputStream inputStream;
    private OutputStream outputStream;

    AsyncTask() {}

    /**
     * Cancels the request unless it has already finished.
     */
    public synchronized void cancel() {
        if (finished || cancelled) return;
        cancelled = true;
        Logger.info("AsyncTask", "Task cancelled");
        closeQuietly(inputStream);
        closeQuietly(outputStream);
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    synchronized void finish() {
        finished = true;
    }

    /**
     * The stream the reply is being read from, or null when reading is over.
     */
    synchronized void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * The stream the body is being written to, or null when writing is over.
     */
    synchronized void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    private static void closeQuietly(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException e) {
            Logger.warn("AsyncTask", "Failed to close stream of cancelled task", e);
        }
    }
}
