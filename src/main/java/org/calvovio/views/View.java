package org.calvovio.views;

/**
 * A view of an item of type T, attached to a Controller.
 */
public interface View<T>
{
}
