package org.calvovio.server.parameters;

import java.lang.reflect.Type;

import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.server.ServerResponse;

public class URLServerParameter extends ServerParameter {

	public static class URLServerParameterBuilder implements ServerParameterBuilder {

		@Override
		public ServerParameter build(Request request, RequestParam requestParam, Type type) {
			// Assumes requestParam is non-null; it is dereferenced without a check.
			return new URLServerParameter(requestParam.value(), type, requestParam.required());
		}
	}

	public URLServerParameter(String name, Type type, boolean required) {
		super(name, type, required);
	}

	/**
	 * Based on the name of the parameter given in {@link RequestParam} annotation, the class will
	 * try and find the matching URL parameter and parse it
	 */
	@Override
	public Object getParameterValue(ServerResponse<?> response) {
		// A missing query parameter passes null to parse.
		return parse(response, response.getRequest().getParameter(this.getName()));
	}
}
