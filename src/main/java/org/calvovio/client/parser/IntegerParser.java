/*
 * Reads an Integer from a JSON number or a string. The number is cast from double, which truncates
 * 2.7 to 2 and clamps values beyond the int range. A string must be a plain integer, or
 * Integer.valueOf throws.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

public class IntegerParser extends AbstractJSONParser<Integer> {
    public static final IntegerParser INSTANCE = new IntegerParser();

    public Integer parse(JSONValue object) {
        if (object == null)
            return null;
        else if (object.isNumber() != null)
            return (int) object.isNumber().doubleValue();
        else if (object.isString() != null)
            return Integer.valueOf(object.isString().stringValue());
        return null;
    }

    public void write(StringBuilder builder, Integer object) {
        builder.append(object);
    }
}
