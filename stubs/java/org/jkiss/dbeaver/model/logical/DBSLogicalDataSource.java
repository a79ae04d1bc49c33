/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.logical;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

/**
 * The data source an AI context belongs to.
 */
public class DBSLogicalDataSource {
    private final DBPDataSourceContainer dataSourceContainer;

    public DBSLogicalDataSource(DBPDataSourceContainer dataSourceContainer) {
        this.dataSourceContainer = dataSourceContainer;
    }

    public DBPDataSourceContainer getDataSourceContainer() {
        return dataSourceContainer;
    }
}
