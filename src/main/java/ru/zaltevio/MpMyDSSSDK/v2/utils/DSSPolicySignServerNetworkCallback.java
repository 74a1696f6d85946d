package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSSignServerParams;

/** Receives the signature server's parameters. */
public interface DSSPolicySignServerNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the parameters. */
  void success(@NonNull DSSSignServerParams params);
}
