/*
 * Maps MCP streamable HTTP onto an abstract request and response: every GET, POST and DELETE is
 * first screened by endpoint path and the closing flag, then routed by the mcp-session-id header
 * to a session made by the session factory. Sessions live in one concurrent map shared by all
 * request threads; an initialize POST adds an entry, DELETE removes one, and closeGracefully sets
 * the closing flag, closes every session and empties the map. setSessionFactory has to be called
 * before the first initialize request arrives. The handlers block on the session's Monos, so each
 * HTTP request holds its thread until its answer has been written.
 */
package com.renritor.model.ai.mcp.http;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.HttpHeaders;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStreamableServerSession;
import io.modelcontextprotocol.spec.McpStreamableServerTransport;
import io.modelcontextprotocol.spec.McpStreamableServerTransportProvider;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jkiss.dbeaver.Log;

/**
 * MCP streamable HTTP transport over the server-neutral request and response of this package.
 * The SDK's streamable sessions do the protocol work; this class maps HTTP requests onto them.
 */
public class McpHttpTransportProvider implements McpStreamableServerTransportProvider {

    private static final Log log = Log.getLog(McpHttpTransportProvider.class);

    private static final String APPLICATION_JSON = "application/json";
    private static final String TEXT_EVENT_STREAM = "text/event-stream";
    private static final String UTF_8 = "UTF-8";

    private final McpJsonMapper jsonMapper;
    private final String mcpEndpoint;
    /**
     * Active client sessions, keyed by the mcp-session-id header value.
     */
    private final Map<String, McpStreamableServerSession> sessions = new ConcurrentHashMap<>();
    /**
     * Null until setSessionFactory is called; an initialize request before that fails with a
     * NullPointerException in initializeSession.
     */
    private McpStreamableServerSession.Factory sessionFactory;
    /**
     * Volatile so that a close begun on one thread is seen by request threads in checkRequest
     * without locking.
     */
    private volatile boolean closing;

    private McpHttpTransportProvider(McpJsonMapper jsonMapper, String mcpEndpoint) {
        this.jsonMapper = jsonMapper;
        this.mcpEndpoint = mcpEndpoint;
    }

    @Override
    public void setSessionFactory(McpStreamableServerSession.Factory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Mono<Void> notifyClients(String method, Object params) {
        // Sessions are notified concurrently through flatMap; one session's failure is logged and
        // turned into an empty Mono, so the other sessions are still notified and the returned
        // Mono still completes.
        return Flux.fromIterable(sessions.values())
            .flatMap(session -> session.sendNotification(method, params).onErrorResume(e -> {
                log.debug("Failed to notify MCP session " + session.getId(), e);
                return Mono.empty();
            }))
            .then();
    }

    /**
     * Closes every session; requests arriving afterwards get 503.
     */
    @Override
    public Mono<Void> closeGracefully() {
        // Deferred so that the flag is set only on subscription, not when the Mono is built; the
        // map is cleared after every close attempt has ended, and onErrorComplete keeps one
        // failing session from stopping the rest.
        return Mono.defer(() -> {
            closing = true;
            return Flux.fromIterable(sessions.values())
                .flatMap(session -> session.closeGracefully().onErrorComplete())
                .then(Mono.fromRunnable(sessions::clear));
        });
    }

    /**
     * Opens the session's listening stream, which carries server messages outside any request.
     */
    public void processGet(McpHttpTransportRequest request, McpHttpTransportResponse response) throws IOException {
        if (!checkRequest(request, response)) {
            return;
        }
        // A GET only needs the SSE type in Accept, e.g. "Accept: text/event-stream" passes while
        // "Accept: application/json" gets 406.
        if (!accepts(request, TEXT_EVENT_STREAM)) {
            responseError(response, 406, McpSchema.ErrorCodes.INVALID_REQUEST, "text/event-stream required in Accept header");
            return;
        }
        // When findSession returns null it has already written the 400 or 404, so nothing more is
        // sent here.
        McpStreamableServerSession session = findSession(request, response);
        if (session != null) {
            session.listeningStream(response.createStreamableTransport(session.getId()));
        }
    }

    /**
     * Takes one JSON-RPC message: initialize creates a session, requests are answered on an SSE
     * stream, and client responses and notifications are accepted with 202.
     */
    public void processPost(McpHttpTransportRequest request, McpHttpTransportResponse response) throws IOException {
        if (!checkRequest(request, response)) {
            return;
        }
        // A POST must accept both types because the answer is plain JSON for initialize and an SSE
        // stream for other requests.
        if (!accepts(request, APPLICATION_JSON) || !accepts(request, TEXT_EVENT_STREAM)) {
            responseError(response, 406, McpSchema.ErrorCodes.INVALID_REQUEST,
                "application/json and text/event-stream required in Accept header");
            return;
        }
        McpSchema.JSONRPCMessage message;
        try {
            StringWriter body = new StringWriter();
            // An IOException while reading the body is reported the same way as unparsable JSON:
            // 400 with a parse error code.
            request.getReader().transferTo(body);
            message = McpSchema.deserializeJsonRpcMessage(jsonMapper, body.toString());
        } catch (IllegalArgumentException | IOException e) {
            responseError(response, 400, McpSchema.ErrorCodes.PARSE_ERROR, "Invalid message format: " + e.getMessage());
            return;
        }
        // Initialize is handled before the session lookup because the client has no session id
        // until this request answers it.
        if (message instanceof McpSchema.JSONRPCRequest jsonrpcRequest
            && McpSchema.METHOD_INITIALIZE.equals(jsonrpcRequest.method())) {
            initializeSession(jsonrpcRequest, response);
            return;
        }
        McpStreamableServerSession session = findSession(request, response);
        if (session == null) {
            return;
        }
        if (message instanceof McpSchema.JSONRPCRequest jsonrpcRequest) {
            // Each request gets its own SSE stream on this response; the session writes the reply
            // to it and closes it.
            McpStreamableServerTransport transport = response.createStreamableTransport(session.getId());
            try {
                // Blocks until the response was written and the stream closed.
                session.responseStream(jsonrpcRequest, transport).block();
            } catch (RuntimeException e) {
                log.error("Error processing MCP request " + jsonrpcRequest.method(), e);
                // Closing the transport ends the open stream, so the client is not left waiting
                // for a reply that will never come.
                transport.close();
            }
            return;
        }
        if (message instanceof McpSchema.JSONRPCResponse jsonrpcResponse) {
            // Client responses and notifications are processed before the 202 is sent; the 202
            // carries no body.
            session.accept(jsonrpcResponse).block();
        } else if (message instanceof McpSchema.JSONRPCNotification notification) {
            session.accept(notification).block();
        }
        response.setStatus(202);
        response.complete();
    }

    /**
     * Ends the session named by the mcp-session-id header.
     */
    public void processDelete(McpHttpTransportRequest request, McpHttpTransportResponse response) throws IOException {
        if (!checkRequest(request, response)) {
            return;
        }
        McpStreamableServerSession session = findSession(request, response);
        if (session != null) {
            // The session is deleted before it leaves the map, and a second DELETE with the same
            // id finds nothing and gets 404.
            session.delete().block();
            sessions.remove(session.getId());
            response.setStatus(200);
            response.complete();
        }
    }

    private void initializeSession(McpSchema.JSONRPCRequest jsonrpcRequest, McpHttpTransportResponse response) throws IOException {
        McpSchema.InitializeRequest initializeRequest = jsonMapper.convertValue(
            jsonrpcRequest.params(),
            new TypeRef<McpSchema.InitializeRequest>() {
            });
        McpStreamableServerSession.McpStreamableServerSessionInit init = sessionFactory.startSession(initializeRequest);
        // The session is registered before its initialize result resolves and removed again if
        // that fails, so a failed initialize leaves no entry behind.
        sessions.put(init.session().getId(), init.session());
        McpSchema.InitializeResult initResult;
        try {
            initResult = init.initResult().block();
        } catch (RuntimeException e) {
            sessions.remove(init.session().getId());
            responseError(response, 500, McpSchema.ErrorCodes.INTERNAL_ERROR, "Failed to initialize session: " + e.getMessage());
            return;
        }
        // Set before writeJson, because headers go out with the first body write and a header set
        // later would not be sent.
        response.setHeader(HttpHeaders.MCP_SESSION_ID, init.session().getId());
        writeJson(response, 200, McpSchema.JSONRPCResponse.result(jsonrpcRequest.id(), initResult));
    }

    /**
     * Answers 404 for another endpoint and 503 while closing.
     */
    private boolean checkRequest(McpHttpTransportRequest request, McpHttpTransportResponse response) throws IOException {
        // Only the end of the path is compared: with endpoint "/mcp", "/a/mcp" passes while
        // "/mcp/" gets 404.
        if (!request.getRequestURI().endsWith(mcpEndpoint)) {
            response.sendError(404);
            return false;
        }
        if (closing) {
            response.sendError(503, "Server is shutting down");
            return false;
        }
        return true;
    }

    /**
     * Answers 400 without a session id and 404 for an unknown one.
     */
    private McpStreamableServerSession findSession(McpHttpTransportRequest request, McpHttpTransportResponse response) throws IOException {
        String sessionId = request.getHeader(HttpHeaders.MCP_SESSION_ID);
        // A blank header value is treated like a missing one.
        if (sessionId == null || sessionId.isBlank()) {
            responseError(response, 400, McpSchema.ErrorCodes.INVALID_REQUEST, "Session ID required in mcp-session-id header");
            return null;
        }
        McpStreamableServerSession session = sessions.get(sessionId);
        if (session == null) {
            responseError(response, 404, McpSchema.ErrorCodes.INVALID_REQUEST, "Session not found: " + sessionId);
        }
        return session;
    }

    private static boolean accepts(McpHttpTransportRequest request, String mediaType) {
        String accept = request.getHeader("Accept");
        return accept != null && accept.contains(mediaType);
    }

    private void responseError(McpHttpTransportResponse response, int status, int code, String message) throws IOException {
        // The body is the JSON-RPC error object for the code and message, sent with the given HTTP
        // status.
        writeJson(response, status, McpError.builder(code).message(message).build().getJsonRpcError());
    }

    /**
     * The status and content type must be set before getWriter is called, since the first write
     * sends them; after complete the response takes no more output.
     */
    private void writeJson(McpHttpTransportResponse response, int status, Object value) throws IOException {
        response.setStatus(status);
        response.setContentType(APPLICATION_JSON);
        response.setCharacterEncoding(UTF_8);
        PrintWriter writer = response.getWriter();
        writer.write(jsonMapper.writeValueAsString(value));
        writer.flush();
        response.complete();
    }

    public static class Builder {
        private McpJsonMapper jsonMapper;
        /**
         * The endpoint defaults to "/mcp"; jsonMapper has no default and stays null unless set.
         */
        private String mcpEndpoint = "/mcp";

        public Builder jsonMapper(McpJsonMapper jsonMapper) {
            this.jsonMapper = jsonMapper;
            return this;
        }

        public Builder mcpEndpoint(String mcpEndpoint) {
            this.mcpEndpoint = mcpEndpoint;
            return this;
        }

        public McpHttpTransportProvider build() {
            return new McpHttpTransportProvider(jsonMapper, mcpEndpoint);
        }
    }
}
