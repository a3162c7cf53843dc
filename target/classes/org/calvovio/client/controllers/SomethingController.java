package org.calvovio.client.controllers;

/**
 * A Controller that also tracks save state and notifies state listeners of changes.
 */
public interface SomethingController<T> extends Controller<T>{
    void add(ControllerStateListener stateListener);
    ControllerState getState();
    void markChanged();
    void pause();
    void remove(ControllerStateListener stateListener);
}
