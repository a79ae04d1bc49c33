/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.exec.output;

/**
 * Receives the server output of a script.
 */
public interface DBCOutputWriter {
    void println(DBCOutputSeverity severity, String message);

    void flush();
}
