package org.calvovio.server.parameters;

import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.logger.Log;
import org.calvovio.server.ServerResponse;

public class PathServerParameter extends ServerParameter {

	public static class PathServerParameterBuilder implements ServerParameterBuilder {

		@Override
		public ServerParameter build(Request request, RequestParam requestParam, Type type) {
			// Applies only when the request path contains a "{name}" placeholder for this
			// parameter.
			if (requestParam != null && request != null && request.value() != null
					&& request.value().contains("{" + requestParam.value() + "}")) {
				return new PathServerParameter(request.value(), requestParam.value(), type,
						requestParam.required());
			}

			return null;
		}
	}

	private Pattern pattern;

	public PathServerParameter(String path, String name, Type type, boolean required) {
		super(name, type, required);

		// The path requires a substring with the name replaced with a regxp; the rest of the path
		// is matched literally, and other placeholders match word characters too
		pattern = Pattern.compile("/"
				+ Pattern.quote(path).replace("{" + name + "}", "\\E(\\w+)\\Q")
						.replaceAll("\\{[^}]+\\}", "\\\\E\\\\w+\\\\Q"));
	}

	/**
	 * Matches the request path info against the pattern built from the {@link Request} path and
	 * parses the captured value
	 */
	@Override
	public Object getParameterValue(ServerResponse<?> response) {
		try {
			Matcher matcher = pattern.matcher(response.getRequest().getPathInfo());
			
			// The whole path info must match; a partial match yields null.
			if(!matcher.matches()) {
				return null;
			}
			
			return parse(response, matcher.group(1));
		} catch(Exception e) {
			Log.error(response.getRequest().getPathInfo());
			Log.error(pattern.pattern());
			Log.error(e);
		}
		
		return null;
	}
}
