package org.calvovio.client.controllers;

/**
 * These are the save states a controller reports to ControllerStateListener.
 */
public enum ControllerState {
    loading, not_saved, save_error, saved, saving
}
