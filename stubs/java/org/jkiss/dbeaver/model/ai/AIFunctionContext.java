/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * What a function call runs with. The prompt generator is accepted but not used here.
 */
public class AIFunctionContext {
    private final DBRProgressMonitor monitor;
    private final AIDatabaseContext context;

    public AIFunctionContext(DBRProgressMonitor monitor, AIDatabaseContext context, AIPromptGenerator promptGenerator) {
        this.monitor = monitor;
        this.context = context;
    }

    public DBRProgressMonitor getMonitor() {
        return monitor;
    }

    /** May be null when there is no database context. */
    public AIDatabaseContext getContext() {
        return context;
    }
}
