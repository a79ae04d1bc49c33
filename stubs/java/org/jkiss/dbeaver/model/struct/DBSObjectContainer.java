/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBSObjectContainer extends DBSObject {
    /** Exact name first, then ignoring case; null when there is none. */
    DBSObject getChild(DBRProgressMonitor monitor, String childName) throws DBException;
}
