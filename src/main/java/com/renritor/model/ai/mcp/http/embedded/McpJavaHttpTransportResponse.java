package com.renritor.model.ai.mcp.http.embedded;

import com.renritor.model.ai.mcp.http.McpHttpTransportResponse;
import com.sun.net.httpserver.HttpExchange;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpStreamableServerTransport;
import reactor.core.publisher.Mono;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jkiss.dbeaver.Log;

/**
 * The JDK HTTP server's exchange seen as an MCP transport response. Status and headers are sent
 * with the first body write, or on {@link #complete()} when there is no body.
 */
public class McpJavaHttpTransportResponse implements McpHttpTransportResponse {

    private static final Log log = Log.getLog(McpJavaHttpTransportResponse.class);

    private final HttpExchange exchange;
    private final McpJsonMapper jsonMapper;
    private int status = 200;
    private String contentType;
    private Charset charset = StandardCharsets.UTF_8;
    private PrintWriter writer;

    public McpJavaHttpTransportResponse(HttpExchange exchange, McpJsonMapper jsonMapper) {
        this.exchange = exchange;
        this.jsonMapper = jsonMapper;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void setCharacterEncoding(String charset) {
        this.charset = Charset.forName(charset);
    }

    /**
     * Sends the status and headers, then gives a writer of the chunked body.
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            if (contentType != null) {
                setHeader("Content-Type", contentType + "; charset=" + charset.name());
            }
            exchange.sendResponseHeaders(status, 0);
            writer = new PrintWriter(new OutputStreamWriter(exchange.getResponseBody(), charset));
        }
        return writer;
    }

    @Override
    public void sendError(int status, String message) throws IOException {
        byte[] body = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        setHeader("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void sendError(int status) throws IOException {
        sendError(status, null);
    }

    @Override
    public void complete() throws IOException {
        if (writer == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            writer.flush();
        }
        exchange.close();
    }

    /**
     * Starts an SSE body; each message becomes one "message" event, and closing the transport
     * ends the exchange.
     */
    @Override
    public McpStreamableServerTransport createStreamableTransport(String sessionId) throws IOException {
        setContentType("text/event-stream");
        setHeader("Cache-Control", "no-cache");
        PrintWriter eventWriter = getWriter();
        // Sends the head at once, so a client sees the stream open before the first event.
        eventWriter.flush();
        // Writes and the end of the stream run in order on a thread of their own: a thread that
        // is interrupted while it writes closes the connection, and callers' threads may be.
        ExecutorService eventSender = Executors.newSingleThreadExecutor(Thread.ofVirtual().factory());
        return new McpStreamableServerTransport() {
            private boolean closed;

            @Override
            public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
                return sendMessage(message, null);
            }

            @Override
            public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message, String messageId) {
                return Mono.fromFuture(() -> send(false, () -> {
                    try {
                        eventWriter.write("id: " + (messageId != null ? messageId : sessionId) + "\n");
                        eventWriter.write("event: message\n");
                        eventWriter.write("data: " + jsonMapper.writeValueAsString(message) + "\n\n");
                        eventWriter.flush();
                        if (eventWriter.checkError()) {
                            throw new IOException("Client disconnected");
                        }
                    } catch (IOException e) {
                        log.debug("Failed to send MCP message to session " + sessionId, e);
                        close();
                    }
                }), true);
            }

            /**
             * Queues the task unless the stream has ended; the last task ends it.
             */
            private synchronized CompletableFuture<Void> send(boolean last, Runnable task) {
                if (closed) {
                    return CompletableFuture.completedFuture(null);
                }
                closed = last;
                CompletableFuture<Void> sent = CompletableFuture.runAsync(task, eventSender);
                if (last) {
                    eventSender.shutdown();
                }
                return sent;
            }

            @Override
            public <T> T unmarshalFrom(Object data, TypeRef<T> typeRef) {
                return jsonMapper.convertValue(data, typeRef);
            }

            @Override
            public Mono<Void> closeGracefully() {
                return Mono.fromFuture(() -> send(true, exchange::close), true);
            }

            @Override
            public void close() {
                send(true, exchange::close);
            }
        };
    }
}
