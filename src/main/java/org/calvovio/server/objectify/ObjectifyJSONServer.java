package org.calvovio.server.objectify;

import com.googlecode.objectify.Objectify;
import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.cmd.Query;

import java.lang.reflect.Method;

import org.calvovio.client.server.ConnectionStatus;
import org.calvovio.server.ObjectStore;
import org.calvovio.server.AbstractJSONServer;
import org.calvovio.server.ServerMethod;
import org.calvovio.server.Transact;

/**
 * An {@link AbstractJSONServer} extension that provides an objectify {@link Objectify} transactor
 * instance that's used to run methods marked with the {@link Transact} annotation.
 */
public abstract class ObjectifyJSONServer extends AbstractJSONServer implements ObjectStore {

	/**
	 * Created at construction; it hands the transactional methods of this server the factory
	 * that starts their transactions.
	 */
	private final Objectify ofy;

	/**
	 * Default constructor.
	 */
	public ObjectifyJSONServer() {
		// Get the Objectify service instance
		ofy = ObjectifyService.factory().begin();
	}

	@Override
	public String allocateID(final Class<?> clazz) {
		// The datastore's numeric ID is returned as a decimal string, matching the String IDs the
		// ObjectStore interface uses.
		return Long.toString(ObjectifyService.factory().allocateId(clazz).getId());
	}

	public void delete(final Iterable<?> items) {
		ofy().delete().entities(items).now();
	}

	public void delete(Object... items) {
		ofy().delete().entities(items).now();
	}

	public <T> Iterable<T> get(final Class<T> clazz) {
		return ofy().load().type(clazz).list();
	}

	public <T> T get(final Class<T> clazz, final String id) {
		return ofy().load().type(clazz).id(id).now();
	}

	public <T> Query<T> getQuery(final Class<T> clazz) {
		return ofy().load().type(clazz);
	}

	/**
	 * Deliberately a no-op on the server.
	 */
	@Override
	public void setConnectionStatus(final ConnectionStatus status) {
		// Stubbed - not a client
	}

	/**
	 * 
	 * Stubbed - not a client
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void setHostURL(final String url) {
		// The host URL is not used on the server side
	}

	/**
	 * The Objectify instance of the current context: the transaction's own while a {@link Transact}
	 * method runs, or the request's under ObjectifyFilter; else a new one, so that no session
	 * cache is shared between threads or kept from one call to the next.
	 */
	protected Objectify ofy() {
		try {
			return ObjectifyService.ofy();
		} catch (final IllegalStateException e) {
			return ObjectifyService.factory().begin();
		}
	}

	@Override
	public void store(final Object obj) {
		ofy().save().entity(obj).now();
	}

	/**
	 * Uses an {@link ObjectifyServerMethod} for methods marked with {@link Transact}.
	 */
	@Override
	protected ServerMethod createServerMethod(final String prefix, final Method ifaceMethod,
			final Method implMethod) {
		// Check if the method is marked as transactional
		if (implMethod.getAnnotation(Transact.class) != null) {
			return new ObjectifyServerMethod(ofy, prefix, ifaceMethod, createParser(implMethod));
		}

		return super.createServerMethod(prefix, ifaceMethod, implMethod);
	}
}
