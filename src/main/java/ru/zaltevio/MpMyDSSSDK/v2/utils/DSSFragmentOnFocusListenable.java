package ru.zaltevio.MpMyDSSSDK.v2.utils;

/**
 * A fragment that wants to hear when its activity's window gains or loses focus.
 */
public interface DSSFragmentOnFocusListenable {
    void onWindowFocusChanged(boolean hasFocus);
}
