/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

/**
 * The result of a function call; the type is accepted but not used here.
 */
public class AIFunctionResult {
    private final Object value;

    public AIFunctionResult(AIFunctionType type, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
