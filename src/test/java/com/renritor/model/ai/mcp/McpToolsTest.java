/*
 * Exercises the execute_sql and get_datasource_info tools through McpEmbeddedHttpServer as a
 * streamable-HTTP client sees them. connect writes the datasources.properties of project "p",
 * starts the server, and opens a synchronous client on data source "db" that accepts every
 * elicitation. Each test must call connect first, because stop closes the client and server it
 * sets. The tests cover tool schemas, the CSV text of query results, the maxRows limit, refusals
 * under a CUSTOM scope, and when the host connection is reused or rebuilt.
 */
package com.renritor.model.ai.mcp;

import static com.renritor.model.ai.mcp.McpTestSupport.dataSource;
import static com.renritor.model.ai.mcp.McpTestSupport.text;
import static com.renritor.model.ai.mcp.McpTestSupport.url;
import static com.renritor.model.ai.mcp.McpTestSupport.workspace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.registry.WorkspaceFolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two tools, called through the embedded server as a client calls them.
 */
class McpToolsTest {

    @TempDir
    Path folder;

    /**
     * Set by connect and closed in stop, so both stay null in a test that never calls connect.
     */
    private McpEmbeddedHttpServer server;
    private McpSyncClient client;

    @AfterEach
    void stop() {
        // The client is closed first, while the server it talks to is still running.
        client.close();
        server.close();
    }

    @Test
    void listsBothToolsWithTheirSchemas() throws Exception {
        connect(dataSource("db"));
        Map<String, McpSchema.Tool> tools = new HashMap<>();
        client.listTools().tools().forEach(tool -> tools.put(tool.name(), tool));
        Map<String, Object> sqlSchema = tools.get("execute_sql").inputSchema();
        // Only sqlQuery is required, and maxRows falls back to 10.
        assertEquals(List.of("sqlQuery"), sqlSchema.get("required"));
        assertEquals(Map.of("type", "integer", "description", "The largest number of rows returned for each query.", "default", 10),
            ((Map<?, ?>) sqlSchema.get("properties")).get("maxRows"));
        // get_datasource_info takes no arguments, so its schema has an empty properties map.
        assertEquals(Map.of(), tools.get("get_datasource_info").inputSchema().get("properties"));
    }

    @Test
    void executesEveryQueryUpToMaxRows() throws Exception {
        connect(dataSource("db"));
        // maxRows applies to each statement on its own. Both queries match 3 rows and each is cut
        // to 2. Each result set keeps its own header line, and the sets are joined in statement
        // order.
        assertEquals("ID\n1\n2\nNAME\na\nb\n", call("execute_sql", Map.of(
            "sqlQuery", "SELECT ID FROM ITEMS ORDER BY ID; SELECT NAME FROM ITEMS ORDER BY ID", "maxRows", 2)));
        // A value holding a comma or a quote is wrapped in quotes with its inner quotes doubled.
        // The text é,"y" becomes "é,""y""", and the non-ASCII é passes through unchanged.
        assertEquals("ID,TEXT\n1,\"é,\"\"y\"\"\"\n", call("execute_sql", Map.of(
            "sqlQuery", "SELECT ID, 'é,\"y\"' AS TEXT FROM ITEMS WHERE ID = 1")));
        // A blank query comes back as an error result carrying the message, not as a thrown
        // exception.
        McpSchema.CallToolResult empty = client.callTool(new McpSchema.CallToolRequest("execute_sql", Map.of("sqlQuery", " ")));
        assertTrue(empty.isError());
        assertEquals("Parameter 'sqlQuery' not specified", text(empty));
    }

    @Test
    void refusesObjectsOutsideTheCustomScope() throws Exception {
        // The data source points at the database SCOPED and allows only SCOPED.PUBLIC.OTHER. The
        // unqualified ITEMS resolves to SCOPED.PUBLIC.ITEMS and is refused, and MISSING is
        // reported because it does not exist.
        connect(dataSource("db", "url=" + url("SCOPED"), "scope=CUSTOM", "customObjectIds=SCOPED.PUBLIC.OTHER"));
        assertEquals("SQL query operates with restricted database objects: MISSING is not found, "
                + "SCOPED.PUBLIC.ITEMS is out of allowed scope",
            call("execute_sql", Map.of("sqlQuery", "SELECT * FROM ITEMS, MISSING")));
        // JSqlParser cannot parse this text, so its tables come from SQLScopeHeuristics.
        assertEquals("SQL query operates with restricted database objects: SCOPED.PUBLIC.ITEMS is out of allowed scope",
            call("execute_sql", Map.of("sqlQuery", "SELECT * FROM ITEMS WHERE")));
        // A CTE hides a table only where it is visible, not in its own definition.
        assertEquals("SQL query operates with restricted database objects: SCOPED.PUBLIC.ITEMS is out of allowed scope",
            call("execute_sql", Map.of("sqlQuery", "WITH ITEMS AS (SELECT * FROM ITEMS) SELECT * FROM ITEMS")));
        // A CTE that reads no table passes the scope check and runs, giving header N and the row
        // 1.
        assertEquals("N\n1\n", call("execute_sql", Map.of("sqlQuery", "WITH T AS (SELECT 1 AS N) SELECT N FROM T")));
    }

    @Test
    void reportsTheDriver() throws Exception {
        connect(dataSource("db"));
        String info = call("get_datasource_info", Map.of());
        // Only the start and end are checked, so the driver's minor version does not matter. The
        // second argument prints the whole text when an assertion fails.
        assertTrue(info.startsWith("Database Driver: H2 JDBC Driver 2."), info);
        assertTrue(info.endsWith("Supports Catalogs: true\nSupports Schemas: true\n"), info);
    }

    @Test
    void rebuildsTheDatabaseContextOnlyWhenItIsStale() throws Exception {
        // The url is named STALE rather than counted, so the rewrite below opens the same
        // kept-open H2 database.
        WorkspaceFolder workspace = connect(dataSource("db", "url=" + url("STALE")));
        DataSourceDescriptor container = (DataSourceDescriptor) workspace.getProjectById("p").getDataSourceRegistry().getDataSource("db");
        String query = "SELECT COUNT(*) AS N FROM ITEMS";
        assertEquals("N\n3\n", call("execute_sql", Map.of("sqlQuery", query)));
        var connected = container.getDataSource();
        assertEquals("N\n3\n", call("execute_sql", Map.of("sqlQuery", query)));
        // A second call on a healthy connection reuses the same data source object.
        assertSame(connected, container.getDataSource());

        // Closing the JDBC connection under the default context makes it stale, so the next call
        // must reconnect and the container then holds a new data source.
        connected.getDefaultContext().getConnection().close();
        assertEquals("N\n3\n", call("execute_sql", Map.of("sqlQuery", query)));
        assertNotSame(connected, container.getDataSource());

        // The workspace reads this file on each lookup, so the running server picks up the CUSTOM
        // scope with only NONE allowed. It then refuses the whole database instance without a
        // restart.
        workspace(folder, dataSource("db", "url=" + url("STALE"), "scope=CUSTOM", "customObjectIds=NONE"));
        assertEquals("Database instance 'STALE' is not in scope. Access restricted.", call("execute_sql", Map.of("sqlQuery", query)));
    }

    private WorkspaceFolder connect(String... dataSources) throws Exception {
        WorkspaceFolder workspace = workspace(folder, dataSources);
        server = new McpEmbeddedHttpServer(workspace);
        // The client targets whatever port getPort reports after start(0).
        server.start(0);
        client = McpTestSupport.client(server.getPort(), "db", McpSchema.ElicitResult.Action.ACCEPT);
        // The MCP handshake has to finish before any tools are listed or called.
        client.initialize();
        return workspace;
    }

    private String call(String tool, Map<String, Object> arguments) {
        // Takes the first content item as text whether or not the result is an error, so refusals
        // compare as plain strings.
        return text(client.callTool(new McpSchema.CallToolRequest(tool, arguments)));
    }
}
