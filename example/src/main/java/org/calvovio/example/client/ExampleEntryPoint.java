/*
 * Builds a GWT page in the "app" element that lists the server's item names, loads item 1 into a
 * name box and a quantity slider, and saves edits back through the ShopServer proxy. The status
 * indicator shows loading until show has filled the widgets, and then saved. It switches to
 * not_saved on any slider change or key press in the name box. A click on it moves it through
 * saving to saved or save_error. show and save share the item field, so save always works on
 * whichever Item was shown last.
 */
package org.calvovio.example.client;

import java.util.List;

import org.calvovio.client.controllers.ControllerState;
import org.calvovio.client.server.AsyncCallback;
import org.calvovio.client.ui.Slider;
import org.calvovio.client.ui.StatusIndicator;
import org.calvovio.client.ui.forms.FormInput;
import org.calvovio.client.ui.forms.FormInputPanel;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Loads an item from the example server, lets the user change its name and quantity, and saves it.
 */
public class ExampleEntryPoint implements EntryPoint
{
	private final ShopServer server = GWT.create(ShopServer.class);
	private final FormInputPanel items = new FormInputPanel();
	private final FormInput name = new FormInput();
	private final Slider quantity = new Slider();
	private final StatusIndicator status = new StatusIndicator();
	/**
	 * Only show sets this; it stays null until item 1 has loaded, and save reads it.
	 */
	private Item item;

	/**
	 * The text box of a FormInput or FormInputPanel, which the widgets keep to themselves.
	 */
	private static InputElement input(Widget widget)
	{
		return InputElement.as(widget.getElement().getElementsByTagName("input").getItem(0));
	}

	@Override
	public void onModuleLoad()
	{
		quantity.setMax(100);
		quantity.addChangeHandler(event -> status.stateChanged(ControllerState.not_saved));
		name.addDomHandler(event -> status.stateChanged(ControllerState.not_saved), KeyUpEvent.getType());
		status.addClickHandler(event -> save());
		for (Widget widget : new Widget[] { items, name, quantity, status })
			RootPanel.get("app").add(widget);

		status.stateChanged(ControllerState.loading);
		server.list(new AsyncCallback<List<Item>>()
		{
			@Override
			public void onSuccess(List<Item> result)
			{
				items.setText(result.size() + " items on the server");
				String names = "";
				// A separator goes only before the second and later names, so Apples then Pears
				// gives "Apples, Pears".
				for (Item each : result)
					names += (names.isEmpty() ? "" : ", ") + each.getName();
				input(items).setValue(names);
			}

			@Override
			public void onFailure(Throwable caught)
			{
				items.setText("List failed: " + caught.getMessage());
			}
		});
		server.get("1", new AsyncCallback<Item>()
		{
			@Override
			public void onSuccess(Item result)
			{
				show(result);
			}

			@Override
			public void onFailure(Throwable caught)
			{
				name.setText("Load failed: " + caught.getMessage());
			}
		});
	}

	private void show(Item result)
	{
		item = result;
		// The label carries the id and the server's update time as HH:mm:ss, while the name itself
		// goes into the text box.
		name.setText("Item " + item.getId() + ", updated " + DateTimeFormat.getFormat("HH:mm:ss").format(item.getUpdated()));
		input(name).setValue(item.getName());
		quantity.setValue(item.getQuantity());
		status.stateChanged(ControllerState.saved);
	}

	private void save()
	{
		item.setName(input(name).getValue());
		// The slider value is cast to int, which drops any fraction.
		item.setQuantity((int) quantity.getValue());
		status.stateChanged(ControllerState.saving);
		server.save(item, new AsyncCallback<Item>()
		{
			@Override
			public void onSuccess(Item result)
			{
				show(result);
			}

			@Override
			public void onFailure(Throwable caught)
			{
				status.stateChanged(ControllerState.save_error);
			}
		});
	}
}
