/*
 * Serves MCP over HTTP on the loopback interface and routes each path under /mcp/ to an MCP server
 * instance for one server id, which is created on first use and then cached. Each request goes
 * through handleRequest: it checks the Host and Origin headers, matches the path to a server id,
 * and checks that the data source still allows MCP. It then gets or creates a transport provider
 * and dispatches by HTTP method. When an instance needs credentials, authenticateDataSource shares
 * one pending authentication per server id and can ask the MCP client to confirm while it waits.
 * start must run before requests are served, and close resets everything; handlers compare the
 * HttpServer instance to notice that the server was stopped or replaced.
 */
package com.renritor.model.ai.mcp;

import com.renritor.model.ai.mcp.http.McpHttpTransportProvider;
import com.renritor.model.ai.mcp.http.embedded.McpJavaHttpTransportRequest;
import com.renritor.model.ai.mcp.http.embedded.McpJavaHttpTransportResponse;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.server.transport.DefaultServerTransportSecurityValidator;
import io.modelcontextprotocol.server.transport.ServerTransportSecurityException;
import io.modelcontextprotocol.server.transport.ServerTransportSecurityValidator;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.utils.IOUtils;

/**
 * Embedded localhost MCP HTTP server using the built-in Java HTTP server.
 */
public final class McpEmbeddedHttpServer implements AutoCloseable {

    private static final Log log = Log.getLog(McpEmbeddedHttpServer.class);

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.renritor.model.ai.mcp.McpMessages");

    /**
     * Upper bound on waiting for the authenticator's future after any client confirmation; running
     * out of time becomes a DBException that asks the user to retry.
     */
    private static final Duration AUTHENTICATION_TIMEOUT = Duration.ofMinutes(2);

    private final DBPWorkspace workspace;
    private final McpServerFactory serverFactory;
    private final McpJsonMapper jsonMapper;
    private final McpDataSourceAuthenticator dataSourceAuthenticator;
    /**
     * Cached instances per server id, changed only inside the synchronized getTransportProvider,
     * closeInstance and close.
     */
    private final Map<McpServerId, McpServerInstance<McpHttpTransportProvider>> instances = new ConcurrentHashMap<>();
    /**
     * At most one in-flight authentication per server id, so concurrent requests wait on the same
     * future; each entry is removed when its future completes.
     */
    private final Map<McpServerId, CompletableFuture<Void>> pendingAuthentications = new ConcurrentHashMap<>();
    /**
     * Null while stopped; the instance itself acts as a generation token that request handlers
     * compare against the server they were started on.
     */
    private HttpServer httpServer;
    private ExecutorService executor;
    /**
     * Built by start for the port actually bound; handleRequest answers 503 while it is null.
     */
    private ServerTransportSecurityValidator securityValidator;

    /**
     * Creates an embedded MCP HTTP server for the workspace.
     *
     * @param workspace workspace whose connections are exposed by the MCP server
     */
    public McpEmbeddedHttpServer(@NotNull DBPWorkspace workspace) {
        this(workspace, null);
    }

    /**
     * Creates an embedded MCP HTTP server for the workspace and optional authenticator.
     *
     * @param workspace             workspace whose connections are exposed by the MCP server
     * @param dataSourceAuthenticator optional authenticator used for the data sources selected during MCP requests
     */
    public McpEmbeddedHttpServer(
        @NotNull DBPWorkspace workspace,
        @Nullable McpDataSourceAuthenticator dataSourceAuthenticator
    ) {
        this.workspace = workspace;
        this.dataSourceAuthenticator = dataSourceAuthenticator;
        serverFactory = new McpServerFactory();
        // Unknown JSON properties are ignored, so messages carrying fields this mapper does not
        // model still deserialize.
        ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        jsonMapper = new JacksonMcpJsonMapper(objectMapper);
    }

    /**
     * Starts the embedded server on the specified localhost port.
     *
     * @param port localhost port, or {@code 0} for an automatically assigned port
     * @throws IOException when the server cannot be started
     */
    public synchronized void start(int port) throws IOException {
        // A running server is never restarted in place; close must be called first.
        if (httpServer != null) {
            throw new IllegalStateException("MCP server is already running");
        }
        // Binding to the loopback address accepts only local connections; a backlog of 0 lets the
        // system choose its default.
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
            0
        );
        int actualPort = server.getAddress().getPort();
        String portSuffix = ":" + actualPort;
        securityValidator = DefaultServerTransportSecurityValidator.builder()
            .allowedHosts(List.of(
                "localhost" + portSuffix,
                "127.0.0.1" + portSuffix,
                "[::1]" + portSuffix
            ))
            .allowedOrigins(List.of(
                "http://localhost" + portSuffix,
                "http://127.0.0.1" + portSuffix,
                "http://[::1]" + portSuffix
            ))
            .build();
        // Each exchange runs on a new virtual thread; thread names use the given prefix followed
        // by a counter starting at 0.
        executor = Executors.newCachedThreadPool(
            Thread.ofVirtual().name("MCP HTTP server-", 0).factory()
        );
        server.setExecutor(executor);
        // The lambda captures this server instance so that later handlers can tell whether it has
        // since been stopped or replaced.
        server.createContext("/mcp/", exchange -> handleRequest(server, exchange));
        // Assigned before start() so that close() in the catch block can stop it and shut down the
        // executor.
        httpServer = server;
        try {
            server.start();
        } catch (RuntimeException e) {
            close();
            throw e;
        }
        log.debug("MCP HTTP server started on http://localhost:" + actualPort);
    }

    /**
     * Returns the actual TCP port currently used by the embedded HTTP server.
     *
     * @return bound port, or {@code -1} before startup and after stop
     */
    public synchronized int getPort() {
        return httpServer == null ? -1 : httpServer.getAddress().getPort();
    }

    /**
     * Returns the HTTP endpoint of one connection on the configured server.
     *
     * @param port     effective HTTP server port
     * @param serverId connection descriptor identifier
     * @return full MCP endpoint URL
     */
    @NotNull
    public static String getEndpoint(int port, @Nullable McpServerId serverId) {
        return McpUtils.buildEndpoint("http://localhost:" + port + "/mcp", serverId);
    }

    @NotNull
    private static String endpointPath(@NotNull McpServerId serverId) {
        return "/mcp" + McpUtils.buildEndpointPath(serverId);
    }

    private void handleRequest(HttpServer requestServer, HttpExchange exchange) throws IOException {
        McpJavaHttpTransportResponse response = new McpJavaHttpTransportResponse(exchange, jsonMapper);
        try {
            // A local copy is used because close may null the field concurrently.
            ServerTransportSecurityValidator validator = securityValidator;
            if (validator == null) {
                response.sendError(503);
                return;
            }
            try {
                validator.validateHeaders(exchange.getRequestHeaders());
            } catch (ServerTransportSecurityException e) {
                response.sendError(e.getStatusCode(), e.getMessage());
                return;
            }
            String path = exchange.getRequestURI().getRawPath();
            McpServerId serverId = McpUtils.extractServerId(path);
            // The id is extracted and its canonical path rebuilt; any raw path that does not match
            // that rebuilt form exactly gets a 404.
            if (serverId == null || !path.equals(endpointPath(serverId))) {
                response.sendError(404);
                return;
            }
            // Once a data source no longer allows MCP, its cached instance is closed and any
            // pending authentication fails, so later requests do not reuse them.
            if (!isMcpEnabled(serverId)) {
                closeInstance(serverId);
                response.sendError(404);
                return;
            }
            McpHttpTransportProvider transportProvider = getTransportProvider(requestServer, serverId, path);
            McpJavaHttpTransportRequest request = new McpJavaHttpTransportRequest(exchange);
            switch (exchange.getRequestMethod()) {
                case "GET" -> transportProvider.processGet(request, response);
                case "POST" -> transportProvider.processPost(request, response);
                case "DELETE" -> transportProvider.processDelete(request, response);
                default -> response.sendError(405);
            }
        } catch (DBException e) {
            log.error("Error creating MCP server instance", e);
            response.sendError(500, e.getMessage());
        } catch (RuntimeException e) {
            log.error("Error processing MCP request", e);
            response.sendError(500, e.getMessage());
        }
    }

    /**
     * Synchronized so that two concurrent first requests for one id create only one instance.
     */
    private synchronized McpHttpTransportProvider getTransportProvider(
            HttpServer requestServer,
            McpServerId serverId,
            String endpoint) throws DBException {
        // The request arrived on a server that has since been stopped or replaced.
        if (httpServer != requestServer) {
            throw new DBException("MCP HTTP server is not running");
        }
        McpServerInstance<McpHttpTransportProvider> instance = instances.get(serverId);
        if (instance != null) {
            return instance.getTransportProvider();
        }
        McpHttpTransportProvider transportProvider =
            new McpHttpTransportProvider.Builder()
                .jsonMapper(jsonMapper)
                .mcpEndpoint(endpoint)
                .build();
        try {
            instance = serverFactory.createInstanceFor(
                transportProvider,
                workspace,
                serverId,
                new McpUrlElicitationProvider() {
                    // createElicitation below never returns an elicitation: it runs the local
                    // authentication flow and returns null or throws.
                    @Override
                    public boolean requiresUrlElicitation() {
                        return false;
                    }

                    @Override
                    public McpUrlElicitation createElicitation(
                        McpSyncServerExchange exchange,
                        McpServerId serverId,
                        DBPDataSourceContainer dataSourceContainer,
                        boolean authenticationFailed
                    ) throws DBException {
                        authenticateDataSource(requestServer, serverId, dataSourceContainer, authenticationFailed, exchange);
                        return null;
                    }
                });
            instances.put(serverId, instance);
        } catch (DBException | RuntimeException e) {
            // On failure the new provider is closed, blocking until that finishes, and nothing is
            // cached, so a later request tries again from scratch.
            transportProvider.closeGracefully().block();
            throw e;
        }
        return instance.getTransportProvider();
    }

    private void authenticateDataSource(
        HttpServer requestServer,
        McpServerId serverId,
        DBPDataSourceContainer dataSourceContainer,
        boolean authenticationFailed,
        @NotNull McpSyncServerExchange exchange
    ) throws DBException {
        // Returns at once when there is no authenticator, when credentials are saved and no
        // previous attempt failed, or when the driver allows anonymous access.
        if (dataSourceAuthenticator == null
            || (!authenticationFailed && dataSourceContainer.isCredentialsSaved())
            || dataSourceContainer.getDriver().isAnonymousAccess()) {
            return;
        }
        if (httpServer != requestServer) {
            throw new DBException("MCP HTTP server is no longer running");
        }
        // authenticate is invoked only by the first caller for this id; concurrent callers receive
        // the same future.
        CompletableFuture<Void> authentication = pendingAuthentications.computeIfAbsent(
            serverId,
            ignored -> dataSourceAuthenticator.authenticate(dataSourceContainer)
        );
        // The two-argument remove deletes only this future, never a newer one for the same id; if
        // the future is already done, the callback runs immediately.
        authentication.whenComplete((ignored, throwable) -> pendingAuthentications.remove(serverId, authentication));
        try {
            // The client is asked to confirm only while authentication is still pending.
            if (!authentication.isDone()) {
                awaitAuthenticationConfirmation(exchange, authentication);
            }
            // Even after confirmation, this waits at most 120000 ms for the authenticator.
            authentication.get(AUTHENTICATION_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            // The server may have been stopped while this thread waited.
            if (httpServer != requestServer) {
                throw new DBException("MCP HTTP server is no longer running");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new DBException("Database authentication was interrupted", e);
        } catch (TimeoutException e) {
            throw new DBException("Enter the connection credentials in DBeaver and retry the MCP request", e);
        } catch (ExecutionException e) {
            // The authenticator's own failure is passed on as the cause rather than the
            // ExecutionException wrapper.
            throw new DBException("Unable to authenticate the database connection in DBeaver", e.getCause());
        }
    }

    private void awaitAuthenticationConfirmation(
        @NotNull McpSyncServerExchange exchange,
        @NotNull CompletableFuture<Void> authentication
    ) throws DBException, InterruptedException {
        // Completes normally when the client confirms, and exceptionally when the client call
        // fails or authentication fails.
        CompletableFuture<Void> confirmation = new CompletableFuture<>();
        // A failed authentication aborts the wait for the client's confirmation
        CompletableFuture<Void> authenticationListener = authentication.whenComplete((ignored, throwable) -> {
            if (throwable != null) {
                confirmation.completeExceptionally(new DBException(
                    "Unable to authenticate the database connection in DBeaver",
                    throwable
                ));
            }
        });
        // The elicitation runs on its own virtual thread so that an authentication failure can end
        // the wait without waiting for the client's reply.
        Thread confirmationThread = Thread.ofVirtual()
            .name("MCP authentication confirmation")
            .start(() -> {
                // If authentication already failed before this thread started, the client is not
                // asked.
                if (confirmation.isDone()) {
                    return;
                }
                try {
                    requestAuthenticationConfirmation(exchange);
                    confirmation.complete(null);
                } catch (DBException | RuntimeException e) {
                    confirmation.completeExceptionally(e);
                }
            });

        try {
            // No timeout applies here; a successful authentication alone does not complete this
            // future, only the client's answer or a failure does.
            confirmation.get();
        } catch (ExecutionException e) {
            // DBExceptions, including the one created by the listener, are rethrown unchanged; any
            // other cause is wrapped.
            if (e.getCause() instanceof DBException authenticationError) {
                throw authenticationError;
            }
            throw new DBException("Unable to request database authentication confirmation", e.getCause());
        } finally {
            // Interrupts the confirmation thread in case it is still waiting on the client.
            confirmationThread.interrupt();
            authenticationListener.cancel(false);
        }
    }

    private void requestAuthenticationConfirmation(
        @NotNull McpSyncServerExchange exchange
    ) throws DBException {
        McpSchema.ClientCapabilities clientCapabilities = exchange.getClientCapabilities();
        // The client must declare elicitation; one that declares URL elicitation without form
        // support is refused, while one declaring neither form nor URL passes this check.
        if (clientCapabilities == null
            || clientCapabilities.elicitation() == null
            || (clientCapabilities.elicitation().form() == null && clientCapabilities.elicitation().url() != null)) {
            throw new DBException(MESSAGES.getString("authentication_required_retry"));
        }

        McpSchema.ElicitResult result;
        try {
            // The requested form is an object with a single required boolean property,
            // "confirmed".
            result = exchange.createElicitation(McpSchema.ElicitRequest.builder(
                MESSAGES.getString("authentication_required"),
                Map.of(
                    "type", "object",
                    "properties", Map.of(
                        "confirmed", Map.of(
                            "type", "boolean",
                            "title", MESSAGES.getString("authentication_confirmation")
                        )
                    ),
                    "required", List.of("confirmed")
                )
            ).build());
        } catch (RuntimeException e) {
            // Details go only to the debug log; the client receives the generic retry message.
            log.debug("Unable to request database authentication confirmation from the MCP client", e);
            throw new DBException(MESSAGES.getString("authentication_required_retry"));
        }
        // Only ACCEPT with "confirmed" equal to Boolean.TRUE succeeds; ACCEPT without it yields
        // the retry message, and decline, cancel or a null result count as cancelled.
        if (result != null && result.action() == McpSchema.ElicitResult.Action.ACCEPT) {
            if (result.content() == null || !Boolean.TRUE.equals(result.content().get("confirmed"))) {
                throw new DBException(MESSAGES.getString("authentication_required_retry"));
            }
            return;
        }
        throw new DBException("Database authentication was cancelled in the MCP client");
    }

    /**
     * Any DBException from the lookup is treated as the data source not being available for MCP.
     */
    private boolean isMcpEnabled(McpServerId serverId) {
        try {
            McpUtils.getMcpDataSource(workspace, serverId);
            return true;
        } catch (DBException e) {
            return false;
        }
    }

    /**
     * Synchronized with getTransportProvider so that an instance is never closed while it is being
     * created; failing the pending authentication wakes threads waiting on it.
     */
    private synchronized void closeInstance(McpServerId serverId) {
        McpServerInstance<McpHttpTransportProvider> instance = instances.remove(serverId);
        if (instance != null) {
            IOUtils.closeQuietly(instance);
        }
        CompletableFuture<Void> authentication = pendingAuthentications.remove(serverId);
        if (authentication != null) {
            authentication.completeExceptionally(new DBException("MCP connection is no longer available"));
        }
    }

    /**
     * Stops the embedded server and closes all cached MCP server instances.
     */
    @Override
    public synchronized void close() {
        // The fields are cleared first so that in-flight handlers comparing server identity fail
        // instead of creating new instances.
        HttpServer server = httpServer;
        httpServer = null;
        securityValidator = null;
        if (server != null) {
            // Stops immediately, with no grace period for open exchanges.
            server.stop(0);
        }
        instances.values().forEach(IOUtils::closeQuietly);
        instances.clear();
        // Waiters in authenticateDataSource are woken with an error rather than left to run out
        // the timeout.
        pendingAuthentications.values().forEach(authentication -> authentication.completeExceptionally(
            new DBException("MCP HTTP server was stopped")
        ));
        pendingAuthentications.clear();
        ExecutorService serverExecutor = executor;
        executor = null;
        if (serverExecutor != null) {
            // shutdownNow interrupts handler threads that are still running.
            serverExecutor.shutdownNow();
        }
        if (server != null) {
            // Logs only when a server was actually running, so calling close again is silent.
            log.debug("MCP HTTP server stopped");
        }
    }
}
