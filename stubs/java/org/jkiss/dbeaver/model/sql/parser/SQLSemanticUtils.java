/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql.parser;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.merge.Merge;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;
import net.sf.jsqlparser.statement.update.Update;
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
     * references to common table expressions where a CTE of that name is visible: in the body of
     * the statement whose WITH declares it, and in the WITH items that follow it there (in its own
     * definition too under WITH RECURSIVE). Statements JSqlParser cannot search for tables (such
     * as SET or CREATE INDEX) throw UnsupportedOperationException.
     */
    public static void traverseQueryForTableNodes(Statement statement, Consumer<Table> consumer) {
        // JSqlParser visits some nodes twice.
        Map<String, Table> tables = new LinkedHashMap<>();
        // The WITH lists around the node being visited, each with the count of its visible items.
        Deque<Map.Entry<List<WithItem<?>>, Integer>> scopes = new ArrayDeque<>();
        new TablesNamesFinder<Void>() {
            @Override
            public <S> Void visit(Table table, S context) {
                boolean cte = table.getSchemaName() == null && scopes.stream().anyMatch(scope ->
                        scope.getKey().subList(0, scope.getValue()).stream()
                                .anyMatch(item -> item.getAlias().getName().equalsIgnoreCase(table.getName())));
                if (!cte) {
                    tables.putIfAbsent(table.getFullyQualifiedName(), table);
                }
                return null;
            }

            @Override
            public <S> Void visit(WithItem<?> withItem, S context) {
                for (Map.Entry<List<WithItem<?>>, Integer> scope : scopes) {
                    int index = scope.getKey().indexOf(withItem);
                    if (index >= 0) {
                        boolean recursive = scope.getKey().stream().anyMatch(WithItem::isRecursive);
                        scope.setValue(recursive ? index + 1 : index);
                        try {
                            return super.visit(withItem, context);
                        } finally {
                            scope.setValue(scope.getKey().size());
                        }
                    }
                }
                return super.visit(withItem, context);
            }

            @Override
            public <S> Void visit(Select select, S context) {
                return inScopeOf(select.getWithItemsList(), () -> super.visit(select, context));
            }

            @Override
            public <S> Void visit(PlainSelect select, S context) {
                return inScopeOf(select.getWithItemsList(), () -> super.visit(select, context));
            }

            @Override
            public <S> Void visit(SetOperationList select, S context) {
                return inScopeOf(select.getWithItemsList(), () -> super.visit(select, context));
            }

            @Override
            public <S> Void visit(ParenthesedSelect select, S context) {
                return inScopeOf(select.getWithItemsList(), () -> super.visit(select, context));
            }

            @Override
            public <S> Void visit(Insert insert, S context) {
                return inScopeOf(insert.getWithItemsList(), () -> super.visit(insert, context));
            }

            @Override
            public <S> Void visit(Update update, S context) {
                return inScopeOf(update.getWithItemsList(), () -> super.visit(update, context));
            }

            @Override
            public <S> Void visit(Merge merge, S context) {
                return inScopeOf(merge.getWithItemsList(), () -> super.visit(merge, context));
            }

            /**
             * Visits a statement with its WITH items visible, once for a list already in scope.
             */
            private Void inScopeOf(List<WithItem<?>> withItems, Supplier<Void> visit) {
                if (withItems == null || scopes.stream().anyMatch(scope -> scope.getKey() == withItems)) {
                    return visit.get();
                }
                scopes.push(new AbstractMap.SimpleEntry<>(withItems, withItems.size()));
                try {
                    return visit.get();
                } finally {
                    scopes.pop();
                }
            }
        }.getTables(statement);
        tables.values().forEach(consumer);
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
