/*
 * Turns one interface method into a dispatchable endpoint. The constructor builds the path from
 * the prefix and either the Request annotation or the method name. For each argument it keeps the
 * first ServerParameter a builder returns. If a RequestParam name appears as "{name}" in the path,
 * it also compiles a regex, so the dispatcher matches by pattern rather than by exact lookup. On
 * invoke it wraps the servlet request and response in a ServerResponse, reads each parameter's
 * value in order, and calls the method reflectively on the server.
 */
package org.calvovio.server;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.parser.Parser;
import org.calvovio.server.parameters.CallbackServerParameter;
import org.calvovio.server.parameters.FileServerParameter;
import org.calvovio.server.parameters.PathServerParameter;
import org.calvovio.server.parameters.ServerParameter;
import org.calvovio.server.parameters.ServerParameterBuilder;
import org.calvovio.server.parameters.URLServerParameter;

/**
 * <p>
 * Represents a method present on an interface implementing {@link JSONServer} and provides instructions on how handle
 * it.
 */
public class ServerMethod
{
	/**
	 * Order matters: each argument takes the first builder that returns non-null, so the callback
	 * builder is tried before the path, file and URL builders.
	 */
	private static final Collection<ServerParameterBuilder> paramBuilders = new ArrayList<>();

	static
	{
		paramBuilders.add(new CallbackServerParameter.CallbackServerParameterBuilder());
		paramBuilders.add(new PathServerParameter.PathServerParameterBuilder());
		paramBuilders.add(new FileServerParameter.FileServerParameterBuilder());
		paramBuilders.add(new URLServerParameter.URLServerParameterBuilder());
	}

	private static RequestParam getRequestParam(Annotation[] annotations)
	{
		for (Annotation annotation : annotations)
		{
			if (annotation instanceof RequestParam) return (RequestParam) annotation;
		}
		return null;
	}

	private final List<ServerParameter> parameters = new ArrayList<>();
	private final Method method;
	/**
	 * Stays null when the method has no Request annotation.
	 */
	private Request.Method requestType;
	private String path;
	private final Parser parser;
	private Pattern pattern;

	public ServerMethod(String prefix, Method method, Parser parser)
	{
		this.method = method;
		this.parser = parser;
		// Default path, e.g. prefix "/api/" and method "list" give "/api/list"; a Request
		// annotation overrides only the part after the prefix.
		path = prefix + method.getName();
		Request request = method.getAnnotation(Request.class);
		if (request != null)
		{
			path = prefix + request.value();
			requestType = request.method();
		}

		String regex = null;

		Type[] parameterTypes = method.getGenericParameterTypes();
		Annotation[][] annotations = method.getParameterAnnotations();

		for (int i = 0; i < parameterTypes.length; i++)
		{
			RequestParam requestParam = getRequestParam(annotations[i]);
			Type type = parameterTypes[i];

			for (ServerParameterBuilder builder : paramBuilders)
			{
				ServerParameter param = builder.build(request, requestParam, type);
				if (param != null)
				{
					parameters.add(param);
					break;
				}
			}

			// Only named parameters whose placeholder occurs in the path shape the pattern; all
			// others leave regex untouched.
			if (requestParam == null || requestParam.value() == null) continue;
			if (!path.contains("{" + requestParam.value() + "}")) continue;
			// Quoting the whole path first makes every literal part match exactly, and each later
			// placeholder substitution closes and reopens that quote.
			if (regex == null) regex = Pattern.quote(path);
			// Each placeholder matches one or more word characters and the rest is literal, e.g.
			// "/api/item/{id}" becomes "\Q/api/item/\E\w+\Q\E". A value containing "-" or "/" will
			// not match.
			regex = regex.replace("{" + requestParam.value() + "}", "\\E\\w+\\Q");
		}
		// When no placeholder was found, pattern stays null, which is what makes isSimple true and
		// routes the method through exact-path lookup.
		if (regex != null) pattern = Pattern.compile(regex);
	}

	public String getPath()
	{
		return path;
	}

	public Pattern getPattern()
	{
		return pattern;
	}

	public Request.Method getRequestType()
	{
		return requestType;
	}

	/**
	 * Channels the request to the method this <code>ServerMethod</code> represents in the <code>server</code> instance
	 * and writes the result to <code>response</code> with the original <code>request</code>.
	 * <p>
	 * The request response is written through an instance of {@link ServerResponse}.
	 *
	 * @see ServerResponse
	 */
	public final void invoke(AbstractJSONServer server, HttpServletRequest request, HttpServletResponse response) throws IOException, InvocationTargetException, IllegalAccessException
	{
		ServerResponse<?> serverResponse = new ServerResponse<>(parser, request, response);
		List<Object> parameters = getParameterValues(serverResponse);
		invoke(server, serverResponse, parameters.toArray());
	}

	public boolean isSimple()
	{
		return pattern == null;
	}

	/**
	 * Meant only for methods where isSimple is false, since pattern is null otherwise.
	 */
	public boolean matches(String path)
	{
		return this.pattern.matcher(path).matches();
	}

	/**
	 * Overridable step between value extraction and the reflective call; this default ignores the
	 * response and passes the values straight through.
	 */
	public void invoke(AbstractJSONServer server, ServerResponse<?> response, Object[] parameters) throws IOException, InvocationTargetException, IllegalAccessException
	{
		invoke(server, parameters);
	}

	protected final void invoke(AbstractJSONServer server, Object[] parameters) throws IOException, InvocationTargetException, IllegalAccessException
	{
		method.invoke(server, parameters);
	}

	private List<Object> getParameterValues(ServerResponse<?> response) throws IOException
	{
		List<Object> values = new ArrayList<>();

		// Values follow the order of the parameters list, which must line up with the method's
		// arguments for the reflective call.
		for (ServerParameter parameter : parameters)
		{
			Object value = parameter.getParameterValue(response);
			// A missing required value stops the call before the method runs; a missing optional
			// value is passed on as null.
			if (value == null && parameter.isRequired()) throw new IOException("Request: " + parameter.getName() + "=null (not found)");
			values.add(value);
		}
		return values;
	}
}
