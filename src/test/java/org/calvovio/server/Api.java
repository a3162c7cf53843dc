/*
 * Declares the endpoints that the dispatcher test exercises under the api prefix: path
 * placeholders; GET, POST, PUT and file-upload methods; optional parameters; an Item and a Date
 * sent as JSON parameters; and stream or file answers. ApiServer implements it.
 */
package org.calvovio.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.server.JSONServer;
import org.calvovio.client.server.Prefix;
import org.calvovio.client.server.Request;
import org.calvovio.client.server.RequestParam;

@Prefix("api")
public interface Api extends JSONServer
{
	@Request("items/{id}")
	void item(@RequestParam("id") long id, AsyncCallback<Item> callback);

	/**
	 * since is optional; when it is left out, the test sees items with no modified date.
	 */
	@Request("items")
	void items(@RequestParam("name") String name, @RequestParam("count") int count, @RequestParam(value = "since", required = false) Date since, AsyncCallback<List<Item>> callback);

	@Request(value = "save", method = Request.Method.POST)
	void save(@RequestParam("item") Item item, AsyncCallback<Item> callback);

	@Request(value = "rename/{id}", method = Request.Method.PUT)
	void rename(@RequestParam("id") long id, @RequestParam("name") String name, AsyncCallback<String> callback);

	/**
	 * Two placeholders and a literal .txt suffix; the test expects api/pair/7/xAtxt to fail, so
	 * the dot is matched as itself.
	 */
	@Request("pair/{id}/{name}.txt")
	void pair(@RequestParam("id") long id, @RequestParam("name") String name, AsyncCallback<String> callback);

	@Request("date")
	void date(@RequestParam("arg0") Date date, AsyncCallback<Date> callback);

	@Request("fail")
	void fail(@RequestParam("code") int code, AsyncCallback<String> callback);

	@Request("stream")
	void stream(AsyncCallback<InputStream> callback) throws IOException;

	@Request("file")
	void file(AsyncCallback<File> callback) throws IOException;

	/**
	 * The InputStream has no RequestParam; the test expects it to carry the uploaded bytes, while
	 * the FileItem gives the same part's file name.
	 */
	@Request(value = "upload", method = Request.Method.FILE)
	void upload(InputStream file, @RequestParam("file") FileItem item, @RequestParam("title") String title, AsyncCallback<String> callback) throws IOException;

	/**
	 * to selects the behaviour: when absent, the session and header helpers run; when empty, the
	 * answer redirects to the referrer; otherwise it redirects to the given path.
	 */
	@Request("helpers")
	void helpers(@RequestParam(value = "to", required = false) String to, AsyncCallback<String> callback) throws IOException;
}
