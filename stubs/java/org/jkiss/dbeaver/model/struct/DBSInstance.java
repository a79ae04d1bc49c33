/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.struct;

/**
 * A database instance: here one catalog of the data source.
 */
public interface DBSInstance extends DBSObjectContainer {
}
