/*
 * Serves the ShopServer calls from a static in-memory map keyed by item id, seeded with two items
 * and shared by every instance. Each method answers straight through the callback. list copies the
 * values, get fails with a 404 for an unknown id, and save stamps the current time and replaces
 * any item with the same id.
 */
package org.calvovio.example.server;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.HTTPException;
import org.calvovio.example.client.Item;
import org.calvovio.example.client.ShopServer;
import org.calvovio.server.AbstractJSONServer;

public class ShopServerImpl extends AbstractJSONServer implements ShopServer
{
	/**
	 * Because the map is sorted, list returns items in id string order.
	 */
	private static final Map<String, Item> items = new ConcurrentSkipListMap<>();

	static
	{
		items.put("1", new Item("1", "Apples", 12));
		items.put("2", new Item("2", "Pears", 30));
	}

	@Override
	protected Class<?> getServerInterface()
	{
		return ShopServer.class;
	}

	@Override
	public void list(AsyncCallback<List<Item>> callback)
	{
		callback.onSuccess(new ArrayList<>(items.values()));
	}

	@Override
	public void get(String id, AsyncCallback<Item> callback)
	{
		Item item = items.get(id);
		if (item == null) callback.onFailure(new HTTPException(404, "No item " + id));
		else callback.onSuccess(item);
	}

	@Override
	public void save(Item item, AsyncCallback<Item> callback)
	{
		item.setUpdated(new Date());
		items.put(item.getId(), item);
		callback.onSuccess(item);
	}
}
