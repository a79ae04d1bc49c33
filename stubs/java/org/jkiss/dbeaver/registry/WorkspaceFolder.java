/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.registry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.app.DBPWorkspace;

/**
 * A workspace read from a folder: each subfolder is a project, named by the folder.
 */
public class WorkspaceFolder implements DBPWorkspace {
    private final Map<String, ProjectFolder> projects = new LinkedHashMap<>();

    private WorkspaceFolder() {
    }

    /** Stand-in only: reads the project folders once; their data sources are read on each lookup. */
    public static WorkspaceFolder load(Path folder) throws IOException {
        WorkspaceFolder workspace = new WorkspaceFolder();
        try (Stream<Path> entries = Files.list(folder)) {
            entries.filter(Files::isDirectory).sorted().forEach(projectFolder -> {
                ProjectFolder project = new ProjectFolder(projectFolder);
                workspace.projects.put(project.getId(), project);
            });
        }
        return workspace;
    }

    @Override
    public List<ProjectFolder> getProjects() {
        return new ArrayList<>(projects.values());
    }

    @Override
    public DBPProject getProjectById(String projectId) {
        return projects.get(projectId);
    }
}
