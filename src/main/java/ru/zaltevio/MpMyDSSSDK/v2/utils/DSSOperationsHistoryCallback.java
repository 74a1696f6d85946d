package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSOperationsHistory;

/** Operations History callback
 *
 * Extends DSSNetworkErrorHandler by providing success method. */
public interface DSSOperationsHistoryCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the received operations history. */
  void success(@NonNull DSSOperationsHistory history);
}
