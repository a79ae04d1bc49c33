/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

public class AIFunctionParameter {
    private final String name;
    private final String type;
    private final String description;
    private final String[] validValues;
    private final String defaultValue;
    private final boolean required;

    public AIFunctionParameter(
        String name,
        String type,
        String description,
        String[] validValues,
        String defaultValue,
        boolean required
    ) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.validValues = validValues;
        this.defaultValue = defaultValue;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    /** The JSON Schema type, e.g. "string" or "integer". */
    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /** Null when any value is allowed. */
    public String[] getValidValues() {
        return validValues;
    }

    /** Null when there is no default. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isRequired() {
        return required;
    }
}
