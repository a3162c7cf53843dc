package org.calvovio.client.ui;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Widget;

/**
 * An HTML range input exposed as a widget. Its min, max, step and value are read and written as
 * DOM properties, so the browser applies its own defaults and clamping.
 */
public class Slider extends Widget {
	
	public Slider() {
		Element e = DOM.createElement("input");
		e.setAttribute("type", "range");
		setElement(e);
	}
	
	public void setMin(double min) {
		getElement().setPropertyDouble("min", min);
	}
	
	public void setMax(double max) {
		getElement().setPropertyDouble("max", max);
	}
	
	public void setStep(double step) {
		getElement().setPropertyDouble("step", step);
	}
	
	public double getMin() {
		return getElement().getPropertyDouble("min");
	}
	
	public double getMax() {
		return getElement().getPropertyDouble("max");
	}
	
	public double getValue() {
		return getElement().getPropertyDouble("value");
	}
	
	public void setValue(double value) {
		getElement().setPropertyDouble("value", value);
	}
	
	/**
	 * Change fires when the user commits a value, not continuously while dragging.
	 */
	public void addChangeHandler(ChangeHandler handler) {
		addDomHandler(handler, ChangeEvent.getType());
	}

}
