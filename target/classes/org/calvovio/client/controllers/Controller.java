package org.calvovio.client.controllers;

/**
 * Loads and refreshes an item of type T and keeps a set of views attached through add and remove.
 */
public interface Controller<T>
{
    public boolean hasLoaded();

    void load();

    void load(String key);

    void refresh();

    void add(org.calvovio.views.View<T> view);

    public T getItem();

    void remove(org.calvovio.views.View<T> view);
}
