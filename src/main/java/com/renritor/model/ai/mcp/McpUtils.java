/*
 * Static helpers that map MCP server ids to endpoint URL paths and back, and resolve an id to a
 * data source only when MCP is enabled for it. It also holds the cause-chain walk that the factory
 * uses for error messages.
 */
package com.renritor.model.ai.mcp;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;

public final class McpUtils {
    
    /**
     * Matches the whole URI and takes the last projects/datasources pair. For example,
     * "/mcp/projects/p1/datasources/ds%201/sse" gives "p1" and "ds%201", and these are decoded
     * afterwards.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(".*/projects/([^/]+)/datasources/([^/]+)(?:/.*)?$");

    public static String buildEndpoint(String baseUrl, McpServerId serverId) {
        return baseUrl + buildEndpointPath(serverId);
    }

    public static String buildEndpointPath(McpServerId serverId) {
        // URLEncoder form-encodes a space as '+', so '+' is replaced with %20 to make it
        // path-safe. A literal '+' was already encoded as %2B. For example, "my db" becomes
        // "my%20db", and extractServerId decodes it back to "my db".
        return "/projects/" + encodePathSegment(serverId.projectId()) + "/datasources/" + encodePathSegment(serverId.datasourceId());
    }
    
    
    /**
     * @return Server id or null if url is not in valid form
     */
    public static McpServerId extractServerId(String rawUri) {
        final Matcher m = URL_PATTERN.matcher(rawUri);
        if (!m.matches()) {
            return null;
        }
        try {
            return new McpServerId(
                    decodePathSegment(m.group(1)),
                    decodePathSegment(m.group(2))
            );
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Throws a DBException naming the missing part when the project or data source is not found.
     * It also throws when metadata transfer is not confirmed or MCP is disabled for that data
     * source.
     */
    public static DBPDataSourceContainer getMcpDataSource(
        DBPWorkspace workspace,
        McpServerId serverId
    ) throws DBException {
        final DBPProject project = workspace.getProjectById(serverId.projectId());
        if (project == null) {
            throw new DBException("Project not found: " + serverId.projectId());
        }

        final DBPDataSourceContainer dataSource = project.getDataSourceRegistry().getDataSource(serverId.datasourceId());
        if (dataSource == null) {
            throw new DBException("Datasource not found: " + serverId.datasourceId());
        }

        var settings = new AIContextSettingsDataSource(dataSource);

        if (!(settings.isMetaTransferConfirmed() && settings.isMcpEnabled())) {
            throw new DBException("MCP is not enabled for datasource %s in project %s".formatted(serverId.datasourceId(), serverId.projectId()));
        }
        
        return dataSource;
    }
    
    
    /**
     * Follows getCause until it reaches an exception with no cause, and returns the input itself
     * when it has none.
     */
    public static Throwable findRootCause(Throwable exception) {
        var rootCause = exception;
        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    private static String encodePathSegment(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Percent-escapes are decoded here, so "%2F" becomes a slash inside the returned id.
     */
    private static String decodePathSegment(String segment) {
        // Leading slash makes the segment always parse as a path
        return URI.create("/" + segment).getPath().substring(1);
    }
    
    
}
