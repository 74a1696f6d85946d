package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

/** Receives the API versions that an endpoint supports. */
public interface DSSAPIVersionsCallback
  extends DSSNetworkErrorHandler
{
  /** Called on success with the supported versions. */
  void success(@NonNull String[] versions);
}
