/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.registry;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jkiss.dbeaver.model.app.DBPDataSourceRegistry;
import org.jkiss.dbeaver.model.app.DBPProject;

/**
 * A project folder, which is also its own data source registry. Its file {@value #FILE_NAME}
 * holds one "ID.KEY=value" line per setting of data source ID (keys: see DataSourceDescriptor);
 * a data source exists while its "ID.url" is given. The file is read anew on each lookup, so a
 * data source removed from it is dropped (and disconnected), and one added again is a new one.
 */
public class ProjectFolder implements DBPProject, DBPDataSourceRegistry {
    public static final String FILE_NAME = "datasources.properties";

    private final String id;
    private final Path file;
    private final Map<String, DataSourceDescriptor> dataSources = new HashMap<>();

    ProjectFolder(Path folder) {
        this.id = folder.getFileName().toString();
        this.file = folder.resolve(FILE_NAME);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public DBPDataSourceRegistry getDataSourceRegistry() {
        return this;
    }

    @Override
    public synchronized List<DataSourceDescriptor> getDataSources() {
        return readFile().stringPropertyNames().stream()
            .filter(key -> key.endsWith("." + DataSourceDescriptor.URL))
            .map(key -> key.substring(0, key.length() - DataSourceDescriptor.URL.length() - 1))
            .sorted()
            .map(this::descriptor)
            .toList();
    }

    @Override
    public synchronized DataSourceDescriptor getDataSource(String dataSourceId) {
        if (!readFile().containsKey(dataSourceId + "." + DataSourceDescriptor.URL)) {
            DataSourceDescriptor removed = dataSources.remove(dataSourceId);
            if (removed != null) {
                removed.disconnect();
            }
            return null;
        }
        return descriptor(dataSourceId);
    }

    private DataSourceDescriptor descriptor(String dataSourceId) {
        return dataSources.computeIfAbsent(dataSourceId, ignored -> new DataSourceDescriptor(this, dataSourceId));
    }

    /** The settings of one data source as read from the file now, by key without the id. */
    Map<String, String> readConfiguration(String dataSourceId) {
        String prefix = dataSourceId + ".";
        Map<String, String> configuration = new HashMap<>();
        Properties properties = readFile();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0) {
                configuration.put(key.substring(prefix.length()), properties.getProperty(key));
            }
        }
        return configuration;
    }

    private Properties readFile() {
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }
}
