package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.HashMap;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

/**
 * Outcome of one request: either an error, or the reply with its text body or downloaded file.
 */
final class NetworkResponse {
    /** Transport or HTTP error; null on success */
    DSSNetworkError error;

    /** Reply text, when the reply was not a file download */
    String body;

    /** Downloaded file, for octet-stream replies */
    File file;

    /** Reply headers, by the names the server sent */
    HashMap<String, String> headers;

    int responseCode;

    String responseMessage;

    @NonNull
    @Override
    public String toString() {
        return "NetworkResponse{" +
                "code=" + responseCode +
                ", message='" + responseMessage + '\'' +
                ", error=" + (error == null ? null : error.getType()) +
                ", body=" + (body == null ? null : body.length() + " chars") +
                ", file=" + (file == null ? null : file.getName()) +
                '}';
    }
}
