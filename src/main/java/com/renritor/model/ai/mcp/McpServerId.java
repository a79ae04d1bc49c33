/*
 * Names one MCP endpoint as a project id and data source id; asString joins the raw, unencoded ids
 * as project/datasource.
 */
package com.renritor.model.ai.mcp;

public record McpServerId(String projectId, String datasourceId) {
    public String asString() {
        return projectId + "/" + datasourceId;
    }
}
