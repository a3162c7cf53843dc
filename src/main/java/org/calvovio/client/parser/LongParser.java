/*
 * Reads a Long from a JSON number, cast from its double value so whole numbers above 2^53 may lose
 * precision, or from a string through Long.valueOf. Writing appends the value or null.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

public class LongParser extends AbstractJSONParser<Long> {
    public static final LongParser INSTANCE = new LongParser();

    public Long parse(JSONValue object) {
        if (object == null)
            return null;
        else if (object.isNumber() != null)
            return (long) object.isNumber().doubleValue();
        else if (object.isString() != null)
            return Long.valueOf(object.isString().stringValue());
        return null;
    }

    public void write(StringBuilder builder, Long object) {
        builder.append(object);
    }
}
