/*
 * Starts the test ApiServer once per class in an embedded Jetty and calls it over HTTP. The client
 * has redirects and cookies turned off, so status codes and the Location and Set-Cookie headers
 * stay visible. call stores the latest response in the static response field, which header reads,
 * so header only sees the most recent request. The tests cover dispatch by path, method and
 * parameter, failure statuses, a dispatcher with no server class, multipart upload,
 * If-Modified-Since, and the response helpers.
 */
package org.calvovio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JSONServerDispatcherTest
{
	/**
	 * With redirects off, tests read the 302 and its Location themselves; with cookies off, they
	 * send Cookie headers by hand.
	 */
	private static final CloseableHttpClient client = HttpClients.custom().disableRedirectHandling().disableCookieManagement().build();
	private static Jetty jetty;
	private static HttpResponse response;

	@BeforeClass
	public static void start() throws Exception
	{
		jetty = new Jetty(ApiServer.class.getName());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		jetty.server.stop();
		client.close();
	}

	private static String call(HttpUriRequest request) throws IOException
	{
		response = client.execute(request);
		HttpEntity entity = response.getEntity();
		// Status and body are joined by a space, so an empty body leaves a trailing space, as in
		// "500 ".
		return response.getStatusLine().getStatusCode() + " " + (entity == null ? "" : EntityUtils.toString(entity, "UTF-8"));
	}

	private static String get(String path, String... headers) throws IOException
	{
		HttpGet get = new HttpGet(jetty.url(path));
		// headers alternates names and values, so it needs an even length.
		for (int i = 0; i < headers.length; i += 2)
			get.setHeader(headers[i], headers[i + 1]);
		return call(get);
	}

	private static String header(String name)
	{
		return response.containsHeader(name) ? response.getFirstHeader(name).getValue() : null;
	}

	@Test
	public void dispatchesPathsMethodsAndParameters() throws Exception
	{
		String since = URLEncoder.encode("\"2020-01-02 03:04:05\"", "UTF-8");
		// %<d reuses the id in the name, so item 1 is named a1. modified comes from since, and
		// secret appears because only item excludes it.
		String a = "{\"id\":%d,\"name\":\"a%<d\",\"modified\":\"2020-01-02 03:04:05\",\"secret\":\"secret\"}";
		assertEquals("200 [" + String.format(a, 0) + "," + String.format(a, 1) + "]", get("api/items?name=a&count=2&since=" + since));
		// Without since, modified is null and is left out.
		assertEquals("200 [{\"id\":0,\"name\":\"b0\",\"secret\":\"secret\"}]", get("api/items?name=b&count=1"));
		String modified = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ApiServer.MODIFIED);
		// item carries Exclude(Secret), so secret is missing here; internal is missing from every
		// answer.
		assertEquals("200 {\"id\":7,\"name\":\"item7\",\"modified\":\"" + modified + "\"}", get("api/items/7"));

		HttpPost post = new HttpPost(jetty.url("api/save"));
		post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("item", "{\"id\":1,\"name\":\"new\"}"))));
		// The form value is parsed into an Item; save sets id 99, and secret comes from the field
		// initializer.
		assertEquals("200 {\"id\":99,\"name\":\"new\",\"secret\":\"secret\"}", call(post));
		assertEquals("200 7 renamed", call(new HttpPut(jetty.url("api/rename/7?name=renamed"))));
		assertEquals("200 7 x", get("api/pair/7/x.txt"));
		// The dot in .txt must match literally, so an A in its place matches no method and gives a
		// 500.
		assertEquals("500 ", get("api/pair/7/xAtxt"));
		assertEquals("200 raw bytes", get("api/stream"));
		assertEquals("200 file body", get("api/file"));
	}

	@Test
	public void failuresGiveTheirStatus() throws Exception
	{
		// The required count is missing, so the call fails with 500; an unknown path also gives
		// 500, not 404.
		assertEquals("500 ", get("api/items?name=a"));
		assertEquals("500 ", get("api/nothing"));
		// Only an HTTPException passes its code and message on to the client; a plain failure or a
		// thrown exception gives an empty 500.
		assertEquals("404 not here", get("api/fail?code=404"));
		assertEquals("500 ", get("api/fail?code=0"));
		assertEquals("500 ", get("api/fail?code=-1"));
	}

	@Test
	public void dispatcherWithoutServerClassDoesNotStart() throws Exception
	{
		Jetty bare = new Jetty(null);
		try
		{
			String answer = call(new HttpGet(bare.url("api/items?name=a&count=1")));
			// A dispatcher with no server class answers each request with a 500 that names the
			// problem.
			assertTrue(answer, answer.startsWith("500 ") && answer.contains("No server class specified"));
		} finally
		{
			bare.server.stop();
		}
	}

	@Test
	public void uploadsFileAndFormField() throws Exception
	{
		HttpPost post = new HttpPost(jetty.url("api/upload"));
		post.setEntity(MultipartEntityBuilder.create().addTextBody("title", "T").addBinaryBody("file", "data".getBytes("UTF-8"), ContentType.TEXT_PLAIN, "a.txt").build());
		assertEquals("200 T a.txt data", call(post));
	}

	@Test
	public void ifModifiedSinceGivesNotModified() throws Exception
	{
		long modified = ApiServer.MODIFIED.getTime();
		// The header carries whole seconds; the second holding MODIFIED gives a 304 with no body.
		assertEquals("304 ", get("api/items/1", "If-Modified-Since", DateUtils.formatDate(new Date(modified))));
		// One second earlier is older than the item, so the full answer comes back.
		assertTrue(get("api/items/1", "If-Modified-Since", DateUtils.formatDate(new Date(modified - 1000))).startsWith("200 {\"id\":1,"));
		// An empty list has no modified date, so the header does not apply and 200 [] comes back.
		assertEquals("200 []", get("api/items?name=a&count=0", "If-Modified-Since", DateUtils.formatDate(new Date(modified))));
	}

	@Test
	public void responseHelpers() throws Exception
	{
		// substring(4) drops the status and the space, leaving the new session ID that helpers
		// returned.
		String session = get("api/helpers").substring(4);
		assertTrue(header("Set-Cookie").startsWith("sid=" + session + ";"));
		assertEquals("http://127.0.0.1:" + jetty.port, header("X-Host"));
		assertTrue(header("Content-Type").startsWith("text/plain"));
		// The sid cookie is found among the others, so the same ID comes back and no new cookie is
		// set.
		assertEquals("200 " + session, get("api/helpers", "Cookie", "a=1; sid=" + session + "; sid2=x"));
		assertNull(header("Set-Cookie"));

		get("api/helpers?to=/elsewhere");
		// A path redirect becomes a 302 to an absolute URL on this server.
		assertEquals("302 " + jetty.url("elsewhere"), response.getStatusLine().getStatusCode() + " " + header("Location"));
		get("api/helpers?to=", "Referer", jetty.url("page"));
		assertEquals(jetty.url("page"), header("Location"));
		get("api/helpers?to=", "Referer", "http://other.example/page");
		// A referrer on another host is not followed; the redirect goes to index.html on this
		// server.
		assertEquals(jetty.url("index.html"), header("Location"));
	}
}
