package org.calvovio.server;

import org.calvovio.client.server.AsyncCallback;

/**
 * A callback that knows when its result was last modified, so the request can be conditional.
 */
public abstract class ModifiedCallback<T> extends AsyncCallback<T>
{
	/**
	 * The time of the result the callback already has, or 0 for none.
	 */
	public abstract long getLastModified();
}
