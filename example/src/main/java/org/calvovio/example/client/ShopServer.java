/*
 * Declares the shop calls under the api prefix. list and get fetch items, with get placing the id
 * into its path and marked @Cache, and save posts an item and receives the stored item back.
 */
package org.calvovio.example.client;

import java.util.List;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.Cache;
import org.calvovio.client.server.JSONServer;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;

@Prefix("api")
public interface ShopServer extends JSONServer
{
	@Request("items")
	void list(AsyncCallback<List<Item>> callback);

	@Cache
	@Request("items/{id}")
	void get(@RequestParam("id") String id, AsyncCallback<Item> callback);

	@Request(value = "save", method = Request.Method.POST)
	void save(@RequestParam("item") Item item, AsyncCallback<Item> callback);
}
