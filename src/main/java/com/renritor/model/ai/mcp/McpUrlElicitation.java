/*
 * Describes one URL elicitation, giving its id, the URL the client should open and a message, and
 * turns it into the MCP error that asks the client to open that URL.
 */
package com.renritor.model.ai.mcp;

import io.modelcontextprotocol.spec.McpError;

import java.util.List;
import java.util.Map;

public record McpUrlElicitation(String id, String url, String message) {
    public static final String COMPLETE_NOTIFICATION_METHOD = "notifications/elicitation/complete";

    private static final int URL_ELICITATION_REQUIRED = -32042;

    /**
     * Builds a single url-mode entry under the "elicitations" key, and the message is reused as
     * the error's own message.
     */
    public McpError asError() {
        return McpError.builder(URL_ELICITATION_REQUIRED)
            .message(message)
            .data(Map.of(
                "elicitations",
                List.of(Map.of(
                    "mode",
                    "url",
                    "elicitationId",
                    id,
                    "url",
                    url,
                    "message",
                    message
                ))
            ))
            .build();
    }
}
