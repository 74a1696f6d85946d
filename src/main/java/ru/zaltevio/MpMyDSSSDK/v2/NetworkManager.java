/*
 * Turns SDK operations into HMAC-signed HTTPS calls to a DSS service and reports each outcome to a
 * typed callback. Most request methods follow the same order: check the SSL prerequisites, build a
 * JSON body through RequestBodies, sign it into an Authorization header, open a configured
 * connection, and hand it to executeRequest. executeRequest runs the exchange on a new thread and
 * always passes one NetworkResponse to a listener. The listener then parses JSON into models,
 * reports bare success, or moves a downloaded file into place. The only shared state is the lazily
 * created singleton and the static timeout, which is read each time a connection is opened.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.MpMyDSSSDK.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSAPIVersionsCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSAnyCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeviceNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentDataReceiver;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsHistoryCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsInfoCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPDFNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPfxNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSPolicySignServerNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignResultNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * Single entry point for every server call. The finishWithError, finishWithSuccess,
 * finishWithResult, notifyTaskCreated and notifyAboutChange calls used throughout are inherited
 * from CallbackInvoker, so every answer to a caller goes through that base class.
 */
final class NetworkManager extends CallbackInvoker {
    /**
     * Applied as both the connect and the read timeout when a connection is opened. It is static
     * and not final, so a change affects only connections opened after it, not those already
     * configured.
     */
    static int timeoutMillis = 15000;
    /**
     * Receives the result of one executeRequest run on the worker thread. onResponse is called
     * exactly once per run, whether the run succeeded, failed or was cancelled, so each
     * implementation must check the task state itself.
     */
    private interface NetworkListener {
        void onResponse(@NonNull NetworkResponse response,
                        @NonNull AsyncTask task);

        /**
         * Called for each chunk written during a file download with the running byte count and the
         * server's Content-Length, which may be -1 when the server does not send one. The default
         * only logs; downloadFile overrides it to forward progress to the caller.
         */
        default void onProgress(int read, int total) {
            Logger.verbose("NetworkManager",
                    "Loading data: " + read + "/" + total + " bytes");
        }
    }
    /**
     * Lazily created by getInstance and cleared by destroy; this is the only instance field the
     * class keeps.
     */
    private static NetworkManager instance;

    @NonNull
    static NetworkManager getInstance() {
        // Creates the instance on first use and after destroy, so callers always get a non-null
        // manager.
        if (instance == null) instance = new NetworkManager();
        return instance;
    }

    /**
     * Drops the singleton reference. Requests already running keep using the old instance, because
     * their listeners capture it.
     */
    static void destroy() { instance = null; }

    // ================ AUXILIARY METHODS =================

    private boolean checkPrerequisites(@Nullable DSSAnyCallback callback) {
        // Read before the context check, but only used once a context is known to exist. Both
        // failures stop the request before any header or connection is built.
        String rootCert = MyDssCore.getRootCertificateData();

        Context context = MyDssCore.getContext();
        if (context == null) {
            Logger.error("NetworkManager", "App context is lost");
            // Error code 3 is reported when the app context is gone; callers see it through
            // finishWithError and the method returns false so the request method exits.
            finishWithError(callback, new DSSNetworkError(3));
            return false;
        }
        if (rootCert == null) {
            Logger.error("NetworkManager", "Root certificates are not available");
            finishWithError(callback, new DSSNetworkError(101,
                    context.getString(R.string.dsssdk_internal_error_no_root_certificate_found)));
            return false;
        } else {
            // The GOST SSL context is built lazily from the root certificate on the first request
            // that finds it missing. Later calls skip this branch while isSslReady stays true.
            if (!GostNetworkProvider.getInstance().isSslReady()) {
                Logger.warn("NetworkManager", "SSL-context is not available yet, trying to init a new one");
                if (GostNetworkProvider.getInstance().initSslContext(rootCert)) {
                    Logger.info("NetworkManager", "Successfully initialized SSL-context");
                } else {
                    Logger.error("NetworkManager", "Failed to init SSL-context, error code = " +
                            GostNetworkProvider.getInstance().getErrorCode());
                    // On failure the provider's own error message is passed with code 101, so the
                    // caller sees the reason reported by the SSL layer rather than a generic text.
                    finishWithError(callback, new DSSNetworkError(101,
                            GostNetworkProvider.getInstance().getErrorMessage()));
                    return false;
                }
            } else {
                Logger.info("NetworkManager", "SSL-context is ready");
            }
            return true;
        }
    }

    /**
     * Shared gate for listeners that parse the body themselves. It returns false with no callback
     * at all when the task was cancelled, so a cancelled caller is never answered; otherwise it
     * marks the task finished before any error is reported.
     */
    private boolean checkResponse(@NonNull NetworkResponse response,
                                  @NonNull AsyncTask task,
                                  @Nullable DSSAnyCallback callback) {
        if (task.isCancelled()) {
            Logger.warn("NetworkManager", "Task has been cancelled, will not process response");
            return false;
        }

        // finish is called before either outcome is reported, so the task is already done when the
        // callback runs for both an error and a success.
        task.finish();
        if (response.error != null) {
            finishWithError(callback, response.error);
            return false;
        }
        return true;
    }

    /**
     * Listener body for requests whose answer is one model object. The given empty model is filled
     * from the JSON body and passed back as the result; an import failure is reported as error 12,
     * the same code the list parsers use.
     */
    private void handleParsedResponse(@NonNull NetworkResponse response,
                                      @NonNull AsyncTask task,
                                      @NonNull ApiModel modelContainer,
                                      @Nullable DSSAnyCallback callback) {
        if (task.isCancelled()) {
            Logger.warn("NetworkManager", "Task has been cancelled, will not process response");
            return;
        }

        task.finish();
        if (response.error != null) {
            finishWithError(callback, response.error);
            return;
        }

        // importFromAPI returns the model itself, so the imported flag is read from the same
        // object that is then passed to finishWithResult.
        if (!modelContainer.importFromAPI(response.body).imported) {
            finishWithError(callback, new DSSNetworkError(12));
        } else {
            finishWithResult(callback, modelContainer);
        }
    }

    /**
     * Listener body for requests whose success carries no data. Several methods pass an anonymous
     * DSSNetworkCallback here to adapt a differently typed caller callback, or to parse
     * response.body themselves inside success().
     */
    private void handleEmptyResponse(@NonNull NetworkResponse response,
                                      @NonNull AsyncTask task,
                                      @Nullable DSSNetworkCallback callback) {
        if (task.isCancelled()) {
            Logger.warn("NetworkManager", "Task has been cancelled, will not process response");
            return;
        }

        task.finish();
        if (response.error != null) {
            finishWithError(callback, response.error);
        } else {
            finishWithSuccess(callback);
        }
    }

    /**
     * Convenience form that leaves the nonce null, so buildAuthHeaderWithNonce generates a fresh
     * random one for each request.
     */
    private String buildAuthHeader(DSSUser user,
                                   DSSUser.KeyImportResult keyInitResult,
                                   @Nullable String body,
                                   @NonNull ApiMethod apiMethod,
                                   @Nullable DSSAnyCallback callback) {
        return buildAuthHeaderWithNonce(user, keyInitResult, body, apiMethod, null, callback);
    }

    /**
     * Builds the "myDSS kid:hmac:nonce" Authorization value. It concatenates the hex of the kid,
     * the optional device fingerprint, the body, the nonce and a time-slot number, turns the hex
     * back into bytes and computes an HMAC over them with the key the ApiMethod asks for. Every
     * failure is reported to the callback here and signalled by returning null, so each caller
     * only checks for null and returns. user may be null only when keyInitResult is given, as
     * registerDevice does.
     */
    private String buildAuthHeaderWithNonce(DSSUser user,
                                   DSSUser.KeyImportResult keyInitResult,
                                   @Nullable String body,
                                   @NonNull ApiMethod apiMethod,
                                   @Nullable byte[] nonce,
                                   @Nullable DSSAnyCallback callback) {

        Logger.debug("NetworkManager", "Calculating HMAC");

        // Выбор ключа
        long keyPointer = 0;
        boolean keyReady = true;
        // The key is chosen by apiMethod.keyType. A key type other than the three handled here
        // leaves keyReady true and keyPointer 0, and the value is passed to generateHMAC as is.
        if (apiMethod.keyType == KeyType.KEY_AUTH) {
            keyReady = HandleHelper.isValidHandle(user.getHandleAuth());
            keyPointer = HandleHelper.getPointer(user.authHandle);
        } else if (apiMethod.keyType == KeyType.KEY_CONF) {
            keyReady = user.isReadyToSign();
            keyPointer = HandleHelper.getPointer(user.confHandle);
        } else if (apiMethod.keyType == KeyType.KEY_INIT) {
            // Used during device registration, before any DSSUser exists; a zero handle means the
            // imported initial key is not usable.
            keyPointer = keyInitResult.handle;
            keyReady = keyInitResult.handle != 0;
        }

        if (!keyReady) {
            Logger.error("NetworkManager", "Required key for calculating HMAC is not available");
            // Error code 5 is returned before a nonce is generated, so a missing key costs no
            // native call.
            finishWithError(callback, new DSSNetworkError(5));
            return null;
        }

        // Генерация нонса
        if (nonce == null) {
            // A fresh 32-byte nonce is drawn only when the caller did not supply one.
            // archiveCertificate and exportPfx pass their own nonce so that the same value is also
            // used elsewhere in their request.
            nonce = new byte[32];
            int nonceResultCode = DSSNativeLibraryWrapper.genNonce(nonce);
            if (nonceResultCode != 0) {
                Logger.error("NetworkManager", "Failed to acquire nonce");
                finishWithError(callback, new DSSNetworkError(107));
                return null;
            }
        }

        // Сборка данных для HMAC
        StringBuilder dataBuilder = new StringBuilder();
        // kid
        String kid = Base64Decoder.toHex((user == null ? keyInitResult.kid : user.myDssKeyId)
                .getBytes(StandardCharsets.UTF_8));
        Logger.verbose("NetworkManager", "kid hex = " + kid);
        // Without a user the kid comes from the key import result. The same choice is repeated
        // when the header string is formatted, so the kid that is signed and the kid that is sent
        // always match.
        dataBuilder.append(kid);

        // fingerprint
        if (user != null && user.fingerprintSet) {
            // The fingerprint is signed only for users created with fingerprintSet. If no
            // encrypted copy is stored, the current device fingerprint is used instead; a stored
            // copy that fails to decrypt aborts with error 34.
            byte[] fingerprintData;
            if (user.encryptedFingerprint == null) {
                String deviceFingerprint = MyDssCore.getInstance().getDeviceFingerprint();
                fingerprintData = deviceFingerprint.getBytes(StandardCharsets.UTF_8);

            } else {
                fingerprintData = CryptoStoreManager.decrypt(user.encryptedFingerprint,
                        user.rawFingerprintLength);
                if (fingerprintData == null) {
                    Logger.error("NetworkManager", "Failed to decode device fingerprint");
                    finishWithError(callback, new DSSNetworkError(34));
                    return null;
                }
            }
            String fpHex = Base64Decoder.toHex(fingerprintData);
            Logger.verbose("NetworkManager", "Device fingerprint hex = " + fpHex);
            dataBuilder.append(fpHex);
        }

        // body
        if (body != null && !body.equals("{}")) {
            // An empty JSON object "{}" is treated like no body at all, so its bytes are left out
            // of the signed data. Any other body is signed exactly as sent in UTF-8.
            String bodyHex = Base64Decoder.toHex(body.getBytes(StandardCharsets.UTF_8));
            Logger.verbose("NetworkManager", "Body hex = " + bodyHex);
            dataBuilder.append(bodyHex);
        }

        // nonce
        String nonceHex = Base64Decoder.toHex(nonce);
        Logger.verbose("NetworkManager", "Nonce hex = " + nonceHex);
        dataBuilder.append(nonceHex);

        // current time
        long currentTime = MyDssCore.getCurrentTime();
        // The time is reduced to a slot number, so the header stays valid for the whole slot. For
        // example, a getCurrentTime of 1,000,000 with no user gives 1,000,000 / 1000 / 180 = 5,
        // which is signed as the text "5", hex "35". With a user, codeExpirationInterval replaces
        // 180.
        long timeInterval = currentTime / 1000
                / ((user == null) ? 180 : user.codeExpirationInterval);
        Logger.verbose("NetworkManager", "Calculated time interval: " + timeInterval);
        String timeHex = Base64Decoder.toHex(("" + timeInterval).getBytes(StandardCharsets.UTF_8));
        Logger.verbose("NetworkManager", "Time hex = " + timeHex);
        dataBuilder.append(timeHex);

        // Each part was hex-encoded and then decoded back, so the HMAC input is simply the raw
        // bytes of all parts joined in the order kid, fingerprint, body, nonce, time slot.
        String dataForHmacHex = dataBuilder.toString();
        Logger.verbose("NetworkManager", "Request hex = " + dataForHmacHex);

        byte[] hmac = new byte[32];
        Arrays.fill(hmac, (byte) 0);
        // The 32-byte output buffer is zero-filled before the native call, and any non-zero result
        // code is reported as error 107, the same code used for a failed nonce.
        int hmacResultCode = DSSUser.generateHMAC(
                keyPointer,
                Base64Decoder.hexToBytes(dataForHmacHex),
                hmac);

        if (hmacResultCode != 0) {
            Logger.error("NetworkManager", "HMAC is null, error code = " + hmacResultCode);
            finishWithError(callback, new DSSNetworkError(107));
            return null;
        }

        // The kid is sent as plain text, while the HMAC and the nonce are sent as Base64. The
        // server needs the nonce to rebuild the same signed data.
        return String.format("myDSS %1$s:%2$s:%3$s",
                (user == null ? keyInitResult.kid : user.myDssKeyId),
                Base64Decoder.encodeBase64(hmac),
                Base64Decoder.encodeBase64(nonce));
    }

    /**
     * Passes no extra headers and an empty varargs array, so the ApiMethod path format is appended
     * unformatted.
     */
    private HttpsURLConnection openConnection(String urlPrefix,
                                              ApiMethod apiMethod,
                                              String authHeader) {
        return openConnectionWithParams(urlPrefix, apiMethod, authHeader, null);
    }

    /**
     * Builds the URL as prefix, optional "v<version>/" segment and path, then sets the fixed
     * headers, timeouts, method, Content-Type, Authorization and any extra headers. It returns
     * null on bad input, when the provider cannot open a connection, or when the HTTP method is
     * rejected. No network traffic happens here; executeRequest connects later and reports a null
     * connection as error 101.
     */
    private HttpsURLConnection openConnectionWithParams(String urlPrefix,
                                              ApiMethod apiMethod,
                                              String authHeader,
                                              HashMap<String, String> headers,
                                              Object... params) {
        if (urlPrefix == null || apiMethod == null) {
            Logger.error("NetworkManager", "Invalid params for creating a connection");
            return null;
        }

        String strUrl = urlPrefix;
        if (!strUrl.endsWith("/")) strUrl += '/';
        strUrl += ((apiMethod.version == null) ? "" : ('v' + apiMethod.version + '/'));
        // String.format is used only when arguments are given. Callers that build query strings,
        // such as getOperations, pass the whole "?type=…" text as a single argument that fills the
        // path's placeholder.
        strUrl += (params == null || params.length == 0 ?
                apiMethod.pathFormat : String.format(apiMethod.pathFormat, params));

        Logger.warn("NetworkManager", apiMethod.httpMethod + " at " + strUrl + "; auth = " + authHeader);

        // The connection comes from GostNetworkProvider, which holds the SSL context
        // checkPrerequisites prepared. On null, the provider's error code is what executeRequest
        // later reads to choose its error message.
        HttpsURLConnection connection = GostNetworkProvider.getInstance().openConnection(strUrl);
        if (connection == null) {
            Logger.error("NetworkManager", "Failed to get connection from TLSGostNetworkProvider");
            return null;
        }

        try {
            // Заголовки к запросу
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setRequestProperty("Connection", "close");

            // Настройки соединения
            Logger.verbose("NetworkManager", "Allowed timeout: " + timeoutMillis);
            // Read from the static field at this point, so a changed timeout affects only
            // connections opened after the change.
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            
            // HTTP метод
            connection.setRequestMethod(apiMethod.httpMethod);

            // Content-Type
            String contentType = apiMethod.contentType;
            if (contentType != null)
                connection.setRequestProperty("Content-Type", contentType);

            // Заголовок authorization
            if (authHeader != null)
                connection.setRequestProperty("Authorization", authHeader);

            // The extra headers are set after Authorization and the fixed headers, so an entry
            // with the same name replaces the earlier value. uploadDocument uses this to send its
            // metadata.
            if (headers != null) {
                for (String headerName : headers.keySet()) {
                    connection.setRequestProperty(headerName, headers.get(headerName));
                }
            }

            return connection;
        } catch (ProtocolException e) {
            Logger.error("NetworkManager", "Failed to config connection", e);
            return null;
        }
    }

    /**
     * Runs one request on a new thread and always ends by calling the listener's onResponse from a
     * finally block with the filled NetworkResponse. The body type decides what is sent: a String
     * is written as UTF-8, a byte[] is written raw, null sends nothing, and a File sends nothing
     * but marks a resumable download that appends to a partial file. HTTP and I/O failures are
     * turned into DSSNetworkError codes in response.error instead of being thrown.
     */
    private void executeRequest(@Nullable DSSAnyCallback callback,
                                @Nullable HttpsURLConnection connection,
                                @Nullable Object body,
                                @NonNull NetworkListener networkListener) {

        // The task is created and given to the caller before the thread starts, so the caller can
        // cancel it even before the connection is opened. The thread checks isCancelled at two
        // points and the listeners check it again.
        AsyncTask task = new AsyncTask();
        notifyTaskCreated(callback, task);

        // Создание и запуск потока для взаимодействия с сервером
        new Thread(() -> {
            // Every early return and every exception inside the try still reaches the finally
            // block, so the listener sees this same response object with whatever fields were set
            // up to that point.
            NetworkResponse response = new NetworkResponse();

            Logger.verbose("NetworkManager", "Started a network connection thread");
            try {
                // Проверить подключение
                if (connection == null) {
                    Logger.error("NetworkManager", "Connection is null, quitting");

                    // A null connection is reported as error 101. When the SSL provider recorded
                    // an error code, its message is appended so the caller sees why opening the
                    // connection failed.
                    if (GostNetworkProvider.getInstance().getErrorCode() == 0) {
                        response.error = new DSSNetworkError(101);
                    } else {
                        String message = new DSSNetworkError(101).getMessage() + ":\n" +
                                GostNetworkProvider.getInstance().getErrorMessage();
                        response.error = new DSSNetworkError(101, message);
                    }

                } else {

                    // Проверка доступности сети
                    if (isNetworkUnavailable()) {
                        // No connection attempt is made when the device reports no active network.
                        // Because isNetworkUnavailable returns false when it cannot check, an
                        // unknown state still goes on to connect.
                        response.error = new DSSNetworkError(1);
                    } else {

                        // Открываем соединение; the body stream is only available when output is
                        // enabled before connecting
                        if (body != null && !(body instanceof File)) connection.setDoOutput(true);
                        // If the task is cancelled after connect, neither the body nor the
                        // response is touched, and the listener receives a response with no code,
                        // no body and no error.
                        connection.connect();

                        // Если задание отменено, выходим
                        if (task.isCancelled()) {
                            Logger.warn("NetworkManager", "Task was cancelled, " +
                                    "output stream will not be opened");
                        } else {

                            // при наличии тела -- отправка данных
                            if (body != null && !(body instanceof File)) {
                                // The stream is registered on the task while the body is written
                                // and cleared before the stream is closed.
                                DataOutputStream outputStream =
                                        new DataOutputStream(connection.getOutputStream());
                                task.setOutputStream(outputStream);
                                // A body that is neither a String nor a byte[] (and not a File)
                                // still enables output and opens the stream, but writes nothing.
                                if (body instanceof String) {
                                    Logger.info("NetworkManager", "Sending body: " +
                                            ((String) body).length() + " chars");
                                    BufferedWriter writer = new BufferedWriter(
                                            new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                                    writer.write((String) body);
                                    writer.close(); // Закрывает и outputStream
                                } else if (body instanceof byte[]) {
                                    byte[] content = (byte[]) body;
                                    Logger.info("NetworkManager", "Sending content: " +
                                            content.length + " bytes");
                                    outputStream.write(content);
                                }
                                outputStream.flush();
                                task.setOutputStream(null);
                                outputStream.close();
                            }

                            // получение результата соединения
                            int responseCode = connection.getResponseCode();
                            String responseMessage = connection.getResponseMessage();
                            String responseContentType = connection.getHeaderField("Content-Type");
                            Logger.warn("NetworkManager", "Connection result: " + responseCode +
                                    " " + responseMessage);
                            Logger.info("NetworkManager", "Cipher suite: " + connection.getCipherSuite());
                            Logger.info("NetworkManager", "Response content type: " +
                                    responseContentType);

                            // The status code and message are stored even for error statuses, so
                            // listeners and the 400/401 mapping below can read them.
                            response.responseCode = responseCode;
                            response.responseMessage = responseMessage;

                            response.headers = new HashMap<>();
                            // Every response header is copied into a plain map so that listeners
                            // can read values such as api-supported-versions or
                            // CPDSS-TotalPageCount after the connection has been disconnected.
                            Set<String> headers = connection.getHeaderFields().keySet();
                            for (String header : headers) {
                                response.headers.put(header, connection.getHeaderField(header));
                            }

                            // чтение данных с сервера
                            if (task.isCancelled()) {
                                Logger.warn("NetworkManager", "Task was cancelled, " +
                                        "input stream will not be opened");
                            } else {
                                // 2xx and the redirect codes 301, 302, 303, 307 and 308 count as
                                // success and are read from the input stream. Any other code, such
                                // as 400 or 500, is read from the error stream and later turned
                                // into response.error.
                                boolean success =
                                        (responseCode >= 200 && responseCode < 300)
                                                || (responseCode == 301 || responseCode == 302
                                                || responseCode == 303 || responseCode == 307
                                                || responseCode == 308);
                                InputStream inputStream;
                                if (!success) {
                                    Logger.info("NetworkManager", "Reading response from error stream");
                                    inputStream = connection.getErrorStream();
                                } else {
                                    Logger.info("NetworkManager", "Reading response from input stream");
                                    try {
                                        // The error is stored and the thread returns; the finally
                                        // block still disconnects and calls the listener, which
                                        // then sees error 105.
                                        inputStream = connection.getInputStream();
                                    } catch (IOException e) {
                                        Logger.error("NetworkManager", "Failed to get input stream", e);
                                        response.error = new DSSNetworkError(105);
                                        return;
                                    }
                                }

                                // getErrorStream can return null when the server sent no body, for
                                // example a bare error status. That case is reported as error 105
                                // rather than being read.
                                if (inputStream == null) {
                                    Logger.error("NetworkManager", (success ? "Input" : "Error") +
                                            " stream is null");
                                    response.error = new DSSNetworkError(105);
                                    return;
                                }

                                task.setInputStream(inputStream);
                                // Only an exact Content-Type of "application/octet-stream" on a
                                // successful response is saved to a file. Any other type,
                                // including one with a charset suffix, is read into response.body
                                // as text.
                                final boolean fileDownloading = "application/octet-stream".equals(responseContentType);
                                Context context = MyDssCore.getContext();
                                if (context == null) {
                                    response.error = new DSSNetworkError(3);
                                    return;
                                }

                                // The file is written into the downloadedDocsDir folder of the app
                                // cache. A fresh download gets a random UUID name; a resumed
                                // download appends to the partial file found by
                                // resolveDownloadFile. downloadFile later renames the result to
                                // its final name.
                                if (fileDownloading && success) {
                                    // Получение файла
                                    // Частично загруженный файл удаляется при ошибке, кроме обрыва соединения
                                    boolean discardPartialFile = true;
                                    File targetFile = null;
                                    FileOutputStream fileOutputStream = null;
                                    try {
                                        File documentsDir = new File(context.getCacheDir(),
                                                MyDssCore.downloadedDocsDir);
                                        // mkdir creates only the last folder of the path, which is
                                        // enough here because the cache directory already exists.
                                        if (!documentsDir.exists() && !documentsDir.mkdir()) {
                                            Logger.error("NetworkManager",
                                                    "Cannot write to designated area");
                                            response.error = new DSSNetworkError(108);
                                            return;
                                        }

                                        String docFileName;
                                        boolean appending = false;
                                        // A File body means the caller allows resuming, so the
                                        // data is appended to the existing partial file named by
                                        // resolveDownloadFile instead of starting a new one.
                                        if (body instanceof File) {
                                            docFileName = resolveDownloadFile((File) body).getName();
                                            appending = true;
                                        } else {
                                            docFileName = UUID.randomUUID().toString()
                                                    + MyDssCore.docFileExtension;
                                        }

                                        targetFile = new File(documentsDir, docFileName);

                                        Logger.warn("NetworkManager",
                                                "File to save data in: " + targetFile.getAbsolutePath());

                                        // If the partial file has gone missing, it is created
                                        // empty and appending is switched off, so the download
                                        // restarts from byte 0 of the file even though the request
                                        // asked for an offset.
                                        if (!targetFile.exists()) {
                                            boolean createResult = targetFile.createNewFile();
                                            if (!createResult) {
                                                Logger.error("NetworkManager",
                                                        "Cannot write to designated file");
                                                response.error = new DSSNetworkError(108);
                                                return;
                                            }
                                            appending = false;
                                        }

                                        fileOutputStream = new FileOutputStream(targetFile, appending);

                                        // The data is copied in 4096-byte chunks until read
                                        // returns -1. totalLength counts only the bytes of this
                                        // session, so for a resumed download the reported progress
                                        // starts from 0 and not from the existing file size.
                                        byte[] temp = new byte[4096];
                                        int byteLength;
                                        int totalLength = 0;
                                        int progressTotal = connection.getContentLength();
                                        while ((byteLength = inputStream.read(temp)) != -1) {
                                            Logger.verbose("NetworkManager", "Adding " + byteLength +
                                                    " bytes to file");
                                            totalLength += byteLength;
                                            // Progress is reported before each chunk is written,
                                            // so the caller can see a count one chunk ahead of the
                                            // file contents.
                                            networkListener.onProgress(totalLength, progressTotal);
                                            fileOutputStream.write(temp, 0, byteLength);
                                        }
                                        // The file is published in the response and marked to keep
                                        // only after the whole stream was read.
                                        response.file = targetFile;
                                        discardPartialFile = false;
                                    } catch (SocketException e) {
                                        discardPartialFile = false;
                                        Logger.error("NetworkManager", "Got exception while download file "
                                                + e.getMessage(), e);
                                        response.error = new DSSNetworkError(2);
                                    } catch (SocketTimeoutException e) {
                                        discardPartialFile = false;
                                        Logger.error("NetworkManager", "Reached connection timeout while download file " +
                                                e.getMessage(), e);
                                        response.error = new DSSNetworkError(102);
                                    } catch (Exception e) {
                                        // Any other failure while writing, including a failed
                                        // createNewFile, is reported as error 108, the same code
                                        // used when the folder or file cannot be created.
                                        Logger.error("NetworkManager", "Caught exception reading output from file: ", e);
                                        response.error = new DSSNetworkError(108);
                                    } finally {
                                        // Deletion applies only to resumed downloads (a File body)
                                        // that ended by a non-socket failure. A fresh UUID-named
                                        // file is never deleted here, and nothing happens if the
                                        // output stream was never opened.
                                        if (fileOutputStream != null) {
                                            try {
                                                fileOutputStream.close();
                                                if (body instanceof File) {
                                                    if (!discardPartialFile) {
                                                        if (response.error != null) {
                                                            Logger.warn("NetworkManager", "Downloading file " +
                                                                    targetFile.getName() + " was been interrupted");
                                                        }
                                                    } else {
                                                        try {
                                                            boolean deleteResult = targetFile.delete();
                                                            if (!deleteResult)
                                                                Logger.warn("NetworkManager", "Failed to delete temp file");
                                                        } catch (SecurityException e) {
                                                            Logger.error("NetworkManager", "Failed to delete temp file", e);
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Logger.warn("NetworkManager", "Failed to close file", e);
                                            }
                                        }
                                    }
                                } else {
                                    // A resumable request that got a non-file answer, such as a
                                    // JSON error or a non-octet-stream body, deletes the partial
                                    // file, so the next attempt starts from zero.
                                    if (body instanceof File) {
                                        File partialFile = resolveDownloadFile((File) body);

                                        try {
                                            boolean deleteResult = partialFile.delete();
                                            if (!deleteResult)
                                                Logger.warn("NetworkManager", "Failed to delete downloading file");
                                        } catch (SecurityException e) {
                                            Logger.error("NetworkManager", "Failed to delete downloading file", e);
                                        }
                                    }

                                    // The "\A" delimiter makes the Scanner return the whole stream
                                    // as one token; an empty stream gives "" instead of throwing.
                                    Scanner scanner = new Scanner(inputStream)
                                            .useDelimiter("\\A");
                                    response.body = scanner.hasNext() ? scanner.next() : "";

                                    Logger.verbose("NetworkManager", " -- Response:");
                                    // Only bodies shorter than 2048 characters are logged in full.
                                    if (response.body.length() < 2048) {
                                        Logger.verbose("NetworkManager", response.body);
                                    } else {
                                        Logger.verbose("NetworkManager", "Response too long");
                                    }
                                }

                                // The task's input stream is cleared before the stream is closed.
                                // On this path, each stream opened by the thread has been closed
                                // by the time the listener runs.
                                task.setInputStream(null);
                                inputStream.close();

                                // Обработка кодов ошибок HTTP
                                if (!success) {
                                    // Status codes are mapped after the body was read, so a 400 or
                                    // 401 error carries the code, message and server body. A 404
                                    // maps to error 4, and every other failing status maps to
                                    // error 3.
                                    if (responseCode == 400 || responseCode == 401) {
                                        response.error = new DSSNetworkError(12,
                                                responseCode, response.responseMessage, response.body);
                                    } else if (responseCode == 404)
                                        response.error = new DSSNetworkError(4);
                                        // Для всех прочих ошибок
                                    else response.error = new DSSNetworkError(3);
                                }
                            }
                        }

                    }

                }
            } catch (SSLHandshakeException e) {
                // The catch order matters: SSLHandshakeException is a subclass of SSLException, so
                // it must come first to get its own code 103 rather than the general SSL code 104.
                Logger.error("NetworkManager", "Failed SSL handshake " + e.getMessage(), e);
                response.error = new DSSNetworkError(103);
            } catch (SocketTimeoutException e) {
                Logger.error("NetworkManager", "Reached connection timeout " + e.getMessage(), e);
                response.error = new DSSNetworkError(102);
            } catch (FileNotFoundException e) {
                Logger.error("NetworkManager", "File not found " + e.getMessage(), e);
                response.error = new DSSNetworkError(4);
            } catch (SSLException e) {
                Logger.error("NetworkManager", "Got SSL exception: " + e.getMessage(), e);
                response.error = new DSSNetworkError(104);
            } catch (ConnectException e) {
                // ConnectException is a subclass of SocketException and is listed before it; both
                // currently map to error 2.
                Logger.error("NetworkManager", "Got ConnectException " + e.getMessage(), e);
                response.error = new DSSNetworkError(2);
            } catch (SocketException e) {
                Logger.error("NetworkManager", "Got SocketException " + e.getMessage(), e);
                response.error = new DSSNetworkError(2);
            } catch (Exception e) {
                // Anything not matched above, including JSON or runtime errors raised inside the
                // try, is reported as error 3.
                Logger.error("NetworkManager", "Caught unexpected exception: " + e.getMessage(), e);
                response.error = new DSSNetworkError(3);
            } finally {
                // The connection is disconnected before the listener runs, so listeners must rely
                // on the copied headers and body, not on the connection.
                if (connection != null)
                    connection.disconnect();
                Logger.info("NetworkManager", "Returning response " + response);
                networkListener.onResponse(response, task);
            }

        }).start();
    }

    /**
     * Returns true only when the system reports no active network or a network that is neither
     * connected nor connecting. A missing context or any exception returns false, so the request
     * is still attempted.
     */
    private boolean isNetworkUnavailable() {
        try {
            Context context = MyDssCore.getContext();
            if (context == null) {
                Logger.error("NetworkManager", "Context is null, cannot check internet connection");
                return false;
            }
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which counts as
            // unavailable.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return true;
            }
            return !networkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            Logger.error("NetworkManager", "Got exception while trying to check for internet connection");
            return false;
        }
    }

    // ===================== COMMON PARSERS =====================

    private void parseDevices(@NonNull String body,
                              @Nullable DSSDevicesNetworkCallback callback) {
        // Reads the "devices" array and imports each element separately. Elements that fail to
        // import are logged and skipped, so the result may be shorter than the server list, or
        // empty. A missing array or bad JSON fails the whole call with error 12.
        try {
            JSONObject object = new JSONObject(body);
            JSONArray array = object.getJSONArray("devices");
            List<DSSDevice> devices = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String deviceData = array.getJSONObject(i).toString();
                DSSDevice device = new DSSDevice().importFromAPI(deviceData);
                if (!device.imported) {
                    Logger.error("NetworkManager", "Failed to import device from " +
                            deviceData);
                } else devices.add(device);
            }
            // The list is copied into an array of exactly its size, so an empty server list yields
            // an empty array, never null.
            DSSDevice[] devicesResult = new DSSDevice[devices.size()];
            devices.toArray(devicesResult);
            finishWithSuccess(callback, devicesResult);
        } catch (Exception e) {
            Logger.error("NetworkManager", "Failed to read devices list", e);
            finishWithError(callback, new DSSNetworkError(12));
        }
    }

    private void parseCertificates(@NonNull String body,
                                   @Nullable DSSCertificatesNetworkCallback callback) {
        // Reads the "certificates" array with the same skip-on-failure rule as parseDevices, then
        // links each issued certificate to the request it came from before returning the array.
        try {
            JSONObject object = new JSONObject(body);
            JSONArray array = object.getJSONArray("certificates");
            List<DSSCertificate> certificates = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String certData = array.getJSONObject(i).toString();
                DSSCertificate certificate = new DSSCertificate().importFromAPI(certData);
                if (!certificate.imported) {
                    Logger.error("NetworkManager", "Failed to import certificate from " +
                            certData);
                } else certificates.add(certificate);
            }

            // Для выпущенных сертификатов проставить идентификатор связанного запроса
            for (DSSCertificate request : certificates) {
                // Only request entries (Type.Req) that carry both a requestId and a certificateId
                // can be linked to an issued certificate.
                if (request.type != DSSCertificate.Type.Req) continue;
                if (request.requestId == null || request.certificateId == null) continue;

                Logger.verbose("NetworkManager", "Request " + request.requestId +
                        " has related certificate " + request.certificateId);
                for (DSSCertificate cert : certificates) {
                    if (cert.type != DSSCertificate.Type.Crt) continue;
                    // Only Crt entries whose requestId is still null or empty are changed, so an
                    // id the server already sent is never overwritten. For example, a request
                    // {requestId "r1", certificateId "c7"} sets requestId "r1" on the Crt with
                    // certificateId "c7". The nested loop compares every request with every
                    // certificate.
                    if (cert.requestId != null && !cert.requestId.isEmpty()) continue;
                    // если крт, который еще не получил requestId
                    if (request.certificateId.equals(cert.certificateId)) {
                        cert.requestId = request.requestId;
                        Logger.verbose("NetworkManager", "For certificate " + cert.certificateId +
                                " related request id " + request.requestId + " has been successfully set");
                    }
                }
            }

            DSSCertificate[] certificateResult = new DSSCertificate[certificates.size()];
            certificates.toArray(certificateResult);
            finishWithSuccess(callback, certificateResult);

        } catch (Exception e) {
            Logger.error("NetworkManager", "Failed to read certificates list", e);
            finishWithError(callback, new DSSNetworkError(12));
        }
    }

    private void parseOperations(@NonNull String body,
                                 @Nullable DSSOperationsNetworkCallback callback) {
        // Reads the "operations" array into DSSOperation objects, logging and skipping entries
        // that fail to import; bad JSON or a missing array is reported as error 12.
        try {
            JSONObject object = new JSONObject(body);
            JSONArray array = object.getJSONArray("operations");
            List<DSSOperation> operations = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String opData = array.getJSONObject(i).toString();
                DSSOperation operation = new DSSOperation().importFromAPI(opData);
                if (!operation.imported) {
                    Logger.error("NetworkManager", "Failed to import operation from " +
                            opData);
                } else operations.add(operation);
            }

            DSSOperation[] result = new DSSOperation[operations.size()];
            operations.toArray(result);
            finishWithSuccess(callback, result);
        } catch (Exception e) {
            Logger.error("NetworkManager", "Failed to read operations list", e);
            finishWithError(callback, new DSSNetworkError(12));
        }
    }

    private void parseOperationsInfo(@NonNull String body,
                                     @Nullable DSSOperationsInfoCallback callback) {
        // Same as parseOperations, but each element of "operations" is imported as a
        // DSSOperationInfo.
        try {
            JSONObject object = new JSONObject(body);
            JSONArray array = object.getJSONArray("operations");
            List<DSSOperationInfo> infoList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String opData = array.getJSONObject(i).toString();
                DSSOperationInfo operation = new DSSOperationInfo().importFromAPI(opData);
                if (!operation.imported) {
                    Logger.error("NetworkManager", "Failed to import operation info from " +
                            opData);
                } else infoList.add(operation);
            }

            DSSOperationInfo[] result = new DSSOperationInfo[infoList.size()];
            infoList.toArray(result);
            finishWithSuccess(callback, result);
        } catch (Exception e) {
            Logger.error("NetworkManager", "Failed to read operations info", e);
            finishWithError(callback, new DSSNetworkError(12));
        }
    }

    private void parseSignResults(@NonNull String body,
                                 @Nullable DSSSignResultNetworkCallback callback) {
        // Reads the "results" array into SignResults objects, skipping entries that fail to
        // import. Used by both signOperations and confirmOperationEx.
        try {
            JSONObject object = new JSONObject(body);
            JSONArray array = object.getJSONArray("results");
            List<DSSOperationsManager.SignResults> resultsList = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                String resultData = array.getJSONObject(i).toString();
                DSSOperationsManager.SignResults result =
                        new DSSOperationsManager.SignResults().importFromAPI(resultData);
                if (!result.imported) {
                    Logger.error("NetworkManager", "Failed to import sign result from " +
                            resultData);
                } else resultsList.add(result);
            }

            DSSOperationsManager.SignResults[] result = new DSSOperationsManager.SignResults[resultsList.size()];
            resultsList.toArray(result);
            finishWithSuccess(callback, result);
        } catch (Exception e) {
            Logger.error("NetworkManager", "Failed to read sign results", e);
            finishWithError(callback, new DSSNetworkError(12));
        }
    }

    /**
     * Runs a request whose answer is a file and moves the downloaded file to resultFile. The
     * callback's runtime type decides the result: a binary-data callback gets the file, a PDF
     * callback gets the file and a page count, and any other non-null callback is only logged and
     * never answered.
     */
    private void downloadFile(@Nullable HttpsURLConnection connection,
                              @NonNull File resultFile,
                              boolean allowToContinueDownloading,
                              @Nullable DSSDocumentDataReceiver callback) {
        // resultFile is passed as the body only when resuming is allowed; executeRequest reads a
        // File body as the signal to append to the partial file.
        executeRequest(callback,
                connection,
                (allowToContinueDownloading ? resultFile : null),
                new NetworkListener() {
                    @Override
                    public void onResponse(@NonNull NetworkResponse response,
                                           @NonNull AsyncTask task) {
                        if (!checkResponse(response, task, callback)) return;

                        // A success with no file means the server answered with a non-octet-stream
                        // body, which is reported as error 12.
                        if (response.file == null) {
                            finishWithError(callback, new DSSNetworkError(12));
                            return;
                        }

                        try {
                            // An existing resultFile is deleted first because renameTo does not
                            // overwrite everywhere. If the delete or the rename fails, the caller
                            // receives the file under its temporary name instead.
                            if (resultFile.exists() && !resultFile.delete()) {
                                Logger.warn("NetworkManager", "Cannot rename downloaded file, " +
                                        "keeping temporary name");
                            } else {
                                boolean renameResult =
                                        response.file.renameTo(resultFile);
                                Logger.warn("NetworkManager", "Temporary file " + response.file.getName() +
                                        " was renamed to: " + resultFile.getName() + ": " + renameResult);
                                if (renameResult) response.file = resultFile;
                            }

                            if (callback instanceof DSSGetDocumentBinaryDataCallback) {
                                finishWithSuccess((DSSGetDocumentBinaryDataCallback) callback,
                                        response.file);
                            } else if (callback instanceof DSSPDFNetworkCallback) {
                                // The page count comes from the CPDSS-TotalPageCount header and
                                // stays 0 when the header is absent. A value that is not a number
                                // throws and is reported as error 12 by the catch below.
                                String totalPageCountHeader = response.headers.get("CPDSS-TotalPageCount");
                                int maxPages = 0;
                                if (totalPageCountHeader != null) {
                                    maxPages = Integer.parseInt(totalPageCountHeader);
                                    Logger.warn("NetworkManager", "Downloaded file contains " +
                                            maxPages + " pages");
                                }

                                finishWithSuccess((DSSPDFNetworkCallback) callback,
                                        response.file, maxPages);
                            } else if (callback != null) {
                                Logger.warn("NetworkManager", "Wrong callback for file: " +
                                        callback.getClass().getSimpleName());
                            }
                        } catch (Exception e) {
                            Logger.error("NetworkManager", "Caught exception after " +
                                    "downloading a file", e);
                            finishWithError(callback, new DSSNetworkError(12));
                        }

                    }

                    @Override
                    public void onProgress(int read, int total) {
                        // Each progress tick from the download loop is forwarded as (bytes read,
                        // Content-Length), where the total may be -1.
                        notifyAboutChange(callback, read, total);
                    }
                });
    }

    // ===================== CLIENT SERVICES METHODS =====================

    void getApiVersions(@NonNull String serviceUrl,
                        @NonNull MyDss.DSSEndpoint endpoint,
                        @Nullable DSSAPIVersionsCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        String authHeader = null;
        // Version discovery is sent without an Authorization header. The endpoint name is passed
        // as the path format argument, so one ApiMethod serves every endpoint.
        ApiMethod apiMethod = ApiMethod.API_VERSIONS;

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(serviceUrl, apiMethod, authHeader, null, endpoint.name());

        // Выполнение запроса к сервису
        executeRequest(callback,
                conn,
                null,
                (response, task) -> {
            if (!checkResponse(response, task, callback)) return;

            try {
                final String versionsKey = "api-supported-versions";
                // The supported versions come from the api-supported-versions header, not from the
                // body; a missing header is error 12.
                String supportedApiVersions = response.headers
                        .get(versionsKey);
                if (supportedApiVersions == null) {
                    finishWithError(callback, new DSSNetworkError(12));
                    return;
                }
                Logger.warn("NetworkManager", "Supported api versions by server: " +
                        supportedApiVersions);
                // The split is on the exact text ", ", so "1, 2" gives ["1", "2"], while "1,2"
                // stays one element.
                String[] versions = supportedApiVersions.split(", ");
                finishWithSuccess(callback, versions);

            } catch (Exception e) {
                Logger.error("NetworkManager", "Failed to check supported API versions", e);
                finishWithError(callback, new DSSNetworkError(12));
            }

        });

    }

    /**
     * Signed GET of the user's certificates with no body; the list is parsed and request ids are
     * linked by parseCertificates.
     */
    void getCertificates(@NonNull DSSUser user,
                         @Nullable DSSCertificatesNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATES;
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, null, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;
            parseCertificates(response.body, callback);
        });
    }

    /**
     * isClient selects the unsigned creation method. The JSON body is built before the header
     * because the HMAC covers the body, and the same string is sent unchanged so the signature
     * matches.
     */
    void createCertificate(@NonNull DSSUser user,
                           int caId,
                           @NonNull String templateId,
                           @NonNull Map<String, String> dn,
                           boolean isClient,
                           @Nullable DSSCertificateNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod;
        if (isClient) apiMethod = ApiMethod.CERTIFICATE_CREATE_UNSIGNED;
        else apiMethod = ApiMethod.CERTIFICATE_CREATE;

        // Генерация тела запроса
        String jsonBody = RequestBodies.certificateCreateBody(caId, templateId, dn);

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, jsonBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, jsonBody, (response, task) -> handleParsedResponse(
                response,
                task,
                new DSSCertificate(),
                callback));

    }

    /**
     * Either id may be null; RequestBodies decides how they are written into the body. The server
     * answer is reduced to plain success or error.
     */
    void deleteCertificate(@NonNull DSSUser user,
                           @Nullable String certificateId,
                           @Nullable String requestId,
                           @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        String requestBody = RequestBodies.certificateDeleteBody(
                certificateId, requestId
        );

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_DELETE;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) -> handleEmptyResponse(
                response,
                task,
                callback));
    }

    /**
     * Sends the PKCS#7 data with the flag false to certificateInstallBody and imports the answer
     * as one DSSCertificate.
     */
    void installCertificate(@NonNull DSSUser user,
                            @NonNull String pkcs7,
                            @Nullable DSSCertificateNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.certificateInstallBody(pkcs7, false);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_INSTALL;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) -> handleParsedResponse(
                response,
                task,
                new DSSCertificate(),
                callback));
    }

    /**
     * Signed request that sets a certificate's display name; only success or error is reported.
     */
    void setCertificateFriendlyName(@NonNull DSSUser user,
                                    @NonNull String certificateId,
                                    @NonNull String friendlyName,
                                    @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.friendlyNameBody(certificateId, friendlyName);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_FRIENDLY_NAME;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) -> handleEmptyResponse(
                response,
                task,
                callback));
    }

    /**
     * reason may be null and invalidityDate is passed unchanged to revokeBody, which decides how
     * they are encoded.
     */
    void revokeCertificate(@NonNull DSSUser user,
                           @NonNull String certificateId,
                           @Nullable DSSCertificatesManager.RevokeReason reason,
                           long invalidityDate,
                           @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.revokeBody(certificateId, reason, invalidityDate);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_REVOKE;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) -> handleEmptyResponse(
                response,
                task,
                callback));
    }

    /**
     * Both dates are passed unchanged to holdBody; the answer is reduced to success or error.
     */
    void holdCertificate(@NonNull DSSUser user,
                         @NonNull String cid,
                         long holdDate,
                         long unholdDate,
                         @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.holdBody(cid, holdDate, unholdDate);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_HOLD;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) -> handleEmptyResponse(
                response,
                task,
                callback));
    }

    /**
     * Signed request with a body naming only the certificate id; no data is returned on success.
     */
    void unholdCertificate(@NonNull DSSUser user,
                           @NonNull String cid,
                           @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.unholdBody(cid);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_UNHOLD;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) -> handleEmptyResponse(
                response,
                task,
                callback));
    }

    /**
     * Marks the certificate as the user's default on the server; the answer is only success or
     * error.
     */
    void setDefaultCertificate(@NonNull DSSUser user,
                               @NonNull String cid,
                               @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.defaultCertificateBody(cid);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_DEFAULT;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) -> handleEmptyResponse(
                response,
                task,
                callback));
    }

    /**
     * Sends a request signed on the device, as raw bytes given to signedCertificateBody, and
     * imports the answer as one DSSCertificate.
     */
    void createSignedCertificate(@NonNull DSSUser user,
                                 int caId,
                                 @NonNull String requestId,
                                 @NonNull HashMap<String, String> dn,
                                 byte[] signedRequest,
                                 @Nullable DSSCertificateNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.signedCertificateBody(caId, requestId, dn, signedRequest);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_CREATE_SIGNED;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) ->
                handleParsedResponse(response, task, new DSSCertificate(), callback));

    }

    /**
     * Uses the caller's nonce in the Authorization header instead of a random one. The encoded PFX
     * and optional password go into the body, so they are covered by the HMAC.
     */
    void archiveCertificate(@NonNull DSSUser user,
                                 @NonNull String cid,
                                 @NonNull byte[] encodedPfx,
                                 @NonNull byte[] nonce,
                                 @Nullable String password,
                                 @Nullable DSSExportPfxCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.archiveBody(cid, encodedPfx, password);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_ARCHIVE;

        // Генерация AuthHeader
        String authHeader = buildAuthHeaderWithNonce(user, null, requestBody, apiMethod, nonce, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) ->
                handleEmptyResponse(response, task, new DSSNetworkCallback() {
                    // Adapter: handleEmptyResponse needs a DSSNetworkCallback, so this forwards
                    // its success and error to the DSSExportPfxCallback.
                    @Override
                    public void success() {
                        finishWithSuccess(callback);
                    }

                    @Override
                    public void error(@NonNull DSSNetworkError error) {
                        finishWithError(callback, error);
                    }
                }));
    }

    /**
     * Like archiveCertificate, it signs with the caller's nonce. The PFX returned is read in the
     * success adapter, because handleEmptyResponse does not parse bodies.
     */
    void exportPfx(@NonNull DSSUser user,
                   @NonNull String cid,
                   @NonNull byte[] nonce,
                   @Nullable String password,
                   @Nullable DSSPfxNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.exportPfxBody(cid, password);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_EXPORT_PFX;

        // Генерация AuthHeader
        String authHeader = buildAuthHeaderWithNonce(user, null, requestBody, apiMethod, nonce, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) ->
                handleEmptyResponse(response, task, new DSSNetworkCallback() {
                    @Override
                    public void success() {
                        try {
                            // The body must be JSON with a Base64 "pfx" field. A missing field,
                            // bad JSON or a failed decode are all reported as error 12.
                            JSONObject responseObject = new JSONObject(response.body);
                            byte[] result = Base64Decoder.decode(responseObject.
                                    getString("pfx"));
                            if (result == null)
                                throw new IllegalStateException("Imported PFX is null");

                            Logger.warn("NetworkManager", "Got Pfx of size "
                                                + result.length + " bytes");
                            finishWithSuccess(callback, result);
                        }

                        catch (Exception e) {
                            Logger.error("NetworkManager", "Failed to parse PFX from server", e);
                            finishWithError(callback, new DSSNetworkError(12));
                        }
                    }

                    @Override
                    public void error(@NonNull DSSNetworkError error) {
                        finishWithError(callback, error);
                    }
                }));
    }

    /**
     * Passes a null nonce, so unlike archive and export, a fresh random nonce is generated for
     * this request.
     */
    void deleteArchivedPfx(@NonNull DSSUser user,
                   @NonNull String cid,
                   @Nullable DSSDeletePfxCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.archiveDeleteBody(cid);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.CERTIFICATE_ARCHIVE_DELETE;

        // Генерация AuthHeader
        String authHeader = buildAuthHeaderWithNonce(user, null, requestBody, apiMethod, null, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, requestBody, (response, task) ->
                handleEmptyResponse(response, task, new DSSNetworkCallback() {
                    @Override
                    public void success() {
                        finishWithSuccess(callback);
                    }

                    @Override
                    public void error(@NonNull DSSNetworkError error) {
                        finishWithError(callback, error);
                    }
                }));
    }

    /**
     * The document id fills the path placeholder, and the answer is imported as one
     * DSSOperation.DSSDocument.
     */
    void getDocumentInfo(@NonNull DSSUser user,
                         @NonNull String documentId,
                         @Nullable DSSDocumentNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DOCUMENT_INFO;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl, apiMethod, authHeader, null, documentId);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, null, (response, task) -> handleParsedResponse(
                response,
                task,
                new DSSOperation.DSSDocument(),
                callback));
    }

    /**
     * Downloads a preview into "<documentId>.pdf" in the documents cache folder, always as a fresh
     * download; the caller gets the file and the page count header.
     */
    void getDocumentPreview(@NonNull DSSUser user,
                            @NonNull String documentId,
                            @Nullable DSSPDFNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DOCUMENT_PREVIEW;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        String resultFileName = documentId + ".pdf";

        // Определение директории хранения файла
        Context context = MyDssCore.getContext();
        if (context == null) {
            finishWithError(callback, new DSSNetworkError(3));
            return;
        }

        // Only the path is built here; executeRequest creates the folder if it is missing when the
        // file arrives.
        File documentsDir = new File(context.getCacheDir(),
                MyDssCore.downloadedDocsDir);

        File resultFile = new File(documentsDir, resultFileName);

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl, apiMethod,
                authHeader, null, documentId);

        // Выполнение запроса к сервису
        downloadFile(conn, resultFile, false, callback);
    }

    /**
     * pagesCount and pageOffset are passed to the path format in that order after the document id.
     */
    void getDocumentRawPdf(@NonNull DSSUser user,
                           @NonNull String documentId,
                           int pagesCount,
                           int pageOffset,
                           @Nullable DSSPDFNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DOCUMENT_RAW_PDF;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Each page range gets its own cached file, for example documentId "abc" with offset 10
        // and count 5 gives "abc_10_5.pdf".
        String resultFileName = documentId + "_" + pageOffset + "_" + pagesCount + ".pdf";

        // Определение директории хранения файла
        Context context = MyDssCore.getContext();
        if (context == null) {
            finishWithError(callback, new DSSNetworkError(3));
            return;
        }

        File documentsDir = new File(context.getCacheDir(),
                MyDssCore.downloadedDocsDir);

        File resultFile = new File(documentsDir, resultFileName);

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl, apiMethod,
                authHeader, null, documentId, pagesCount, pageOffset);

        // Выполнение запроса к сервису
        downloadFile(conn, resultFile, false, callback);
    }

    /**
     * Downloads the document content into "<documentId><docFileExtension>". With resuming allowed,
     * the byte offset sent to the server is the current length of the partial file, and the new
     * data is appended to it.
     */
    void getDocumentContent(@NonNull DSSUser user,
                            @NonNull String documentId,
                            boolean allowToContinueDownload,
                            @Nullable DSSGetDocumentBinaryDataCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DOCUMENT_CONTENT;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Stays 0 unless resuming is allowed and a partial file exists, so a fresh download always
        // requests from offset 0.
        long initialLength = 0;

        String resultFileName = documentId + MyDssCore.docFileExtension;

        // Определение директории хранения файла
        Context context = MyDssCore.getContext();
        if (context == null) {
            finishWithError(callback, new DSSNetworkError(3));
            return;
        }

        File documentsDir = new File(context.getCacheDir(),
                MyDssCore.downloadedDocsDir);

        File resultFile = new File(documentsDir, resultFileName);

        if (allowToContinueDownload) {
            File partialFile = resolveDownloadFile(resultFile);
            if (partialFile.exists()) {
                // Example: a partial file of 4096 bytes makes the request ask for data from offset
                // 4096, and executeRequest appends the answer to that same file.
                initialLength = partialFile.length();
                Logger.warn("NetworkManager", "File has been created later, " +
                        "continues download with offset " + initialLength);
            } else Logger.warn("NetworkManager", "New file download started");
        }

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl, apiMethod,
                authHeader, null, documentId, initialLength);

        // Выполнение запроса к сервису
        downloadFile(conn, resultFile, allowToContinueDownload, callback);
    }

    /**
     * Finds the partial file for a download. It starts with "<name><partFileSuffix>", but if the
     * folder already holds any file that begins with the base name and ends with the suffix, that
     * file is used instead. The first match in File.list order wins, and that order is not
     * defined. A file with no parent throws NullPointerException.
     */
    File resolveDownloadFile(File targetFile) {
        String baseName = DSSOperationsManagerNonQual.splitDocumentFileName(targetFile).first;

        String result = targetFile.getName() + MyDssCore.partFileSuffix;

        String[] filesInDirectory = Objects.requireNonNull(targetFile.getParentFile()).list();
        // list returns null when the folder does not exist, in which case the default name is
        // kept.
        if (filesInDirectory != null) for (String file : filesInDirectory) {
            if (file.startsWith(baseName) && file.endsWith(
                    MyDssCore.partFileSuffix)) {
                result = file;
                break;
            }
        }

        Logger.info("NetworkManager", "Downloading file name for doc: " + result);

        return new File(targetFile.getParentFile(), result);
    }

    /**
     * The document metadata travels in the MDAG-UPLOAD header and the raw bytes travel as the
     * body. The response must be JSON with a "docId" field.
     */
    void uploadDocument(@NonNull DSSUser user,
                        @NonNull String originalName,
                        @Nullable String htmlTemplate,
                        @Nullable String imageTemplate,
                        @NonNull byte[] content,
                        @Nullable DSSDocumentIdNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.uploadBody(originalName, htmlTemplate, imageTemplate);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DOCUMENT_UPLOAD;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        // The header is signed with a null body, so neither the metadata header nor the uploaded
        // bytes are covered by the HMAC.
        if (authHeader == null) return;

        HashMap<String, String> params = new HashMap<>();
        params.put("MDAG-UPLOAD", requestBody);

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl, apiMethod,
                authHeader, params);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, content, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;

            try {
                // A missing docId, a non-JSON body or a null body are all reported as error 12.
                JSONObject responseJson = new JSONObject(response.body);
                String id = responseJson.getString("docId");
                finishWithSuccess(callback, id);
            } catch (Exception e) {
                Logger.error("NetworkManager", "Failed to get document id from response " +
                        response.body);
                finishWithError(callback, new DSSNetworkError(12));
            }
        });
    }

    /**
     * Signed GET of the user's devices, parsed by parseDevices with failed entries skipped.
     */
    void getDevices(@NonNull DSSUser user,
                    @Nullable DSSDevicesNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DEVICES;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        // Выполнение запроса к сервису
        executeRequest(callback, conn, null, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;
            parseDevices(response.body, callback);
        });
    }

    /**
     * Registers this device and returns a new DSSUser built from the server answer. The transport
     * key and public key are read before the SSL check. activationResult selects the KINIT method
     * and is the only case with an Authorization header. Without it, a null uid selects
     * DEVICE_ONLINE and any uid selects DEVICE_ADD, and the request is sent unsigned.
     */
    void registerDevice(@NonNull DSSParams sdkParams,
                        @Nullable DSSUser.KeyImportResult activationResult,
                        @NonNull String serviceUrl,
                        @Nullable String externalId,
                        @NonNull String deviceName,
                        @Nullable String alias,
                        @Nullable PushNotificationData pushNotificationData,
                        @Nullable String uid,
                        @Nullable DSSUserCallback callback) {

        // Получение информации об открытом ключе
        int keyInfoCode = DSSUser.getTransportKey();
        if (keyInfoCode != 0) {
            Logger.warn("NetworkManager", "Failed to get transport key, error code = " +
                    keyInfoCode);
            finishWithError(callback, new DSSError(37, keyInfoCode));
            return;
        }
        DSSUser.PublicKeyInfo publicKeyInfo = DSSUser.getPublicKeyInfo();
        // When no key is returned, keyLength carries the native error code, so it is reported as
        // the detail of DSSError 37.
        if (publicKeyInfo.key == null) {
            Logger.warn("NetworkManager", "Failed to get public key info, error code = " +
                    publicKeyInfo.keyLength);
            finishWithError(callback, new DSSError(37, publicKeyInfo.keyLength));
            return;
        }

        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod;

        if (activationResult != null) apiMethod = ApiMethod.DEVICE_ONLINE_WITH_KINIT;
        else if (uid == null) apiMethod = ApiMethod.DEVICE_ONLINE;
        else apiMethod = ApiMethod.DEVICE_ADD;

        // Генерация тела запроса
        String body = RequestBodies.registerDeviceBody(externalId, deviceName, alias,
                pushNotificationData, Base64Decoder.encodeBase64(publicKeyInfo.key), uid);

        // Генерация AuthHeader
        String authHeader = null;
        // buildAuthHeader is called with a null user, so the kid comes from activationResult, no
        // fingerprint is signed and the time-slot divisor is 180.
        if (activationResult != null) {
            authHeader = buildAuthHeader(null, activationResult, body,
                    ApiMethod.DEVICE_ONLINE_WITH_KINIT, callback);
            if (authHeader == null) return;
        }

        // Генерация запроса
        HttpsURLConnection conn = openConnection(serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, body, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;

            DSSUser user = new DSSUser();
            if (!user.importFromAPI(response.body).imported) {
                finishWithError(callback, new DSSNetworkError(12));
                return;
            }

            // Сохранить атрибуты пользователя
            user.fingerprintSet = sdkParams.keyProtectionFlags.fingerprintRequired;
            // The local settings are applied after import: the fingerprint flag, the external id,
            // the encrypted password policy and a wrong-attempts counter reset to an encrypted 0.
            // The alias is taken from the argument only if the server sent none.
            user.externalId = externalId;
            user.passwordPolicy = CryptoStoreManager.encrypt(
                    Base64Decoder.intToBytes(sdkParams.keyProtectionFlags.passwordPolicy));
            user.wrongAttemptsCount = CryptoStoreManager.encrypt(Base64Decoder.intToBytes(0));
            if (user.alias == null) user.alias = alias;

            // Проверка на статус
            if (user.status == DSSDevice.DSSDeviceStatus.Created
                    && user.notAfter >= System.currentTimeMillis() / 1000) {
                // Расшифрование вспомогательных ключей, если есть
                if (user.encryptedBlobs != null) {
                    // Auxiliary keys sent encrypted are unwrapped before the user is returned; any
                    // non-zero error type stops registration with that error.
                    DSSError error = user.decryptEncryptedKey();
                    if (error.getType() != 0) {
                        finishWithError(callback, error);
                        return;
                    }
                }

                // The push token goes to mfmSecurityToken when an MFM token is present, and to
                // deviceToken otherwise. updateDeviceInfo uses the same rule.
                if (pushNotificationData != null) {
                    String pushToken = pushNotificationData.getDeviceToken();
                    if (pushNotificationData.mfmToken != null) user.mfmSecurityToken = pushToken;
                    else user.deviceToken = pushToken;
                }

                // Если не задан код активации -- произвести активацию
                if (user.activationState == DSSUser.ActivationState.INIT) {
                    // Users still in INIT state are activated with this fixed code, and a non-zero
                    // result aborts registration.
                    DSSError result = user.activate("11111111");
                    Logger.warn("NetworkManager", "User activated with default " +
                            "activation code with result " + result.getType());
                    if (result.getType() != 0) {
                        finishWithError(callback, result);
                        return;
                    }
                }

                finishWithSuccess(callback, user);

            } else finishWithError(callback, new DSSError(19));
        });
    }

    /**
     * Signed request with no body; the answer is imported as one DSSDevice.
     */
    void confirmDevice(@NonNull DSSUser user,
                       @Nullable DSSDeviceNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DEVICE_CONFIRM;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, null, (response, task) -> handleParsedResponse(
                response,
                task,
                new DSSDevice(),
                callback));
    }

    /**
     * Computes an HMAC of the device profile with the confirmation key before the SSL check. That
     * HMAC goes into the body together with the optional nonce, so the profile is proven by its
     * HMAC rather than sent itself.
     */
    void verifyDevice(@NonNull DSSUser user,
                      @Nullable String nonce,
                      @NonNull String deviceProfile,
                      @Nullable DSSDeviceNetworkCallback callback) {

        if (!user.isReadyToSign()) {
            finishWithError(callback, new DSSNetworkError(5));
            return;
        }

        byte[] hmac = new byte[32];
        Arrays.fill(hmac, (byte) 0);
        // The profile's UTF-8 bytes are signed directly, not hex-joined like the request data in
        // buildAuthHeaderWithNonce.
        int hmacResult = DSSUser.generateHMAC(
                HandleHelper.getPointer(user.confHandle),
                deviceProfile.getBytes(StandardCharsets.UTF_8),
                hmac);
        if (hmacResult != 0) {
            Logger.warn("NetworkManager", "Profile HMAC not calculated, " +
                    "error code = " + hmacResult);
            finishWithError(callback, new DSSNetworkError(107));
            return;
        }

        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.verifyProfileBody(nonce, Base64Decoder.encodeBase64(hmac));

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DEVICE_VERIFY;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) ->
                handleParsedResponse(response, task, new DSSDevice(), callback));
    }

    /**
     * The user's own key id fills the path placeholder; the answer is a device list parsed like
     * getDevices.
     */
    void getDevicesByKid(@NonNull DSSUser user,
                         @Nullable DSSDevicesNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DEVICE_BY_KID;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl, apiMethod,
                authHeader, null, user.myDssKeyId);

        executeRequest(callback, conn, null, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;
            parseDevices(response.body, callback);
        });
    }

    /**
     * Sends the key id and user id in the body and imports the answer as one DSSDevice.
     */
    void checkDevice(@NonNull DSSUser user,
                     @Nullable DSSDeviceNetworkCallback callback) {

        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.deviceCheckBody(user.myDssKeyId, user.dssUserId);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DEVICE_CHECK;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) ->
                handleParsedResponse(response, task, new DSSDevice(), callback));

    }

    /**
     * The kid names the device to remove and may differ from the signing user's own key id.
     */
    void deleteDevice(@NonNull DSSUser user,
                      @NonNull String kid,
                      @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.deviceKidBody(kid);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DEVICE_DELETE;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) ->
                handleEmptyResponse(response, task, callback));
    }

    /**
     * isApprove chooses between the approve and reject methods; both send the same kid body.
     */
    void approveDevice(@NonNull DSSUser user,
                       @NonNull String kid,
                       boolean isApprove,
                       @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod;
        if (isApprove) apiMethod = ApiMethod.DEVICE_APPROVE;
        else apiMethod = ApiMethod.DEVICE_REJECT;

        // Генерация тела запроса
        String requestBody = RequestBodies.deviceKidBody(kid);

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) ->
                handleEmptyResponse(response, task, callback));
    }

    /**
     * Sends new push data and a device name. On success, push data also updates the local token
     * and saves the record, and a failed save is reported as DSSError 6 even though the server
     * accepted the change.
     */
    void updateDeviceInfo(@NonNull DSSUser user,
                          @Nullable PushNotificationData pushData,
                          @Nullable String deviceName,
                          @Nullable DSSUserCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = RequestBodies.deviceUpdateBody(pushData, deviceName);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.DEVICE_UPDATE;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) ->
                handleEmptyResponse(response, task, new DSSNetworkCallback() {
                    @Override
                    public void success() {
                        // Without push data nothing local changes and the same user object is
                        // returned.
                        if (pushData == null) finishWithSuccess(callback, user);
                        else {
                            String pushToken = pushData.getDeviceToken();
                            if (pushData.mfmToken != null) user.mfmSecurityToken = pushToken;
                            else user.deviceToken = pushToken;
                            if (StorageManager.getInstance().updateRecord(user))
                                finishWithSuccess(callback, user);
                            else finishWithError(callback, new DSSError(6));
                        }
                    }

                    @Override
                    public void error(@NonNull DSSNetworkError error) {
                        finishWithError(callback, error);
                    }
                }));
    }

    void getOperationsHistory(@NonNull DSSUser user,
                              int count,
                              int bookmark,
                              @Nullable int[] operationCodes,
                              @Nullable DSSOperationsHistoryCallback callback) {

        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        StringBuilder paramsBuilder = new StringBuilder();
        // Example: count 20, bookmark 0 and codes [1, 2] give
        // "?count=20&bookmark=0&OperationCodes=1,2". An empty or null codes array leaves out the
        // OperationCodes part.
        paramsBuilder.append("?count=")
                .append(count)
                .append("&bookmark=")
                .append(bookmark);
        if (operationCodes != null && operationCodes.length > 0) {
            paramsBuilder.append("&OperationCodes=");
            for (int i = 0; i < operationCodes.length; i++) {
                paramsBuilder.append(operationCodes[i]);
                if (i != operationCodes.length - 1) paramsBuilder.append(',');
            }
        }

        // Генерация AuthHeader
        ApiMethod apiMethod = ApiMethod.HISTORY;
        // The query text is not part of the signed data, because the HMAC covers only the body,
        // which is null for this GET.
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl, apiMethod,
                authHeader, null, paramsBuilder.toString());

        // Выполнение запроса к сервису
        executeRequest(callback, conn, null, (response, task) -> handleParsedResponse(
                response,
                task,
                new DSSOperationsHistory(),
                callback));
    }

    void getOperations(@NonNull DSSUser user,
                       @Nullable DSSOperationsManager.OperationType operationType,
                       @Nullable String operationId,
                       @Nullable String clientId,
                       @Nullable DSSOperationsNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.OPERATIONS;
        String params = "";

        // Only one filter combination is sent: type with opid, then type alone, then opid alone,
        // then client id. A clientId is dropped whenever a type or an operation id is given; with
        // no filters the path gets an empty argument.
        if (operationId != null && operationType != null)
            params = "?type=" + operationType.name() + "&opid=" + operationId;
        else if (operationType != null)
            params = "?type=" + operationType.name();
        else if (operationId != null)
            params = "?opid=" + operationId;
        else if (clientId != null)
            params = "?clientid=" + clientId;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl, apiMethod,
                authHeader, null, params);

        executeRequest(callback, conn, null, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;
            parseOperations(response.body, callback);
        });
    }

    void getOperationsInfo(@NonNull DSSUser user,
                           long interval,
                           @Nullable String operationId,
                           @Nullable DSSOperationsInfoCallback callback) {

        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.OPERATIONS_INFO;
        String params = "";
        // An interval of 0 means no interval filter. For example, interval 30 with opid "x" gives
        // "?interval=30&opid=x".
        if (interval != 0 && operationId != null) params = "?interval=" + interval + "&opid=" + operationId;
        else if (interval != 0) params = "?interval=" + interval;
        else if (operationId != null) params = "?opid=" + operationId;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnectionWithParams(user.serviceUrl,
                apiMethod, authHeader, null, params);

        executeRequest(callback, conn, null, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;
            parseOperationsInfo(response.body, callback);
        });
    }

    /**
     * Sends the approve request as JSON built with the flag true and reports only success or
     * error. approveOperation uses it for its online step.
     */
    void confirmOperation(@NonNull DSSUser user,
                          @NonNull DSSOperationsManager.ApproveRequest request,
                          @Nullable DSSNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = request.toRequestJSON(true);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.OPERATIONS_CONFIRM;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) ->
                handleEmptyResponse(response, task, callback));
    }

    /**
     * Always answers through finishWithResult with the request object. Build errors stay in
     * request.error, and send errors in request.networkError. The callback never gets a
     * separate error call.
     */
    void approveOperation(@NonNull DSSUser user,
                          @NonNull DSSOperation operation,
                          @Nullable List<DSSOperation.DSSDocument> confirmedDocs,
                          @Nullable List<DSSOperation.DSSDocument> declinedDocs,
                          @Nullable DSSOperationsManager.SignMode signMode,
                          @Nullable DSSApproveRequestNetworkCallback callback) {
        // Declined and confirmed lists are added only when given.
        DSSOperationsManager.ApproveRequest.Builder params =
                new DSSOperationsManager.ApproveRequest.Builder()
                        .operationId(operation.operationId);
        if (confirmedDocs != null) params.confirmedDocuments(confirmedDocs);
        if (declinedDocs != null) params.declinedDocuments(declinedDocs);
        // Operations with auto-sign Aware or Enabled get the AutoSignApproved=true parameter in
        // the request.
        if (operation.autoSignState == DSSOperation.AutoSignState.Aware
                || operation.autoSignState == DSSOperation.AutoSignState.Enabled) {
            HashMap<String, String> additionalParameters = new HashMap<>();
            additionalParameters.put("AutoSignApproved", "true");
            params.parameters(additionalParameters);
        }
        // build receives the user and may record a failure in request.error instead of throwing.
        DSSOperationsManager.ApproveRequest request = params.build(user);

        if (request.error != null) {
            Logger.error("NetworkManager", "Got error while building approve request: "
                    + request.error.getMessage());
            finishWithResult(callback,request);
            return;
        }

        // In offline mode the built request is returned to the caller without any network call,
        // for the caller to sign and send later.
        if (signMode == DSSOperationsManager.SignMode.Offline) {
            Logger.warn("NetworkManager", "Signing offline, request will not be sent to " +
                    "a server");
            finishWithResult(callback, request);
            return;
        }

        confirmOperation(user, request, new DSSNetworkCallback() {
            @Override
            public void success() {
                Logger.warn("NetworkManager", "Successfully confirmed operation");
                finishWithResult(callback, request);
            }

            @Override
            public void error(@NonNull DSSNetworkError error) {
                Logger.error("NetworkManager", "Got an error when sending ApproveRequest: " +
                        error.getMessage());
                // A send failure is stored on the request and answered through finishWithResult
                // like a success, so the caller must check networkError.
                request.networkError = error;
                finishWithResult(callback, request);
            }
        });

    }

    /**
     * Sends the request as JSON built with the flag false and parses the "results" array into
     * SignResults.
     */
    void signOperations(@NonNull DSSUser user,
                        @NonNull DSSOperationsManager.ApproveRequest approveRequest,
                        @Nullable DSSSignResultNetworkCallback callback) {

        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = approveRequest.toRequestJSON(false);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.OPERATIONS_SIGN;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;
            parseSignResults(response.body, callback);
        });
    }

    /**
     * Same body as signOperations but a different method, whose answer is imported as one
     * DSSOperation.
     */
    void signOperationEx(@NonNull DSSUser user,
                         @NonNull DSSOperationsManager.ApproveRequest approveRequest,
                         @Nullable DSSOperationsNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = approveRequest.toRequestJSON(false);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.OPERATIONS_SIGN_EX;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) ->
                handleParsedResponse(response, task, new DSSOperation(), callback));
    }

    /**
     * Uses the confirm-style body (flag true) but parses the answer as a SignResults list, like
     * signOperations.
     */
    void confirmOperationEx(@NonNull DSSUser user,
                            @NonNull DSSOperationsManager.ApproveRequest approveRequest,
                            @Nullable DSSSignResultNetworkCallback callback) {
        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация тела запроса
        String requestBody = approveRequest.toRequestJSON(true);

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.OPERATIONS_CONFIRM_EX;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, requestBody, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, requestBody, (response, task) -> {
            if (!checkResponse(response, task, callback)) return;
            parseSignResults(response.body, callback);
        });
    }

    /**
     * Policy is read without authentication, using only the service URL, and imported into a
     * DSSParams.
     */
    void getPolicy(@NonNull String serviceUrl,
                   @Nullable DSSPolicyNetworkCallback callback) {

        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod = ApiMethod.POLICY;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(serviceUrl, apiMethod, null);

        executeRequest(callback, conn, null, (response, task) ->
                handleParsedResponse(response, task, new DSSParams(), callback));
    }

    /**
     * extended chooses between the two sign-server policy methods; both are signed GETs imported
     * into DSSSignServerParams.
     */
    void getPolicySignServer(@NonNull DSSUser user,
                             boolean extended,
                             @Nullable DSSPolicySignServerNetworkCallback callback) {

        // Проверки
        if (!checkPrerequisites(callback)) return;

        // Генерация параметров для запроса
        ApiMethod apiMethod;
        if (extended) apiMethod = ApiMethod.POLICY_SIGN_SERVER_EXTENDED;
        else apiMethod = ApiMethod.POLICY_SIGN_SERVER;

        // Генерация AuthHeader
        String authHeader = buildAuthHeader(user, null, null, apiMethod, callback);
        if (authHeader == null) return;

        // Генерация запроса
        HttpsURLConnection conn = openConnection(user.serviceUrl, apiMethod, authHeader);

        executeRequest(callback, conn, null, (response, task) ->
                handleParsedResponse(response, task, new DSSSignServerParams(), callback));
    }

}
