/*
 * Runs the embedded MCP HTTP server end to end against workspaces written into a temporary folder.
 * SDK clients list and call tools; raw socket requests check the status codes for Host, path,
 * method and session handling; and test authenticators stand in for a login prompt on
 * password-protected data sources, including a refused saved password and a refused retry. Two
 * tests instead wire the transport provider to a JDK HTTP server themselves, to check URL
 * elicitation and a sending thread that is interrupted. Each test's server is kept in a field so
 * stop closes it afterwards.
 */
package com.renritor.model.ai.mcp;

import static com.renritor.model.ai.mcp.McpTestSupport.dataSource;
import static com.renritor.model.ai.mcp.McpTestSupport.text;
import static com.renritor.model.ai.mcp.McpTestSupport.workspace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renritor.model.ai.mcp.http.McpHttpTransportProvider;
import com.renritor.model.ai.mcp.http.embedded.McpJavaHttpTransportRequest;
import com.renritor.model.ai.mcp.http.embedded.McpJavaHttpTransportResponse;
import com.sun.net.httpserver.HttpServer;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStreamableServerTransport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class McpEmbeddedHttpServerTest {

    /**
     * The backslash at the line end joins the text block into one line, so the body is a single
     * JSON-RPC initialize request with id 1.
     */
    private static final String INITIALIZE = """
        {"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18",\
        "capabilities":{},"clientInfo":{"name":"test","version":"1"}}}""";
    private static final String TOOLS_LIST = "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}";

    @TempDir
    Path folder;

    /**
     * Set by start and closed by stop after each test, so a failing test still frees its port.
     */
    private McpEmbeddedHttpServer server;

    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void servesToolsOfOneDataSourceUntilClosed() throws Exception {
        start(null, dataSource("db"));
        try (McpSyncClient client = client("db", McpSchema.ElicitResult.Action.ACCEPT)) {
            client.initialize();
            assertEquals(
                List.of("execute_sql", "get_datasource_info"),
                client.listTools().tools().stream().map(McpSchema.Tool::name).sorted().toList());
            McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(
                "execute_sql", Map.of("sqlQuery", "SELECT NAME FROM ITEMS ORDER BY ID")));
            // The tool's text lists the column name, then one value per line: NAME, then a, b and
            // c in ID order.
            assertEquals("NAME\na\nb\nc\n", text(result));
        }
        server.close();
        // After close the server reports port -1.
        assertEquals(-1, server.getPort());
    }

    @Test
    void keepsSessionsOverStreamableHttp() throws Exception {
        start(null, dataSource("db"));
        String path = "/mcp/projects/p/datasources/db";
        String sessionId = sessionId(request("POST", path, "localhost", null, INITIALIZE));

        // request reads only the response head, so the GET returns once the listening stream has
        // opened, without waiting for any event.
        String events = request("GET", path, "localhost", sessionId, "");
        assertEquals("200", status(events));
        assertTrue(events.contains("text/event-stream"), events);
        // A POST other than initialize without a session id is refused with 400.
        assertEquals("400", status(request("POST", path, "localhost", null, TOOLS_LIST)));
        assertEquals("200", status(request("DELETE", path, "localhost", sessionId, "")));
        // The first DELETE ends the session, so the second one no longer finds it and gets 404.
        assertEquals("404", status(request("DELETE", path, "localhost", sessionId, "")));
    }

    @Test
    void screensRequestsBeforeTheyReachAnInstance() throws Exception {
        start(null, dataSource("db"), dataSource("off", "mcpEnabled=false"), dataSource("unconfirmed", "metaTransferConfirmed=false"));
        String path = "/mcp/projects/p/datasources/db";
        // The test expects 421 when the Host header names another host, or the right host with
        // another port.
        assertEquals("421", status(request("POST", path, "example.com:" + server.getPort(), null, INITIALIZE)));
        assertEquals("421", status(request("POST", path, "localhost:1", null, INITIALIZE)));
        // An extra path segment, a data source id written with a percent escape, data sources with
        // MCP off or metadata transfer unconfirmed, and an unknown project all get 404.
        assertEquals("404", status(request("POST", path + "/extra", "localhost", null, INITIALIZE)));
        assertEquals("404", status(request("POST", "/mcp/projects/p/datasources/%64b", "localhost", null, INITIALIZE)));
        assertEquals("404", status(request("POST", "/mcp/projects/p/datasources/off", "localhost", null, INITIALIZE)));
        assertEquals("404", status(request("POST", "/mcp/projects/p/datasources/unconfirmed", "localhost", null, INITIALIZE)));
        assertEquals("404", status(request("POST", "/mcp/projects/q/datasources/db", "localhost", null, INITIALIZE)));
        // Only GET, POST and DELETE are served; PUT is expected to get 405.
        assertEquals("405", status(request("PUT", path, "localhost", null, INITIALIZE)));

        // Turning MCP off closes the cached instance, so its sessions are gone when it is back on.
        String sessionId = sessionId(request("POST", path, "localhost", null, INITIALIZE));
        workspace(folder, dataSource("db", "mcpEnabled=false"));
        assertEquals("404", status(request("POST", path, "localhost", sessionId, TOOLS_LIST)));
        workspace(folder, dataSource("db"));
        // Even with MCP back on, the old session id is unknown, so the instance was rebuilt rather
        // than reused.
        assertEquals("404", status(request("POST", path, "localhost", sessionId, TOOLS_LIST)));
    }

    @Test
    void authenticatesAfterTheClientConfirms() throws Exception {
        AtomicInteger authentications = new AtomicInteger();
        // The authenticator counts its calls and connects 300 ms later; the assertions below
        // require the call to succeed and the authenticator to run exactly once.
        start(container -> {
            authentications.incrementAndGet();
            // Like a login dialog: completes later, after connecting the container.
            return CompletableFuture.runAsync(() -> connect(container, ""),
                CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS));
        }, dataSource("db", "password"));
        try (McpSyncClient client = client("db", McpSchema.ElicitResult.Action.ACCEPT)) {
            client.initialize();
            McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(
                "execute_sql", Map.of("sqlQuery", "SELECT ID FROM ITEMS WHERE ID = 2")));
            assertEquals("ID\n2\n", text(result));
            assertEquals(1, authentications.get());
        }
    }

    @Test
    void declinedConfirmationCancelsTheCall() throws Exception {
        // This future never completes, so the call can only end through the client declining the
        // confirmation.
        start(container -> new CompletableFuture<>(), dataSource("db", "password"));
        try (McpSyncClient client = client("db", McpSchema.ElicitResult.Action.DECLINE)) {
            client.initialize();
            McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(
                "execute_sql", Map.of("sqlQuery", "SELECT 1")));
            assertTrue(result.isError());
            assertEquals("Database authentication was cancelled in the MCP client", text(result));
        }
    }

    @Test
    void retriesOnceAfterSavedCredentialsAreRefused() throws Exception {
        String url = "jdbc:h2:mem:refused;DB_CLOSE_DELAY=-1";
        // This connection creates the in-memory H2 database with user "sa" and password "right",
        // and DB_CLOSE_DELAY=-1 keeps it alive; the saved password "wrong" is then refused and the
        // authenticator connects with "right".
        try (Connection owner = DriverManager.getConnection(url, "sa", "right")) {
            start(container -> CompletableFuture.runAsync(() -> connect(container, "right")),
                dataSource("db", "url=" + url, "password=wrong"));
            try (McpSyncClient client = client("db", McpSchema.ElicitResult.Action.ACCEPT)) {
                client.initialize();
                McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(
                    "execute_sql", Map.of("sqlQuery", "SELECT 7 AS N")));
                assertEquals("N\n7\n", text(result));
            }
        }
    }

    @Test
    void reportsALoginRefusedAgainOnTheRetry() throws Exception {
        String url = "jdbc:h2:mem:refusedTwice;DB_CLOSE_DELAY=-1";
        AtomicInteger authentications = new AtomicInteger();
        try (Connection owner = DriverManager.getConnection(url, "sa", "right")) {
            start(container -> {
                authentications.incrementAndGet();
                // The authenticator always connects with the wrong password; the test expects two
                // calls, the first and a single retry, and the login error returned as the tool
                // result.
                return CompletableFuture.runAsync(() -> connect(container, "wrong"));
            }, dataSource("db", "url=" + url, "password"));
            try (McpSyncClient client = client("db", McpSchema.ElicitResult.Action.ACCEPT)) {
                client.initialize();
                McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(
                    "execute_sql", Map.of("sqlQuery", "SELECT 1")));
                assertTrue(result.isError());
                assertTrue(text(result).startsWith("Wrong user name or password"), text(result));
                assertEquals(2, authentications.get());
            }
        }
    }

    @Test
    void urlElicitationFailsTheCallOnADisconnectedDataSource() throws Exception {
        DBPWorkspace workspace = workspace(folder, dataSource("db"));
        JacksonMcpJsonMapper jsonMapper = new JacksonMcpJsonMapper(new ObjectMapper());
        McpHttpTransportProvider provider = new McpHttpTransportProvider.Builder()
            .jsonMapper(jsonMapper).mcpEndpoint("/mcp").build();
        // The URL elicitation handler always returns a fixed login elicitation, so the
        // disconnected data source leads to a URL the client is asked to open.
        McpServerInstance<McpHttpTransportProvider> instance = new McpServerFactory().createInstanceFor(
            provider, workspace, new McpServerId("p", "db"),
            (exchange, serverId, container, failed) -> new McpUrlElicitation("e1", "http://localhost/login", "Log in"));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        // The context matches every path under "/mcp"; GET and POST go to their handlers and any
        // other method to processDelete.
        http.createContext("/mcp", exchange -> {
            var request = new McpJavaHttpTransportRequest(exchange);
            var response = new McpJavaHttpTransportResponse(exchange, jsonMapper);
            switch (exchange.getRequestMethod()) {
                case "GET" -> provider.processGet(request, response);
                case "POST" -> provider.processPost(request, response);
                default -> provider.processDelete(request, response);
            }
        });
        http.start();
        try (McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport
                .builder("http://localhost:" + http.getAddress().getPort()).endpoint("/mcp").build())
            .capabilities(McpSchema.ClientCapabilities.builder().elicitation(false, true).build())
            .urlElicitation(request -> new McpSchema.ElicitResult(McpSchema.ElicitResult.Action.DECLINE, null))
            .build()) {
            client.initialize();
            McpError error = assertThrows(McpError.class, () -> client.callTool(new McpSchema.CallToolRequest(
                "get_datasource_info", Map.of())));
            // Declining the URL elicitation fails the call with JSON-RPC error code -32042, whose
            // data carries the login URL.
            assertEquals(-32042, error.getJsonRpcError().code());
            assertTrue(String.valueOf(error.getJsonRpcError().data()).contains("http://localhost/login"));
        } finally {
            // The instance is closed before the HTTP server stops, in finally so a failed
            // assertion still frees both.
            instance.close();
            http.stop(0);
        }
    }

    @Test
    void endsTheEventStreamWhenTheSendingThreadIsInterrupted() throws Exception {
        JacksonMcpJsonMapper jsonMapper = new JacksonMcpJsonMapper(new ObjectMapper());
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        http.createContext("/", exchange -> {
            // The handler's own thread is interrupted before it sends; the transport writes on its
            // own thread, so the ping still arrives and closeGracefully ends the exchange, letting
            // the client's send return.
            McpStreamableServerTransport transport =
                new McpJavaHttpTransportResponse(exchange, jsonMapper).createStreamableTransport("s");
            // Like a Reactor worker whose task is cancelled while it sends.
            Thread.currentThread().interrupt();
            transport.sendMessage(new McpSchema.JSONRPCNotification("2.0", "ping", null)).subscribe();
            transport.closeGracefully().subscribe();
        });
        http.start();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + http.getAddress().getPort())).build(),
                HttpResponse.BodyHandlers.ofString());
            assertTrue(response.body().contains("\"method\":\"ping\""), response.body());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void endpointsCarryPercentEncodedIds() {
        McpServerId serverId = new McpServerId("my project", "a/b+c");
        String endpoint = McpEmbeddedHttpServer.getEndpoint(8080, serverId);
        // The space becomes %20, "/" becomes %2F and "+" becomes %2B, so each id stays one path
        // segment.
        assertEquals("http://localhost:8080/mcp/projects/my%20project/datasources/a%2Fb%2Bc", endpoint);
        assertEquals(serverId, McpUtils.extractServerId(endpoint.substring("http://localhost:8080".length())));
        // extractServerId accepts a trailing segment such as "/sse", and returns null for a bad
        // percent escape or a path without a data source.
        assertEquals(new McpServerId("p", "d"), McpUtils.extractServerId("/mcp/projects/p/datasources/d/sse"));
        assertNull(McpUtils.extractServerId("/mcp/projects/p/datasources/%zz"));
        assertNull(McpUtils.extractServerId("/mcp/projects/p"));
    }

    private void start(McpDataSourceAuthenticator authenticator, String... dataSources) throws IOException {
        server = new McpEmbeddedHttpServer(workspace(folder, dataSources), authenticator);
        server.start(0);
    }

    private McpSyncClient client(String dataSourceId, McpSchema.ElicitResult.Action answer) {
        return McpTestSupport.client(server.getPort(), dataSourceId, answer);
    }

    private static void connect(org.jkiss.dbeaver.model.DBPDataSourceContainer container, String password) {
        try {
            ((DataSourceDescriptor) container).setPassword(password);
            container.connect(new VoidProgressMonitor(), true, false);
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }

    /**
     * Sends one raw HTTP request, so that any Host header can be given, and returns the response head.
     */
    private String request(String method, String path, String host, String sessionId, String body) throws IOException {
        // A host without a port gets the server's port, e.g. "localhost" becomes "localhost:" plus
        // the port, while "localhost:1" is sent as given.
        String hostHeader = host.contains(":") ? host : host + ":" + server.getPort();
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            // A ten second read timeout makes a response that never comes fail the test rather
            // than hang it.
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            out.write((method + " " + path + " HTTP/1.1\r\nHost: " + hostHeader
                + "\r\nAccept: application/json, text/event-stream\r\nContent-Type: application/json\r\n"
                + (sessionId == null ? "" : "Mcp-Session-Id: " + sessionId + "\r\n")
                + "Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(content);
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder head = new StringBuilder();
            // Reading stops at the blank line that ends the head, so a body or open event stream
            // is never waited for.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                head.append(line).append('\n');
            }
            return head.toString();
        }
    }

    private static String sessionId(String head) {
        assertEquals("200", status(head));
        // Header names are matched in lower case, since their case may vary; 15 is the length of
        // "mcp-session-id:".
        return head.lines()
            .filter(line -> line.toLowerCase().startsWith("mcp-session-id:"))
            .findFirst().orElseThrow().substring(15).trim();
    }

    private static String status(String head) {
        // In a status line such as "HTTP/1.1 200 OK", characters 9 to 11 hold the status code.
        return head.substring(9, 12);
    }
}
