package ru.zaltevio.MpMyDSSSDK.v2.utils;

/** Receives the end of a PFX deletion. */
public interface DSSDeletePfxCallback
  extends DSSErrorsHandler
{
  /** Called when the PFX has been deleted. */
  void success();
}
