/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql.exec;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.output.DBCOutputSeverity;
import org.jkiss.dbeaver.model.exec.output.DBCOutputWriter;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLScriptContext;
import org.jkiss.dbeaver.tools.transfer.stream.StreamTransferConsumer;

/**
 * Runs queries one by one on the JDBC connection of the execution context and feeds the rows of
 * each result set to the consumer.
 */
public class SQLScriptProcessor {
    private final DBCExecutionContext executionContext;
    private final List<SQLQuery> queries;
    private final SQLScriptContext scriptContext;
    private final StreamTransferConsumer consumer;
    private final Log log;

    public SQLScriptProcessor(DBCExecutionContext executionContext, List<SQLQuery> queries,
                              SQLScriptContext scriptContext, StreamTransferConsumer consumer, Log log) {
        this.executionContext = executionContext;
        this.queries = queries;
        this.scriptContext = scriptContext;
        this.consumer = consumer;
        this.log = log;
    }

    /**
     * An SQL error stops the script with a DBException caused by the SQLException.
     */
    public void runScript(DBRProgressMonitor monitor) throws DBException {
        for (SQLQuery query : queries) {
            log.debug("Execute query: " + query.getText());
            try (Statement statement = executionContext.getConnection().createStatement()) {
                long offset = query.getResultSetOffset();
                if (query.getResultSetMaxRows() > 0) {
                    statement.setMaxRows((int) (offset + query.getResultSetMaxRows()));
                }
                if (statement.execute(query.getText())) {
                    try (ResultSet resultSet = statement.getResultSet()) {
                        fetchRows(resultSet, offset);
                    }
                }
                writeWarnings(statement.getWarnings());
            } catch (SQLException e) {
                throw new DBException(e.getMessage(), e);
            } catch (IOException e) {
                throw new DBException("Cannot write the query result", e);
            }
        }
    }

    private void fetchRows(ResultSet resultSet, long offset) throws SQLException, IOException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        String[] columnLabels = new String[metaData.getColumnCount()];
        for (int i = 0; i < columnLabels.length; i++) {
            columnLabels[i] = metaData.getColumnLabel(i + 1);
        }
        consumer.fetchStart(columnLabels);
        for (long row = 0; resultSet.next(); row++) {
            if (row < offset) {
                continue;
            }
            String[] values = new String[columnLabels.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = resultSet.getString(i + 1);
            }
            consumer.fetchRow(values);
        }
    }

    private void writeWarnings(SQLWarning warning) {
        DBCOutputWriter outputWriter = scriptContext.getOutputWriter();
        for (; warning != null; warning = warning.getNextWarning()) {
            outputWriter.println(DBCOutputSeverity.WARNING, warning.getMessage());
        }
        outputWriter.flush();
    }
}
