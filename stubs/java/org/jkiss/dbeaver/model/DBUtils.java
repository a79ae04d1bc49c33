/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.registry.JdbcDataSource;

public final class DBUtils {
    private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private DBUtils() {
    }

    /**
     * The execution context of the object's data source: here each data source has one, on its
     * JDBC connection.
     */
    public static DBCExecutionContext getOrOpenDefaultContext(DBSObject object, boolean meta) {
        return ((JdbcDataSource) object.getDataSource()).getDefaultContext();
    }

    /**
     * The names from below the data source down to the object, joined with '.'; a name that is
     * not a plain identifier is quoted with the dialect's quote.
     */
    public static String getFullQualifiedName(DBPDataSource dataSource, DBSObject object) {
        String quote = dataSource.getSQLDialect().getIdentifierQuoteString();
        List<String> names = new ArrayList<>();
        for (DBSObject parent = object; parent != null && !(parent instanceof DBPDataSource); parent = parent.getParentObject()) {
            String name = parent.getName();
            names.addFirst(PLAIN_IDENTIFIER.matcher(name).matches()
                ? name
                : quote + name.replace(quote, quote + quote) + quote);
        }
        return String.join(".", names);
    }
}
