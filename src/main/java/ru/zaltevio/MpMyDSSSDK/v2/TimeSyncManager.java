package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import javax.net.ssl.HttpsURLConnection;

/**
 * Corrects a {@link TotpClock} by the time of a trusted source: the Date header of its HTTPS reply.
 * The source's URL is the system property {@value #TIME_SOURCE_PROPERTY}; it is reached through the
 * SDK's TLS provider, so it must be trusted by the SDK's root certificates. Without the setting,
 * or when the source cannot be read, the result is ERROR_CONNECTIVITY_ISSUE and the clock keeps
 * its offset.
 */
final class TimeSyncManager {

    private static final String TAG = "TimeSyncManager";

    /** Name of the setting that holds the time source's URL */
    static final String TIME_SOURCE_PROPERTY = "ru.zaltevio.MpMyDSSSDK.timeSourceUrl";

    /** A change of the offset up to this is within the Date header's one-second precision */
    private static final long TOLERANCE_MILLIS = 2000;

    interface TimeSyncListener {
        void onStarted();

        void onResult(TimeSyncResult result);
    }

    enum TimeSyncResult {
        TIME_ALREADY_CORRECT,
        TIME_CORRECTED,
        ERROR_CONNECTIVITY_ISSUE,
        /** Nothing in the SDK cancels a synchronization; the value is kept for listeners */
        CANCELLED_BY_USER
    }

    private final TotpClock clock;

    TimeSyncManager(@NonNull TotpClock clock) {
        this.clock = clock;
    }

    /**
     * Calls onStarted at once, then asks the time source on a new thread and reports there.
     */
    void start(@NonNull TimeSyncListener listener) {
        listener.onStarted();
        new Thread(() -> listener.onResult(synchronize()), TAG).start();
    }

    @NonNull
    private TimeSyncResult synchronize() {
        String source = System.getProperty(TIME_SOURCE_PROPERTY);
        if (source == null || source.isEmpty()) {
            Logger.warn(TAG, "No time source is set in " + TIME_SOURCE_PROPERTY);
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        }

        // The SSL context is made on first use, as NetworkManager makes it.
        GostNetworkProvider provider = GostNetworkProvider.getInstance();
        String roots = MyDssCore.getRootCertificateData();
        if (!provider.isSslReady() && (roots == null || !provider.initSslContext(roots))) {
            Logger.warn(TAG, "No SSL context for the time source, error code = " + provider.getErrorCode());
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        }

        HttpsURLConnection connection = provider.openConnection(source);
        if (connection == null) {
            Logger.warn(TAG, "Cannot open connection to " + source);
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        }
        long serverTime;
        long sentAt = System.currentTimeMillis();
        long receivedAt;
        try {
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(MyDssCore.timeoutMillis);
            connection.setReadTimeout(MyDssCore.timeoutMillis);
            connection.getResponseCode();
            receivedAt = System.currentTimeMillis();
            serverTime = connection.getDate();
        } catch (Exception e) {
            Logger.warn(TAG, "Failed to get time from " + source, e);
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        } finally {
            connection.disconnect();
        }
        if (serverTime == 0) {
            Logger.warn(TAG, "Time source " + source + " sent no Date header");
            return TimeSyncResult.ERROR_CONNECTIVITY_ISSUE;
        }

        // The Date header is cut to the second, so the source's time was half a second later on
        // average; it is compared with the middle of the round trip.
        long offset = serverTime + 500 - (sentAt + receivedAt) / 2;
        if (Math.abs(offset - clock.getOffset()) <= TOLERANCE_MILLIS) {
            return TimeSyncResult.TIME_ALREADY_CORRECT;
        }
        Logger.info(TAG, "Clock offset changes from " + clock.getOffset() + " to " + offset + " ms");
        clock.setOffset(offset);
        return TimeSyncResult.TIME_CORRECTED;
    }
}
