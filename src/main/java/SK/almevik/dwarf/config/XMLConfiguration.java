package SK.almevik.dwarf.config;

import SK.almevik.dwarf.Server;
import SK.almevik.dwarf.Service;
import SK.almevik.dwarf.ServiceException;
import SK.almevik.dwarf.log.Log;
import SK.almevik.dwarf.main.MainServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the service tree from an XML file. The root element is the
 * {@link MainServer}; its attributes <code>debug</code> and
 * <code>trace</code> name the log facilities. Each <code>service</code>
 * element is built with its class's <code>(String name)</code> constructor,
 * gets its <code>attribute</code>s through {@link #setAttribute}, then its
 * child services, and is added to its parent.
 */
public class XMLConfiguration {

    /**
     * Reads a configuration file.
     * @return the root of the service tree, not yet initialized
     * @throws ServiceException if the file or a service in it is invalid
     */
    public static MainServer load(File file) throws ServiceException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new ServiceException("Error while reading " + file, e);
        }
        Log.setDebug(root.getAttribute("debug"));
        Log.setTrace(root.getAttribute("trace"));
        MainServer server = new MainServer(root.getTagName());
        build(server, root);
        return server;
    }

    private static void build(Object service, Element element) throws ServiceException {
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element)node;
            String name = child.getAttribute("name");
            if (child.getTagName().equals("attribute")) {
                setAttribute(service, name, child.getAttribute("value"));
            } else if (child.getTagName().equals("service")) {
                if (!(service instanceof Server)) {
                    throw new ServiceException("Service " + service + " cannot contain service " + name);
                }
                Service sub = create(child.getAttribute("class"), name);
                try {
                    build(sub, child);
                } catch (ServiceException e) {
                    throw new ServiceException("Service " + name + ": " + e.getMessage(), e.getCause());
                }
                ((Server)service).addService(sub);
            } else {
                throw new ServiceException("Unknown element " + child.getTagName());
            }
        }
    }

    private static Service create(String className, String name) throws ServiceException {
        try {
            Constructor c = Class.forName(className).getConstructor(new Class[] { String.class });
            return (Service)c.newInstance(new Object[] { name });
        } catch (InvocationTargetException e) {
            throw new ServiceException("Cannot create service " + name + " of " + className,
                    e.getTargetException());
        } catch (Exception e) {
            throw new ServiceException("Cannot create service " + name + " of class " + className, e);
        }
    }

    /**
     * Calls the setter of an attribute: <code>set</code> and the name with
     * its first letter in upper case, with the value converted to the
     * setter's type: <code>String</code>, <code>int</code>, <code>long</code>,
     * <code>boolean</code>, <code>File</code>, <code>String[]</code>
     * (comma-separated) or a class with a public <code>(String)</code>
     * constructor.
     * @throws ServiceException if there is no such setter, the value does
     *         not convert, or the setter fails
     */
    public static void setAttribute(Object target, String name, String value)
            throws ServiceException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Method[] methods = target.getClass().getMethods();
        Method method = null;
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(setter) && methods[i].getParameterTypes().length == 1) {
                method = methods[i];
            }
        }
        if (method == null) {
            throw new ServiceException("Unknown attribute " + name + " of " + target.getClass().getName());
        }
        Object arg;
        try {
            arg = convert(method.getParameterTypes()[0], value);
        } catch (Exception e) {
            throw new ServiceException("Invalid value \"" + value + "\" of attribute " + name, e);
        }
        try {
            method.invoke(target, new Object[] { arg });
        } catch (InvocationTargetException e) {
            throw new ServiceException("Cannot set attribute " + name + " to \"" + value + "\"",
                    e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new ServiceException("Cannot set attribute " + name, e);
        }
    }

    private static Object convert(Class type, String value) throws Exception {
        if (type == String.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            if (!value.trim().equalsIgnoreCase("true") && !value.trim().equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("Not a boolean: " + value);
            }
            return Boolean.valueOf(value.trim());
        } else if (type == File.class) {
            return new File(value);
        } else if (type == String[].class) {
            StringTokenizer st = new StringTokenizer(value, ",");
            String[] array = new String[st.countTokens()];
            for (int i = 0; i < array.length; i++) {
                array[i] = st.nextToken().trim();
            }
            return array;
        }
        try {
            return type.getConstructor(new Class[] { String.class }).newInstance(new Object[] { value });
        } catch (InvocationTargetException e) {
            throw (Exception)e.getTargetException();
        }
    }
}
