/*
 * Appends an image element and then a span to the button's element at construction. getText and
 * setText go to the span only, so setting text never removes the image. hideImage hides the image
 * alone.
 */
package org.calvovio.client.ui;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.UIObject;

/**
 * A toolbar button showing an image beside its text.
 */
public class ToolbarItem extends Button {

	private final Element image = Document.get().createImageElement();
	private final Element text = Document.get().createSpanElement();

	public ToolbarItem() {
		getElement().appendChild(image);
		getElement().appendChild(text);
	}

	@Override
	public String getText() {
		return text.getInnerText();
	}

	@Override
	public void setText(String text) {
		this.text.setInnerText(text);
	}

	public void hideImage() {
		UIObject.setVisible(image, false);
	}
}
