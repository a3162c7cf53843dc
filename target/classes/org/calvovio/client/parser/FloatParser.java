package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

public class FloatParser extends AbstractJSONParser<Float> {
    public static final FloatParser INSTANCE = new FloatParser();

    public Float parse(JSONValue object) {
        if (object == null)
            return null;
        else if (object.isNumber() != null)
            return (float) object.isNumber().doubleValue();
        else if (object.isString() != null)
            return Float.valueOf(object.isString().stringValue());
        return null;
    }

    public void write(StringBuilder builder, Float object) {
        builder.append(object);
    }
}
