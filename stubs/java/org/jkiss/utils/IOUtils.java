/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.utils;

import org.jkiss.dbeaver.Log;

public final class IOUtils {
    private static final Log log = Log.getLog(IOUtils.class);

    private IOUtils() {
    }

    /**
     * Closes each non-null closeable in order; a failure is logged and the next one still closes.
     */
    public static void closeQuietly(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception e) {
                log.debug("Error closing " + closeable, e);
            }
        }
    }
}
