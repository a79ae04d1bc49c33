/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * A configured data source of a project; its data source exists while it is connected.
 */
public interface DBPDataSourceContainer {
    String getId();

    DBPProject getProject();

    DBPDriver getDriver();

    /** True when the configuration holds a password. */
    boolean isCredentialsSaved();

    boolean isConnected();

    /**
     * Opens the JDBC connection; a refused login is thrown as DBException caused by the SQLException.
     *
     * @return true when connected
     */
    boolean connect(DBRProgressMonitor monitor, boolean initialize, boolean reflect) throws DBException;

    /** The connected data source, or null while disconnected. */
    DBPDataSource getDataSource();
}
