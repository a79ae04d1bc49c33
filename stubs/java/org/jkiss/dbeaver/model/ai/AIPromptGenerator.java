/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.model.ai.engine.AIDatabaseContext;

public interface AIPromptGenerator {
    String generatorId();

    String build(AIAssistant assistant, AIDatabaseContext context);
}
