/*
 * Runs caller-supplied SQL on a chosen database instance and returns the result rows as CSV text
 * to an AI tool caller. callFunction picks the instance by catalog name and checks that it is in
 * scope, then parses the script into queries. For each query, verifyObjectsInScope uses
 * resolveQueryTables to find the tables it touches, and the call stops with a message if any table
 * is unknown or out of scope. Otherwise the query runs with a row limit through a script processor
 * that streams its rows into one shared CSV buffer, so the outputs of all queries are joined in
 * order.
 */
package com.renritor.model.ai.mcp.tools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.renritor.model.ai.mcp.McpParams;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIFunctionType;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.output.DBCOutputSeverity;
import org.jkiss.dbeaver.model.exec.output.DBCOutputWriter;
import org.jkiss.dbeaver.model.impl.DataSourceContextProvider;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLScriptContext;
import org.jkiss.dbeaver.model.sql.data.SQLQueryDataContainer;
import org.jkiss.dbeaver.model.sql.exec.SQLScriptProcessor;
import org.jkiss.dbeaver.model.sql.parser.SQLIdentifierDetector;
import org.jkiss.dbeaver.model.sql.parser.SQLScriptParser;
import org.jkiss.dbeaver.model.sql.parser.SQLSemanticUtils;
import org.jkiss.dbeaver.model.struct.DBSInstance;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporter;
import org.jkiss.dbeaver.tools.transfer.stream.StreamConsumerSettings;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;
import org.jkiss.dbeaver.tools.transfer.stream.exporter.DataExporterCSV;
import org.jkiss.utils.CommonUtils;

public class ExecuteSQLFunction implements AIFunction {
    private static final Log log = Log.getLog(ExecuteSQLFunction.class);
    /**
     * Passed to every CSV exporter as its properties, so rows are always separated by a bare "\n".
     */
    private static final Map<String, Object> EXPORT_PROPERTIES = Map.of("rowDelimiter", "\n");

    @Override
    public AIFunctionResult callFunction(AIFunctionContext context, Map<String, Object> parameters) throws DBException {
        AIDatabaseContext aiDatabaseContext = context.getContext();
        if (aiDatabaseContext == null) {
            // With no database context there is nothing to run against, so the caller gets an
            // empty information result rather than an exception.
            return new AIFunctionResult(AIFunctionType.INFORMATION, "");
        }
        DBPDataSource dataSource = aiDatabaseContext.getExecutionContext().getDataSource();
        // A missing catalog becomes null and a missing row limit becomes 10.
        String catalog = CommonUtils.toString(parameters.get(McpParams.CATALOG_PARAM), null);
        String sqlQuery = CommonUtils.toString(parameters.get(McpParams.SQL_PARAM));
        int maxRows = CommonUtils.toInt(parameters.get(McpParams.MAX_ROWS_PARAM), 10);

        if (CommonUtils.isEmptyTrimmed(sqlQuery)) {
            throw new DBException("Parameter 'sqlQuery' not specified");
        }
        // Takes the first available instance whose name equals the catalog. A null or unknown
        // catalog matches nothing, because String.equals(null) is false, so the data source's
        // default instance is used instead.
        DBSInstance dbsInstance =
                dataSource.getAvailableInstances().stream()
                        .filter(it -> it.getName().equals(catalog))   // NULL-safe
                        .findFirst().map(DBSInstance.class::cast)
                        .orElse(dataSource.getDefaultInstance());
        DBCExecutionContext executionContext = DBUtils.getOrOpenDefaultContext(dbsInstance, false);

        // Verify access to the database instance
        if (!AIUtils.isObjectInScope(aiDatabaseContext, executionContext, dbsInstance)) {
            return new AIFunctionResult(AIFunctionType.INFORMATION,
                    "Database instance '" + dbsInstance.getName() + "' is not in scope. Access restricted.");
        }

        // Only SQLQuery elements are kept, so any other kind of script element is dropped and
        // never executed.
        List<SQLQuery> scriptElements = SQLScriptParser.parseScript(dataSource, sqlQuery).stream()
                .filter(it -> it instanceof SQLQuery).map(SQLQuery.class::cast).toList();

        // One script context serves every query, and its supplier always returns the instance
        // context chosen above. Execution messages go to LogOutputWriter.
        SQLScriptContext scriptContext =
                new SQLScriptContext(null, () -> executionContext,
                        null, new LogOutputWriter(log), null);
        // Every query writes into this one buffer, so for two queries the result is the first
        // query's CSV followed by the second's.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataSourceContextProvider dataSourceContextProvider = new DataSourceContextProvider(dataSource);

        for (SQLQuery query : scriptElements) {
            // Verify SQL parts of the query
            AIFunctionResult invalidObjectsMessage = verifyObjectsInScope(query, executionContext, aiDatabaseContext);
            if (invalidObjectsMessage != null) {
                // Returning here stops the loop, but any earlier queries in the script have
                // already run, and their buffered output is discarded.
                return invalidObjectsMessage;
            }

            // Limit the number of returned rows
            query.setResultSetLimit(0, maxRows);

            // A new consumer and exporter are built for each query, because each transfer is
            // started and finished for a single query while all of them share the same output
            // stream.
            StreamTransferConsumer consumer = new StreamTransferConsumer();
            SQLQueryDataContainer sqlQueryDataContainer = new SQLQueryDataContainer(dataSourceContextProvider, query,
                    scriptContext, log);
            IStreamDataExporter streamDataExporter = new DataExporterCSV();
            consumer.initTransfer(sqlQueryDataContainer, prepareSettings(),
                    new IDataTransferConsumer.TransferParameters(false, false, output), streamDataExporter, EXPORT_PROPERTIES,
                    dataSource.getContainer().getProject());
            SQLScriptProcessor scriptProcessor =
                    new SQLScriptProcessor(executionContext, List.of(query), scriptContext,
                            consumer, log);
            // The transfer is finished only after the script has run, so this query's export is
            // complete before the next query starts writing to the buffer.
            scriptProcessor.runScript(context.getMonitor());
            consumer.finishTransfer(context.getMonitor(), false);
        }

        // The collected bytes are decoded as UTF-8.
        return new AIFunctionResult(AIFunctionType.INFORMATION, output.toString(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when every referenced table resolves and is in scope. Otherwise it returns one
     * message listing each problem, such as "SQL query operates with restricted database objects:
     * foo is not found, db.bar is out of allowed scope".
     */
    private AIFunctionResult verifyObjectsInScope(
            SQLQuery query,
            DBCExecutionContext executionContext,
            AIDatabaseContext aiDatabaseContext) throws DBException {
        QueryTablesResolutionResult resolutionResult = resolveQueryTables(executionContext, query);
        List<String> messages = new LinkedList<>();

        for (String tableName : resolutionResult.unresolvedObjects) {
            messages.add(tableName + " is not found");
        }
        for (DBSObject object : resolutionResult.resolvedTables) {
            if (!AIUtils.isObjectInScope(aiDatabaseContext, executionContext, object)) {
                messages.add(
                    DBUtils.getFullQualifiedName(executionContext.getDataSource(), object) + " is out of allowed scope");
            }
        }

        if (!messages.isEmpty()) {
            return new AIFunctionResult(
                    AIFunctionType.INFORMATION,
                    "SQL query operates with restricted database objects: " + String.join(", ", messages)
            );
        }
        return null;
    }

    /**
     * Tables found in the database, plus the names of tables that could not be found, as text.
     */
    record QueryTablesResolutionResult(Set<DBSObject> resolvedTables, Set<String> unresolvedObjects) {
    }

    private QueryTablesResolutionResult resolveQueryTables(DBCExecutionContext executionContext, SQLQuery query) throws DBException {
        SQLIdentifierDetector identifierDetector = new SQLIdentifierDetector(
                executionContext.getDataSource().getSQLDialect());

        Set<DBSObject> resolvedObjects = new HashSet<>();
        Set<String> unresolvedObjects = new HashSet<>();
        // When the parser built no statement tree, table names are pulled from the raw text
        // instead and looked up from the data source as the root container. If no names can be
        // found, or the data source is not a container, an exception is thrown, so the statement
        // is not executed unchecked.
        if (query.getStatement() == null) {
            if (executionContext.getDataSource() instanceof DBSObjectContainer root) {
                Set<String> tableNames = SQLScopeHeuristics.extractTableNames(query.getText());
                if (tableNames.isEmpty()) {
                    throw new DBException("Cannot determine database objects in an unparsed SQL statement");
                }
                for (String tableName : tableNames) {
                    DBSObject object = AIUtils.findObjectByFQN(new VoidProgressMonitor(), executionContext, root,
                            identifierDetector.splitIdentifier(tableName));
                    if (object == null) {
                        unresolvedObjects.add(tableName);
                    } else {
                        resolvedObjects.add(object);
                    }
                }
            } else {
                throw new DBException("Cannot resolve database objects in an unparsed SQL statement");
            }
        } else {
            // The parsed path visits every table node in the statement tree and resolves each one
            // through the data source.
            SQLSemanticUtils.traverseQueryForTableNodes(query.getStatement(), tableNode -> {
                DBSObject object = SQLSemanticUtils.findObjectForTableNode(
                        new VoidProgressMonitor(), executionContext, executionContext.getDataSource(), identifierDetector,
                        tableNode
                );
                if (object == null) {
                    // An unresolved node is recorded by its fully qualified name, which then
                    // appears in the "is not found" message.
                    unresolvedObjects.add(tableNode.getFullyQualifiedName().toString());
                } else {
                    resolvedObjects.add(object);
                }
            });
        }
        return new QueryTablesResolutionResult(resolvedObjects, unresolvedObjects);
    }

    /**
     * Fresh settings are made for each query, with clipboard output and the byte-order mark turned
     * off, so the bytes go only to the stream and start directly with the CSV data.
     */
    private StreamConsumerSettings prepareSettings() {
        StreamConsumerSettings settings = new StreamConsumerSettings();
        settings.setOutputClipboard(false);
        settings.setOutputEncodingBOM(false);
        return settings;
    }

    /**
     * Sends execution output to the debug log. Severity is ignored and null messages are dropped.
     * flush does nothing because nothing is buffered.
     */
    private static class LogOutputWriter implements DBCOutputWriter {

        private final Log log;

        private LogOutputWriter(Log log) {
            this.log = log;
        }

        @Override
        public void println(DBCOutputSeverity severity, String message) {
            if (message != null) {
                log.debug("MCP sql execution log: " + message);
            }
        }

        @Override
        public void flush() {

        }
    }
}
