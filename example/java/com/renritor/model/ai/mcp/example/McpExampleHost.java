package com.renritor.model.ai.mcp.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renritor.model.ai.mcp.McpEmbeddedHttpServer;
import com.renritor.model.ai.mcp.McpServerFactory;
import com.renritor.model.ai.mcp.McpServerId;

import io.modelcontextprotocol.json.jackson2.JacksonMcpJsonMapper;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;
import org.jkiss.dbeaver.registry.ProjectFolder;
import org.jkiss.dbeaver.registry.WorkspaceFolder;

/**
 * Example host: does the desktop application's part and no more. It loads a workspace folder,
 * starts the embedded MCP server and prints each enabled endpoint, answering the authenticator
 * from standard input; with --stdio it serves one data source over standard input and output.
 * <p>
 * Usage: {@code McpExampleHost WORKSPACE [PORT]} or {@code McpExampleHost WORKSPACE --stdio PROJECT/DATASOURCE}
 */
public final class McpExampleHost {

    private static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

    public static void main(String[] args) throws Exception {
        WorkspaceFolder workspace = WorkspaceFolder.load(Path.of(args[0]));
        if (args.length > 2 && args[1].equals("--stdio")) {
            String[] ids = args[2].split("/", 2);
            var transport = new StdioServerTransportProvider(new JacksonMcpJsonMapper(new ObjectMapper()));
            new McpServerFactory().createInstanceFor(transport, workspace, new McpServerId(ids[0], ids[1]));
        } else {
            McpEmbeddedHttpServer server = new McpEmbeddedHttpServer(workspace, McpExampleHost::authenticate);
            server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
            Runtime.getRuntime().addShutdownHook(new Thread(server::close));
            for (ProjectFolder project : workspace.getProjects()) {
                for (DataSourceDescriptor dataSource : project.getDataSources()) {
                    var settings = new AIContextSettingsDataSource(dataSource);
                    if (settings.isMcpEnabled() && settings.isMetaTransferConfirmed()) {
                        McpServerId serverId = new McpServerId(project.getId(), dataSource.getId());
                        System.out.println(McpEmbeddedHttpServer.getEndpoint(server.getPort(), serverId));
                    }
                }
            }
        }
        Thread.currentThread().join();
    }

    /**
     * The host's login prompt: reads the password from standard input and connects with it.
     */
    private static CompletableFuture<Void> authenticate(DBPDataSourceContainer container) {
        CompletableFuture<Void> authentication = new CompletableFuture<>();
        Thread.ofVirtual().start(() -> {
            try {
                System.err.println("Password for data source " + container.getId() + " of project "
                    + container.getProject().getId() + ":");
                ((DataSourceDescriptor) container).setPassword(STDIN.readLine());
                container.connect(new VoidProgressMonitor(), true, false);
                authentication.complete(null);
            } catch (Exception e) {
                authentication.completeExceptionally(e);
            }
        });
        return authentication;
    }
}
