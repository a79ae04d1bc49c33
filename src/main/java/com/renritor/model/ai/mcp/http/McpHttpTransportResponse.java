/*
 * Lets MCP transport code set an HTTP reply's status, headers, encoding and body or send an error,
 * and obtain a streamable transport for a session.
 */
package com.renritor.model.ai.mcp.http;

import io.modelcontextprotocol.spec.McpStreamableServerTransport;

import java.io.IOException;
import java.io.PrintWriter;

public interface McpHttpTransportResponse {

    void setStatus(int status);

    void setHeader(String name, String value);

    void setContentType(String contentType);

    void setCharacterEncoding(String charset);

    PrintWriter getWriter() throws IOException;

    void sendError(int status, String message) throws IOException;

    void sendError(int status) throws IOException;

    /**
     * The default does nothing, so implementations need override this only when their response
     * requires an explicit finishing step.
     */
    default void complete() throws IOException {
    }

    McpStreamableServerTransport createStreamableTransport(String sessionId) throws IOException;

}
