/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.exec;

import java.sql.Connection;

import org.jkiss.dbeaver.model.DBPDataSource;

public interface DBCExecutionContext {
    DBPDataSource getDataSource();

    /** False once the JDBC connection was closed or lost. */
    boolean isConnected();

    /** Stand-in only: the JDBC connection that statements of this context run on. */
    Connection getConnection();
}
