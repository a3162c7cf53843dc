package org.calvovio.parser;

import java.io.Reader;
import java.lang.reflect.Type;

/**
 * A generic JSON parser
 */
public interface Parser {

    /**
     * Parse the given string and return
     * the contained object.
     *
     * @param type    the class representing the type
     * @param content the json content to parse
     * @param <T>     the type of the returned object
     */
    <T> T parse(final Type type, final String content);


    <T> T parse(final Type type, final Reader reader);

    /**
     * Parse the given object and return
     * the string representation of the JSON contained.
     *
     * @param obj the object to be converted to JSON
     */
    String write(final Object obj);
}
