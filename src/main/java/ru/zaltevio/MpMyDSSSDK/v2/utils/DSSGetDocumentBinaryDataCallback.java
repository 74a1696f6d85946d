package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import java.io.File;

/** Receives the content of a document. */
public interface DSSGetDocumentBinaryDataCallback
  extends DSSDocumentDataReceiver
{
  /** Called on success with the downloaded file. */
  void success(@NonNull File file);
}
