/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
}
