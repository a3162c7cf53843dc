/*
 * Server side of the GWT client Api. Each method builds an Item or a value and passes it to the
 * callback, and the AbstractJSONServer base turns that into the HTTP answer. cached and single
 * share the calls counter, so each fresh answer carries a new v-number that lets the client tests
 * tell a cached answer from a new one.
 */
package org.calvovio.gwt.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.HTTPException;
import org.calvovio.gwt.client.Api;
import org.calvovio.gwt.client.Item;
import org.calvovio.server.AbstractJSONServer;

public class ApiServer extends AbstractJSONServer implements Api {
	/**
	 * Shared by cached and single; both are synchronized, so concurrent requests each get their
	 * own number.
	 */
	private int calls;

	@Override
	protected Class<?> getServerInterface() {
		return Api.class;
	}

	private Item item(String id, String name) {
		Item item = new Item();
		item.setId(id);
		item.setName(name);
		// Every item has the same modified time, which the client tests compare against.
		item.setModified(new Date(1500000000000L));
		return item;
	}

	public void get(long id, AsyncCallback<Item> callback) {
		callback.onSuccess(item("" + id, "get"));
	}

	public void find(String name, int count, AsyncCallback<List<Item>> callback) {
		List<Item> items = new ArrayList<>();
		for (int i = 0; i < count; i++)
			items.add(item("" + i, name + i));
		callback.onSuccess(items);
	}

	public void now(AsyncCallback<Date> callback) {
		callback.onSuccess(new Date(1577934245000L));
	}

	public void fail(int code, AsyncCallback<String> callback) {
		// The code becomes the failure's status; ServerGwt expects 500 as an HTTPException and 404
		// as a plain failure.
		callback.onFailure(new HTTPException(code, "failed"));
	}

	public synchronized void cached(String id, AsyncCallback<Item> callback) {
		callback.onSuccess(item(id, "v" + ++calls));
	}

	public synchronized void single(AsyncCallback<Item> callback) {
		callback.onSuccess(item("s", "v" + ++calls));
	}

	public void latest(AsyncCallback<Item> callback) {
		// Shares single's numbering and its id s.
		single(callback);
	}

	public void name(String id, AsyncCallback<String> callback) {
		callback.onSuccess(id);
	}
}
