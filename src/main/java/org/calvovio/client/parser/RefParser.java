package org.calvovio.client.parser;

import com.google.gwt.json.client.JSONValue;
import com.googlecode.objectify.Ref;

/**
 * An Objectify Ref, read and written as the referenced entity through that type's parser.
 */
public class RefParser<T> extends AbstractJSONParser<Ref<T>> {
    private final JSONParser<T> parser;

    public RefParser(JSONParser<T> parser) {
        this.parser = parser;
    }

    public Ref<T> parse(JSONValue object) {
        final T value = parser.parse(object);
        if (value == null)
            return null;
        // A loaded Ref holding the parsed entity; its key is not known on the client.
        return new Ref<T>() {
            public T get() {
                return value;
            }

            public boolean isLoaded() {
                return true;
            }
        };
    }

    public void write(StringBuilder builder, Ref<T> object) {
        T value = object == null ? null : object.get();
        if (value == null)
            builder.append("null");
        else
            parser.write(builder, value);
    }
}
