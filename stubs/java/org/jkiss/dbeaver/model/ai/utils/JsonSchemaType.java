/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One property of a JSON Schema: {"type", "description", "enum", "default"}, absent ones left out.
 * The default of an integer property is written as a number when it is one.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JsonSchemaType {
    private final String type;
    private final String description;
    private final String[] validValues;
    private final String defaultValue;

    public JsonSchemaType(String type, String description, String[] validValues, String defaultValue) {
        this.type = type;
        this.description = description;
        this.validValues = validValues;
        this.defaultValue = defaultValue;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("enum")
    public String[] getValidValues() {
        return validValues;
    }

    @JsonProperty("default")
    public Object getDefaultValue() {
        if ("integer".equals(type) && defaultValue != null) {
            try {
                return Long.parseLong(defaultValue.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
