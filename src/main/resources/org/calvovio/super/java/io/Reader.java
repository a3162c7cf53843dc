package java.io;

/**
 * The type that parser.Parser names; GWT has no character streams, so nothing reads from it.
 */
public abstract class Reader {
}
