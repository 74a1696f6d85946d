package ru.zaltevio.MpMyDSSSDK.v2.utils;

/** Receives the end of a PFX import. */
public interface DSSImportPfxCallback
  extends DSSErrorsHandler
{
  /** Called when the PFX has been imported. */
  void success();
}
