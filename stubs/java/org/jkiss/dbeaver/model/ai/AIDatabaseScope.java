/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

public enum AIDatabaseScope {
    /** The whole data source. */
    CURRENT_DATASOURCE,
    /** Only the objects listed as custom object ids. */
    CUSTOM
}
