/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model;

import java.util.List;

import org.jkiss.dbeaver.model.sql.SQLDialect;
import org.jkiss.dbeaver.model.struct.DBSInstance;
import org.jkiss.dbeaver.model.struct.DBSObject;

public interface DBPDataSource extends DBSObject {
    DBPDataSourceContainer getContainer();

    DBPDataSourceInfo getInfo();

    SQLDialect getSQLDialect();

    List<? extends DBSInstance> getAvailableInstances();

    DBSInstance getDefaultInstance();
}
