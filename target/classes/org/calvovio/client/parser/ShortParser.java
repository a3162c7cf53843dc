package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

public class ShortParser extends AbstractJSONParser<Short> {
    public static final ShortParser INSTANCE = new ShortParser();

    public Short parse(JSONValue object) {
        if (object == null)
            return null;
        else if (object.isNumber() != null)
            return (short) object.isNumber().doubleValue();
        else if (object.isString() != null)
            return Short.valueOf(object.isString().stringValue());
        return null;
    }

    public void write(StringBuilder builder, Short object) {
        builder.append(object);
    }
}
