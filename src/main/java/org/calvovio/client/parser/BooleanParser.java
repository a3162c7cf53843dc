/*
 * Reads a Boolean from a JSON boolean, or from a string through Boolean.valueOf, so any text other
 * than "true" in any case gives false. Other JSON kinds give null.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

public class BooleanParser extends AbstractJSONParser<Boolean> {
    public static final BooleanParser INSTANCE = new BooleanParser();

    public Boolean parse(JSONValue object) {
        if (object == null)
            return null;
        else if (object.isBoolean() != null)
            return object.isBoolean().booleanValue();
        else if (object.isString() != null)
            return Boolean.valueOf(object.isString().stringValue());
        return null;
    }

    public void write(StringBuilder builder, Boolean object) {
        builder.append(object);
    }
}
