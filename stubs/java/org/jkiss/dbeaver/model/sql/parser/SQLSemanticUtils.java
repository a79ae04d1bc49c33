/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.util.TablesNamesFinder;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

public final class SQLSemanticUtils {
    private static final Log log = Log.getLog(SQLSemanticUtils.class);

    private SQLSemanticUtils() {
    }

    /**
     * Passes the table nodes of a statement to the consumer, once per qualified name, leaving out
     * references to the names of its common table expressions. Statements JSqlParser cannot search
     * for tables (such as SET or CREATE INDEX) throw UnsupportedOperationException.
     */
    public static void traverseQueryForTableNodes(Statement statement, Consumer<Table> consumer) {
        // JSqlParser visits some nodes twice.
        Map<String, Table> tables = new LinkedHashMap<>();
        List<String> withNames = new ArrayList<>();
        new TablesNamesFinder<Void>() {
            @Override
            public <S> Void visit(Table table, S context) {
                tables.putIfAbsent(table.getFullyQualifiedName(), table);
                return null;
            }

            @Override
            public <S> Void visit(WithItem<?> withItem, S context) {
                withNames.add(withItem.getAlias().getName());
                return super.visit(withItem, context);
            }
        }.getTables(statement);
        for (Table table : tables.values()) {
            if (table.getSchemaName() != null
                    || withNames.stream().noneMatch(name -> name.equalsIgnoreCase(table.getName()))) {
                consumer.accept(table);
            }
        }
    }

    /**
     * Looks the table up by its qualified name from the data source down; null when it is not
     * found or the lookup fails.
     */
    public static DBSObject findObjectForTableNode(DBRProgressMonitor monitor, DBCExecutionContext executionContext,
                                                   DBPDataSource dataSource, SQLIdentifierDetector identifierDetector,
                                                   Table table) {
        try {
            return AIUtils.findObjectByFQN(monitor, executionContext, (DBSObjectContainer) dataSource,
                    identifierDetector.splitIdentifier(table.getFullyQualifiedName()));
        } catch (DBException e) {
            log.debug("Cannot look up table " + table.getFullyQualifiedName(), e);
            return null;
        }
    }
}
