package org.calvovio.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.ConnectionStatus;
import org.calvovio.client.server.HTTPException;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.logger.Log;
import org.calvovio.parser.Parser;

/**
 * <code>InvocationHandler</code> used to implement an arbitrary interface for a server with {@link JSONServer} as its
 * parent. Calling methods will load over HTTP.
 *
 * @see JSONServer
 */
public class JSONServerHandler implements InvocationHandler
{
	/**
	 * Create a <code>Proxy</code> of <code>T</code> and wrap it using this InvocationHandler.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T createServer(Class<T> server, Parser parser)
	{
		// The proxy implements only the given interface; every call on it goes through invoke.
		return (T) Proxy.newProxyInstance(server.getClassLoader(), new Class[]
		{ server }, new JSONServerHandler(parser));
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it even if reading fails. bufferSize is the chunk
	 * size per read, not a limit.
	 */
	private static String read(InputStream is, int bufferSize) throws IOException
	{
		char[] buffer = new char[bufferSize];
		StringBuilder out = new StringBuilder();
		Reader in = new InputStreamReader(is, "UTF-8");
		try
		{
			for (;;)
			{
				int rsz = in.read(buffer, 0, buffer.length);
				if (rsz < 0) break;
				out.append(buffer, 0, rsz);
			}
		} finally
		{
			in.close();
		}
		return out.toString();
	}

	protected final Parser parser;
	protected String hostURL;
	private ConnectionStatus status;

	public JSONServerHandler(Parser parser)
	{
		this.parser = parser;
	}

	protected boolean isOnline()
	{
		// Without a ConnectionStatus the handler counts as online.
		if (status != null && !status.isOnline()) return false;
		return true;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// These setters are matched by name only and handled locally; they are never sent over
		// HTTP.
		if (method.getName().equals("setHostURL"))
		{
			Log.info("Setting host to " + args[0]);
			hostURL = (String) args[0];
			return null;
		}
		if (method.getName().equals("setConnectionStatus"))
		{
			status = (ConnectionStatus) args[0];
			return null;
		}
		if (method.getName().equals("getHostURL")) return hostURL;
		// Methods of Object, such as toString, are answered here for the proxy itself.
		if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
		// While offline the call is dropped: no request is made and the callback is never called.
		if (!isOnline()) return null;

		Request anno = method.getAnnotation(Request.class);
		String url = getURL(proxy.getClass().getInterfaces()[0], method, anno);
		List<NameValuePair> params = new ArrayList<>();
		Annotation[][] paramAnnotations = method.getParameterAnnotations();
		Type[] paramTypes = method.getGenericParameterTypes();

		Request.Method requestMethod = Request.Method.GET;
		if (anno != null) requestMethod = anno.method();

		AsyncCallback callback = null;
		Type clazz = null;

		for (int i = 0; i < args.length; i++)
		{
			// A parameter of type AsyncCallback<X> is the callback, and X is the type the response
			// is parsed into. It is not sent. If there are several, the last one is used.
			Type callbackType = getTypeParameter(paramTypes[i], AsyncCallback.class);

			if (callbackType != null)
			{
				callback = (AsyncCallback) args[i];
				clazz = callbackType;
				continue;
			}

			// Parameters without @RequestParam are named by position, e.g. the third one becomes
			// "arg2".
			String name = "arg" + i;
			RequestParam annotation = findAnnotation(RequestParam.class, paramAnnotations[i]);
			if (annotation != null) name = annotation.value();

			String value;
			// Strings are sent as they are; other values are serialised by the parser first.
			if (args[i] instanceof String)
				value = args[i].toString();
			else value = parser.write(args[i]);

			// Every "{name}" placeholder in the URL is replaced by the value, encoded as a path
			// segment. Otherwise the value is sent as a query or form parameter.
			if (url.contains("{" + name + "}"))
			{
				url = url.replace("{" + name + "}", URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
			} else
			{
				params.add(new BasicNameValuePair(name, value));
			}
		}

		call(url, params, requestMethod, callback, clazz);
		return null;
	}

	/**
	 * Call the specified <code>url</code> with the specified <code>params</code> and return the <code>returnValue</code>
	 * to the specified <code>callback</code>
	 */
	@SuppressWarnings("unchecked")
	protected void call(String url, List<NameValuePair> params, Request.Method method, AsyncCallback callback, Type clazz)
	{
		try
		{
			Log.info("Request: " + url);
			HttpURLConnection urlConnection;
			String suffix = "";

			// For methods other than POST, parameters go into the query string; POST sends them
			// form-encoded in the body.
			if (!params.isEmpty() && method != Request.Method.POST)
			{
				suffix = "?";
				// Becomes true after the first pair, so "&" separates later pairs, e.g.
				// "?a=1&b=2".
				boolean first = false;
				for (NameValuePair pair : params)
				{
					Log.info("Request: " + pair.toString());
					if (first)
						suffix += "&";
					else
						first = true;
					suffix += pair.getName() + '=' + URLEncoder.encode(pair.getValue(), "UTF-8");
				}
			}

			urlConnection = (HttpURLConnection) new URL(url + suffix).openConnection();
			urlConnection.setRequestMethod(method.name());

			if (callback instanceof ModifiedCallback)
			{
				long modified = ((ModifiedCallback) callback).getLastModified();
				// A value of 0 means no known timestamp, so no If-Modified-Since header is sent.
				if (modified != 0) urlConnection.setIfModifiedSince(modified);
			}

			if (!params.isEmpty() && method == Request.Method.POST)
			{
				String data = URLEncodedUtils.format(params, "utf-8");
				Log.info("Request: " + URLDecoder.decode(data, "UTF-8"));
				// The body has to be written before getResponseCode, which sends the request.
				urlConnection.setDoOutput(true);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
				try
				{
					writer.write(data);
				} finally
				{
					writer.close();
				}
			}

			// 200 OK or 304 Not Modified
			if (urlConnection.getResponseCode() == 200 || urlConnection.getResponseCode() == 304)
			{
				if (clazz == InputStream.class)
				{
					Log.info("Response " + urlConnection.getResponseCode());
					// The stream is passed on unread; the callback owns it from here.
					callback.onSuccess(urlConnection.getInputStream());
				} else
				{
					String result = read(urlConnection.getInputStream(), 1000);
					Log.info("Response " + urlConnection.getResponseCode() + ": " + result);
					callback.onSuccess(parser.parse(clazz, result));
				}
			} else
			{
				Log.error("Response " + urlConnection.getResponseCode() + ": " + urlConnection.getResponseMessage());
				// Any other status reaches the callback as an HTTPException carrying the code and
				// message.
				callback.onFailure(new HTTPException(urlConnection.getResponseCode(), urlConnection.getResponseMessage()));
			}
		} catch (Exception e)
		{
			Log.error(e);
			// Connection, I/O and parse errors all reach the callback as a failure instead of
			// being thrown.
			callback.onFailure(e);
		}
	}

	/**
	 * <p>
	 * Retrieves the url at which the server method (specified by <code>method</code> is located.
	 * <p>
	 * This uses the {@link Prefix} annotation on the proxied interface <code>server</code> (or else on the interface
	 * that declares the method) to find the servlet prefix, and then the {@link Request} annotation on the
	 * <code>method</code> to find the method name. If there isn't a <code>@Request</code> or <code>@Prefix</code> this
	 * will revert to defaults.
	 *
	 * @see #hostURL
	 */
	protected String getURL(Class<?> server, Method method, Request request)
	{
		String prefix = "";
		// The dispatcher serves inherited methods under the prefix of the proxied interface, which
		// it gives a slash at each end.
		Prefix anno = server.getAnnotation(Prefix.class);
		if (anno == null) anno = method.getDeclaringClass().getAnnotation(Prefix.class);
		if (anno != null && !anno.value().equals("/")) prefix = anno.value().replaceAll("^/|/$", "") + "/";

		if (request != null) return hostURL + prefix + request.value();
		return hostURL + prefix + method.getName();
	}

	@SuppressWarnings("unchecked")
	private <T> T findAnnotation(Class<T> clazz, Annotation[] annotations)
	{
		for (Annotation a : annotations)
		{
			if (clazz.isInstance(a)) return (T) a;
		}
		return null;
	}

	private Type getTypeParameter(Type type, Class<?> clazz)
	{
		if (type instanceof ParameterizedType)
		{
			ParameterizedType pType = (ParameterizedType) type;
			if (pType.getRawType().equals(clazz))
			{
				// Only the first type argument is returned.
				return pType.getActualTypeArguments()[0];
			}
		}
		return null;
	}
}
