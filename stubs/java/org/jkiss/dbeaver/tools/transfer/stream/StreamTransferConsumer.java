/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.tools.transfer.stream;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.app.DBPProject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.data.SQLQueryDataContainer;
import org.jkiss.dbeaver.tools.transfer.IDataTransferConsumer;

/**
 * Writes the rows it receives through an exporter to the output stream as UTF-8 text.
 */
public class StreamTransferConsumer implements IDataTransferConsumer {
    private IStreamDataExporter exporter;
    private Writer writer;

    public void initTransfer(SQLQueryDataContainer dataContainer, StreamConsumerSettings settings,
                             TransferParameters parameters, IStreamDataExporter exporter,
                             Map<String, Object> properties, DBPProject project) throws DBException {
        this.exporter = exporter;
        this.writer = new OutputStreamWriter(parameters.outputStream(), StandardCharsets.UTF_8);
        if (settings.isOutputEncodingBOM()) {
            try {
                writer.write('\uFEFF');
            } catch (IOException e) {
                throw new DBException("Cannot write the byte order mark", e);
            }
        }
        exporter.init(writer, properties);
    }

    public void fetchStart(String[] columnLabels) throws IOException {
        exporter.exportHeader(columnLabels);
    }

    public void fetchRow(String[] values) throws IOException {
        exporter.exportRow(values);
    }

    /** Flushes the text written so far; the stream stays open. */
    public void finishTransfer(DBRProgressMonitor monitor, boolean last) throws DBException {
        try {
            writer.flush();
        } catch (IOException e) {
            throw new DBException("Cannot write the exported data", e);
        }
    }
}
