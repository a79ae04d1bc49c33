/*
 * Exposes what MCP transport code reads from an incoming HTTP request: URI, headers, body reader,
 * client address, attributes and an identifier.
 */
package com.renritor.model.ai.mcp.http;

import java.io.IOException;
import java.io.Reader;

public interface McpHttpTransportRequest {

    String getRequestURI();

    String getHeader(String name);

    Reader getReader() throws IOException;

    String getRemoteAddr();

    Object getAttribute(String name);

    String requestId();

}
