package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.json.client.JSONValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.calvovio.client.parser.AbstractJSONParser;
import org.calvovio.client.parser.StringParser;
import org.calvovio.rebind.ClassWriter;

/**
 * Generates the parser of an interface or abstract class. Each concrete subclass is written with
 * its "@type" member (its simple name), and read back by the parser that member names.
 */
class JSONAbstractParserGenerator extends JSONParserGenerator {

    public JSONAbstractParserGenerator(final JSONParsers parsers) {
        super(parsers);
    }

    @Override
    public String generate(final JType type, final TreeLogger logger, final GeneratorContext context) throws UnableToCompleteException {
        final JClassType abstractType = type.isClassOrInterface();
        if (abstractType == null || (abstractType.isInterface() == null && !abstractType.isAbstract())) {
            return null;
        }
        final String packageName = abstractType.getPackage().getName();
        final String className = abstractType.getName().replace(".", "_") + "Parser";
        final String typeName = abstractType.getQualifiedSourceName();

        final ClassWriter writer = ClassWriter.createClass(packageName, className, context, logger);
        if (writer != null) {
            // Subclasses come before their superclasses, so that instanceof picks the closest type.
            final List<JClassType> subtypes = new ArrayList<JClassType>();
            for (final JClassType subtype : abstractType.getSubtypes()) {
                if (subtype.isClass() != null && !subtype.isAbstract() && subtype.isEnum() == null) {
                    subtypes.add(subtype);
                }
            }
            Collections.sort(subtypes, new Comparator<JClassType>() {
                @Override
                public int compare(final JClassType o1, final JClassType o2) {
                    return o2.getFlattenedSupertypeHierarchy().size() - o1.getFlattenedSupertypeHierarchy().size();
                }
            });

            writer.writeImport(AbstractJSONParser.class);
            writer.writeImport(StringParser.class);
            writer.writeImport(JSONValue.class);
            writer.newline();
            writer.write("public class %s extends AbstractJSONParser<%s>", className, typeName);
            writer.writeSectionStart();
            writer.write("public static final %1$s INSTANCE = new %1$s();", className);
            writer.newline();
            writer.write("public %s parse(final JSONValue object)", typeName);
            writer.writeSectionStart();
            writer.write("if(object == null || object.isObject() == null) { return null; }");
            writer.write("final String type = StringParser.INSTANCE.parse(object.isObject().get(\"@type\"));");
            for (final JClassType subtype : subtypes) {
                writer.write("if(\"%s\".equals(type)) { return %s.parse(object); }", subtype.getSimpleSourceName(),
                        parsers.getParserInstance(subtype, context, logger));
            }
            writer.write("return null;");
            writer.writeSectionEnd();
            writer.newline();
            writer.write("public void write(final StringBuilder builder, final %s object)", typeName);
            writer.writeSectionStart();
            for (final JClassType subtype : subtypes) {
                writer.write("if(object instanceof %1$s) { %2$s.write(builder, (%1$s) object, true); return; }",
                        subtype.getQualifiedSourceName(), parsers.getParserInstance(subtype, context, logger));
            }
            writer.write("builder.append(\"null\");");
            writer.writeSectionEnd();
            writer.writeSectionEnd();
            writer.commit(context, logger);
        }
        return packageName + "." + className;
    }
}
