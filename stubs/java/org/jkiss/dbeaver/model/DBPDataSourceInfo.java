/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model;

public interface DBPDataSourceInfo {
    String getDriverName();

    String getDriverVersion();

    /** Null when the database has no catalogs. */
    String getCatalogTerm();

    /** Null when the database has no schemas. */
    String getSchemaTerm();
}
