/*
 * Produces URL elicitations for a data source that is not connected or has failed authentication;
 * createElicitation returns null when none is needed.
 */
package com.renritor.model.ai.mcp;

import io.modelcontextprotocol.server.McpSyncServerExchange;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

@FunctionalInterface
public interface McpUrlElicitationProvider {
    /**
     * Returning false marks native authentication: the factory then skips the client capability
     * check and changes which error it reports.
     */
    default boolean requiresUrlElicitation() {
        return true;
    }

    McpUrlElicitation createElicitation(
        McpSyncServerExchange exchange,
        McpServerId serverId,
        DBPDataSourceContainer dataSource,
        boolean authenticationFailed
    ) throws DBException;
}
