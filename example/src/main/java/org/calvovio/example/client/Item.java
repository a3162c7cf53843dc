/*
 * A shop item carried between client and server as JSON, with an id, name, quantity and update
 * time. The three-argument constructor stamps the current time, while the no-argument one leaves
 * every field unset.
 */
package org.calvovio.example.client;

import java.util.Date;

import org.calvovio.client.server.Modified;

public class Item
{
	private String id;
	private String name;
	private int quantity;
	private Date updated;

	public Item()
	{
	}

	public Item(String id, String name, int quantity)
	{
		this.id = id;
		this.name = name;
		this.quantity = quantity;
		this.updated = new Date();
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setQuantity(int quantity)
	{
		this.quantity = quantity;
	}

	/**
	 * Marked as the item's modification time for conditional requests.
	 */
	@Modified
	public Date getUpdated()
	{
		return updated;
	}

	public void setUpdated(Date updated)
	{
		this.updated = updated;
	}
}
