package org.calvovio.server;

/**
 * Stores objects of any type; IDs are requested per class.
 */
public interface ObjectStore {
    String allocateID(Class<?> type);

    void store(Object object);
}
