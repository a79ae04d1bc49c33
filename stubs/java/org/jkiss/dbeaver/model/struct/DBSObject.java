/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBPDataSource;

/**
 * A named database object; its parents lead up to the data source.
 */
public interface DBSObject {
    String getName();

    /** The enclosing object, or null for the data source itself. */
    DBSObject getParentObject();

    DBPDataSource getDataSource();
}
