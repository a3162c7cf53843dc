/*
 * Generates, at GWT compile time, the source of a parser class for a concrete class, which turns a
 * JSONValue into an instance and writes an instance back as JSON text. generate opens the class
 * through ClassWriter and collects the type's properties once. It passes the same iterable first
 * to writeParse and then to writeCompose, so the iterable must be readable twice. Each property
 * type is resolved through the shared JSONParsers, which may generate further parser classes while
 * this one is being written. The generated class exposes a static INSTANCE that other generated
 * code refers to.
 */
package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JParameterizedType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.dev.util.collect.HashMap;
import com.google.gwt.json.client.JSONValue;

import java.util.Date;

import org.calvovio.client.parser.AbstractJSONParser;
import org.calvovio.rebind.ClassWriter;

class JSONObjectParserGenerator extends JSONParserGenerator {

    public JSONObjectParserGenerator(JSONParsers parsers){
        super(parsers);
    }

    @Override
    public String generate(JType type, TreeLogger logger, GeneratorContext context)
            throws UnableToCompleteException {
            // isClass gives null for interfaces, primitives and other non-class types, and
            // returning null lets JSONParsers treat the type as not handled here.
            JClassType classType = type.isClass();
        if(classType == null){
            return null;
        }
        String packageName = classType.getPackage().getName();
        String typeName = getParserName(classType);
        logger.log(TreeLogger.Type.INFO, "Parser for " + classType.getParameterizedQualifiedSourceName());
        ClassWriter writer = ClassWriter.createClass(packageName, typeName, context, logger);

        // When writer is null, no source is emitted, but the qualified name is still returned, so
        // callers refer to the class by name either way.
        if(writer != null){
            Iterable<ParseProperty> properties = ParseProperty.getProperties(classType, logger);

            writer.writeImport(AbstractJSONParser.class);
            writer.writeImport(JSONValue.class);
            writer.writeImport(Date.class);
            writer.newline();
            // For a type Pair<Foo,Bar> with both arguments in Pair's package, this emits a class
            // extending AbstractJSONParser<Pair<Foo,Bar>>.
            writer.write("public class %s extends %s<%s>",
                    typeName,
                    AbstractJSONParser.class.getSimpleName(),
                    getSimpleTypeName(classType));
            writer.writeSectionStart();
            writer.write("public static final %s INSTANCE = new %s();",
                    typeName, typeName);
            writer.newline();
            writeParse(writer, classType, properties, context, logger);
            writer.newline();
            writeCompose(writer, classType, properties, context, logger);
            writer.writeSectionEnd();
            writer.commit(context, logger);
        }
        return packageName + "." + typeName;
    }

    /**
     * The class name must be a valid identifier, so every separator in the simple type name
     * becomes an underscore. For example, Pair<Foo,java.util.Date> becomes
     * Pair<Foo,java_util_Date>, then Pair<Foo_java_util_Date>, then Pair_Foo_java_util_Date_, and
     * finally Pair_Foo_java_util_Date_Parser.
     */
    private String getParserName(JClassType type){
        return getSimpleTypeName(type)
                .replace(".", "_")
                .replace(",", "_")
                .replace("<", "_")
                .replace(">", "_") + "Parser";
    }

    /**
     * Type arguments in the same package as the type are written short, recursively, while all
     * others are written fully qualified, because the generated class lives in that package and
     * imports only its few fixed classes.
     */
    private String getSimpleTypeName(JClassType type){
        JParameterizedType paramType = type.isParameterized();
        String name = type.getName();
        if(paramType == null){
            return name;
        }
        name += "<";
        boolean comma = false;
        for(JClassType arg : paramType.getTypeArgs()){
            if(comma){
                name += ",";
            } else {
                comma = true;
            }
            if(arg.getPackage().equals(type.getPackage())){
                name += getSimpleTypeName(arg);
            } else {
                name += arg.getParameterizedQualifiedSourceName();
            }
        }
        name+=">";

        return name;
    }

    private void writeCompose(ClassWriter writer, JClassType type, Iterable<ParseProperty> properties, GeneratorContext context, TreeLogger logger){
        writer.write("@Override");
        writer.write("public void write(final StringBuilder builder, final %s object)", getSimpleTypeName(type));
        writer.writeSectionStart();
        writer.write("write(builder, object, false);");
        writer.writeSectionEnd();

        writer.newline();

        writer.write("public void write(final StringBuilder builder, final %s object, final boolean includeType)", getSimpleTypeName(type));
        writer.writeSectionStart();
        writer.write("builder.append(\"{\");");
        // The generated comma flag tracks whether anything has been written yet, so the first
        // emitted entry gets no leading comma, whether that is "@type" or a property.
        writer.write("boolean comma = false;");
        writer.write("if(includeType)");
        writer.writeSectionStart();
        writer.write("builder.append(\"\\\"%s\\\":\\\"%s\\\"\");", "@type", type.getSimpleSourceName());
        writer.write("comma = true;");
        writer.writeSectionEnd();

        // Properties without a getter are skipped. Maps are written only when non-null and
        // non-empty, iterables only when non-null and holding at least one element, and other
        // reference types only when non-null; primitives are always written. Skipped properties
        // produce no key at all.
        for(ParseProperty property: properties){
            if(property.getGetMethod() != null){
                boolean isInIf = false;
                if(property.isMap()){
                    writer.write("if(object.%1$s() != null && !object.%1$s().isEmpty())", property.getGetMethod().getName());
                    isInIf = true;
                    writer.writeSectionStart();
                } else if(property.isIterable()){
                    writer.write("if(object.%1$s() != null && object.%1$s().iterator().hasNext())", property.getGetMethod().getName());
                    isInIf = true;
                    writer.writeSectionStart();
                } else if(property.getType().isPrimitive() == null){
                    writer.write("if(object.%1$s() != null)", property.getGetMethod().getName());
                    isInIf = true;
                    writer.writeSectionStart();
                }
                writer.write("if(comma)");
                writer.writeSectionStart();
                writer.write("builder.append(\",\");");
                writer.writeSectionEnd();
                writer.write("comma = true;");
                writer.write("builder.append(\"\\\"%s\\\":\");", property.getName());
                // The parser expression is chosen here, at generation time, from the property's
                // declared type, not from the runtime class of the value.
                writer.write("%s.write(builder, object.%s());",
                        parsers.getParserInstance(property.getType(), context, logger),
                        property.getGetMethod().getName());
                // The guard block is closed only if one was opened above, which keeps the
                // generated braces balanced for primitive properties.
                if(isInIf)
                writer.writeSectionEnd();
            }
        }
        writer.write("builder.append(\"}\");");
        writer.writeSectionEnd();
    }

    /**
     * Generates parse, which returns null for null or non-object JSON. Constructor arguments are
     * read first and the instance is built; remaining properties are then filled through setters,
     * mutable getters or adders.
     */
    private void writeParse(ClassWriter writer, JClassType type, Iterable<ParseProperty> propertyList, GeneratorContext context, TreeLogger logger){
        writer.write("public %s parse(final JSONValue object)", getSimpleTypeName(type));
        writer.writeSectionStart();
        writer.write("if(object == null || object.isObject() == null) { return null; }");
        // Indexing by name lets constructor properties be removed below, so a property passed to
        // the constructor is not set again. If two properties share a name, the later one replaces
        // the earlier.
        HashMap<String, ParseProperty> properties = new HashMap<String, ParseProperty>();
        for(ParseProperty property : propertyList){
            properties.put(property.getName(), property);
        }

        String constructorParams = "";
        boolean comma = false;
        // Each constructor property becomes a final local named after it, and the names are joined
        // in order for the new call. For properties name and age, this yields locals name and age
        // and then new Foo(name, age).
        for(ParseProperty property: ParseProperty.getConstructorProperties(type, propertyList)){

            if(comma){
                constructorParams += ", ";
            } else {
                comma = true;
            }
            properties.remove(property.getName());

            String parser = parsers.getParserInstance(property.getType(), context, logger);
            constructorParams += property.getName();

            // There is no containsKey check here, so a key missing from the JSON hands the parser
            // whatever get returns for that key.
            writer.write("final " + property.getType().getQualifiedSourceName() + " " + property.getName() + " = " + parser + ".parse(object.isObject().get(\""+property.getName()+"\"));");
        }


        writer.write("final %1$s result = new %1$s(%2$s);", getSimpleTypeName(type), constructorParams);


        // The remaining properties are visited in the map's iteration order, which need not match
        // declaration order. Branches are tried in priority order: setter, then map getter, then
        // collection getter, then adder. A property that fits none of them is not read.
        for(ParseProperty property: properties.values()){

            if(property.getSetMethod() != null){
                String parser = parsers.getParserInstance(property.getType(), context, logger);

                writer.write("if(object.isObject().containsKey(\"%s\"))", property.getName());
                writer.writeSectionStart();
                writer.write("result.%s(%s.parse(object.isObject().get(\"%s\")));",
                        property.getSetMethod().getName(),
                        parser,
                        property.getName());
                writer.writeSectionEnd();
            } else if(property.isMap() && property.getGetMethod() != null){
                writer.write("if(object.isObject().containsKey(\"%1$s\"))", property.getName());
                writer.writeSectionStart();
                // If the value is not a JSON object, isObject yields null and the block below is
                // skipped, leaving the map untouched.
                writer.write("com.google.gwt.json.client.JSONObject mapObject = object.isObject().get(\"%s\").isObject();", property.getName());
                writer.write("if(mapObject != null)");
                writer.writeSectionStart();
                writer.write("for(String key: mapObject.keySet())");
                writer.writeSectionStart();

                // Only the map's value type needs a parser, because JSON keys are already strings
                // and are put in unchanged.
                JClassType mapType = ParseProperty.getMapType(property.getType());

                String parser = parsers.getParserInstance(mapType, context, logger);
                writer.write("result.%s().put(key, %s.parse(mapObject.get(key)));",
                        property.getGetMethod().getName(),
                        parser);
                writer.writeSectionEnd();
                writer.writeSectionEnd();
                writer.writeSectionEnd();
            } else if(property.isCollection() && property.getGetMethod() != null){
                writer.write("if(object.isObject().containsKey(\"%1$s\"))", property.getName());
                writer.writeSectionStart();
                // A non-array value yields a null array and is ignored. Otherwise, each element is
                // parsed with the element type's parser and appended through the getter's
                // collection.
                writer.write("com.google.gwt.json.client.JSONArray array = object.isObject().get(\"%s\").isArray();", property.getName());
                writer.write("if(array != null)");
                writer.writeSectionStart();
                writer.write("for(int arrIndex = 0; arrIndex < array.size(); arrIndex++)");
                writer.writeSectionStart();

                JClassType collectionType = ParseProperty.getCollectionType(property.getType());

                String parser = parsers.getParserInstance(collectionType, context, logger);
                writer.write("result.%s().add(%s.parse(array.get(arrIndex)));", property.getGetMethod().getName(), parser);
                writer.writeSectionEnd();
                writer.writeSectionEnd();
                writer.writeSectionEnd();
            } else if(property.isIterable() && property.getAddMethod() != null){
                // Here the array check is folded into the guard, because the elements go to the
                // adder method one by one instead of into a returned collection.
                writer.write("if(object.isObject().containsKey(\"%1$s\") && object.isObject().get(\"%1$s\").isArray() != null)", property.getName());
                writer.writeSectionStart();
                writer.write("com.google.gwt.json.client.JSONArray array = object.isObject().get(\"%s\").isArray();", property.getName());
                writer.write("for(int arrIndex = 0; arrIndex < array.size(); arrIndex++)");
                writer.writeSectionStart();

                JClassType collectionType = ParseProperty.getCollectionType(property.getType());

                String parser = parsers.getParserInstance(collectionType, context, logger);
                writer.write("result.%s(%s.parse(array.get(arrIndex)));", property.getAddMethod().getName(), parser);
                writer.writeSectionEnd();
                writer.writeSectionEnd();
            }
        }
        writer.write("return result;");
        writer.writeSectionEnd();
    }
}
