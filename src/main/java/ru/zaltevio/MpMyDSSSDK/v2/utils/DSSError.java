package ru.zaltevio.MpMyDSSSDK.v2.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import ru.zaltevio.MpMyDSSSDK.v2.R;

/** Error of the SDK: its type (the code), the native library's code when there is one, and a
 * message read from the string resources. Type 0 means success. */
public class DSSError
  extends Exception
{
  /** Pairs of type and message resource. */
  private static final int[] MESSAGES = {
      0, R.string.dsssdk_dss_error_none,
      1, R.string.dsssdk_dss_error_internal,
      2, R.string.dsssdk_dss_error_activation_code_empty,
      4, R.string.dsssdk_dss_error_credentials_empty,
      5, R.string.dsssdk_dss_error_wrong_credentials,
      6, R.string.dsssdk_dss_error_storage,
      9, R.string.dsssdk_dss_error_clone_not_active,
      10, R.string.dsssdk_dss_error_activation_failed,
      11, R.string.dsssdk_dss_error_decryption_failed,
      12, R.string.dsssdk_dss_error_password_requirements,
      13, R.string.dsssdk_dss_error_not_ready_to_sign,
      14, R.string.dsssdk_dss_error_key_flags_mismatch,
      15, R.string.dsssdk_dss_error_already_activated,
      16, R.string.dsssdk_dss_error_interrupted,
      18, R.string.dsssdk_dss_error_wrong_qr_code,
      19, R.string.dsssdk_dss_error_wrong_device_status,
      20, R.string.dsssdk_dss_error_qr_code_other_account,
      21, R.string.dsssdk_dss_error_cancelled,
      22, R.string.dsssdk_dss_error_root_certificates,
      24, R.string.dsssdk_dss_error_no_context,
      25, R.string.dsssdk_dss_error_csp_init,
      26, R.string.dsssdk_dss_error_sdk_init,
      27, R.string.dsssdk_dss_error_blocked,
      28, R.string.dsssdk_dss_error_already_initialized,
      29, R.string.dsssdk_dss_error_device_cannot_be_approved,
      30, R.string.dsssdk_dss_error_not_available,
      31, R.string.dsssdk_dss_error_password_forgotten,
      32, R.string.dsssdk_dss_error_profile_declined,
      33, R.string.dsssdk_dss_error_qr_not_recognized,
      34, R.string.dsssdk_dss_error_invalid_parameters,
      35, R.string.dsssdk_dss_error_no_keys_for_certificate,
      36, R.string.dsssdk_dss_error_screen_init,
      37, R.string.dsssdk_dss_error_crypto,
      38, R.string.dsssdk_dss_error_password_not_saved,
      39, R.string.dsssdk_dss_error_native_libraries,
      40, R.string.dsssdk_dss_error_not_activated,
      41, R.string.dsssdk_dss_error_layout_view_type,
      42, R.string.dsssdk_dss_error_layout_view_missing,
      43, R.string.dsssdk_dss_error_backup_integrity,
      44, R.string.dsssdk_dss_error_backup_create,
      45, R.string.dsssdk_dss_error_backup_incomplete,
      46, R.string.dsssdk_dss_error_file_system,
      47, R.string.dsssdk_dss_error_keys_not_exportable,
      48, R.string.dsssdk_dss_error_camera_permission,
      49, R.string.dsssdk_dss_error_no_containers,
      50, R.string.dsssdk_dss_error_nfc_settings,
      51, R.string.dsssdk_dss_error_puk_not_set
  };

  private final int type;
  private final int nativeErrorCode;
  @Nullable
  private final String message;
  @Nullable
  private final String path;
  @Nullable
  private final transient Context context;

  public DSSError(int type)
  {
    this(null, type, 0, null, null);
  }

  public DSSError(int type, int nativeErrorCode)
  {
    this(null, type, nativeErrorCode, null, null);
  }

  /** The given message replaces the one from the resources. */
  public DSSError(int type, @Nullable String message)
  {
    this(null, type, 0, message, null);
  }

  /** For errors raised before the SDK keeps a context of its own. */
  public DSSError(@Nullable Context context, int type)
  {
    this(context, type, 0, null, null);
  }

  /** File system error (46) on the given file, whose path ends the message. */
  public DSSError(@NonNull File file)
  {
    this(null, 46, 0, null, file.getAbsolutePath());
  }

  private DSSError(@Nullable Context context, int type, int nativeErrorCode, @Nullable String message,
                   @Nullable String path)
  {
    this.context = context;
    this.type = type;
    this.nativeErrorCode = nativeErrorCode;
    this.message = message;
    this.path = path;
  }

  public int getType()
  {
    return type;
  }

  /** Code of the native library, 0 when the error did not come from it. */
  public int getNativeErrorCode()
  {
    return nativeErrorCode;
  }

  @NonNull
  @Override
  public String getMessage()
  {
    if (message != null)
      return message;
    String text = messageOf(context, MESSAGES, R.string.dsssdk_dss_error_unknown, type);
    if (nativeErrorCode != 0)
      text += " (0x" + Integer.toHexString(nativeErrorCode) + ")";
    if (path != null)
      text += ": " + path;
    return text;
  }

  @NonNull
  @Override
  public String toString()
  {
    return "DSSError " + type + ": " + getMessage();
  }

  /** Reads the message of a code from the given table, or the unknown-code message with the code. */
  @NonNull
  static String messageOf(@Nullable Context context, @NonNull int[] table, int unknownId, int code)
  {
    Context appContext = context != null ? context : application();
    for (int i = 0; i < table.length; i += 2)
    {
      if (table[i] == code)
        return appContext == null ? String.valueOf(code) : appContext.getString(table[i + 1]);
    }
    return appContext == null ? String.valueOf(code) : appContext.getString(unknownId, code);
  }

  /** The running application, which holds the SDK's string resources; null outside an app. */
  @Nullable
  private static Context application()
  {
    try
    {
      return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    } catch (ReflectiveOperationException | RuntimeException e)
    {
      return null;
    }
  }
}
