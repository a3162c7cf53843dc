package org.calvovio.client.parser;

/**
 * A map parser whose values are read and written by StringParser.
 */
public class StringMapParser extends MapParser<String> {
    public final static StringMapParser INSTANCE = new StringMapParser();

    public StringMapParser() {
        super(StringParser.INSTANCE);
    }
}
