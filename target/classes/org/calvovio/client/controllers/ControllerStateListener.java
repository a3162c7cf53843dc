package org.calvovio.client.controllers;

public interface ControllerStateListener {
    /**
     * Receives the controller's new state each time it changes.
     */
    public void stateChanged(ControllerState state);
}
