/*
 * Bean that the test server sends and the GWT client parses. Its @Modified getter marks which date
 * stands for the item's last change.
 */
package org.calvovio.gwt.client;

import java.util.Date;

import org.calvovio.client.server.Modified;

public class Item {
	private String id;
	private String name;
	private Date modified;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Modified
	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}
}
