/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.tools.transfer.stream;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Formats the rows of a transfer as text.
 */
public interface IStreamDataExporter {
    void init(Writer writer, Map<String, Object> properties);

    void exportHeader(String[] columnLabels) throws IOException;

    /** Values as text; null for SQL NULL. */
    void exportRow(String[] values) throws IOException;
}
