/*
 * Holds the parameter names that MCP tools share for catalog, SQL query and row limit.
 */
package com.renritor.model.ai.mcp;

/**
 * Shared MCP tool parameter names.
 */
public final class McpParams {
    public static final String CATALOG_PARAM = "catalogName";
    public static final String SQL_PARAM = "sqlQuery";
    public static final String MAX_ROWS_PARAM = "maxRows";
}
