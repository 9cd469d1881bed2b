/*
 * Closes input and output streams through one private helper that skips a null stream and logs,
 * rather than throws, an IOException, so a failed close never reaches the caller.
 */
package com.zaltafen.server.communication.tools;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closes streams quietly; null streams are ignored.
 */
public class IOUtils {

    public static void closeInputStream(InputStream inputStream) {
        close(inputStream);
    }

    public static void closeOutputStream(OutputStream outputStream) {
        close(outputStream);
    }

    /**
     * Both public methods end here; taking Closeable lets one body serve input and output streams.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                DebugLogger.e("Stream could not be closed: " + e);
            }
        }
    }
}
