/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql.data;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.impl.DataSourceContextProvider;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.model.sql.SQLScriptContext;

/**
 * The source side of a transfer of a query's rows. In the stand-in the script processor hands the
 * rows to the consumer itself, so the container keeps nothing.
 */
public class SQLQueryDataContainer {
    public SQLQueryDataContainer(DataSourceContextProvider contextProvider, SQLQuery query,
                                 SQLScriptContext scriptContext, Log log) {
    }
}
