/*
 * Checks the client proxy from JSONServerHandler.createServer against the dispatcher running in
 * embedded Jetty on a loopback port. Each test builds a proxy, sets its host URL, calls an
 * interface method with a Result callback, and then checks what reached onSuccess or onFailure.
 * Every assertion reads the callback fields right after the call returns, so the tests rely on
 * calls completing before they return. One server is started for the whole class and shared by all
 * tests, so state on the server side, such as the static ApiServer.calls counter, carries over
 * from test to test.
 */
package org.calvovio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.HTTPException;
import org.calvovio.client.server.JSONServer;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;
import org.calvovio.gwt.client.ServerGwt;
import org.calvovio.parser.gson.GsonParser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JSONServerHandlerTest
{
	/**
	 * Redeclares date without @RequestParam, so its value is sent as arg0.
	 */
	@Prefix("api")
	public interface ArgApi extends Api
	{
		@Override
		@Request("date")
		void date(Date date, AsyncCallback<Date> callback);
	}

	/**
	 * Declares item without a prefix; the dispatcher serves it under the prefix of the interface
	 * that it serves, written here with a slash at its end.
	 */
	public interface Unprefixed extends JSONServer
	{
		@Request("items/{id}")
		void item(@RequestParam("id") long id, AsyncCallback<Item> callback);
	}

	/**
	 * The test below expects item 7 to resolve even though this prefix ends with a slash.
	 */
	@Prefix("api/")
	public interface SlashApi extends Unprefixed
	{
	}

	/**
	 * Keeps the last success or failure; a callback that is never invoked leaves both fields null.
	 * getLastModified hands back modified, which starts at 0 unless a test sets it.
	 */
	static class Result<T> extends ModifiedCallback<T>
	{
		T value;
		Throwable failure;
		long modified;

		@Override
		public void onSuccess(T result)
		{
			value = result;
		}

		@Override
		public void onFailure(Throwable caught)
		{
			failure = caught;
		}

		@Override
		public long getLastModified()
		{
			return modified;
		}
	}

	private static Jetty jetty;

	@BeforeClass
	public static void start() throws Exception
	{
		// Jetty binds port 0, so the system picks a free port; url() builds addresses from the
		// port that was actually bound.
		jetty = new Jetty(ApiServer.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		jetty.server.stop();
	}

	private static ArgApi client(String url)
	{
		// Each call builds a fresh proxy, so settings such as the connection status never leak
		// into another test.
		ArgApi api = JSONServerHandler.createServer(ArgApi.class, new GsonParser());
		api.setHostURL(url);
		return api;
	}

	@Test
	public void callsReachTheServerAndResultsAreParsed() throws Exception
	{
		ArgApi api = client(jetty.url(""));
		Date date = new Date(1577934245000L);
		Result<List<Item>> items = new Result<>();
		api.items("a", 2, date, items);
		assertEquals(2, items.value.size());
		assertEquals("a1", items.value.get(1).name);
		assertEquals(date, items.value.get(1).modified);

		Result<Item> item = new Result<>();
		api.item(7, item);
		assertEquals("item7", item.value.name);

		Item sent = new Item(1, "new", date);
		// The server answers with id 99 for an item sent with id 1, showing that the callback gets
		// the parsed response rather than the argument.
		api.save(sent, item);
		assertEquals(99, item.value.id);
		assertEquals("new", item.value.name);
		assertEquals(date, item.value.modified);

		Result<Date> echo = new Result<>();
		// Checks that a value sent as an unnamed argument still comes back as the same Date.
		api.date(date, echo);
		assertEquals(date, echo.value);
	}

	@Test
	public void urlsTakeThePrefixAndEncodedPathValues()
	{
		SlashApi api = JSONServerHandler.createServer(SlashApi.class, new GsonParser());
		api.setHostURL(jetty.url(""));
		assertEquals(jetty.url(""), api.getHostURL());
		assertTrue(api.toString().startsWith(JSONServerHandler.class.getName()));
		Result<Item> item = new Result<>();
		api.item(7, item);
		assertEquals("item7", item.value.name);

		ServerGwt.Echo echo = JSONServerHandler.createServer(ServerGwt.Echo.class, new GsonParser());
		echo.setHostURL(jetty.url(""));
		Result<String> path = new Result<>();
		// The expected answer keeps the space, the slash and the '?' inside the path, so they must
		// be encoded when sent and must not start a query string.
		echo.echo("a b/c?d", path);
		assertEquals("/p/a b/c?d", path.value);
	}

	@Test
	public void failuresReachOnFailure() throws Exception
	{
		Result<String> result = new Result<>();
		client(jetty.url("")).fail(404, result);
		assertEquals(404, ((HTTPException) result.failure).getCode());

		int closed;
		// Opening a socket on port 0 and closing it at once yields a port where nothing listens,
		// so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closed = socket.getLocalPort();
		}
		result = new Result<>();
		client("http://127.0.0.1:" + closed + "/").fail(404, result);
		assertTrue(result.failure instanceof ConnectException);
	}

	@Test
	public void offlineCallIsDropped()
	{
		ArgApi api = client(jetty.url(""));
		// When the status supplier reports offline, the call is dropped: the server's counter
		// stays the same and neither callback method runs.
		api.setConnectionStatus(() -> false);
		int calls = ApiServer.calls;
		Result<List<Item>> items = new Result<>();
		api.items("a", 1, null, items);
		assertEquals(calls, ApiServer.calls);
		assertNull(items.value);
		assertNull(items.failure);
	}

	@Test
	public void modifiedCallbackSendsIfModifiedSince()
	{
		Result<Item> item = new Result<>();
		// Setting the date to the server's own modification time makes the proxy send it as
		// If-Modified-Since, and the not-modified answer counts as neither success nor failure.
		item.modified = ApiServer.MODIFIED.getTime();
		client(jetty.url("")).item(3, item);
		assertNull(item.value);
		assertNull(item.failure);
	}

	@Test
	public void inputStreamCallbackGetsRawStream() throws Exception
	{
		Result<InputStream> stream = new Result<>();
		// With an InputStream result type the body arrives unparsed rather than decoded as JSON.
		client(jetty.url("")).stream(stream);
		assertEquals("raw bytes", IOUtils.toString(stream.value, "UTF-8"));
	}
}
