/*
 * Maps GWT types to the qualified names of parser classes and turns a type into a source
 * expression for its parser's INSTANCE. Built-in parsers for strings, primitives, their wrappers,
 * Date and a few String-keyed collections are registered up front. Any other type is offered to
 * the generators in order, and the first name returned is stored in the same map. Each generator
 * receives this registry, so property types inside a generated parser resolve through
 * getParserInstance in turn.
 */
package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JType;
import com.google.gwt.core.ext.typeinfo.TypeOracle;
import com.google.gwt.dev.util.collect.HashMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.calvovio.client.parser.BooleanParser;
import org.calvovio.client.parser.CharParser;
import org.calvovio.client.parser.DateParser;
import org.calvovio.client.parser.DoubleParser;
import org.calvovio.client.parser.FloatParser;
import org.calvovio.client.parser.IntegerMapParser;
import org.calvovio.client.parser.IntegerParser;
import org.calvovio.client.parser.LongParser;
import org.calvovio.client.parser.ShortParser;
import org.calvovio.client.parser.StringIterableParser;
import org.calvovio.client.parser.StringMapParser;
import org.calvovio.client.parser.StringParser;
import org.calvovio.logger.Log;

public class JSONParsers {
    private final Map<JType, String> parsers = new HashMap<JType, String>();
    /**
     * Static, unlike parsers, so entries added through addCache are shared by every JSONParsers
     * instance and outlive any single one.
     */
    private static final Map<JType, String> cachers = new HashMap<JType, String>();
    /**
     * The order matters, because the first generator that returns a non-null name wins. The object
     * generator accepts any class, so it sits last, after the enum, Ref, map, iterable and
     * abstract generators.
     */
    private final List<JSONParserGenerator> generators = new ArrayList<JSONParserGenerator>();

    public JSONParsers(TypeOracle oracle){
        generators.add(new JSONEnumParserGenerator(this));
        generators.add(new JSONRefParserGenerator(this));
        generators.add(new JSONMapParserGenerator(this));
        generators.add(new JSONIterableParserGenerator(this));
        generators.add(new JSONAbstractParserGenerator(this));
        generators.add(new JSONObjectParserGenerator(this));

        // All registrations share one try block, so a failed oracle.parse skips every entry after
        // it, while entries already put are kept.
        try {
            parsers.put(oracle.parse(String.class.getCanonicalName()), StringParser.class.getCanonicalName());

            parsers.put(oracle.parse(long.class.getCanonicalName()), LongParser.class.getCanonicalName());
            parsers.put(oracle.parse(Long.class.getCanonicalName()), LongParser.class.getCanonicalName());
            parsers.put(oracle.parse(Date.class.getCanonicalName()), DateParser.class.getCanonicalName());

            parsers.put(oracle.parse(Boolean.class.getCanonicalName()), BooleanParser.class.getCanonicalName());
            parsers.put(oracle.parse(boolean.class.getCanonicalName()), BooleanParser.class.getCanonicalName());

            parsers.put(oracle.parse(float.class.getCanonicalName()), FloatParser.class.getCanonicalName());
            parsers.put(oracle.parse(double.class.getCanonicalName()), DoubleParser.class.getCanonicalName());

            parsers.put(oracle.parse(Character.class.getCanonicalName()), CharParser.class.getCanonicalName());
            parsers.put(oracle.parse(char.class.getCanonicalName()), CharParser.class.getCanonicalName());

            parsers.put(oracle.parse(Integer.class.getCanonicalName()), IntegerParser.class.getCanonicalName());
            parsers.put(oracle.parse(int.class.getCanonicalName()), IntegerParser.class.getCanonicalName());

            parsers.put(oracle.parse(Short.class.getCanonicalName()), ShortParser.class.getCanonicalName());
            parsers.put(oracle.parse(short.class.getCanonicalName()), ShortParser.class.getCanonicalName());

            // Parameterized keys match only that exact parameterization, so Iterable<String> hits
            // this entry but List<String> falls through to the generators.
            parsers.put(oracle.parse("java.lang.Iterable<" + String.class.getCanonicalName() + ">"), StringIterableParser.class.getCanonicalName());

            parsers.put(oracle.parse("java.util.Map<" + String.class.getCanonicalName() + "," + String.class.getCanonicalName() + ">"), StringMapParser.class.getCanonicalName());
            parsers.put(oracle.parse("java.util.Map<" + String.class.getCanonicalName() + "," + Integer.class.getCanonicalName() + ">"), IntegerMapParser.class.getCanonicalName());

        } catch (Exception e){
            Log.error(e);
        }
    }

    public static void addCache(JType type, String parserName){
        cachers.put(type, parserName);
    }

    public static String getCache(JType type){
        return cachers.get(type);
    }

    /**
     * Returns a Java expression to paste into generated source. The literal "null" is returned
     * when generation throws UnableToCompleteException or no generator handles the type.
     */
    public String getParserInstance(JType type, GeneratorContext context, TreeLogger logger){
        // A built-in hit for String yields org.calvovio.client.parser.StringParser.INSTANCE
        // without invoking any generator.
        String result = parsers.get(type);
        if(result != null){
            return result + ".INSTANCE";
        }

        try {
            result = generate(logger, context, type);
            if(result != null){
                return result + ".INSTANCE";
            }
        } catch(UnableToCompleteException e){
            logger.log(TreeLogger.Type.ERROR, e.getMessage(), e);
            Log.error(e);
        }
        return "null";
    }

    /**
     * Returns the live map itself, so changes made by a caller affect later lookups here.
     */
    public Map<JType, String> getParsers(){
        return parsers;
    }

    /**
     * A successful result is stored in parsers, so later requests for the same type reuse the
     * generated class. Any exception stops the search; an UnableToCompleteException is passed on,
     * any other is logged as a warning and yields null.
     */
    private String generate(TreeLogger logger, GeneratorContext context, JType type) throws UnableToCompleteException {
        try {
            for(JSONParserGenerator generator : generators){
                String parserName = generator.generate(type, logger, context);
                if(parserName != null){
                    parsers.put(type, parserName);
                    return parserName;
                }
            }
        } catch (UnableToCompleteException e) {
            throw e;
        } catch (Exception e) {
            logger.log(TreeLogger.Type.WARN, e.getMessage(), e);
        }

        return null;
    }
}
