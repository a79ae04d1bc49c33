package com.renritor.model.ai.mcp;

import java.util.concurrent.CompletableFuture;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * Authenticates a DBeaver data source during an MCP request.
 */
@FunctionalInterface
public interface McpDataSourceAuthenticator {
    /**
     * Opens the DBeaver authentication flow for the data source.
     *
     * @param dataSourceContainer data source selected by the MCP connection
     * @return future completed after successful authentication
     */
    CompletableFuture<Void> authenticate(@NotNull DBPDataSourceContainer dataSourceContainer);
}
