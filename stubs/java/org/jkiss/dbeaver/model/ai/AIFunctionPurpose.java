/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

public enum AIFunctionPurpose {
    /** Offered as a tool of the MCP server. */
    MCP
}
