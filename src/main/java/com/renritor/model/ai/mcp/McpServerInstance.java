/*
 * Holds one built MCP sync server together with its transport provider and the lazy database
 * context its tools use. The provider is exposed so callers can wire it into their transport, and
 * close shuts the server down gracefully and disposes the context through IOUtils.closeQuietly.
 */
package com.renritor.model.ai.mcp;

import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpServerTransportProviderBase;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.utils.DisposableLazyValue;
import org.jkiss.utils.IOUtils;

public class McpServerInstance<T extends McpServerTransportProviderBase> implements AutoCloseable {
    private final McpSyncServer server;
    private final T transportProvider;
    /**
     * This is the same object the tool handlers lock on and read from, so disposing it affects
     * every tool of this server.
     */
    private final DisposableLazyValue<AIDatabaseContext, DBException> lazyDatabaseContext;
    
    public McpServerInstance(
        McpSyncServer server,
        T transportProvider,
        DisposableLazyValue<AIDatabaseContext, DBException> lazyDatabaseContext
    ) {
        this.server = server;
        this.transportProvider = transportProvider;
        this.lazyDatabaseContext = lazyDatabaseContext;
    }
    
    public T getTransportProvider() {
        return this.transportProvider;
    }
    
    @Override
    public void close() {
        IOUtils.closeQuietly(server::closeGracefully, lazyDatabaseContext::dispose);
    }
}
