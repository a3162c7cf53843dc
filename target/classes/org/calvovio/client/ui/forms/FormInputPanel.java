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

/**
 * Label plus text box built from its UiBinder template. Both constructors build the same UI.
 */
public class FormInputPanel extends Composite implements HasText {

	private static FormElementUiBinder uiBinder = GWT.create(FormElementUiBinder.class);

	interface FormElementUiBinder extends UiBinder<Widget, FormInputPanel> {
	}

	@UiField
	Label label;

	@UiField
	TextBox input;

	public FormInputPanel() {
		initWidget(uiBinder.createAndBindUi(this));
	}

	public FormInputPanel(String firstName) {

		initWidget(uiBinder.createAndBindUi(this));
	}

	/**
	 * Text refers to the label caption; the text box content is reached through the input field.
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
