/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql;

public interface SQLDialect {
    /** The identifier quote of the database, from the JDBC metadata (usually a double quote). */
    String getIdentifierQuoteString();
}
