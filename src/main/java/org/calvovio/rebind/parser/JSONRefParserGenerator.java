/*
 * Generates a parser class for types assignable to Objectify's Ref. It extracts the referenced
 * type and writes a RefParser subclass for it. That subclass's constructor hands the referenced
 * type's parser instance to the superclass.
 */
package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.json.client.JSONValue;
import com.googlecode.objectify.Ref;

import org.mortbay.log.Log;
import org.calvovio.client.parser.RefParser;
import org.calvovio.rebind.ClassWriter;

class JSONRefParserGenerator extends JSONParserGenerator {

    public JSONRefParserGenerator(JSONParsers parsers){
        super(parsers);
    }

    @Override
    public String generate(JType type, TreeLogger logger, GeneratorContext context)
            throws UnableToCompleteException {
        JClassType baseType = context.getTypeOracle().findType(Ref.class.getName());
        // Returning null for null types, non-class types, types not assignable to Ref, or when Ref
        // is unknown to the oracle lets JSONParsers move on to the next generator.
        if(baseType == null || type == null || type.isClassOrInterface() == null || !baseType.isAssignableFrom(type.isClassOrInterface())){
            return null;
        }
        // The type argument of the Ref is extracted the same way as a collection's element type,
        // and a null result also declines the type.
        JClassType refType = ParseProperty.getCollectionType(type);
        if(refType == null){
            return null;
        }
        String packageName = refType.getPackage().getName();
        // The name depends only on the referenced type and is placed in that type's package. For
        // example, Ref<Outer.Inner> gives Outer_Inner.
        String typeName = refType.getName().replace(".", "_") + "RefParser";
        Log.info(typeName);

        ClassWriter writer = ClassWriter.createClass(packageName, typeName, context, logger);

        if(writer != null) {
            writer.writeImport(RefParser.class);
            writer.writeImport(JSONValue.class);

            writer.newline();

            writer.write("public class %s extends %s<%s>",
                    typeName,
                    RefParser.class.getSimpleName(),
                    refType.getName());
            writer.writeSectionStart();
                writer.write("public static final %1$s INSTANCE = new %1$s();",
                        typeName);

                // Resolving the referenced parser may generate it first, and the result is pasted
                // verbatim into the super call.
                String parser = parsers.getParserInstance(refType, context, logger);

                writer.write("public %s()", typeName);
                writer.writeSectionStart();
                    writer.write("super(%s);", parser);
                writer.writeSectionEnd();

            writer.writeSectionEnd();
            writer.commit(context, logger);
        }
        return packageName + "." + typeName;
    }
}
