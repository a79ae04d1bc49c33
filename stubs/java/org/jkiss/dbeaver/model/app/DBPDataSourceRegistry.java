/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.app;

import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public interface DBPDataSourceRegistry {
    List<? extends DBPDataSourceContainer> getDataSources();

    /** Null when the project has no such data source. */
    DBPDataSourceContainer getDataSource(String id);
}
