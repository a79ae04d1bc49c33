/*
 * Runs the MCP server made by McpServerFactory for one H2 data source over the SDK's stdio
 * transport, and speaks raw JSON-RPC to it one line at a time. Two pipe pairs stand in for stdin
 * and stdout. The test writes requests into one pair and reads the server's newline-delimited
 * answers from the other. The calls must come in protocol order: initialize and its answer, then
 * the initialized notification, then tools/call.
 */
package com.renritor.model.ai.mcp;

import static com.renritor.model.ai.mcp.McpTestSupport.dataSource;
import static com.renritor.model.ai.mcp.McpTestSupport.workspace;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One data source over a single-session transport: the SDK's stdio transport on piped streams.
 */
class McpStdioServerTest {

    /**
     * Fresh per test, so the project "p" written here is seen by no other test.
     */
    @TempDir
    Path folder;

    @Test
    void answersToolCallsOverStdio() throws Exception {
        PipedOutputStream requests = new PipedOutputStream();
        // The test writes into requests and the server reads serverInput. A 64 KiB buffer (1 <<
        // 16), instead of PipedInputStream's default of 1024 bytes, keeps a whole JSON-RPC line
        // from blocking the writer.
        PipedInputStream serverInput = new PipedInputStream(requests, 1 << 16);
        PipedInputStream responses = new PipedInputStream(1 << 16);
        // The reverse direction: the server writes serverOutput and the test reads responses.
        PipedOutputStream serverOutput = new PipedOutputStream(responses);
        ObjectMapper objectMapper = new ObjectMapper();
        StdioServerTransportProvider transport = new StdioServerTransportProvider(
            new JacksonMcpJsonMapper(objectMapper), serverInput, serverOutput);
        // try-with-resources closes the server instance, and with it the transport, when the test
        // ends.
        try (McpServerInstance<StdioServerTransportProvider> instance = new McpServerFactory().createInstanceFor(
            transport, workspace(folder, dataSource("db")), new McpServerId("p", "db"))) {
            // Autoflush is on, so each println reaches the server at once and is not held in the
            // stream's buffer.
            PrintStream client = new PrintStream(requests, true, StandardCharsets.UTF_8);
            BufferedReader server = new BufferedReader(new InputStreamReader(responses, StandardCharsets.UTF_8));
            client.println("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":"
                + "\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}");
            // Reading the initialize answer, id 1, before anything else is sent makes the next
            // steps wait for the handshake.
            assertEquals(1, objectMapper.readTree(server.readLine()).get("id").asInt());
            // A notification has no id and gets no answer, so the next line read belongs to
            // request 2.
            client.println("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
            client.println("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":{\"name\":\"execute_sql\","
                + "\"arguments\":{\"sqlQuery\":\"SELECT NAME FROM ITEMS WHERE ID > 1 ORDER BY ID\"}}}");
            JsonNode result = objectMapper.readTree(server.readLine()).get("result");
            // Rows with ID > 1 are 2 b and 3 c. They come back as the header line NAME and then
            // one value per line, each ending in a newline.
            assertEquals("NAME\nb\nc\n", result.get("content").get(0).get("text").asText());
        }
    }
}
