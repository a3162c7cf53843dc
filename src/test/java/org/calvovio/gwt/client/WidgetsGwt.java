/*
 * Tests three client widgets in a browser: the Slider's range settings and change events, the
 * StatusIndicator's text and enabled state for each ControllerState, and the label-then-input
 * structure of FormInput and FormInputPanel. changes counts the change events the slider handler
 * receives.
 */
package org.calvovio.gwt.client;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.DomEvent;
import com.google.gwt.junit.client.GWTTestCase;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.RootPanel;

import org.calvovio.client.controllers.ControllerState;
import org.calvovio.client.ui.Slider;
import org.calvovio.client.ui.StatusIndicator;
import org.calvovio.client.ui.forms.FormInput;
import org.calvovio.client.ui.forms.FormInputPanel;

public class WidgetsGwt extends GWTTestCase {
	private int changes;

	@Override
	public String getModuleName() {
		return "org.calvovio.gwt.GwtTests";
	}

	public void testSlider() {
		Slider slider = new Slider();
		// Added to the page first; the native change event below is fired at this attached widget.
		RootPanel.get().add(slider);
		slider.setMin(2);
		slider.setMax(20);
		slider.setStep(2);
		slider.setValue(8);
		assertEquals(2.0, slider.getMin());
		assertEquals(20.0, slider.getMax());
		assertEquals(8.0, slider.getValue());
		// The step is read back as the element's string property, 2 for setStep(2).
		assertEquals("2", slider.getElement().getPropertyString("step"));
		slider.addChangeHandler(new ChangeHandler() {
			public void onChange(ChangeEvent event) {
				changes++;
			}
		});
		// A native DOM change event fired at the slider must reach the handler added through
		// addChangeHandler.
		DomEvent.fireNativeEvent(Document.get().createChangeEvent(), slider);
		assertEquals(1, changes);
	}

	public void testStatusIndicator() {
		StatusIndicator status = new StatusIndicator();
		// A new indicator reads Saved and is disabled.
		assertState(status, "Saved", false);
		String[] texts = { "Save", "Saving", "Error Saving", "Saved" };
		ControllerState[] states = { ControllerState.not_saved, ControllerState.saving, ControllerState.save_error,
				ControllerState.saved };
		for (int i = 0; i < states.length; i++) {
			status.stateChanged(states[i]);
			// i % 2 == 0 picks the enabled states: Save for not_saved and Error Saving for
			// save_error are enabled, while Saving and Saved are not.
			assertState(status, texts[i], i % 2 == 0);
		}
		// Loading changes the text only.
		status.stateChanged(ControllerState.loading);
		assertState(status, "Loading", false);
	}

	private void assertState(StatusIndicator status, String text, boolean enabled) {
		assertEquals(text, status.getText());
		// The text must match both getText and the element's own inner text.
		assertEquals(text, status.getElement().getInnerText());
		assertEquals(enabled, status.isEnabled());
	}

	public void testForms() {
		// FormInput's input carries spellcheck false, while FormInputPanel's has no such
		// attribute, so getAttribute gives the empty string.
		assertForm(new FormInput(), "false");
		assertForm(new FormInputPanel(), "");
	}

	/**
	 * Accepts any Composite that also has text; the first child element must be the label and its
	 * next sibling the input.
	 */
	private <W extends Composite & HasText> void assertForm(W form, String spellcheck) {
		form.setText("Name");
		assertEquals("Name", form.getText());
		Element label = form.getElement().getFirstChildElement();
		Element input = label.getNextSiblingElement();
		assertEquals("Name", label.getInnerText());
		assertEquals("input", input.getTagName().toLowerCase());
		assertEquals(spellcheck, input.getAttribute("spellcheck"));
	}
}
