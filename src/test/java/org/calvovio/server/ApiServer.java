/*
 * Implements the dispatcher test's Api inside a running server. Each method answers through its
 * callback with values the test can predict. fail turns its code into one of three kinds of
 * failure, and helpers drives the ServerResponse helpers for sessions, headers, MIME type,
 * redirects and transform.
 */
package org.calvovio.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.HTTPException;

public class ApiServer extends AbstractJSONServer implements Api
{
	/**
	 * 1600000000500 lies 500 ms past a whole second; the test expects an If-Modified-Since of
	 * 1600000000000 to count as not modified and one of 1599999999000 as modified.
	 */
	static final Date MODIFIED = new Date(1600000000500L);
	static int calls;

	@Override
	protected Class<?> getServerInterface()
	{
		return Api.class;
	}

	@Override
	@Exclude(Item.Secret.class)
	public void item(long id, AsyncCallback<Item> callback)
	{
		callback.onSuccess(new Item(id, "item" + id, MODIFIED));
	}

	@Override
	public void items(String name, int count, Date since, AsyncCallback<List<Item>> callback)
	{
		// Counts items calls across all requests and tests, since the field is static.
		calls++;
		List<Item> items = new ArrayList<>();
		for (int i = 0; i < count; i++)
			items.add(new Item(i, name + i, since));
		callback.onSuccess(items);
	}

	@Override
	public void save(Item item, AsyncCallback<Item> callback)
	{
		// The posted Item arrives parsed from the item form field; its id is overwritten so that
		// the test sees 99 come back.
		item.id = 99;
		callback.onSuccess(item);
	}

	@Override
	public void rename(long id, String name, AsyncCallback<String> callback)
	{
		callback.onSuccess(id + " " + name);
	}

	@Override
	public void pair(long id, String name, AsyncCallback<String> callback)
	{
		rename(id, name, callback);
	}

	@Override
	public void date(Date date, AsyncCallback<Date> callback)
	{
		callback.onSuccess(date);
	}

	@Override
	public void fail(int code, AsyncCallback<String> callback)
	{
		// A negative code throws, 0 fails with a plain exception, and any other code fails with an
		// HTTPException of that status. The test expects an empty 500 for the first two and the
		// code with its message for the last.
		if (code < 0) throw new IllegalStateException("thrown");
		callback.onFailure(code == 0 ? new IllegalStateException("failed") : new HTTPException(code, "not here"));
	}

	@Override
	public void stream(AsyncCallback<InputStream> callback) throws IOException
	{
		callback.onSuccess(new ByteArrayInputStream("raw bytes".getBytes("UTF-8")));
	}

	@Override
	public void file(AsyncCallback<File> callback) throws IOException
	{
		File file = File.createTempFile("api", ".txt");
		// The file is removed when the JVM exits, not once the answer is sent.
		file.deleteOnExit();
		Files.write(file.toPath(), "file body".getBytes("UTF-8"));
		callback.onSuccess(file);
	}

	@Override
	public void upload(InputStream file, FileItem item, String title, AsyncCallback<String> callback) throws IOException
	{
		callback.onSuccess(title + " " + item.getName() + " " + IOUtils.toString(file, "UTF-8"));
	}

	@Override
	public void helpers(String to, AsyncCallback<String> callback) throws IOException
	{
		ServerResponse<String> response = getResponse(callback);
		if (to != null)
		{
			// An empty to sends the client back to its Referer; the test expects index.html when
			// the referrer is on another host.
			if (to.isEmpty()) response.redirectReferrer();
			else response.redirect(to);
			return;
		}
		String session = response.getSessionID("sid");
		// Reuses the sid cookie when the request has one; otherwise creates one, which the test
		// sees as a Set-Cookie header.
		if (session == null) session = response.createSessionID("sid");
		response.setHeader("X-Host", response.getHostURL());
		response.setMimeType("text/plain");
		// transform builds an Item from the name map, so the answer body is the session ID.
		callback.onSuccess(response.transform(Item.class, Collections.singletonMap("name", session)).name);
	}
}
