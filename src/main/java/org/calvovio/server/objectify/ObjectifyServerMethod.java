package org.calvovio.server.objectify;

import com.googlecode.objectify.Objectify;
import com.googlecode.objectify.VoidWork;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.calvovio.logger.Log;
import org.calvovio.parser.Parser;
import org.calvovio.server.AbstractJSONServer;
import org.calvovio.server.ServerMethod;
import org.calvovio.server.ServerResponse;

/**
 * A {@link ServerMethod} that invokes the provided {@link Method} inside a transaction from the
 * factory of the provided {@link Objectify} instance.
 */
public class ObjectifyServerMethod extends ServerMethod {

	private final Objectify ofy;

	/**
	 * Constructor.
	 * 
	 * @param ofy
	 *            The {@link Objectify} instance whose factory starts the transactions
	 */
	public ObjectifyServerMethod(final Objectify ofy, final String prefix, final Method method,
			final Parser parser) {
		super(prefix, method, parser);
		this.ofy = ofy;
	}

	/**
	 * Invokes the method with the given parameters inside an Objectify transaction.
	 * 
	 * @throws InvocationTargetException
	 */
	@Override
	public void invoke(final AbstractJSONServer server, final ServerResponse<?> response,
			final Object[] parameters) throws IOException, InvocationTargetException,
			IllegalAccessException {
		// The whole call, including any parsing and callback work done inside it, runs within one
		// Objectify transaction, started from a new session so that its commit fills no session
		// that other calls share. A failure rolls it back and reaches the dispatcher.
		ofy.factory().begin().transact(new VoidWork() {

			@Override
			public void vrun() {
				try {
					ObjectifyServerMethod.this.invoke(server, parameters);
				} catch (final Exception e) {
					Log.error(e);
					throw new RuntimeException(e);
				} 
			}
		});
	}
}
