package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSParams;

/** Receives the service's parameters. */
public interface DSSPolicyNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the parameters. */
  void success(@NonNull DSSParams params);
}
