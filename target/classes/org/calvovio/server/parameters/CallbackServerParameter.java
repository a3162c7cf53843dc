package org.calvovio.server.parameters;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.server.ServerResponse;

/**
 * When using a server implementation, an {@link AbstractJSONServer} or one of its descendants,
 * provides the ability to replace the default {@link AsyncCallback} implementation with the
 * {@link ServerResponse} object invoked by the framework to accept the response from the method.
 */
public class CallbackServerParameter extends ServerParameter {

	public static class CallbackServerParameterBuilder implements ServerParameterBuilder {

		@Override
		public ServerParameter build(Request request, RequestParam requestParam, Type type) {
			// A callback parameter is always required, whatever the annotation says. Its name
			// comes from the annotation, or is null without one.
			if (isCallback(type)) {
				if (requestParam != null) {
					return new CallbackServerParameter(requestParam.value(), type, true);
				} else {
					return new CallbackServerParameter(null, type, true);
				}
			}
			return null;
		}
	}

	/**
	 * Constructed when the parameter type is {@link AsyncCallback}
	 * 
	 * @param name
	 * @param type
	 * @param required
	 */
	public CallbackServerParameter(String name, Type type, boolean required) {
		super(name, type, required);
	}

	/**
	 * Always returns the {@link ServerResponse} instance, which accepts the response from the
	 * method.
	 */
	@Override
	public Object getParameterValue(final ServerResponse<?> response) {
		// Handing over the response itself means the method's callback results land in
		// ServerResponse.onSuccess or onFailure.
		return response;
	}

	private static boolean isCallback(Type type) {
		if (type instanceof Class<?>) {
			// Only exact AsyncCallback matches count, raw or parameterized. Subclasses, wildcards
			// and arrays return false and are left to other builders.
			return type.equals(AsyncCallback.class);
		} else if (type instanceof ParameterizedType) {
			Type clazz = ((ParameterizedType) type).getRawType();
			return clazz.equals(AsyncCallback.class);
		} else
			return false;
	}
}
