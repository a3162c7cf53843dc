/*
 * Declares the REST endpoints under the api prefix that the GWT client tests call. Each method
 * names a path in which placeholders such as {id} are filled from the matching RequestParam, and
 * its typed answer arrives through the callback. Some methods are marked for caching, each with a
 * different way of keying its answers.
 */
package org.calvovio.gwt.client;

import java.util.Date;
import java.util.List;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.Cache;
import org.calvovio.client.server.JSONServer;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;

@Prefix("api")
public interface Api extends JSONServer {
	@Request("items/{id}")
	void get(@RequestParam("id") long id, AsyncCallback<Item> callback);

	@Request(value = "find", method = Request.Method.POST)
	void find(@RequestParam("name") String name, @RequestParam("count") int count, AsyncCallback<List<Item>> callback);

	@Request("now")
	void now(AsyncCallback<Date> callback);

	@Request("fail")
	void fail(@RequestParam("code") int code, AsyncCallback<String> callback);

	@Cache
	@Request("cached/{id}")
	void cached(@RequestParam("id") String id, AsyncCallback<Item> callback);

	/**
	 * One cached answer for the whole method, since it has no id parameter; ServerGwt expects a
	 * repeat call to be answered at once.
	 */
	@Cache(key = Cache.Behaviour.SINGLETON)
	@Request("single")
	void single(AsyncCallback<Item> callback);

	/**
	 * Cached under the fixed key given here rather than a per-call id.
	 */
	@Cache("latest")
	@Request("latest")
	void latest(AsyncCallback<Item> callback);

	@Cache
	@Request("names/{id}")
	void name(@RequestParam("id") String id, AsyncCallback<String> callback);
}
