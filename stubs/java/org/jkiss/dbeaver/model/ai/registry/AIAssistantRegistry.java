/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai.registry;

import org.jkiss.dbeaver.model.ai.AIAssistant;
import org.jkiss.dbeaver.model.app.DBPWorkspace;

/**
 * One assistant serves every workspace.
 */
public final class AIAssistantRegistry {
    private static final AIAssistantRegistry INSTANCE = new AIAssistantRegistry();

    private final AIAssistant assistant = new AIAssistant();

    private AIAssistantRegistry() {
    }

    public static AIAssistantRegistry getInstance() {
        return INSTANCE;
    }

    public AIAssistant getAssistant(DBPWorkspace workspace) {
        return assistant;
    }
}
