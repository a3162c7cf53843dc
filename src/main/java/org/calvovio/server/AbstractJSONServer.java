package org.calvovio.server;

import java.lang.reflect.Method;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.ConnectionStatus;
import org.calvovio.client.server.JSONServer;
import org.calvovio.logger.Log;
import org.calvovio.parser.Parser;
import org.calvovio.parser.gson.GsonParser;

/**
 * An abstract implementation of {@link JSONServer} to be extended on the server.
 */
public abstract class AbstractJSONServer implements JSONServer
{
	/* (non-Javadoc)
	 * @see org.calvovio.client.server.JSONServer#setConnectionStatus(org.calvovio.client.server.ConnectionStatus)
	 */
	@Override
	public void setConnectionStatus(ConnectionStatus con)
	{
	}

	/* (non-Javadoc)
	 * @see org.calvovio.client.server.JSONServer#getHostURL()
	 */
	@Override
	public String getHostURL()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see org.calvovio.client.server.JSONServer#setHostURL(java.lang.String)
	 */
	@Override
	public void setHostURL(String url)
	{
	}

	/**
	 * Returns the interface implemented by this server specifying endpoints and methods.
	 */
	protected abstract Class<?> getServerInterface();

	/**
	 * Creates the correct {@link Parser} for use with the specified {@link Method}.
	 */
	protected Parser createParser(Method method)
	{
		// Method is null when the implementation lookup failed; the default parser is then used.
		if (method != null)
		{
			Exclude exclude = method.getAnnotation(Exclude.class);
			if (exclude != null) return new GsonParser(exclude.value());
		}
		return new GsonParser();
	}

	@SuppressWarnings("unchecked")
	protected static <T> ServerResponse<T> getResponse(AsyncCallback<T> callback)
	{
		// The cast is unchecked; any AsyncCallback that is not a ServerResponse fails with
		// ClassCastException.
		return (ServerResponse<T>) callback;
	}

	/**
	 * @see #createServerMethod(String, Method, Method)
	 * @see #getServerInterface()
	 */
	protected ServerMethod createServerMethod(String prefix, Method ifaceMethod)
	{
		try
		{
			// Looks up the implementation's method with the same signature so that annotations
			// placed on the implementation, such as Exclude, are seen.
			Method implMethod = getClass().getMethod(ifaceMethod.getName(), ifaceMethod.getParameterTypes());
			return createServerMethod(prefix, ifaceMethod, implMethod);
		} catch (Exception e)
		{
			// Lookup failure is logged and not thrown, so the endpoint is still created with a
			// default parser.
			Log.error(e);
			return createServerMethod(prefix, ifaceMethod, null);
		}
	}

	/**
	 * Creates a {@link ServerMethod} from the specified {@link Method}s.
	 * <p>
	 * <code>ifaceMethod</code> represents the method from the interface specified in {@link #getServerInterface()}. This is
	 * therefore the method in the spec of the <code>JSONServer</code>.
	 * <p>
	 * <code>implMethod</code> represents the method from the implementation of the interface.
	 *
	 * @see #createParser(Method)
	 */
	protected ServerMethod createServerMethod(String prefix, Method ifaceMethod, Method implMethod)
	{
		// Path and parameters come from the interface method; only the parser depends on the
		// implementation method.
		return new ServerMethod(prefix, ifaceMethod, createParser(implMethod));
	}
}
