/*
 * GWT generator that implements an interface annotated with @ParseClasses. It builds parsers for
 * each listed class through JSONParsers, then writes a class named <Interface>Impl that extends
 * ParserBase and implements the interface. The generated constructor registers each parser's
 * INSTANCE in the inherited parsers map, keyed by class literal. The generated type's name is
 * returned whether or not ClassWriter produced a new writer.
 */
package org.calvovio.rebind.parser;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.json.client.JSONParser;
import com.google.gwt.json.client.JSONValue;

import java.util.Map.Entry;

import org.calvovio.client.parser.ParseClasses;
import org.calvovio.parser.ParserBase;
import org.calvovio.rebind.ClassWriter;

public class ParserGenerator extends Generator {

	@Override
	public String generate(TreeLogger logger, GeneratorContext context,
			String originalTypeName) throws UnableToCompleteException {
		JClassType originalType = context.getTypeOracle().findType(originalTypeName);
		
		ParseClasses parseClassesAnnot = originalType.getAnnotation(ParseClasses.class);
		// Without the annotation there is nothing to generate, so the error aborts the GWT
		// compile.
		if (parseClassesAnnot == null || parseClassesAnnot.value() == null) {
			logger.log(TreeLogger.Type.ERROR, "No Parse classes defined on " + originalType.getParameterizedQualifiedSourceName());
			throw new UnableToCompleteException();
		}
		
		
		String packageName = originalType.getPackage().getName();
		// Nested types report names such as Outer.Inner, which becomes Outer_InnerImpl.
		String simpleName = originalType.getName().replace(".", "_") + "Impl";
		ClassWriter cw = ClassWriter.createClass(packageName, simpleName, context, logger);
		// A null writer means no source is written here, yet the same class name is still returned
		// below.
		if (cw != null) {
			JSONParsers parsers = new JSONParsers(context.getTypeOracle());
			for (Class<?> clazz : parseClassesAnnot.value()) {
				JType type = context.getTypeOracle().findType(clazz.getCanonicalName());
				// The return value is discarded; the constructor written below takes its entries
				// from parsers.getParsers() after this loop has run.
				parsers.getParserInstance(type, context, logger);
			}
			cw.writeImport(JSONValue.class);
			cw.writeImport(ParserBase.class);
			cw.writeImport(JSONParser.class);
			cw.writeImport(JavaScriptObject.class);
			
			cw.write("public class %s extends %s implements %s", simpleName, ParserBase.class.getCanonicalName(), originalType.getName());
			cw.writeSectionStart();
			
			cw.write("public %s()", simpleName);
			cw.writeSectionStart();
			for (Entry<JType, String> parser : parsers.getParsers().entrySet()) {
				JType clazz = parser.getKey();
				// Parameterized keys are skipped because no class literal such as
				// List<String>.class can be written; primitive keys are skipped as well.
				if (clazz.isParameterized() == null && clazz.isPrimitive() == null) {
					cw.write("parsers.put(%s.class, %s.INSTANCE);", clazz.getQualifiedSourceName(), parser.getValue());
				}
			}
			cw.writeSectionEnd();
			
			cw.writeSectionEnd();
			cw.commit(context, logger);
		}
		
		return packageName + "." + simpleName;
	}

}
