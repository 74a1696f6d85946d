package ru.zaltevio.MpMyDSSSDK.v2.utils;

/** Receives the end of a request that returns nothing. */
public interface DSSNetworkCallback
  extends DSSNetworkErrorHandler
{
  /** Called when the request succeeded. */
  void success();
}
