/*
 * Converts between a JSON object and a Map from string keys to values, handing each value to the
 * item parser given at construction. Keys are always written as quoted JSON strings through
 * StringParser.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;

import java.util.HashMap;
import java.util.Map;

public class MapParser<T> extends AbstractJSONParser<Map<String, T>> {
    private JSONParser<T> parser;

    public MapParser(JSONParser<T> parser) {
        this.parser = parser;
    }

    public JSONParser<T> getItemParser() {
        return parser;
    }

    public Map<String, T> parse(JSONValue object) {
        if (object != null && object.isObject() != null) {
            // Each value is parsed on its own; when the item parser returns null, the key is still
            // stored, with a null value.
            Map<String, T> map = new HashMap<>();
            for (String key : object.isObject().keySet()) {
                map.put(key, parser.parse(object.isObject().get(key)));
            }

            return map;
        }
        // Null input and non-object JSON such as arrays give null, not an empty map.
        return null;
    }

    public void write(StringBuilder builder, Map<String, T> object) {
        // A null map appends nothing, not even the literal null.
        if (object == null)
            return;
        builder.append("{");
        boolean comma = false;
        // The comma flag puts a separator before every entry but the first, so {a=1, b=2} writes
        // {"a":1,"b":2}, in the map's own iteration order.
        for (String key : object.keySet()) {
            if (comma)
                builder.append(",");
            else
                comma = true;
            StringParser.INSTANCE.write(builder, String.valueOf(key));
            builder.append(":");
            parser.write(builder, object.get(key));
        }
        builder.append("}");
    }
}
