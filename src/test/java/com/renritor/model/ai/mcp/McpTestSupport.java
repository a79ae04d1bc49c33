package com.renritor.model.ai.mcp;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.registry.WorkspaceFolder;

/**
 * Stand-in workspaces of project "p" whose data sources are in-memory H2 databases with table
 * ITEMS (ID, NAME) holding the rows 1 a, 2 b, 3 c.
 */
final class McpTestSupport {
    private static final AtomicInteger DATABASES = new AtomicInteger();

    private McpTestSupport() {
    }

    /**
     * The settings lines of one data source; "key=value" overrides a setting, a bare "key" drops it.
     */
    static String dataSource(String id, String... settings) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("url", url(id + DATABASES.incrementAndGet()));
        values.put("user", "sa");
        values.put("password", "");
        values.put("mcpEnabled", "true");
        values.put("metaTransferConfirmed", "true");
        for (String setting : settings) {
            String[] keyValue = setting.split("=", 2);
            if (keyValue.length == 1) {
                values.remove(setting);
            } else {
                values.put(keyValue[0], keyValue[1]);
            }
        }
        return values.entrySet().stream()
            .map(entry -> id + "." + entry.getKey() + "=" + entry.getValue() + "\n")
            .collect(Collectors.joining());
    }

    /**
     * The settings value of an H2 database named so, kept open for the whole run.
     */
    static String url(String database) {
        return "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1;INIT="
            + "CREATE TABLE IF NOT EXISTS ITEMS(ID INT PRIMARY KEY, NAME VARCHAR(20))\\\\;"
            + "MERGE INTO ITEMS KEY(ID) VALUES (1, 'a'), (2, 'b'), (3, 'c')";
    }

    /**
     * Writes (or rewrites) the data sources file of project "p"; the workspace reads it on each lookup.
     */
    static WorkspaceFolder workspace(Path folder, String... dataSources) throws IOException {
        Path project = Files.createDirectories(folder.resolve("p"));
        Files.writeString(project.resolve("datasources.properties"), String.join("", dataSources));
        return WorkspaceFolder.load(folder);
    }

    /**
     * A client of one data source's endpoint that answers form elicitations with confirmed=true.
     */
    static McpSyncClient client(int port, String dataSourceId, McpSchema.ElicitResult.Action answer) {
        return McpClient.sync(HttpClientStreamableHttpTransport.builder("http://localhost:" + port)
                .endpoint("/mcp" + McpUtils.buildEndpointPath(new McpServerId("p", dataSourceId)))
                .build())
            .requestTimeout(Duration.ofSeconds(30))
            .capabilities(McpSchema.ClientCapabilities.builder().elicitation().build())
            .elicitation(request -> new McpSchema.ElicitResult(answer, Map.of("confirmed", true)))
            .build();
    }

    static String text(McpSchema.CallToolResult result) {
        return ((McpSchema.TextContent) result.content().getFirst()).text();
    }
}
