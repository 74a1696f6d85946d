package ru.zaltevio.MpMyDSSSDK.v2.utils;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.AsyncTask;

/** Root of every SDK callback. */
public interface DSSAnyCallback
{
  /** Called on the main thread when the task doing the work is created, so that it can be cancelled.
   * A callback that does not cancel its work need not override it. */
  default void onTaskCreated(@NonNull AsyncTask task)
  {
  }
}
