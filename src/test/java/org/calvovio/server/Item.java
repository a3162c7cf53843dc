/*
 * Item that the dispatcher test exchanges as JSON through its public fields. internal is
 * ParseExclude and never appears in the test's output. secret carries the runtime Secret
 * annotation that an Exclude can filter, and getModified gives the date used for
 * If-Modified-Since.
 */
package org.calvovio.server;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import org.calvovio.client.server.Modified;
import org.calvovio.client.server.ParseExclude;

public class Item
{
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Secret
	{
	}

	public long id;
	public String name;
	public Date modified;
	@ParseExclude
	public String internal = "internal";
	@Secret
	public String secret = "secret";

	public Item()
	{
	}

	public Item(long id, String name, Date modified)
	{
		this.id = id;
		this.name = name;
		this.modified = modified;
	}

	@Modified
	public Date getModified()
	{
		return modified;
	}
}
