/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.app;

import java.util.List;

public interface DBPWorkspace {
    List<? extends DBPProject> getProjects();

    /** Null when there is no such project. */
    DBPProject getProjectById(String projectId);
}
