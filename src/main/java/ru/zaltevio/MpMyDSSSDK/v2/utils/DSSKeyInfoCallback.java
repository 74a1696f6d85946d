package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.DSSUser;
import ru.zaltevio.MpMyDSSSDK.v2.KeyInfo;

/** Receives a new key pair. */
public interface DSSKeyInfoCallback
  extends DSSErrorHandler
{
  /** Called when the key pair has been created and stored. */
  void success(@NonNull DSSUser user, @NonNull KeyInfo keyInfo);
}
