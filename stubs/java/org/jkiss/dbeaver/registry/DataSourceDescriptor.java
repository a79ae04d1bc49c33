/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.registry;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPDriver;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.IOUtils;

/**
 * A data source of a project folder, connected over JDBC. Its settings are read from the
 * project's file whenever they are needed.
 */
public class DataSourceDescriptor implements DBPDataSourceContainer {
    /** The JDBC URL. */
    public static final String URL = "url";
    public static final String USER = "user";
    /** Given (even empty) means the credentials are saved. */
    public static final String PASSWORD = "password";
    public static final String MCP_ENABLED = "mcpEnabled";
    public static final String META_TRANSFER_CONFIRMED = "metaTransferConfirmed";
    /** An AIDatabaseScope name; CURRENT_DATASOURCE when absent. */
    public static final String SCOPE = "scope";
    /** Comma-separated qualified names, as DBUtils.getFullQualifiedName makes them. */
    public static final String CUSTOM_OBJECT_IDS = "customObjectIds";
    /** True when the driver needs no credentials. */
    public static final String ANONYMOUS = "anonymous";

    private final ProjectFolder project;
    private final String id;
    private volatile String password;
    private JdbcDataSource dataSource;

    DataSourceDescriptor(ProjectFolder project, String id) {
        this.project = project;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public DBPProject getProject() {
        return project;
    }

    @Override
    public DBPDriver getDriver() {
        boolean anonymous = Boolean.parseBoolean(readConfiguration().get(ANONYMOUS));
        return () -> anonymous;
    }

    @Override
    public boolean isCredentialsSaved() {
        return readConfiguration().containsKey(PASSWORD);
    }

    @Override
    public synchronized boolean isConnected() {
        return dataSource != null && dataSource.getDefaultContext().isConnected();
    }

    /** Replaces any open connection; the password set by setPassword wins over the saved one. */
    @Override
    public synchronized boolean connect(DBRProgressMonitor monitor, boolean initialize, boolean reflect) throws DBException {
        disconnect();
        Map<String, String> configuration = readConfiguration();
        String connectPassword = password != null ? password : configuration.get(PASSWORD);
        Connection connection = null;
        try {
            connection = DriverManager.getConnection(configuration.get(URL), configuration.get(USER), connectPassword);
            dataSource = new JdbcDataSource(this, connection);
        } catch (SQLException e) {
            IOUtils.closeQuietly(connection);
            throw new DBException("Cannot connect to data source '" + id + "': " + e.getMessage(), e);
        }
        return true;
    }

    /** Null until connected and after disconnect(). */
    @Override
    public synchronized JdbcDataSource getDataSource() {
        return dataSource;
    }

    /** Stand-in only: the password for the next connect, as an authenticator would ask it. */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Stand-in only: closes the JDBC connection. */
    public synchronized void disconnect() {
        if (dataSource != null) {
            IOUtils.closeQuietly(dataSource.getDefaultContext().getConnection());
            dataSource = null;
        }
    }

    /** Stand-in only: this data source's settings as the project's file gives them now. */
    public Map<String, String> readConfiguration() {
        return project.readConfiguration(id);
    }
}
