/*
 * Builds synchronous MCP servers whose tools are the workspace assistant's MCP-purpose AI
 * functions, each bound to one project data source. The public createInstanceFor overloads check
 * the server id, create a database context that connects lazily and rebuilds itself, build the
 * server, and wrap server, transport and context in McpServerInstance. Every tool call runs
 * through the handler built in specificationFromDescriptor. That handler may first ask the client
 * to open a URL, then runs callFunction under the lazy context's lock. After an authentication
 * failure it can request a URL elicitation and retry once.
 */
package com.renritor.model.ai.mcp;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerTransportProvider;
import io.modelcontextprotocol.spec.McpStreamableServerTransportProvider;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.DBPErrorAssistant;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.ai.AIFunction;
import org.jkiss.dbeaver.model.ai.AIFunctionContext;
import org.jkiss.dbeaver.model.ai.AIFunctionDescriptor;
import org.jkiss.dbeaver.model.ai.AIFunctionParameter;
import org.jkiss.dbeaver.model.ai.AIFunctionPurpose;
import org.jkiss.dbeaver.model.ai.AIFunctionResult;
import org.jkiss.dbeaver.model.ai.AIPromptGenerator;
import org.jkiss.dbeaver.model.ai.AIToolboxManager;
import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.ai.registry.AIAssistantRegistry;
import org.jkiss.dbeaver.model.ai.utils.DisposableLazyValue;
import org.jkiss.dbeaver.model.ai.utils.JsonSchemaType;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLState;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.LazyValue;

public class McpServerFactory {
    
    private static final Log log = Log.getLog(McpServerFactory.class);
    
    /**
     * Set only on the streamable-transport server; the single-session server keeps the library's
     * own request timeout.
     */
    private static final Duration CLIENT_REQUEST_TIMEOUT = Duration.ofMinutes(10);
    
    public <T extends McpStreamableServerTransportProvider>
    McpServerInstance<T> createInstanceFor(
        T transportProvider,
        DBPWorkspace workspace,
        McpServerId serverId
    ) throws DBException {
        // No elicitation provider is passed, so the tool handlers never ask the client to open a
        // URL.
        return createInstanceFor(transportProvider, workspace, serverId, null);
    }

    public <T extends McpStreamableServerTransportProvider>
    McpServerInstance<T> createInstanceFor(
        T transportProvider,
        DBPWorkspace workspace,
        McpServerId serverId,
        McpUrlElicitationProvider elicitationProvider
    ) throws DBException {
        // Fail fast if the requested server id is invalid
        McpUtils.getMcpDataSource(workspace, serverId);

        // The tools and the returned instance share this one lazy context, so closing the instance
        // disposes the context that every tool reads from.
        var lazyDatabaseContext = createLazyDatabaseContext(workspace, serverId);

        return new McpServerInstance<>(
            createSyncServerFor(transportProvider, workspace, serverId, lazyDatabaseContext, elicitationProvider),
            transportProvider,
            lazyDatabaseContext
        );
    }

    /**
     * Overload for a non-streamable transport: its tools get neither a server id nor an
     * elicitation provider, so both elicitation checks return at once.
     */
    public <T extends McpServerTransportProvider>
           McpServerInstance<T>
        createInstanceFor(
            T transportProvider,
            DBPWorkspace workspace,
            McpServerId serverId
        ) throws DBException {
        // Fail fast if the requested server id is invalid
        McpUtils.getMcpDataSource(workspace, serverId);

        var lazyDatabaseContext = createLazyDatabaseContext(workspace, serverId);

        return new McpServerInstance<>(
            createSyncServerForSingleSession(transportProvider, workspace, lazyDatabaseContext),
            transportProvider,
            lazyDatabaseContext
        );
    }
    
    /**
     * Advertises tools, logging and completions, but no resources or prompts, and applies the
     * ten-minute client request timeout.
     */
    private McpSyncServer createSyncServerFor(
        McpStreamableServerTransportProvider transportProvider,
        DBPWorkspace workspace,
        McpServerId serverId,
        LazyValue<AIDatabaseContext, DBException> lazyDatabaseContext,
        McpUrlElicitationProvider elicitationProvider
    ) throws DBException {
        var syncTools = getSyncTools(workspace, serverId, lazyDatabaseContext, elicitationProvider);

        return McpServer.sync(transportProvider)
            .serverInfo(GeneralUtils.getProductName(), GeneralUtils.getProductVersion().toString())
            .requestTimeout(CLIENT_REQUEST_TIMEOUT)
            .capabilities(
                McpSchema.ServerCapabilities.builder()
                .resources(false, false)
                .tools(true)
                .prompts(false)
                .logging()
                .completions()
                .build()
            )
            .tools(syncTools)
            .build();
    }

    private McpSyncServer createSyncServerForSingleSession(
        McpServerTransportProvider transportProvider,
        DBPWorkspace workspace,
        LazyValue<AIDatabaseContext, DBException> lazyDatabaseContext
    ) throws DBException {
        // The null server id and null provider switch off URL elicitation for every tool of this
        // server.
        var syncTools = getSyncTools(workspace, null, lazyDatabaseContext, null);

        return McpServer.sync(transportProvider)
            .serverInfo(GeneralUtils.getProductName(), GeneralUtils.getProductVersion().toString())
            .capabilities(
                McpSchema.ServerCapabilities.builder()
                    .resources(false, false)
                    .tools(true)
                    .prompts(false)
                    .logging()
                    .completions()
                    .build()
            )
            .tools(syncTools)
            .build();
    }

    /**
     * Looks up the assistant for the workspace and turns each function descriptor with the MCP
     * purpose into one tool specification, keeping the toolbox order.
     */
    private List<McpServerFeatures.SyncToolSpecification> getSyncTools(
        DBPWorkspace workspace,
        McpServerId serverId,
        LazyValue<AIDatabaseContext, DBException> lazyDatabaseContext,
        McpUrlElicitationProvider elicitationProvider
    ) throws DBException {
        final var assistant = AIAssistantRegistry.getInstance().getAssistant(workspace);
        final AIToolboxManager toolboxManager = assistant.getToolboxManager();
        return toolboxManager
            .getAllFunctions(AIFunctionPurpose.MCP)
            .stream()
            .map(d -> specificationFromDescriptor(d, workspace, serverId, lazyDatabaseContext, elicitationProvider))
            .toList();
    }
    
    /**
     * The returned value checks its cached context again on each access, so a stale context is
     * replaced on the next tool call rather than reused.
     */
    private static DisposableLazyValue<AIDatabaseContext, DBException> createLazyDatabaseContext(
        DBPWorkspace workspace,
        McpServerId serverId
    ) {
        return new DisposableLazyValue<>() {
            @Override
            public synchronized AIDatabaseContext getInstance() throws DBException {
                // The cached context is dropped when the container was replaced, the AI scope
                // settings changed, or the connection was lost. Dropping it makes
                // super.getInstance run initialize again. getMcpDataSource also throws once MCP
                // has been disabled, which makes the call fail instead of serving the old context.
                if (value != null) {
                    final var currentDataSource = McpUtils.getMcpDataSource(workspace, serverId);

                    if (value.getDataSource().getDataSourceContainer() != currentDataSource
                        || isDataSourceScopeChanged(value, currentDataSource)
                        || !value.getExecutionContext().isConnected()
                    ) {
                        dispose();
                    }
                }
                return super.getInstance();
            }

            @Override
            protected void onDispose(AIDatabaseContext disposedValue) {

            }

            @Override
            protected AIDatabaseContext initialize() throws DBException {
                // Opens a fresh connection context for the same project and data source that the
                // server was created for.
                return aiDatabaseContextForDatasource(workspace, serverId.projectId(), serverId.datasourceId());
            }
        };
    }

    /**
     * Compares the custom-scope flag and the custom object ids as sets, so order and repeats in
     * the stored array do not count. A null array counts as empty. For example, stored
     * ["a","b","a"] matches a context holding {"a","b"}, but adding "c" to the settings forces a
     * rebuild.
     */
    private static boolean isDataSourceScopeChanged(
        AIDatabaseContext context,
        DBPDataSourceContainer dataSource
    ) {
        var settings = new AIContextSettingsDataSource(dataSource);
        boolean customScope = settings.getScope() == AIDatabaseScope.CUSTOM;
        String[] customObjectIds = settings.getCustomObjectIds();
        Set<String> ids = customObjectIds == null ? Set.of() : Set.copyOf(Arrays.asList(customObjectIds));
        return context.hasDataSourceCustomScope() != customScope
            || !context.getDataSourceCustomObjectIds().equals(ids);
    }

    private static McpServerFeatures.SyncToolSpecification specificationFromDescriptor(
        AIFunctionDescriptor descriptor,
        DBPWorkspace workspace,
        McpServerId serverId,
        LazyValue<AIDatabaseContext, DBException> lazyDatabaseContext,
        McpUrlElicitationProvider elicitationProvider
    ) {
        // True when a provider is present that does not need URL elicitation. It only changes
        // which error becomes primary and which message is reported.
        boolean nativeAuthentication = elicitationProvider != null && !elicitationProvider.requiresUrlElicitation();
        return McpServerFeatures.SyncToolSpecification.builder()
            .tool(toolFromDescriptor(descriptor))
            .callHandler((exchange, arguments) -> {
                try {
                    log.debug("Calling MCP tool: " + descriptor.getId());
                    // Throws an McpError carrying a URL elicitation when the data source is not
                    // connected yet and the provider has one to offer.
                    requestElicitationIfNeeded(exchange, workspace, serverId, elicitationProvider);
                    return callFunction(descriptor, arguments, lazyDatabaseContext);
                } catch (McpError e) {
                    // McpError is rethrown so that elicitation requests reach the client as
                    // protocol errors and not as tool result text.
                    throw e;
                } catch (Exception e) {
                    Exception error = e;
                    try {
                        // Retries only when the failure was an authentication failure, no
                        // elicitation was thrown, and the data source is connected again.
                        if (requestElicitationAfterAuthenticationFailure(
                            exchange,
                            workspace,
                            serverId,
                            elicitationProvider,
                            e
                        )) {
                            try {
                                return callFunction(descriptor, arguments, lazyDatabaseContext);
                            } catch (McpError retryError) {
                                throw retryError;
                            } catch (Exception retryError) {
                                // A failed retry becomes the reported error, with the first
                                // failure attached as suppressed.
                                retryError.addSuppressed(e);
                                error = retryError;
                            }
                        }
                    } catch (McpError elicitationError) {
                        throw elicitationError;
                    } catch (DBException elicitationError) {
                        // If the elicitation step itself fails, the original error stays primary
                        // without native authentication. With native authentication the
                        // elicitation error replaces it, since that error describes the connect
                        // attempt.
                        if (!nativeAuthentication) {
                            error.addSuppressed(elicitationError);
                        } else {
                            elicitationError.addSuppressed(e);
                            error = elicitationError;
                        }
                    }
                    log.error("Error calling MCP tool: " + descriptor.getId(), error);
                    // Failures go back as a tool result flagged isError and carry the deepest
                    // cause's message. With native authentication an empty root message falls back
                    // to the top-level error's message.
                    var message = McpUtils.findRootCause(error).getMessage();
                    if (nativeAuthentication && CommonUtils.isEmpty(message)) {
                        message = error.getMessage();
                    }
                    return McpSchema.CallToolResult.builder()
                        .addTextContent(message)
                        .isError(true)
                        .build();
                }
            })
            .build();
    }

    /**
     * Runs one descriptor's function against the current database context and returns its result
     * value's text as a single text item.
     */
    private static McpSchema.CallToolResult callFunction(
        AIFunctionDescriptor descriptor,
        McpSchema.CallToolRequest arguments,
        LazyValue<AIDatabaseContext, DBException> lazyDatabaseContext
    ) throws DBException {
        // Allow only one call at a time to the database
        synchronized (lazyDatabaseContext) {
            var context = new AIFunctionContext(
                new VoidProgressMonitor(),
                lazyDatabaseContext.getInstance(),
                new EmptyPromptGenerator()
            );
            var function = descriptor.getInstance();
            AIFunctionResult functionResult = function.callFunction(
                context,
                arguments.arguments()
            );

            return McpSchema.CallToolResult.builder()
                .addTextContent(functionResult.getValue().toString())
                .build();
        }
    }

    /**
     * Asks for a URL elicitation before the call only when a server id and provider exist, the
     * client can take URL elicitations (or the provider does not need them), and the data source
     * is not yet connected. If the provider returns null, the call goes on and initialize connects
     * the data source directly.
     */
    private static void requestElicitationIfNeeded(
        McpSyncServerExchange exchange,
        DBPWorkspace workspace,
        McpServerId serverId,
        McpUrlElicitationProvider elicitationProvider
    ) throws DBException {
        if (serverId == null || elicitationProvider == null) {
            return;
        }

        McpSchema.ClientCapabilities clientCapabilities = exchange.getClientCapabilities();
        if (elicitationProvider.requiresUrlElicitation()
            && (clientCapabilities == null
            || clientCapabilities.elicitation() == null
            || clientCapabilities.elicitation().url() == null)
        ) {
            return;
        }

        DBPDataSourceContainer dataSource = McpUtils.getMcpDataSource(workspace, serverId);
        if (dataSource.isConnected()) {
            return;
        }

        McpUrlElicitation elicitation = elicitationProvider.createElicitation(exchange, serverId, dataSource, false);
        if (elicitation != null) {
            throw elicitation.asError();
        }
    }

    /**
     * Returns true when the caller should retry. It throws the provider's elicitation if one is
     * returned, and returns false for failures that are not authentication failures.
     */
    private static boolean requestElicitationAfterAuthenticationFailure(
        McpSyncServerExchange exchange,
        DBPWorkspace workspace,
        McpServerId serverId,
        McpUrlElicitationProvider elicitationProvider,
        Throwable error
    ) throws DBException {
        if (serverId == null || elicitationProvider == null) {
            return false;
        }

        McpSchema.ClientCapabilities clientCapabilities = exchange.getClientCapabilities();
        if (elicitationProvider.requiresUrlElicitation()
            && (clientCapabilities == null
            || clientCapabilities.elicitation() == null
            || clientCapabilities.elicitation().url() == null)
        ) {
            return false;
        }

        DBPDataSourceContainer dataSource = McpUtils.getMcpDataSource(workspace, serverId);
        String sqlState = SQLState.getStateFromException(error);
        // A failure counts as authentication when the data source classifies it as
        // AUTHENTICATION_FAILED or when its SQLSTATE is 08004, the standard code for a rejected
        // connection.
        if (DBExecUtils.discoverErrorType(dataSource.getDataSource(), error) != DBPErrorAssistant.ErrorType.AUTHENTICATION_FAILED
            && !SQLState.SQL_08004.getCode().equals(sqlState)
        ) {
            return false;
        }
        McpUrlElicitation elicitation = elicitationProvider.createElicitation(exchange, serverId, dataSource, true);
        if (elicitation != null) {
            throw elicitation.asError();
        }
        // With no elicitation returned, retry only if the provider's work left the data source
        // connected.
        return dataSource.isConnected();
    }
    
    /**
     * The tool is named by the descriptor id, titled by its display name and described by its
     * AI-facing description.
     */
    private static McpSchema.Tool toolFromDescriptor(AIFunctionDescriptor descriptor) {
        return McpSchema.Tool.builder()
            .name(descriptor.getId())
            .title(descriptor.getName())
            .description(descriptor.getAiDescription())
            .inputSchema(schemaFromDescriptor(descriptor))
            .build();
    }
    
    /**
     * Builds an object schema with one property per parameter. The false argument forbids extra
     * properties, and the empty maps leave definitions unset. Collectors.toMap throws
     * IllegalStateException if two parameters share a name.
     */
    private static McpSchema.JsonSchema schemaFromDescriptor(AIFunctionDescriptor descriptor) {
        Map<String, Object> properties = Arrays.stream(descriptor.getParameters())
            .collect(Collectors.toMap(AIFunctionParameter::getName, p -> new JsonSchemaType(p.getType(), p.getDescription(), p.getValidValues(), p.getDefaultValue())));
        List<String> required = Arrays.stream(descriptor.getParameters())
            .filter(AIFunctionParameter::isRequired)
            .map(AIFunctionParameter::getName)
            .toList();
        return new McpSchema.JsonSchema("object", properties, required, false, Map.of(), Map.of());
    }

    /**
     * Connects the data source first when needed and fails with a DBException if connect reports
     * false. It then opens the default execution context and scopes the AI context to the current
     * data source.
     */
    private static AIDatabaseContext aiDatabaseContextForDatasource(
        DBPWorkspace workspace,
        String projectId,
        String datasourceId
    ) throws DBException {
        var dataSource = McpUtils.getMcpDataSource(workspace, new McpServerId(projectId, datasourceId));

        if (!dataSource.isConnected()) {
            if (!dataSource.connect(new VoidProgressMonitor(), true, false)) {
                throw new DBException("Can't connect to datasource");
            }
        }
        DBCExecutionContext executionContext = DBUtils.getOrOpenDefaultContext(
            dataSource.getDataSource(),
            false
        );
        return new AIDatabaseContext.Builder(
            new DBSLogicalDataSource(dataSource))
            .setExecutionContext(executionContext)
            .setScope(AIDatabaseScope.CURRENT_DATASOURCE)
            .build();
    }

    /**
     * Supplies an empty generator id and empty prompt text for every request.
     */
    private static class EmptyPromptGenerator implements AIPromptGenerator {

        @Override
        public String generatorId() {
            return "";
        }

        @Override
        public String build(AIAssistant assistant, AIDatabaseContext context) {
            return "";
        }
    }
    
}
