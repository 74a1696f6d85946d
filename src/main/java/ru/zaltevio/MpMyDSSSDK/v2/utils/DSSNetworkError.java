/*
 * Carries a failed service request as an exception whose text is built only when asked for. A
 * message given to the constructor wins; otherwise the type is looked up in the paired
 * type/resource table through DSSError.messageOf, and an HTTP status and reason are added when the
 * server answered. The response body is kept out of getMessage and shown only by toString.
 */
package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.zaltevio.MpMyDSSSDK.v2.R;

/** Error of a request to the service: its type (the code), the HTTP status, message and body when
 * the server answered with an error, and a message read from the string resources. */
public class DSSNetworkError
  extends Exception
{
  /** Pairs of type and message resource. */
  private static final int[] MESSAGES = {
      1, R.string.dsssdk_network_error_no_network,
      2, R.string.dsssdk_network_error_connection,
      3, R.string.dsssdk_network_error_request,
      4, R.string.dsssdk_network_error_not_found,
      5, R.string.dsssdk_network_error_no_key,
      8, R.string.dsssdk_network_error_approve_required,
      9, R.string.dsssdk_network_error_rejected,
      10, R.string.dsssdk_network_error_registration_not_allowed,
      11, R.string.dsssdk_network_error_device_status,
      12, R.string.dsssdk_network_error_invalid_response,
      13, R.string.dsssdk_network_error_document_not_viewable,
      34, R.string.dsssdk_network_error_fingerprint,
      41, R.string.dsssdk_network_error_operation_not_found,
      101, R.string.dsssdk_network_error_secure_connection,
      102, R.string.dsssdk_network_error_timeout,
      103, R.string.dsssdk_network_error_handshake,
      104, R.string.dsssdk_network_error_tls,
      105, R.string.dsssdk_network_error_read_response,
      107, R.string.dsssdk_network_error_authentication,
      108, R.string.dsssdk_network_error_write_file,
      109, R.string.dsssdk_network_error_processing,
      110, R.string.dsssdk_network_error_not_all_documents,
      111, R.string.dsssdk_network_error_operation_parameters
  };

  private final int type;
  private final int httpCode;
  @Nullable
  private final String httpMessage;
  @Nullable
  private final String body;
  @Nullable
  private final String message;

  public DSSNetworkError(int type)
  {
    this(type, 0, null, null, null);
  }

  /** The given message replaces the one from the resources. */
  public DSSNetworkError(int type, @Nullable String message)
  {
    this(type, 0, null, null, message);
  }

  /** For an error answer of the server. */
  public DSSNetworkError(int type, int httpCode, @Nullable String httpMessage, @Nullable String body)
  {
    this(type, httpCode, httpMessage, body, null);
  }

  /**
   * Every public constructor ends here. An httpCode of 0 is what getMessage takes to mean that
   * there was no server answer.
   */
  private DSSNetworkError(int type, int httpCode, @Nullable String httpMessage, @Nullable String body,
                          @Nullable String message)
  {
    this.type = type;
    this.httpCode = httpCode;
    this.httpMessage = httpMessage;
    this.body = body;
    this.message = message;
  }

  public int getType()
  {
    return type;
  }

  @NonNull
  @Override
  public String getMessage()
  {
    if (message != null)
      return message;
    // The null context makes messageOf fall back to the running application, and outside an app
    // the text is just the type number, e.g. "102". A type missing from the table, such as 7, gets
    // the unknown-code resource formatted with that code.
    String text = DSSError.messageOf(null, MESSAGES, R.string.dsssdk_network_error_unknown, type);
    // Example: type 4 with httpCode 404 and httpMessage "Not Found" gives the not-found text plus
    // " (HTTP 404 Not Found)". With a null httpMessage it ends " (HTTP 404)", and with httpCode 0
    // nothing is added.
    return httpCode == 0 ? text : text + " (HTTP " + httpCode + (httpMessage == null ? ")" : " " + httpMessage + ")");
  }

  @NonNull
  @Override
  public String toString()
  {
    // The body goes only here, on its own line after the message, so getMessage stays a single
    // short line.
    return "DSSNetworkError " + type + ": " + getMessage() + (body == null ? "" : "\n" + body);
  }
}
