package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import java.io.File;

/** Receives a document rendered as PDF. */
public interface DSSPDFNetworkCallback
  extends DSSDocumentDataReceiver
{
  /** Called on success with the file and its page count (0 when the service gave none). */
  void success(@NonNull File file, int pageCount);
}
