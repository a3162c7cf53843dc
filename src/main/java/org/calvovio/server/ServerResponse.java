package org.calvovio.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.HTTPException;
import org.calvovio.client.server.Modified;
import org.calvovio.logger.Log;
import org.calvovio.parser.Parser;

public class ServerResponse<T> extends AsyncCallback<T> {

	/**
	 * One per response, as a date format is not safe for threads; HTTP dates carry whole seconds
	 * only, which is why onSuccess truncates item times before comparing.
	 */
	private final DateFormat headerDate = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss z");
	private static final Map<Class<?>, Method> modifiedMethods = Collections.synchronizedMap(new HashMap<Class<?>, Method>());
	/**
	 * Only ever read here; getHostURL builds the URL per call while this stays null.
	 */
	private static String hostURL = null;

	private Parser parser;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private String sessionID;
	private List<FileItem> fileItems;

	/**
	 * A map of arbitrary objects kept for this response
	 */
	private final Map<String, Object> items = new HashMap<String, Object>();

	/**
	 * Constructor; takes a Parser
	 * 
	 * @param parser
	 */
	public ServerResponse(final Parser parser, final HttpServletRequest request, final HttpServletResponse response) {
		this.parser = parser;
		this.request = request;
		this.response = response;
	}

	// Public Methods

	/**
	 * Generates and adds a new session ID using the given session cookie name
	 */
	public String createSessionID(final String sessionName) {
		// The new ID is returned but not stored in the sessionID field, so getSessionID on this
		// same response still reads only the request's Cookie header.
		final String sessionID = UUID.randomUUID().toString();

		// Add the session cookie
		final Cookie cookie = new Cookie(sessionName, sessionID);
		cookie.setDomain(request.getServerName());
		cookie.setPath(request.getContextPath() + request.getServletPath());
		// 60 * 60 * 24 * 7 = 604800 seconds.
		cookie.setMaxAge(60 * 60 * 24 * 7); // One week
		response.addCookie(cookie);

		return sessionID;
	}

	/**
	 * Parses the multipart body on the first call and reuses the list afterwards. A servlet
	 * request body can be read only once, so every file parameter must share this result.
	 */
	public List<FileItem> getFileItems() throws FileUploadException {
		if (fileItems == null) {
			fileItems = new ServletFileUpload(new DiskFileItemFactory())
					.parseRequest(getRequest());
		}
		return fileItems;
	}

	/**
	 * Returns the URL of the server
	 * 
	 * @return The URL of the server
	 */
	public String getHostURL() {
		if (hostURL != null) {
			return hostURL;
		}

		// Built fresh on every call; the result is not cached in hostURL.
		final StringBuffer buffer = new StringBuffer();
		buffer.append(request.getScheme());
		buffer.append("://");
		buffer.append(request.getServerName());

		if (!(request.getScheme().equals("http") && request.getServerPort() == 80)
				&& !(request.getScheme().equals("https") && request.getServerPort() == 443)) {
			buffer.append(":");
			buffer.append(request.getServerPort());
		}

		buffer.append(request.getContextPath());

		return buffer.toString();
	}

	/**
	 * Returns the parser being used to parse strings into resolved parameter types and generate
	 * response objects
	 * 
	 * @return The parser
	 */
	public Parser getParser() {
		return parser;
	}

	/**
	 * Retrieves the {@link HttpServletRequest} object.
	 * 
	 * @return the {@link HttpServletRequest} object
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Retrieves the {@link HttpServletResponse} object.
	 * 
	 * @return the {@link HttpServletResponse} object
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Retrieves the session id from the request headers
	 * 
	 * @return The session id, if any
	 */
	public String getSessionID(final String sessionName) {
		// The first lookup is cached; later calls return it even with a different sessionName.
		if (sessionID == null) {
			final String cookieString = request.getHeader("Cookie");
			if (cookieString != null) {
				for (final String cookie : cookieString.split(";")) {
					if (cookie.trim().startsWith(sessionName + "=")) {
						// Skips the name plus the '=' sign. For example, "a=1; sid=xyz" with name
						// "sid" yields "xyz". If several cookies match, the last one wins.
						sessionID = cookie.trim()
								.substring(sessionName.length() + 1);
					}
				}
			}
		}

		return sessionID;
	}

	/**
	 * Override to receive response from method execution.
	 */
	@Override
	public void onFailure(final Throwable caught) {
		try {
			// Status is set before anything is written, since the status cannot change once the
			// body is committed.
			if (caught instanceof HTTPException) {
				final HTTPException e = (HTTPException) caught;

				response.setStatus(e.getCode());

				if (e.getMessage() != null) {
					response.getWriter().write(e.getMessage());
				}

				if (e.shouldPrintStackTrace()) {
					e.printStackTrace(response.getWriter());
				}

				Log.error(e);
			} else {
				// Other failures send a bare 500 with no body; details go only to the log.
				response.setStatus(500);
				Log.error(caught);
			}
		} catch (final Exception e) {
			Log.error(e);
		}
	}

	@Override
	public void onSuccess(final T result) {
		final long date = getIfModifiedSince();
		// 0 means the header was absent or unparsable, so the full result is always written.
		if (date > 0) {
			long itemDate = getModified(result);

			// A result with no known modification time is always sent in full.
			if (itemDate != 0) {
				// Drops milliseconds to match the header's one-second precision. For example,
				// 12345 becomes 12000; otherwise an unchanged item would look newer than the date
				// the client sent.
				itemDate /= 1000;
				itemDate *= 1000;

				if (itemDate <= date) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return;
				}
			}
		}

		try {
			write(result);
		} catch (final Exception e) {
			Log.error(e);
		}
	}

	/**
	 * @param key
	 * @return
	 */
	public Object get(final String key) {
		return items.get(key);
	}

	/**
	 * @param key
	 * @param item
	 */
	public void put(final String key, final Object item) {
		items.put(key, item);
	}

	/**
	 * @param url
	 * @throws IOException
	 */
	public void redirect(final String url) throws IOException {
		response.sendRedirect(url);
	}

	public void redirectReferrer() throws IOException {
		final String referrer = request.getHeader("referer");
		// Relative or unparsable referrers have no host and fall back to /index.html, as do
		// referrers for another host.
		if (referrer != null && isLocalURL(referrer)) {
			redirect(referrer);
			return;
		}
		redirect("/index.html");
	}

	private boolean isLocalURL(final String url) {
		try {
			final String host = new URI(url).getHost();
			return host != null && host.equalsIgnoreCase(request.getServerName());
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Sets a header in the HTTP response.
	 * 
	 * @param header
	 *            The name of the HTTP header to set.
	 * @param value
	 *            The value of the header.
	 */
	public void setHeader(final String header, final String value) {
		response.setHeader(header, value);
	}
	
	
	/**
	 * Convenience method for setting the mime-type of the Response
	 * 
	 * @param mimeType
	 *            The mime type to set
	 */
	public void setMimeType(final String mimeType) {
		response.setContentType(mimeType);
	}
	
	/**
	 * Converts an object of type T to an object of type U
	 * 
	 * @param type
	 *            Generic return type
	 * @param object
	 *            Object to transform
	 * 
	 * @return The transformed object
	 */
	public <U> U transform(final Class<U> type, final Object object) {
		// Round-trips the object through the parser's JSON form, so the target type only needs
		// matching field names.
		if(object == null) {
			return null;
		}
		
		final String json = parser.write(object);
		return parser.parse(type, json);
	}

	public void write(final Object response) throws IOException {
		// Strings are written as-is with no content type set; the caller chooses it through
		// setMimeType.
		if (response instanceof String) {
			this.response.getWriter().write((String) response);
			this.response.getWriter().flush();
			Log.debug("Response: " + response);
		} else if (response instanceof InputStream) {
			// Streams and files are copied as raw bytes with no content type set.
			IOUtils.copy((InputStream) response, this.response.getOutputStream());
		} else if (response instanceof File) {
			try (InputStream in = new FileInputStream((File) response)) {
				IOUtils.copy(in, this.response.getOutputStream());
			}
		} else {
			// Any other object, null included, goes through the parser as JSON.
			setMimeType("application/json");
			final String responseJSON = parser.write(response);
			this.response.getWriter().write(responseJSON);
			this.response.getWriter().flush();
			Log.debug("Response: " + responseJSON);
		}
	}

	private long getIfModifiedSince() {
		try {
			final String header = request.getHeader("If-Modified-Since");
			return headerDate.parse(header).getTime();
		} catch (final NullPointerException e) {
			return 0;
		} catch (final Exception e) {
			Log.warn("Error parsing If-Modified-Since: " + e.getMessage());
			return 0;
		}
	}

	private long getModified(final T object) {
		try {
			if (object instanceof File) {
				return ((File) object).lastModified();
			}

			// A null result throws here; the exception is caught below and gives 0.
			final Method method = getModifiedMethod(object.getClass());
			if (method == null) {
				return 0;
			}

			if (method.getReturnType().equals(Date.class)) {
				return ((Date) method.invoke(object)).getTime();
			} else if (method.getReturnType().equals(long.class)) {
				return (Long) method.invoke(object);
			} else if (method.getReturnType().equals(Long.class)) {
				return (Long) method.invoke(object);
			} else {
				// An accessor with any other return type counts as "no modification time".
				return 0;
			}
		} catch (final Exception e) {
			Log.warn(e);
			return 0;
		}
	}

	private Method getModifiedMethod(final Class<?> clazz) {
		// containsKey is needed because a cached null means "searched, none found".
		if (modifiedMethods.containsKey(clazz)) {
			return modifiedMethods.get(clazz);
		}

		// getMethods covers only public methods, inherited ones included; the first annotated
		// method found is used.
		for (final Method method : clazz.getMethods()) {
			if (method.isAnnotationPresent(Modified.class)) {
				modifiedMethods.put(clazz, method);
				return method;
			}
		}
		
		modifiedMethods.put(clazz, null);
		return null;
	}

}
