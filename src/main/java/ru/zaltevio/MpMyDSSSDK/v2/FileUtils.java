/*
 * Static helpers that read a whole file into a byte array or overwrite a file with given bytes,
 * logging I/O failures instead of throwing them.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileUtils {

    static byte[] readFile(File file) {
        // The buffer is sized from file.length() and filled by a single read() call, whose byte
        // count is only logged.
        byte[] buffer = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            int read = inputStream.read(buffer);
            Logger.info("FileUtils", "Read file to byte array: " + read);
        } catch (IOException e) {
            Logger.error("FileUtils", "Cannot read data from file to byte array", e);
        }

        return buffer;
    }

    static boolean writeFile(File file, byte[] data) {
        FileOutputStream outputStream = null;

        try {
            // append=false truncates existing content. The return in try runs the finally block
            // first, and a failing close() is only logged, so the result stays true.
            outputStream = new FileOutputStream(file, false);
            outputStream.write(data);
            return true;
        } catch (Exception e) {
            Logger.error("FileUtils", "Failed to write content to file", e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.error("FileUtils", "Failed to close file stream", e);
                }
            }
        }

        return false;
    }
}
