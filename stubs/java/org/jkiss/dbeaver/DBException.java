/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver;

public class DBException extends Exception {
    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
