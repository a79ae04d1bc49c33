/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai.engine;

import java.util.Arrays;
import java.util.Set;

import org.jkiss.dbeaver.model.ai.AIContextSettingsDataSource;
import org.jkiss.dbeaver.model.ai.AIDatabaseScope;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.logical.DBSLogicalDataSource;

/**
 * The database an AI function works on, with the data source's AI scope as it was when built.
 */
public class AIDatabaseContext {
    private final DBSLogicalDataSource dataSource;
    private final DBCExecutionContext executionContext;
    private final boolean customScope;
    private final Set<String> customObjectIds;

    private AIDatabaseContext(
        DBSLogicalDataSource dataSource,
        DBCExecutionContext executionContext,
        boolean customScope,
        Set<String> customObjectIds
    ) {
        this.dataSource = dataSource;
        this.executionContext = executionContext;
        this.customScope = customScope;
        this.customObjectIds = customObjectIds;
    }

    public DBSLogicalDataSource getDataSource() {
        return dataSource;
    }

    public DBCExecutionContext getExecutionContext() {
        return executionContext;
    }

    /** True when the data source's AI scope is CUSTOM. */
    public boolean hasDataSourceCustomScope() {
        return customScope;
    }

    /** The data source's custom object ids; empty when none are given. */
    public Set<String> getDataSourceCustomObjectIds() {
        return customObjectIds;
    }

    public static class Builder {
        private final DBSLogicalDataSource dataSource;
        private DBCExecutionContext executionContext;

        public Builder(DBSLogicalDataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder setExecutionContext(DBCExecutionContext executionContext) {
            this.executionContext = executionContext;
            return this;
        }

        /** The scope of the request; the custom scope is taken from the data source's settings. */
        public Builder setScope(AIDatabaseScope scope) {
            return this;
        }

        /** Reads the AI settings of the data source now. */
        public AIDatabaseContext build() {
            var settings = new AIContextSettingsDataSource(dataSource.getDataSourceContainer());
            String[] ids = settings.getCustomObjectIds();
            return new AIDatabaseContext(
                dataSource,
                executionContext,
                settings.getScope() == AIDatabaseScope.CUSTOM,
                ids == null ? Set.of() : Set.copyOf(Arrays.asList(ids))
            );
        }
    }
}
