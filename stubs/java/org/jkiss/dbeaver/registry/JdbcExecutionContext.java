/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.registry;

import java.sql.Connection;
import java.sql.SQLException;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

/**
 * The one execution context of a data source: its JDBC connection.
 */
public class JdbcExecutionContext implements DBCExecutionContext {
    private final JdbcDataSource dataSource;
    private final Connection connection;

    JdbcExecutionContext(JdbcDataSource dataSource, Connection connection) {
        this.dataSource = dataSource;
        this.connection = connection;
    }

    @Override
    public JdbcDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public boolean isConnected() {
        try {
            return !connection.isClosed() && connection.isValid(1);
        } catch (SQLException e) {
            return false;
        }
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
