/* Stand-in for the host application API: the real one ships with the desktop tool that loads this module. */
package org.jkiss.dbeaver.model.ai;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jkiss.dbeaver.DBException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads the function registrations of every plugin.xml on the classpath, on each call. The form:
 * <pre>{@code
 * <plugin>
 *     <function id="..." name="..." class="..." purpose="MCP">
 *         <description>...</description>
 *         <parameter name="..." type="string" required="true" default="..." validValues="a,b" description="..."/>
 *     </function>
 * </plugin>
 * }</pre>
 * Only the function elements right below the root count; absent attributes are null (required: false).
 */
public class AIToolboxManager {
    public List<AIFunctionDescriptor> getAllFunctions(AIFunctionPurpose purpose) throws DBException {
        ClassLoader classLoader = AIToolboxManager.class.getClassLoader();
        List<AIFunctionDescriptor> functions = new ArrayList<>();
        try {
            for (URL url : Collections.list(classLoader.getResources("plugin.xml"))) {
                Element root;
                try (InputStream in = url.openStream()) {
                    root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                }
                for (Element function : childElements(root, "function")) {
                    if (purpose.name().equals(function.getAttribute("purpose"))) {
                        functions.add(readFunction(function, classLoader));
                    }
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            throw new DBException("Cannot read the AI function registrations", e);
        }
        return functions;
    }

    private static AIFunctionDescriptor readFunction(Element function, ClassLoader classLoader) {
        List<Element> descriptions = childElements(function, "description");
        List<AIFunctionParameter> parameters = new ArrayList<>();
        for (Element parameter : childElements(function, "parameter")) {
            String validValues = attribute(parameter, "validValues");
            parameters.add(new AIFunctionParameter(
                attribute(parameter, "name"),
                attribute(parameter, "type"),
                attribute(parameter, "description"),
                validValues == null ? null : validValues.split(","),
                attribute(parameter, "default"),
                Boolean.parseBoolean(attribute(parameter, "required"))
            ));
        }
        return new AIFunctionDescriptor(
            attribute(function, "id"),
            attribute(function, "name"),
            descriptions.isEmpty() ? null : descriptions.getFirst().getTextContent().strip(),
            parameters.toArray(AIFunctionParameter[]::new),
            attribute(function, "class"),
            classLoader
        );
    }

    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static List<Element> childElements(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && element.getTagName().equals(name)) {
                elements.add(element);
            }
        }
        return elements;
    }
}
