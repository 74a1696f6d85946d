package ru.zaltevio.MpMyDSSSDK.v2.utils;

/** Follows the download of a document. */
public interface DSSDocumentDataReceiver
  extends DSSNetworkErrorHandler
{
  /** Called for each downloaded part. A callback that shows no progress need not override it. */
  default void onSomeBytesDownloaded(int bytesDownloaded, int bytesTotal)
  {
  }
}
