/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

import java.util.Arrays;
import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.registry.DataSourceDescriptor;

/**
 * The AI settings of a data source, read from its configuration when created.
 */
public class AIContextSettingsDataSource {
    private final Map<String, String> configuration;

    public AIContextSettingsDataSource(DBPDataSourceContainer dataSourceContainer) {
        configuration = ((DataSourceDescriptor) dataSourceContainer).readConfiguration();
    }

    /** CURRENT_DATASOURCE unless the configuration names another scope. */
    public AIDatabaseScope getScope() {
        String scope = configuration.get(DataSourceDescriptor.SCOPE);
        return scope == null || scope.isBlank() ? AIDatabaseScope.CURRENT_DATASOURCE : AIDatabaseScope.valueOf(scope.trim());
    }

    /** The comma-separated ids of the configuration, or null when none are given. */
    public String[] getCustomObjectIds() {
        String ids = configuration.get(DataSourceDescriptor.CUSTOM_OBJECT_IDS);
        if (ids == null || ids.isBlank()) {
            return null;
        }
        return Arrays.stream(ids.split(",")).map(String::trim).filter(id -> !id.isEmpty()).toArray(String[]::new);
    }

    public boolean isMetaTransferConfirmed() {
        return Boolean.parseBoolean(configuration.get(DataSourceDescriptor.META_TRANSFER_CONFIRMED));
    }

    public boolean isMcpEnabled() {
        return Boolean.parseBoolean(configuration.get(DataSourceDescriptor.MCP_ENABLED));
    }
}
