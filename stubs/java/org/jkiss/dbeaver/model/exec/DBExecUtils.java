/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.exec;

import java.sql.SQLException;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPErrorAssistant;

public final class DBExecUtils {
    private DBExecUtils() {
    }

    /**
     * An SQLState of class 28 (invalid authorization) anywhere in the cause chain is an
     * authentication failure; anything else is a normal error. The data source may be null.
     */
    public static DBPErrorAssistant.ErrorType discoverErrorType(DBPDataSource dataSource, Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException sqlError
                && sqlError.getSQLState() != null
                && sqlError.getSQLState().startsWith("28")) {
                return DBPErrorAssistant.ErrorType.AUTHENTICATION_FAILED;
            }
        }
        return DBPErrorAssistant.ErrorType.NORMAL;
    }
}
