package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSOperation;

/** Receives one document of an operation. */
public interface DSSDocumentNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the document. */
  void success(@NonNull DSSOperation.DSSDocument document);
}
