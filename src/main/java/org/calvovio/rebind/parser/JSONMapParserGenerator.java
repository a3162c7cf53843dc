/*
 * Generates a parser class for Map types with String keys that hands each value to the value
 * type's parser. generate() returns null for non-Map types, for maps with no key type found, and
 * for keys that are not String. Otherwise it writes a MapParser subclass with a shared INSTANCE,
 * registers that INSTANCE with JSONParsers when the value type has a cache entry, and returns the
 * class's qualified name.
 */
package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.json.client.JSONValue;

import java.util.Map;

import org.calvovio.client.parser.MapParser;
import org.calvovio.rebind.ClassWriter;

class JSONMapParserGenerator extends JSONParserGenerator {

    public JSONMapParserGenerator(final JSONParsers parsers) {
        super(parsers);
    }

    @Override
    public String generate(final JType type, final TreeLogger logger, final GeneratorContext context) throws UnableToCompleteException {
        final JClassType baseType = context.getTypeOracle().findType(Map.class.getName());
        final JClassType stringType = context.getTypeOracle().findType(String.class.getName());

        if (type.isClassOrInterface() == null || !baseType.isAssignableFrom(type.isClassOrInterface())) {
            return null;
        }

        final JClassType keyType = ParseProperty.getCollectionType(type);
        final JClassType valueType = ParseProperty.getMapType(type);
        if (keyType == null) {
            return null;
        }
        // Since String is final, this accepts a key type only when it is String itself.
        if (!stringType.isAssignableFrom(keyType)) {
            return null; // only generator for map of string keys
        }

        /*
         * Create Generator
         */
        final String packageName = valueType.getPackage().getName();
        final String className = valueType.getName().replace(".", "_") + "MapParser";

        final ClassWriter writer = ClassWriter.createClass(packageName, className, context, logger);
        if (writer != null) {
            writer.writeImport(JSONValue.class);
            final String typeParser = parsers.getParserInstance(valueType, context, logger);
            final String cache = JSONParsers.getCache(valueType);
            // When the value type has a cache entry, the map type itself is recorded against this
            // class's INSTANCE expression, for example pkg.UserMapParser.INSTANCE. Both branches
            // write the same class header.
            if (cache != null) {
                writer.writeImport(MapParser.class);
                writer.newline();
                writer.write("public class %s extends %s<%s>", className, MapParser.class.getSimpleName(), valueType.getName());
                JSONParsers.addCache(type, packageName + "." + className + ".INSTANCE");
            } else {
                writer.writeImport(MapParser.class);
                writer.newline();
                writer.write("public class %s extends %s<%s>", className, MapParser.class.getSimpleName(), valueType.getName());
            }
            writer.writeSectionStart();

            writer.write("public static final %1$s INSTANCE = new %1$s();", className);
            writer.write("public %s()", className);
            writer.writeSectionStart();
            if (cache != null) {
                writer.write("super(%s);", typeParser, cache);
            } else {
                writer.write("super(%s);", typeParser);
            }
            writer.writeSectionEnd();
            writer.writeSectionEnd();

            writer.commit(context, logger);
        }

        return String.format("%s.%s", packageName, className);
    }
}
