/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.registry;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSInstance;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * A connected data source: its catalogs are the instances, each holding schemas that hold tables.
 * Catalogs are read on connect; schemas and tables are read from the JDBC metadata on each call.
 */
public class JdbcDataSource implements DBPDataSource, DBSObjectContainer {
    private final DataSourceDescriptor container;
    private final JdbcExecutionContext context;
    private final Info info;
    private final SQLDialect dialect;
    private final List<Catalog> catalogs = new ArrayList<>();
    private final String defaultCatalog;

    JdbcDataSource(DataSourceDescriptor container, Connection connection) throws SQLException {
        this.container = container;
        this.context = new JdbcExecutionContext(this, connection);
        DatabaseMetaData metaData = connection.getMetaData();
        info = new Info(
            metaData.getDriverName(),
            metaData.getDriverVersion(),
            metaData.supportsCatalogsInDataManipulation() ? metaData.getCatalogTerm() : null,
            metaData.supportsSchemasInDataManipulation() ? metaData.getSchemaTerm() : null
        );
        String quote = metaData.getIdentifierQuoteString();
        dialect = () -> quote;
        try (ResultSet rs = metaData.getCatalogs()) {
            while (rs.next()) {
                catalogs.add(new Catalog(this, rs.getString("TABLE_CAT")));
            }
        }
        defaultCatalog = connection.getCatalog();
    }

    /** Stand-in only: the execution context on this data source's connection. */
    public JdbcExecutionContext getDefaultContext() {
        return context;
    }

    @Override
    public String getName() {
        return container.getId();
    }

    @Override
    public DBSObject getParentObject() {
        return null;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public DataSourceDescriptor getContainer() {
        return container;
    }

    @Override
    public DBPDataSourceInfo getInfo() {
        return info;
    }

    @Override
    public SQLDialect getSQLDialect() {
        return dialect;
    }

    @Override
    public List<Catalog> getAvailableInstances() {
        return catalogs;
    }

    /** The connection's catalog, else the first one. */
    @Override
    public DBSInstance getDefaultInstance() {
        return catalogs.stream().filter(c -> c.name().equals(defaultCatalog)).findFirst()
            .orElse(catalogs.isEmpty() ? null : catalogs.getFirst());
    }

    @Override
    public DBSObject getChild(DBRProgressMonitor monitor, String childName) {
        return findChild(catalogs, childName);
    }

    /** Exact name first, then ignoring case; null when there is none. */
    static <T extends DBSObject> T findChild(Collection<T> children, String name) {
        for (T child : children) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        for (T child : children) {
            if (child.getName().equalsIgnoreCase(name)) {
                return child;
            }
        }
        return null;
    }

    private Connection connection() {
        return context.getConnection();
    }

    private record Info(String getDriverName, String getDriverVersion, String getCatalogTerm, String getSchemaTerm)
        implements DBPDataSourceInfo {
    }

    /** A catalog, as an instance of the data source. */
    public record Catalog(JdbcDataSource dataSource, String name) implements DBSInstance {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public DBSObject getParentObject() {
            return dataSource;
        }

        @Override
        public DBPDataSource getDataSource() {
            return dataSource;
        }

        /**
         * This stub reads the schemas from the JDBC metadata on every call and keeps nothing,
         * while DBeaver's own metadata containers cache the children they have loaded until a
         * refresh.
         */
        public List<Schema> getChildren(DBRProgressMonitor monitor) throws DBException {
            List<Schema> schemas = new ArrayList<>();
            try (ResultSet rs = dataSource.connection().getMetaData().getSchemas(name, null)) {
                while (rs.next()) {
                    schemas.add(new Schema(this, rs.getString("TABLE_SCHEM")));
                }
            } catch (SQLException e) {
                throw new DBException("Cannot read the schemas of " + name, e);
            }
            return schemas;
        }

        @Override
        public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
            return findChild(getChildren(monitor), childName);
        }
    }

    /** A schema of a catalog. */
    public record Schema(Catalog catalog, String name) implements DBSObjectContainer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public DBSObject getParentObject() {
            return catalog;
        }

        @Override
        public DBPDataSource getDataSource() {
            return catalog.dataSource();
        }

        /** Tables, views and the other relations of the schema. */
        public List<Table> getChildren(DBRProgressMonitor monitor) throws DBException {
            List<Table> tables = new ArrayList<>();
            // The schema argument is a pattern, so rows of other schemas that match it are skipped.
            try (ResultSet rs = catalog.dataSource().connection().getMetaData().getTables(catalog.name(), name, null, null)) {
                while (rs.next()) {
                    if (name.equals(rs.getString("TABLE_SCHEM"))) {
                        tables.add(new Table(this, rs.getString("TABLE_NAME")));
                    }
                }
            } catch (SQLException e) {
                throw new DBException("Cannot read the tables of " + name, e);
            }
            return tables;
        }

        @Override
        public DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException {
            return findChild(getChildren(monitor), childName);
        }
    }

    /** A table or other relation of a schema. */
    public record Table(Schema schema, String name) implements DBSObject {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public DBSObject getParentObject() {
            return schema;
        }

        @Override
        public DBPDataSource getDataSource() {
            return schema.getDataSource();
        }
    }
}
