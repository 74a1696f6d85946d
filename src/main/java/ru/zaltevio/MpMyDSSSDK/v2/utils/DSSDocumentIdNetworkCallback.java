package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

/** Receives the id of an uploaded document. */
public interface DSSDocumentIdNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the document id. */
  void success(@NonNull String documentId);
}
