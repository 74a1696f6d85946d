package ru.zaltevio.MpMyDSSSDK.v2.utils;

/** Receives the end of a PFX export. */
public interface DSSExportPfxCallback
  extends DSSErrorsHandler
{
  /** Called when the PFX has been exported. */
  void success();
}
