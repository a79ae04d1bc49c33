/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

import org.jkiss.dbeaver.DBException;

/**
 * A function registration read from a plugin.xml.
 */
public class AIFunctionDescriptor {
    private final String id;
    private final String name;
    private final String aiDescription;
    private final AIFunctionParameter[] parameters;
    private final String className;
    private final ClassLoader classLoader;

    public AIFunctionDescriptor(
        String id,
        String name,
        String aiDescription,
        AIFunctionParameter[] parameters,
        String className,
        ClassLoader classLoader
    ) {
        this.id = id;
        this.name = name;
        this.aiDescription = aiDescription;
        this.parameters = parameters;
        this.className = className;
        this.classLoader = classLoader;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The description the AI client reads. */
    public String getAiDescription() {
        return aiDescription;
    }

    public AIFunctionParameter[] getParameters() {
        return parameters;
    }

    /** A new instance of the registered class, made by its no-argument constructor. */
    public AIFunction getInstance() throws DBException {
        try {
            return (AIFunction) Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new DBException("Cannot create AI function '" + id + "' of class " + className, e);
        }
    }
}
