/*
 * Converts a JSON value to a Character, and writes one either as a quoted JSON string through
 * StringParser or as bare text.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

public class CharParser implements JSONParser<Character> {
    public static final CharParser INSTANCE = new CharParser();

    public Character parse(JSONValue object) {
        // A JSON number is truncated to int and used as a char code, so 65.9 gives 'A'; a
        // non-empty string gives its first character.
        if (object == null)
            return null;
        else if (object.isNumber() != null)
            return (char) (int) object.isNumber().doubleValue();
        else if (object.isString() != null && !object.isString().stringValue().isEmpty())
            return object.isString().stringValue().charAt(0);
        // Empty strings, booleans, arrays, objects and JSON null all reach this null.
        return null;
    }

    public void write(StringBuilder builder, Character object) {
        StringParser.INSTANCE.write(builder, object.toString());
    }

    /**
     * Returns the character unquoted, unlike the builder overload, which emits a JSON string.
     */
    @Override
    public String write(Character object) {
        return object.toString();
    }
}
