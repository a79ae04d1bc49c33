/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

import java.util.Map;

import org.jkiss.dbeaver.DBException;

/**
 * A function of the AI toolbox; registered in a plugin.xml and created per call.
 */
public interface AIFunction {
    AIFunctionResult callFunction(AIFunctionContext context, Map<String, Object> parameters) throws DBException;
}
