/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * Names the data source a data container belongs to; the stand-in's SQL path needs nothing from it.
 */
public class DataSourceContextProvider {
    public DataSourceContextProvider(DBPDataSource dataSource) {
    }
}
