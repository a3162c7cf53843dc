/*
 * Builds property descriptions for a GWT type from its getter, setter and adder methods, for the
 * parser generator. getProperties takes the filtered and sorted methods from getAccessibleMethods
 * and passes each to addProperty, which groups them by derived property name into one
 * ParseProperty each. Getters sort first, then setters, then the rest, so a plural adder such as
 * addItem finds a collection property like items already created by its getter or setter.
 * getConstructorProperties then matches a public constructor's parameters against those
 * properties. Each instance holds a name, a type and up to three accessor methods.
 */
package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JConstructor;
import com.google.gwt.core.ext.typeinfo.JMethod;
import com.google.gwt.core.ext.typeinfo.JParameter;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JPrimitiveType;
import com.google.gwt.core.ext.typeinfo.JType;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.mortbay.log.Log;
import org.calvovio.client.server.RequestParam;

/**
 * Property on an object with methods such as getXxx setXxx or just getXxx with
 * an annotated constructor.
 */
public class ParseProperty {
    /**
     * Returns the first type argument (the element type of List<Foo> is Foo), or null when the
     * type is not parameterized.
     */
    public static JClassType getCollectionType(JType type) {
        JParameterizedType pType = type.isParameterized();
        if (pType != null) {
            return pType.getTypeArgs()[0];
        }
        return null;
    }

    /**
     * Returns the second type argument, the value type of a Map<K, V>, or null when the type is
     * not parameterized.
     */
    public static JClassType getMapType(JType type) {
        JParameterizedType pType = type.isParameterized();
        if (pType != null) {
            return pType.getTypeArgs()[1];
        }
        return null;
    }

    /**
     * returns parsePropertys corresponding to the constructor arguments of type.
     * 
     * @param type thetype
     * @param properties properties of type
     * @return parse properties corresponding to the constructor arguments of type;
     * empty iterable if there isnt a suitable constructor on type.
     */
    public static Iterable<ParseProperty> getConstructorProperties(JClassType type,
            Iterable<ParseProperty> properties) {
        // Returns the first constructor whose every parameter maps to a property. A public
        // no-argument constructor yields an empty list, which looks the same as finding no
        // suitable constructor.
        for (JConstructor c : type.getConstructors()) {
            if (!c.isPrivate() && !c.isProtected()) {
                boolean useMe = true;
                // parameter names in order
                Collection<ParseProperty> names = new ArrayList<ParseProperty>();
                // if it is annotated that way
                ConstructorProperties prop = c.getAnnotation(ConstructorProperties.class);
                // Index into the @ConstructorProperties names; it only advances when the
                // annotation is present.
                int i = 0;
                // make sure every parameter is a property of the object
                for (JParameter p : c.getParameters()) {
                    // listed name of parameter
                    String name = p.getName();
                    // if annotated, use the annotated name
                    if (prop != null) {
                        name = prop.value()[i];
                        i++;
                    }
                    // does it correspond to a property name?
                    ParseProperty found = get(properties, name);
                    // what about one which has the same type?
                    if (found == null || !found.getType().equals(p.getType())) {
                        found = null;
                        int count = 0;
                        ParseProperty sameType = null;
                        for (ParseProperty property : properties) {
                            if (property.getType().equals(p.getType())) {
                                sameType = property;
                                count++;
                            }
                        }
                        if (count == 1) {
                            found = sameType;
                        }
                    }

                    // use the matching property, otherwise the constructor is unusable
                    if (found != null) {
                        names.add(found);
                    } else {
                        // One unmatched parameter rules out the whole constructor; the outer loop
                        // moves on to the next one.
                        useMe = false;
                        break;
                    }
                }

                if (useMe) {
                    return names;
                }

            }
        }
        return Collections.emptyList();
    }

    /**
     * Gets the properties of a type
     */
    public static Iterable<ParseProperty> getProperties(JClassType type, TreeLogger logger) {
        Collection<JMethod> methods = getAccessibleMethods(type);
        // Keyed by property name so that a getter, setter and adder for the same name merge into
        // one entry. The order of values() is whatever the HashMap gives.
        Map<String, ParseProperty> properties = new HashMap<String, ParseProperty>();
        for (JMethod m : methods) {
            addProperty(m, properties, logger);
        }
        return properties.values();
    }

    public static String getPropertyName(JMethod m) {
        // A @RequestParam value overrides the derived name.
        if (m.isAnnotationPresent(RequestParam.class)) {
            return m.getAnnotation(RequestParam.class).value();
        }
        // The name is taken from the first uppercase letter onward, with that letter lowercased:
        // getFirstName gives firstName and getURL gives uRL. A name with no uppercase letter is
        // returned whole.
        int firstUpperCase = getFirstUppercase(m.getName());
        if (firstUpperCase == -1) {
            return m.getName();
        } else {
            return m.getName().substring(firstUpperCase, firstUpperCase + 1).toLowerCase()
                    + m.getName().substring(firstUpperCase + 1);
        }
    }

    private static void addProperty(JMethod method, Map<String, ParseProperty> properties,
            TreeLogger logger) {
        if (method.getName().startsWith("get")) {
            String name = getPropertyName(method);
            if (properties.containsKey(name)) {
                ParseProperty currentProperty = properties.get(name);
                // On a type clash the first method seen keeps the property and the conflicting
                // getter is only logged. Because getters sort first, a getter's type wins over a
                // setter's.
                if (!currentProperty.getType().equals(method.getReturnType())) {
                    Log.warn(name + " " + method.getName() + " " + currentProperty.getType() + " != "
                            + method.getReturnType());
                    logger.log(
                            TreeLogger.Type.WARN,
                            name + " " + method.getName() + " " + currentProperty.getType() + " != "
                                    + method.getReturnType());
                } else {
                    currentProperty.setGetMethod(method);
                }
            } else {
                ParseProperty newProperty =
                        new ParseProperty(name, method.getReturnType());
                newProperty.setGetMethod(method);
                properties.put(name, newProperty);
            }
        } else if (method.getName().startsWith("set")) {
            String name = getPropertyName(method);
            if (properties.containsKey(name)) {

                ParseProperty currentProperty = properties.get(name);
                // A setter's property type comes from its only parameter, which includeMethod
                // guarantees exists.
                if (!currentProperty.getType().equals(method.getParameterTypes()[0])) {
                    Log.warn(name + " " + method.getName() + " " + currentProperty.getType() + "!="
                            + method.getParameterTypes()[0]);
                    logger.log(
                            TreeLogger.Type.WARN,
                            name + " " + method.getName() + " " + currentProperty.getType() + "!="
                                    + method.getParameterTypes()[0]);
                } else {
                    currentProperty.setSetMethod(method);
                }
            } else {
                ParseProperty newProperty =
                        new ParseProperty(name, method.getParameterTypes()[0]);
                newProperty.setSetMethod(method);
                properties.put(name, newProperty);
            }
        } else if (method.getName().startsWith("add")) {
            // A bare add(x) attaches to every collection property whose element type equals the
            // parameter type, so it can serve several properties at once.
            if (method.getName().equals("add")) {
                for (ParseProperty p : properties.values()) {
                    JClassType collectionType = getCollectionType(p.getType());
                    // if it can be added add it
                    if (collectionType != null
                            && method.getParameterTypes()[0].equals(collectionType)) {
                        p.setAddMethod(method);
                    }
                }
            } else {
                // addItem derives item and looks for a property named items. An adder with no such
                // plural property is ignored.
                String name =
                        getPropertyName(method) + "s";
                // if we have a property with the plural name
                if (properties.containsKey(name)) {
                    ParseProperty currentProperty = properties.get(name);
                    JClassType collectionType = getCollectionType(currentProperty.getType());
                    // if it can be added add it
                    if (!method.getParameterTypes()[0].equals(collectionType)) {
                        Log.warn(name + " " + method.getName() + " " + currentProperty.getType()
                                + "!=" + method.getParameterTypes()[0]);
                        logger.log(
                                TreeLogger.Type.WARN,
                                name + " " + method.getName() + " " + currentProperty.getType());
                    } else {
                        currentProperty.setAddMethod(method);
                    }
                }
            }
        }
    }

    /**
     * Linear, case-insensitive search that returns the first property with a matching name, or
     * null.
     */
    private static ParseProperty get(Iterable<ParseProperty> props, String name) {
        for (ParseProperty p : props) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    private static Collection<JMethod> getAccessibleMethods(JClassType type) {
        // The HashSet drops duplicate methods before they are sorted.
        Collection<JMethod> methods = new HashSet<JMethod>();

        for (JMethod m : type.getInheritableMethods()) {
            if (includeMethod(m)) {
                methods.add(m);
            }
        }
        List<JMethod> sorted = new ArrayList<JMethod>(methods);
        // getters first, then setters, then the rest, each by name
        Collections.sort(sorted, new Comparator<JMethod>() {
            @Override
            public int compare(JMethod o1, JMethod o2) {
                if (o1.getName().startsWith("get") && !o2.getName().startsWith("get")) {
                    return -1;
                } else if (!o1.getName().startsWith("get") && o2.getName().startsWith("get")) {
                    return 1;
                }
                if (o1.getName().startsWith("set") && !o2.getName().startsWith("set")) {
                    return -1;
                } else if (!o1.getName().startsWith("set") && o2.getName().startsWith("set")) {
                    return 1;
                }
                return o1.getName().compareTo(o2.getName());
            }
        });
        return sorted;
    }

    /**
     * Returns the index of the first uppercase character, or -1 when there is none.
     */
    private static int getFirstUppercase(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (Character.isUpperCase(name.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decides if the method is a getter, setter or adder whose corresponding property
     * should be included.
     */
    private static boolean includeMethod(JMethod m) {
        // getClass would otherwise pass the getter test and produce a class property.
        if (m.getName().equals("getClass")) {
            return false;
        }
        // Only the prefix is tested, so any name starting with get, set or add counts if its
        // parameter count fits. A getter needs no parameters and a non-void return; setters and
        // adders need exactly one parameter.
        if (m.getName().startsWith("get")
                && m.getParameterTypes().length == 0
                && m.getReturnType() != JPrimitiveType.VOID) {
            return true;
        }
        if (m.getName().startsWith("set") && m.getParameterTypes().length == 1) {
            return true;
        }
        if (m.getName().startsWith("add") && m.getParameterTypes().length == 1) {
            return true;
        }

        return false;
    }

    private final String name;
    /**
     * Type of the property: a getter's return type or a setter's parameter type, whichever created
     * it.
     */
    private JType type;

    private JMethod get;

    private JMethod set;
    private JMethod add;

    public ParseProperty(String name, JType returnType) {
        super();
        this.name = name;
        this.type = returnType;
    }

    public JMethod getAddMethod() {
        return add;
    }

    public JMethod getGetMethod() {
        return get;
    }

    public String getName() {
        return name;
    }

    public JMethod getSetMethod() {
        return set;
    }

    public JType getType() {
        return type;
    }

    public boolean isCollection() {
        // True for any java.util type with exactly one type argument, such as List<String>.
        return getParameterCount() == 1 && (type.getParameterizedQualifiedSourceName().startsWith("java.util.Collection") || type
                .getParameterizedQualifiedSourceName().startsWith("java.util"));
    }

    public boolean isIterable() {
        // True for Iterable<X> and for any one-argument java.util type.
        return getParameterCount() == 1 && (type.getParameterizedQualifiedSourceName().startsWith("java.lang.Iterable") || type
                .getParameterizedQualifiedSourceName().startsWith("java.util"));
    }

    public void setAddMethod(JMethod add) {
        this.add = add;
    }

    /**
     * Number of type arguments; 0 for a raw or non-generic type, which makes isCollection,
     * isIterable and isMap false.
     */
    public int getParameterCount() {
        JParameterizedType pType = type.isParameterized();
        if (pType != null) {
            return pType.getTypeArgs().length;
        }
        return 0;
    }

    public void setGetMethod(JMethod get) {
        this.get = get;
    }

    public void setSetMethod(JMethod set) {
        this.set = set;
    }

    public boolean isMap() {
        // True for a java.util type with two type arguments, such as Map<String, Foo>.
        return getParameterCount() == 2 && type.getParameterizedQualifiedSourceName().startsWith("java.util");
    }
}
