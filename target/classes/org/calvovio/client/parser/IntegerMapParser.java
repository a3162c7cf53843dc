package org.calvovio.client.parser;

/**
 * A map parser whose values are read and written by IntegerParser.
 */
public class IntegerMapParser extends MapParser<Integer> {
    public final static IntegerMapParser INSTANCE = new IntegerMapParser();

    public IntegerMapParser() {
        super(IntegerParser.INSTANCE);
    }
}
