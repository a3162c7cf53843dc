package org.calvovio.server.parameters;

import java.lang.reflect.Type;

import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;

public interface ServerParameterBuilder {

	/**
	 * The builders shown return null when the parameter is not theirs.
	 */
	public ServerParameter build(Request request, RequestParam requestParam, Type type);
}
