package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JEnumType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.json.client.JSONValue;

import org.calvovio.client.parser.AbstractJSONParser;
import org.calvovio.client.parser.StringParser;
import org.calvovio.rebind.ClassWriter;

/**
 * Generates the parser of an enum, read and written as the constant's name.
 */
class JSONEnumParserGenerator extends JSONParserGenerator {

    public JSONEnumParserGenerator(final JSONParsers parsers) {
        super(parsers);
    }

    @Override
    public String generate(final JType type, final TreeLogger logger, final GeneratorContext context) throws UnableToCompleteException {
        final JEnumType enumType = type.isEnum();
        if (enumType == null) {
            return null;
        }
        final String packageName = enumType.getPackage().getName();
        final String className = enumType.getName().replace(".", "_") + "Parser";
        final String typeName = enumType.getQualifiedSourceName();

        final ClassWriter writer = ClassWriter.createClass(packageName, className, context, logger);
        if (writer != null) {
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
            writer.write("final String name = StringParser.INSTANCE.parse(object);");
            writer.write("return name == null ? null : %s.valueOf(name);", typeName);
            writer.writeSectionEnd();
            writer.newline();
            writer.write("public void write(final StringBuilder builder, final %s object)", typeName);
            writer.writeSectionStart();
            writer.write("StringParser.INSTANCE.write(builder, object == null ? null : object.name());");
            writer.writeSectionEnd();
            writer.writeSectionEnd();
            writer.commit(context, logger);
        }
        return packageName + "." + className;
    }
}
