package org.calvovio.client.ui.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;

public class FormInput extends Composite implements HasText {

	private static FormElementUiBinder uiBinder = GWT.create(FormElementUiBinder.class);

	interface FormElementUiBinder extends UiBinder<Widget, FormInput> {
	}

	@UiField
	Label label;

	@UiField
	TextBox input;

	/**
	 * The input's spellcheck is turned off after binding, since the field exists only once the
	 * UiBinder template is created.
	 */
	public FormInput() {
		initWidget(uiBinder.createAndBindUi(this));
		input.getElement().setAttribute("spellcheck", "false");
	}

	/**
	 * Text refers to the label caption, not to what was typed into the input.
	 */
	@Override
	public String getText() {
		return label.getText();
	}

	@Override
	public void setText(String text) {
		label.setText(text);
	}

	@UiChild(tagname = "widget")
	void addWidget(Widget widget, String name) {
	}

}
