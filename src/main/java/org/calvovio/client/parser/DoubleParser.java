/*
 * Reads a Double from a JSON number or a numeric string; other text makes Double.valueOf throw,
 * and other JSON kinds give null. Writing appends the value, so a null Double is written as null.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

public class DoubleParser extends AbstractJSONParser<Double> {
    public static final DoubleParser INSTANCE = new DoubleParser();

    public Double parse(JSONValue object) {
        if (object == null)
            return null;
        else if (object.isNumber() != null)
            return object.isNumber().doubleValue();
        else if (object.isString() != null)
            return Double.valueOf(object.isString().stringValue());
        return null;
    }

    public void write(StringBuilder builder, Double object) {
        builder.append(object);
    }
}
