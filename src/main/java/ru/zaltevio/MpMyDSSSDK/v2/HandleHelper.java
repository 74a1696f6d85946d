/*
 * Process-wide registry that maps long handles to TimedPointer entries, where 0 means no pointer.
 * putHandle registers a pointer, and getPointer and isValidHandle look it up. saveHandles stamps
 * every entry with the given time, and removeExpired drops entries whose stamp is at least
 * MyDssCore.timeoutMillis older than the time passed to it.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

final class HandleHelper {

    private static HashMap<Long, TimedPointer> handles = new HashMap<>();

    @NonNull
    protected static HashMap<Long, TimedPointer> getHandles() {
        if (handles == null) {
            handles = new HashMap<>();
        }

        return handles;
    }

    protected static boolean isValidHandle(long handle) {
        // A missing handle and a stored pointer of 0 both count as invalid, because getPointer
        // returns 0 for absent keys.
        return getPointer(handle) != 0;
    }

    protected static byte[] copyRange(byte[] original, int from, int to) {
        // Arrays.copyOfRange pads with zeros when to exceeds the array length and throws when from
        // is greater than to.
        return (original == null) ? null : Arrays.copyOfRange(original, from, to);
    }

    protected static long getPointer(long handle) {
        TimedPointer pointer = getHandles().get(handle);
        return pointer == null ? 0 : pointer.getPointer();
    }

    protected static void removeUserHandle(DSSUser user) {
        getHandles().remove(user.confHandle);
    }

    protected static void removeHandle(long handle) {
        getHandles().remove(handle);
    }

    protected static void clearHandles() {
        getHandles().clear();
    }

    protected static void removeExpired(long now) {
        try {
            Set<Long> keys = getHandles().keySet();

            // Keys are collected first and removed afterwards, because removing from the HashMap
            // while iterating its keySet would throw ConcurrentModificationException.
            ArrayList<Long> deleteList = new ArrayList<>();
            for (long handle : keys) {
                TimedPointer pointer = getHandles().get(handle);
                if (pointer != null && !isFresh(pointer, now)) {
                    deleteList.add(handle);
                }
            }

            for (long handle : deleteList) {
                removeHandle(handle);
            }
        } catch (Exception e) {
            Logger.error("HandleHelper", "Cannot check key handles", e);
        }
    }

    protected static void saveHandles(long now) {
        try {
            Set<Long> keys = getHandles().keySet();

            for (long handle : keys) {
                TimedPointer pointer = getHandles().get(handle);
                if (pointer != null) {
                    pointer.setTimestamp(now);
                }
            }
        } catch (Exception e) {
            Logger.error("HandleHelper", "Cannot save keys", e);
        }
    }

    private static boolean isFresh(TimedPointer pointer, long now) {
        if (pointer == null) {
            return false;
        } else {
            // Example: with timeoutMillis 60000 and a stamp of 1000, now 61000 gives a difference
            // of 60000, which is not below the limit, so the entry expires; now 60999 keeps it.
            return (now - pointer.getTimestamp()) < MyDssCore.timeoutMillis;
        }
    }

    protected static void putHandle(long handle, long pointer) {
        // Any existing entry for the same handle is replaced by a new TimedPointer.
        getHandles().put(handle, new TimedPointer(pointer));
    }
}
