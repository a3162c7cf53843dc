package org.calvovio.rebind.parser;

import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JType;

/**
 * Generates the parser of one kind of type. JSONParsers tries its generators in turn.
 */
abstract class JSONParserGenerator {

    protected final JSONParsers parsers;

    public JSONParserGenerator(final JSONParsers parsers) {
        this.parsers = parsers;
    }

    /**
     * Returns the qualified name of the generated parser class, or null when the type is not of
     * this generator's kind.
     */
    public abstract String generate(JType type, TreeLogger logger, GeneratorContext context) throws UnableToCompleteException;
}
