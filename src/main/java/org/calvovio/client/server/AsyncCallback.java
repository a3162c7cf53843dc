package org.calvovio.client.server;

/**
 * Receives the result of a server call: onSuccess with the parsed result, or onFailure with the
 * cause.
 */
public abstract class AsyncCallback<T> {

    public abstract void onSuccess(T result);

    public abstract void onFailure(Throwable caught);
}
