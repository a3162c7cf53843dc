package org.calvovio.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.calvovio.client.server.JSONServer;
import org.calvovio.client.server.Prefix;
import org.calvovio.logger.Log;

/**
 * A JSONServerDispatcher can be used within a servlet's implementation to call methods on an implementation of
 * {@link JSONServer}.
 */
public class JSONServerDispatcher extends HttpServlet
{
	/**
	 * Exact paths are looked up in the map; paths with placeholders are kept in the list and
	 * scanned in registration order.
	 */
	private final Map<String, ServerMethod> simpleMethods = new HashMap<>();
	private final Collection<ServerMethod> methods = new ArrayList<>();
	private AbstractJSONServer server;

	/**
	 * Initialise the servlet. The servlet should specify and set a <code>JSONServer</code> as a parameter with the name
	 * <code>server</code>.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		try
		{
			// The "server" init parameter must name an AbstractJSONServer subclass with a no-arg
			// constructor. Any failure aborts servlet startup.
			setServer(createParameterClassInstance(AbstractJSONServer.class, config, "server"));
		} catch (Exception e)
		{
			Log.error(e);
			throw new ServletException(e);
		}
	}

	/**
	 * Use the specified {@link JSONServer} to create a set of {@link ServerMethod}s for handling calls to a server.
	 */
	public void setServer(AbstractJSONServer server)
	{
		this.server = server;
		Class<?> serverInterface = server.getServerInterface();
		String prefix = getPrefix(serverInterface);
		Log.info(prefix);
		createMethods(server, prefix, serverInterface);
	}

	/**
	 * Retrieves the {@link ServerMethod} for the specified path.
	 */
	public ServerMethod getMethod(String path)
	{
		// An exact path wins over patterns. Among patterns, the first one registered that matches
		// is used.
		ServerMethod result = simpleMethods.get(path);
		if (result != null) return result;
		for (ServerMethod method : methods)
		{
			if (method.matches(path)) return method;
		}
		return null;
	}

	/**
	 * Returns the servlet prefix specified in the interface (defined by the {@link Prefix} annotation).
	 */
	private String getPrefix(Class<?> serverInterface)
	{
		Log.info(serverInterface.getName());
		Prefix prefix = serverInterface.getAnnotation(Prefix.class);
		if (prefix != null)
		{
			// Normalises the prefix to start and end with "/", e.g. "api" becomes "/api/" and
			// "/api/" stays as is.
			if (prefix.value().endsWith("/"))
			{
				if (prefix.value().startsWith("/")) return prefix.value();
				return "/" + prefix.value();
			}
			if (prefix.value().startsWith("/")) return prefix.value() + "/";
			return "/" + prefix.value() + "/";
		}

		// Without an annotation, superinterfaces are searched depth first and the first prefix
		// other than "/" is used. "/" means no prefix was found.
		for (Class<?> superface : serverInterface.getInterfaces())
		{
			String result = getPrefix(superface);
			if (!result.equals("/")) return result;
		}

		return "/";
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		request(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		request(req, resp);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		request(req, resp);
	}

	/**
	 * Instantiate a class as determined by a parameter specified in the servlet config.
	 */
	@SuppressWarnings("unchecked")
	private <T> T createParameterClassInstance(Class<T> clazz, ServletConfig config, String name) throws ClassNotFoundException, IllegalAccessException, InstantiationException
	{
		String classname = config.getInitParameter(name);
		// A missing parameter surfaces from init as a ServletException.
		if (classname == null) throw new NullPointerException("No " + name + " class specified");
		Class<T> parameterClass = (Class<T>) getClass().getClassLoader().loadClass(classname);
		return parameterClass.newInstance();
	}

	/**
	 * Recursively discover all methods on the interface (including inherited) and add them to the lists of
	 * {@link ServerMethod}s.
	 */
	private void createMethods(AbstractJSONServer server, String prefix, Class<?> clazz)
	{
		// Recursion stops at JSONServer, so its own methods are never registered as endpoints.
		if (clazz == JSONServer.class) return;
		for (Method method : clazz.getDeclaredMethods())
		{
			ServerMethod serverMethod = server.createServerMethod(prefix, method);
			if (serverMethod.isSimple())
			{
				Log.info(method.getName() + " method added as " + serverMethod.getPath());
				simpleMethods.put(serverMethod.getPath(), serverMethod);
			} else
			{
				Log.info(method.getName() + " method added as " + serverMethod.getPattern());
				methods.add(serverMethod);
			}
		}

		// Inherited interface methods are registered under the prefix of the top interface.
		for (Class<?> parentInterface : clazz.getInterfaces())
		{
			createMethods(server, prefix, parentInterface);
		}
	}

	/**
	 * Use the {@link ServerMethod} corresponding to the request path to process a call.
	 */
	private void request(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			ServerMethod method = getMethod(request.getServletPath() + request.getPathInfo());

			if (method == null) throw new ServletException("Couldn't find handler for " + request.getServletPath() + request.getPathInfo());
			method.invoke(server, request, response);
		} catch (InvocationTargetException e)
		{
			// The exception thrown by the server method itself is logged. Every failure, including
			// a missing handler, ends as status 500 and is not rethrown.
			response.setStatus(500);
			Log.error(e.getTargetException());
		} catch (Exception e)
		{
			response.setStatus(500);
			Log.error(e);
		}
	}
}
