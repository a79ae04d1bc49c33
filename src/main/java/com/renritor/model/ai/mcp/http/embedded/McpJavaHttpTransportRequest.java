package com.renritor.model.ai.mcp.http.embedded;

import com.renritor.model.ai.mcp.http.McpHttpTransportRequest;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The JDK HTTP server's exchange seen as an MCP transport request.
 */
public class McpJavaHttpTransportRequest implements McpHttpTransportRequest {

    private final HttpExchange exchange;

    public McpJavaHttpTransportRequest(HttpExchange exchange) {
        this.exchange = exchange;
    }

    /**
     * The raw path, without the query, as it came in.
     */
    @Override
    public String getRequestURI() {
        return exchange.getRequestURI().getRawPath();
    }

    @Override
    public String getHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    @Override
    public Reader getReader() {
        return new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    @Override
    public String getRemoteAddr() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    @Override
    public Object getAttribute(String name) {
        return exchange.getAttribute(name);
    }

    /**
     * Identifies this exchange while it is open.
     */
    @Override
    public String requestId() {
        return Integer.toHexString(System.identityHashCode(exchange));
    }
}
