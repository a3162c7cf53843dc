package org.calvovio.server.objectify;

import static org.junit.Assert.*;

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig;
import com.google.appengine.tools.development.testing.LocalServiceTestHelper;
import com.google.apphosting.api.ApiProxy;
import com.googlecode.objectify.ObjectifyService;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;
import com.googlecode.objectify.annotation.Index;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.HTTPException;
import org.calvovio.client.server.JSONServer;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.parser.gson.GsonParser;
import org.calvovio.server.JSONServerDispatcher;
import org.calvovio.server.JSONServerHandler;
import org.calvovio.server.ServerMethod;
import org.calvovio.server.Transact;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ObjectifyJSONServerTest {

	@Entity
	public static class Item {
		@Id
		public String id;
		/**
		 * The index is what lets named() filter on this field.
		 */
		@Index
		public String name;
	}

	@Prefix("ofy")
	public interface Items extends JSONServer {
		@Request(value = "save", method = Request.Method.POST)
		void save(@RequestParam("name") String name, AsyncCallback<Item> callback);

		@Request("load")
		void load(@RequestParam("id") String id, AsyncCallback<Item> callback);

		@Request("all")
		void all(AsyncCallback<List<Item>> callback);

		@Request("named")
		void named(@RequestParam("name") String name, AsyncCallback<List<Item>> callback);

		@Request(value = "remove", method = Request.Method.POST)
		void remove(@RequestParam("id") String id, AsyncCallback<Boolean> callback);

		@Request("txn")
		void txn(AsyncCallback<Boolean> callback);

		@Request("fail")
		void fail(@RequestParam("name") String name, AsyncCallback<Boolean> callback);
	}

	public static class ItemServer extends ObjectifyJSONServer implements Items {
		static {
			// Registers Item when the class is initialized, which happens before the dispatcher's
			// instance handles any request.
			ObjectifyService.register(Item.class);
		}

		@Override
		protected Class<?> getServerInterface() {
			return Items.class;
		}

		public void save(String name, AsyncCallback<Item> callback) {
			Item item = new Item();
			// Two saves must get distinct ids, which the first test asserts.
			item.id = allocateID(Item.class);
			item.name = name;
			store(item);
			callback.onSuccess(item);
		}

		public void load(String id, AsyncCallback<Item> callback) {
			// Returns null for an id with no stored entity; after a remove the client receives
			// that null.
			callback.onSuccess(get(Item.class, id));
		}

		public void all(AsyncCallback<List<Item>> callback) {
			// Loads every stored Item; the count test relies on each test starting with no stored
			// items.
			callback.onSuccess((List<Item>) get(Item.class));
		}

		public void named(String name, AsyncCallback<List<Item>> callback) {
			callback.onSuccess(getQuery(Item.class).filter("name", name).list());
		}

		public void remove(String id, AsyncCallback<Boolean> callback) {
			// Loads the entity and then deletes it, always reporting true.
			delete(get(Item.class, id));
			callback.onSuccess(true);
		}

		@Transact
		public void txn(AsyncCallback<Boolean> callback) {
			// Reports true only if a transaction is open while a @Transact method runs.
			callback.onSuccess(ObjectifyService.ofy().getTransaction().isActive());
		}

		@Transact
		public void fail(String name, AsyncCallback<Boolean> callback) {
			Item item = new Item();
			// The fixed id lets the test load this entity afterward; the exception thrown after
			// store must roll back the write, and the client sees a 500.
			item.id = "failed";
			item.name = name;
			store(item);
			throw new IllegalStateException("rolled back");
		}
	}

	private final LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig());
	private Server jetty;
	private JSONServerDispatcher dispatcher;
	private Items items;

	@Before
	public void start() throws Exception {
		helper.setUp();
		// The App Engine environment is held per thread, and Jetty serves requests on its own
		// threads, so the test thread's environment is captured here and set again before each
		// request is dispatched.
		final ApiProxy.Environment env = ApiProxy.getCurrentEnvironment();
		dispatcher = new JSONServerDispatcher() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
				ApiProxy.setEnvironmentForCurrentThread(env);
				super.service(req, resp);
			}
		};
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		// No port is set, so the connector listens on any free port, read back after start.
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		// Wrapping this instance rather than a class lets the tests query the same dispatcher with
		// getMethod.
		ServletHolder holder = new ServletHolder(dispatcher);
		holder.setInitParameter("server", ItemServer.class.getName());
		context.addServlet(holder, "/ofy/*");
		jetty.setHandler(context);
		jetty.start();
		items = JSONServerHandler.createServer(Items.class, new GsonParser());
		items.setHostURL("http://127.0.0.1:" + connector.getLocalPort() + "/");
	}

	@After
	public void stop() throws Exception {
		jetty.stop();
		helper.tearDown();
	}

	@SuppressWarnings("unchecked")
	private static <T> T call(Consumer<AsyncCallback<T>> call) {
		final Object[] result = new Object[1];
		call.accept(new AsyncCallback<T>() {
			public void onSuccess(T value) {
				result[0] = value;
			}

			public void onFailure(Throwable caught) {
				throw new AssertionError(caught);
			}
		});
		return (T) result[0];
	}

	@Test
	public void storesGetsQueriesAndDeletes() {
		Item a = call(c -> items.save("a", c));
		Item b = call(c -> items.save("b", c));
		assertNotEquals(a.id, b.id);
		Item loaded = call(c -> items.load(a.id, c));
		assertEquals("a", loaded.name);
		a.name = "changed";
		// Saves the change through a separate Objectify session; the following load through the
		// server must see it.
		ObjectifyService.factory().begin().save().entity(a).now();
		loaded = call(c -> items.load(a.id, c));
		assertEquals("changed", loaded.name);
		assertEquals(2, call(items::all).size());
		List<Item> named = call(c -> items.named("b", c));
		assertEquals(1, named.size());
		assertEquals(b.id, named.get(0).id);
		assertTrue(call(c -> items.remove(a.id, c)));
		loaded = call(c -> items.load(a.id, c));
		assertNull(loaded);
		named = call(items::all);
		assertEquals(1, named.size());
		assertEquals(b.id, named.get(0).id);
	}

	@Test
	public void transactMethodsRunInATransaction() {
		// Exact class checks: @Transact methods are wrapped as ObjectifyServerMethod, while the
		// others stay plain ServerMethod.
		assertEquals(ObjectifyServerMethod.class, dispatcher.getMethod("/ofy/txn").getClass());
		assertEquals(ServerMethod.class, dispatcher.getMethod("/ofy/all").getClass());
		assertTrue(call(items::txn));
		final Throwable[] failure = new Throwable[1];
		// An explicit callback is needed because call() would throw on failure.
		items.fail("lost", new AsyncCallback<Boolean>() {
			public void onSuccess(Boolean value) {
			}

			public void onFailure(Throwable caught) {
				failure[0] = caught;
			}
		});
		assertEquals(500, ((HTTPException) failure[0]).getCode());
		Item lost = call(c -> items.load("failed", c));
		assertNull(lost);
	}
}
