package org.calvovio.server.parameters;

import java.io.IOException;
import java.lang.reflect.Type;

import org.calvovio.server.ServerResponse;

/**
 * A parameter of a server method, with the way its value is taken from the request.
 */
public abstract class ServerParameter {

	private final String name;
	private final Type type;
	private final boolean required;

	public ServerParameter(String name, Type type, boolean required) {
		this.name = name;
		this.type = type;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public Type getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}

	public abstract Object getParameterValue(ServerResponse<?> response) throws IOException;

	/**
	 * Turns a raw request value into the declared type with the response's parser. Clients send
	 * strings as they are and other values as JSON, so a String keeps its raw value.
	 */
	protected Object parse(ServerResponse<?> response, String value) {
		if (value == null) {
			return null;
		}
		if (String.class.equals(type)) {
			return value;
		}
		return response.getParser().parse(type, value);
	}
}
