package org.calvovio.parser;

import com.google.gwt.json.client.JSONValue;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.calvovio.client.parser.JSONParser;

/**
 * A parser delegating to the JSON parser registered for each type.
 *
 */
public class ParserBase implements Parser {

    /**
     * Keyed by exact type. write looks up the runtime class, so a subclass needs its own entry.
     */
    protected Map<Type, JSONParser> parsers = new HashMap<Type, JSONParser>();

    @Override
    public <T> T parse(final Type type, final String content) {
        // Null type or content, or a type with no registered parser, gives null rather than an
        // exception.
        if (type == null || content == null) {
            return null;
        }

        if (parsers.containsKey(type)) {
            // Strict parsing rejects input that is not well-formed JSON.
            JSONValue value = com.google.gwt.json.client.JSONParser.parseStrict(content);
            JSONParser parser = parsers.get(type);
            return (T) parser.parse(value);
        }
        return null;
    }

    @Override
    public <T> T parse(final Type type, final Reader reader) {
        if (type == null || reader == null) {
            return null;
        }

        if (parsers.containsKey(type)) {
        }
        return null;
    }

    @Override
    public String write(final Object obj) {
        if (obj == null) {
            return null;
        }
        if (parsers.containsKey(obj.getClass())) {
            StringBuilder builder = new StringBuilder();
            JSONParser parser = parsers.get(obj.getClass());
            parser.write(builder, obj);
            return builder.toString();
        }
        return null;
    }

}
