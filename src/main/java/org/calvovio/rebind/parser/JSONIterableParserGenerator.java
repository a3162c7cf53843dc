/*
 * Generates a parser class for Iterable types that hands each element to the element type's
 * parser. generate() returns null for types that are not class or interface types assignable to
 * Iterable, and for types where ParseProperty finds no element type. Otherwise it writes an
 * IterableParser subclass with a shared INSTANCE whose constructor passes the element parser to
 * the superclass, and returns the class's qualified name.
 */
package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.json.client.JSONValue;

import org.calvovio.client.parser.IterableParser;
import org.calvovio.rebind.ClassWriter;

class JSONIterableParserGenerator extends JSONParserGenerator {

    public JSONIterableParserGenerator(final JSONParsers parsers) {
        super(parsers);
    }

    @Override
    public String generate(final JType type, final TreeLogger logger, final GeneratorContext context) throws UnableToCompleteException {
        final JClassType baseType = context.getTypeOracle().findType(Iterable.class.getName());

        if (type.isClassOrInterface() == null || !baseType.isAssignableFrom(type.isClassOrInterface())) {
            return null;
        }

        final JClassType valueType = ParseProperty.getCollectionType(type);
        if (valueType == null) {
            return null;
        }

        /*
         * Create Generator
         */
        final String className = valueType.getName().replace(".", "_") + "IterableParser";
        final String packageName = valueType.getPackage().getName();

        final ClassWriter writer = ClassWriter.createClass(packageName, className, context, logger);
        if (writer != null) {
            writer.writeImport(JSONValue.class);
            final String typeParser = parsers.getParserInstance(valueType, context, logger);

            writer.writeImport(IterableParser.class);
            writer.newline();
            writer.write("public class %s extends %s<%s>", className, IterableParser.class.getSimpleName(), valueType.getName());
            writer.writeSectionStart();
            writer.write("public static final %1$s INSTANCE = new %1$s();", className);
            writer.write("public %s()", className);
            writer.writeSectionStart();
            writer.write("super(%s);", typeParser);
            writer.writeSectionEnd();
            writer.writeSectionEnd();

            writer.commit(context, logger);
        }

        return String.format("%s.%s", packageName, className);
    }
}
