/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.sql;

import java.io.File;
import java.util.Map;
import java.util.function.Supplier;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.output.DBCOutputWriter;

/**
 * The context a script runs in. The stand-in keeps only the output writer; the parent context,
 * the execution context supplier, the source file and the variables are accepted and not used.
 */
public class SQLScriptContext {
    private final DBCOutputWriter outputWriter;

    public SQLScriptContext(
            SQLScriptContext parentContext,
            Supplier<DBCExecutionContext> executionContextProvider,
            File sourceFile,
            DBCOutputWriter outputWriter,
            Map<String, Object> variables) {
        this.outputWriter = outputWriter;
    }

    public DBCOutputWriter getOutputWriter() {
        return outputWriter;
    }
}
