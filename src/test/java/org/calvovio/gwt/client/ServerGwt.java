/*
 * Tests the generated JSONServer client in a browser against the test server. GWT.create builds
 * Api or Echo, and each test fires several calls whose Rec callbacks count down the shared pending
 * field. The callback that brings pending to zero runs check, which asserts and calls finishTest.
 * gwtSetUp clears the browser's local storage before each test, and delayTestFinish keeps the
 * asynchronous test open for up to 20 seconds.
 */
package org.calvovio.gwt.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.storage.client.Storage;
import com.google.gwt.user.client.Timer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.HTTPException;
import org.calvovio.client.server.JSONServer;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;

public class ServerGwt extends GWTTestCase {
	@Prefix("echo")
	public interface Echo extends JSONServer {
		/**
		 * The value fills {v}, and the test expects the server to see a b/c?d as plain path text,
		 * so space, slash and question mark must be encoded on the way out.
		 */
		@Request("p/{v}")
		void echo(@RequestParam("v") String v, AsyncCallback<String> callback);

		// No generator makes a parser for an array; the client still compiles.
		@Request("bytes")
		void bytes(AsyncCallback<byte[]> callback);
	}

	private Api api;
	/**
	 * Calls still outstanding in the running test. It must be set before the calls go out, because
	 * each answer decrements it.
	 */
	private int pending;
	/**
	 * Set by each test before its first call, because Rec runs it as soon as pending reaches zero.
	 */
	private Runnable check;

	@Override
	public String getModuleName() {
		return "org.calvovio.gwt.GwtTests";
	}

	@Override
	protected void gwtSetUp() {
		api = GWT.create(Api.class);
		Storage.getLocalStorageIfSupported().clear();
		delayTestFinish(20000);
	}

	/** Records each answer or failure; check runs once the expected number has come. */
	class Rec<T> extends AsyncCallback<T> {
		/**
		 * Holds results and throwables alike, in arrival order, so the checks cast each entry to
		 * the type they expect.
		 */
		final List<Object> got = new ArrayList<Object>();

		public void onSuccess(T result) {
			got.add(result);
			if (--pending == 0)
				check.run();
		}

		public void onFailure(Throwable caught) {
			got.add(caught);
			if (--pending == 0)
				check.run();
		}

		/**
		 * Name of the i-th entry, which must be an Item.
		 */
		String name(int i) {
			return ((Item) got.get(i)).getName();
		}
	}

	public void testCalls() {
		// One for each of the six Rec callbacks below.
		pending = 6;
		final Rec<Item> get = new Rec<Item>();
		final Rec<List<Item>> find = new Rec<List<Item>>();
		final Rec<Date> now = new Rec<Date>();
		final Rec<String> fail500 = new Rec<String>(), fail404 = new Rec<String>(), path = new Rec<String>();
		check = new Runnable() {
			public void run() {
				Item item = (Item) get.got.get(0);
				assertEquals("5", item.getId());
				assertEquals("get", item.getName());
				// The server gives every item this modified time.
				assertEquals(1500000000000L, item.getModified().getTime());
				List<Item> items = (List<Item>) find.got.get(0);
				assertEquals(2, items.size());
				// find names its items by the given name plus the index, so with count 2 the
				// second is a "b" followed by 1; the quotes survive the POST body and the JSON.
				assertEquals("a \"b\"1", items.get(1).getName());
				assertEquals(1577934245000L, ((Date) now.got.get(0)).getTime());
				assertEquals(500, ((HTTPException) fail500.got.get(0)).getCode());
				// A 404 is caught before the status is read, as a plain failure.
				assertEquals("Page not found.", ((Throwable) fail404.got.get(0)).getMessage());
				assertEquals("/p/a b/c?d", path.got.get(0));
				finishTest();
			}
		};
		api.get(5, get);
		api.find("a \"b\"", 2, find);
		api.now(now);
		api.fail(500, fail500);
		api.fail(404, fail404);
		((Echo) GWT.create(Echo.class)).echo("a b/c?d", path);
	}

	public void testCache() {
		// Five answers are counted: first, second, other, single and single2.
		pending = 5;
		final Rec<Item> second = new Rec<Item>(), other = new Rec<Item>(), single2 = new Rec<Item>();
		// single's callback issues a second singleton call, which the SINGLETON key lets the cache
		// answer.
		final Rec<Item> single = new Rec<Item>() {
			@Override
			public void onSuccess(Item result) {
				super.onSuccess(result);
				api.single(single2);
			}
		};
		final Rec<Item> first = new Rec<Item>() {
			@Override
			public void onSuccess(Item result) {
				super.onSuccess(result);
				// Answered from the cache at once, per id: 7 is cached, 8 and the singleton not yet.
				api.cached("7", second);
				assertEquals(1, second.got.size());
				api.cached("8", other);
				api.single(single);
				assertEquals(0, other.got.size() + single.got.size());
			}
		};
		check = new Runnable() {
			public void run() {
				// Waits one second so that the requests made for second and single2 have returned
				// before the counts are checked.
				new Timer() {
					@Override
					public void run() {
						// The requests sent If-Modified-Since; their 304s left the cached answers.
						assertEquals(1, second.got.size());
						assertEquals(1, single2.got.size());
						assertEquals(first.name(0), second.name(0));
						assertEquals(single.name(0), single2.name(0));
						Rec<Item> third = new Rec<Item>();
						api.cached("7", third);
						// third gets the cached answer for id 7 straight away, which is still
						// first's.
						assertEquals(first.name(0), third.name(0));
						finishTest();
					}
				}.schedule(1000);
			}
		};
		api.cached("7", first);
	}

	public void testCacheKeys() {
		pending = 5;
		final Rec<String> name2 = new Rec<String>();
		final Rec<Item> latest2 = new Rec<Item>();
		// check only ends the test; each callback below makes its own assertions.
		check = new Runnable() {
			public void run() {
				finishTest();
			}
		};
		// A response without getId, and a method without an id parameter: the next call finds
		// the answer in the cache at once.
		api.name("7", new Rec<String>() {
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				api.name("7", name2);
				assertEquals(1, name2.got.size());
			}
		});
		api.latest(new Rec<Item>() {
			@Override
			public void onSuccess(Item result) {
				super.onSuccess(result);
				api.latest(latest2);
				assertEquals(1, latest2.got.size());
			}
		});
	}
}
