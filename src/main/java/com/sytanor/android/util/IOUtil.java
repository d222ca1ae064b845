package com.sytanor.android.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
    /**
     * Closes quietly; a null stream is skipped.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Silence
            }
        }
    }

    /**
     * Reads what is left of the stream, so that its connection can be reused, then closes it.
     * A null stream is skipped.
     */
    public static void readTillEndAndClose(InputStream in) {
        if (in != null) {
            try {
                byte[] buffer = new byte[4096];
                while (in.read(buffer) != -1) {
                }
            } catch (IOException e) {
                // Silence
            } finally {
                close(in);
            }
        }
    }
}
