/*
 * Drives the example shop server from a plain Java process. It builds a ShopServer proxy with a
 * Gson parser, points it at the first argument or a local default URL, and then calls list, get,
 * save and a conditional get in that order. Each print callback writes its result as JSON and
 * remembers the last Item it received, and the save step increments that Item and sends it back.
 */
package org.calvovio.example;

import org.calvovio.client.server.AsyncCallback;
import org.calvovio.example.client.Item;
import org.calvovio.example.client.ShopServer;
import org.calvovio.parser.gson.GsonParser;
import org.calvovio.server.JSONServerHandler;
import org.calvovio.server.ModifiedCallback;

/**
 * Calls the running example server from plain Java and prints the answers.
 */
public class Main
{
	private static final GsonParser parser = new GsonParser();
	private static Item last;

	public static void main(String[] args)
	{
		ShopServer server = JSONServerHandler.createServer(ShopServer.class, parser);
		server.setHostURL(args.length > 0 ? args[0] : "http://127.0.0.1:8080/");
		server.list(print("list"));
		server.get("1", print("get 1"));
		// This needs the get 1 callback to have stored an Item in last already; if it has not,
		// last is null here.
		last.setQuantity(last.getQuantity() + 1);
		server.save(last, print("save"));
		server.get("1", new ModifiedCallback<Item>()
		{
			@Override
			public long getLastModified()
			{
				return last.getUpdated().getTime();
			}

			@Override
			public void onSuccess(Item result)
			{
				// A null result is printed as "not modified", which is the answer to a request
				// that carries the saved item's update time.
				System.out.println("get 1 since save: " + (result == null ? "not modified" : parser.write(result)));
			}

			@Override
			public void onFailure(Throwable caught)
			{
				System.out.println("get 1 since save failed: " + caught);
			}
		});
		// The example server holds only ids 1 and 2, so this call ends in onFailure with a 404.
		server.get("9", print("get 9"));
	}

	private static <T> AsyncCallback<T> print(final String call)
	{
		return new AsyncCallback<T>()
		{
			@Override
			public void onSuccess(T result)
			{
				if (result instanceof Item) last = (Item) result;
				System.out.println(call + ": " + parser.write(result));
			}

			@Override
			public void onFailure(Throwable caught)
			{
				System.out.println(call + " failed: " + caught);
			}
		};
	}
}
