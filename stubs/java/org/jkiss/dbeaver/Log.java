/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver;

/**
 * Writes to standard error; debug lines only when the system property "mcp.debug" is true.
 */
public final class Log {
    private static final boolean DEBUG = Boolean.getBoolean("mcp.debug");

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getSimpleName());
    }

    public void debug(String message) {
        debug(message, null);
    }

    public void debug(String message, Throwable error) {
        if (DEBUG) {
            print("DEBUG", message, error);
        }
    }

    public void error(String message, Throwable error) {
        print("ERROR", message, error);
    }

    private void print(String level, String message, Throwable error) {
        System.err.println(level + " [" + name + "] " + message + (error == null ? "" : ": " + error));
    }
}
