package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

/**
 * Reads a value of type T from JSON and writes it back as JSON text.
 */
public interface JSONParser<T> {
    T parse(JSONValue object);

    void write(StringBuilder builder, T object);

    String write(T object);
}
