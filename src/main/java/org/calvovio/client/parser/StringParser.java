/*
 * Reads strings from JSON, taking a JSON string's text and the JSON form of any other non-null
 * value. A JSON null or an absent value reads as null.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;

public class StringParser extends AbstractJSONParser<String> {
    public static final StringParser INSTANCE = new StringParser();

    public String parse(JSONValue object) {
        if (object == null || object.isNull() != null)
            return null;
        else if (object.isString() != null)
            return object.isString().stringValue();
        return object.toString();
    }

    public void write(StringBuilder builder, String object) {
        // JSONString quotes the text and escapes quotes, backslashes and control characters.
        builder.append(object == null ? "null" : new JSONString(object).toString());
    }
}
