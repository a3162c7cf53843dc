/*
 * Null or non-array input reads as null rather than an empty list, and a null Iterable is written
 * as the literal null. The item parser decides how each element, including a null one, is read and
 * written.
 */
package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array read into a list and written from any Iterable, each item through the item parser.
 */
public class IterableParser<T> extends AbstractJSONParser<List<T>> {
    private final JSONParser<T> parser;

    public IterableParser(JSONParser<T> parser) {
        this.parser = parser;
    }

    public List<T> parse(JSONValue object) {
        if (object == null || object.isArray() == null)
            return null;
        JSONArray array = object.isArray();
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.size(); i++) {
            // Elements the item parser cannot read stay in the list as null entries, so list
            // indexes match the array.
            list.add(parser.parse(array.get(i)));
        }
        return list;
    }

    public void write(StringBuilder builder, List<T> object) {
        write(builder, (Iterable<T>) object);
    }

    public void write(StringBuilder builder, Iterable<T> object) {
        if (object == null) {
            builder.append("null");
            return;
        }
        builder.append("[");
        // This stays false until the first element, so commas go only between elements: two items
        // give [a,b].
        boolean comma = false;
        for (T item : object) {
            if (comma)
                builder.append(",");
            else
                comma = true;
            parser.write(builder, item);
        }
        builder.append("]");
    }
}
