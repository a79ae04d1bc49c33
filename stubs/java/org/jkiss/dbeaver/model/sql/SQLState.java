/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql;

import java.sql.SQLException;

public enum SQLState {
    /** The server rejected the connection. */
    SQL_08004("08004");

    private final String code;

    SQLState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The state of the first SQLException in the cause chain, or null. */
    public static String getStateFromException(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sqlError) {
                return sqlError.getSQLState();
            }
        }
        return null;
    }
}
