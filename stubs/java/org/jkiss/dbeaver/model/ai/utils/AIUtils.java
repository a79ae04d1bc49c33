/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public final class AIUtils {
    private AIUtils() {
    }

    /**
     * Finds a table by its unquoted names below root: table (in the connection's current catalog
     * and schema), schema.table (in the current catalog) or catalog.schema.table.
     *
     * @return the object, or null when it is not found
     */
    public static DBSObject findObjectByFQN(
        DBRProgressMonitor monitor,
        DBCExecutionContext executionContext,
        DBSObjectContainer root,
        String[] names
    ) throws DBException {
        String[] path;
        try {
            Connection connection = executionContext.getConnection();
            path = switch (names.length) {
                case 1 -> new String[] {connection.getCatalog(), connection.getSchema(), names[0]};
                case 2 -> new String[] {connection.getCatalog(), names[0], names[1]};
                case 3 -> names;
                default -> null;
            };
        } catch (SQLException e) {
            throw new DBException("Cannot read the current catalog and schema", e);
        }
        if (path == null) {
            return null;
        }
        DBSObject object = root;
        for (String name : path) {
            if (!(object instanceof DBSObjectContainer container) || name == null) {
                return null;
            }
            object = container.getChild(monitor, name);
        }
        return object;
    }

    /**
     * Without a custom scope every object is in scope. With one, the object is when its qualified
     * name, that of a parent, or (for a container) that of a descendant is a custom object id; a
     * descendant is an id that starts with the container's name and a dot.
     */
    public static boolean isObjectInScope(
        AIDatabaseContext context,
        DBCExecutionContext executionContext,
        DBSObject object
    ) {
        if (!context.hasDataSourceCustomScope()) {
            return true;
        }
        DBPDataSource dataSource = executionContext.getDataSource();
        Set<String> ids = context.getDataSourceCustomObjectIds();
        for (DBSObject parent = object; parent != null && !(parent instanceof DBPDataSource);
             parent = parent.getParentObject()) {
            if (ids.contains(DBUtils.getFullQualifiedName(dataSource, parent))) {
                return true;
            }
        }
        if (object instanceof DBSObjectContainer) {
            String prefix = DBUtils.getFullQualifiedName(dataSource, object) + ".";
            return ids.stream().anyMatch(id -> id.startsWith(prefix));
        }
        return false;
    }
}
