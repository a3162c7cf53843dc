package org.calvovio.client.parser;

/**
 * A parser whose text form is built by write(StringBuilder, T).
 */
public abstract class AbstractJSONParser<T> implements JSONParser<T> {

    /**
     * A null object gives null, so that it is not sent as a request parameter.
     */
    @Override
    public String write(T object) {
        if (object == null)
            return null;
        StringBuilder builder = new StringBuilder();
        write(builder, object);
        return builder.toString();
    }
}
