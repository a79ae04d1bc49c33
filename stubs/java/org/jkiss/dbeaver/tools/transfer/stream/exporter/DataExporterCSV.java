/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.tools.transfer.stream.exporter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jkiss.dbeaver.tools.transfer.stream.IStreamDataExporter;

/**
 * Comma separated values: a header row of column labels, then one row per record, each ended by
 * the "rowDelimiter" property (the line separator by default). NULL is written as an empty value.
 */
public class DataExporterCSV implements IStreamDataExporter {
    private Writer writer;
    private String rowDelimiter;

    @Override
    public void init(Writer writer, Map<String, Object> properties) {
        this.writer = writer;
        this.rowDelimiter = String.valueOf(properties.getOrDefault("rowDelimiter", System.lineSeparator()));
    }

    @Override
    public void exportHeader(String[] columnLabels) throws IOException {
        writeRow(columnLabels);
    }

    @Override
    public void exportRow(String[] values) throws IOException {
        writeRow(values);
    }

    private void writeRow(String[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                writer.write(',');
            }
            writer.write(quote(values[i]));
        }
        writer.write(rowDelimiter);
    }

    /** Quotes a value holding a comma, a quote or a line break; inner quotes are doubled. */
    private static String quote(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }
}
