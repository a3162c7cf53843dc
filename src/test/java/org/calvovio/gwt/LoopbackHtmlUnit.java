/*
 * Sets the bind address of the shell's dev-mode options to the loopback address, reaching the
 * private options field by reflection, and then runs the normal HtmlUnit setup.
 */
package org.calvovio.gwt;

import com.google.gwt.dev.DevModeBase;
import com.google.gwt.dev.util.arg.OptionBindAddress;
import com.google.gwt.junit.JUnitShell;
import com.google.gwt.junit.RunStyleHtmlUnit;

import java.lang.reflect.Field;

/** HtmlUnit, with GWT's test server bound to the loopback address instead of every address. */
public class LoopbackHtmlUnit extends RunStyleHtmlUnit {
	public LoopbackHtmlUnit(JUnitShell shell) {
		super(shell);
	}

	@Override
	public int initialize(String args) {
		try {
			Field options = DevModeBase.class.getDeclaredField("options");
			options.setAccessible(true);
			((OptionBindAddress) options.get(shell)).setBindAddress("127.0.0.1");
		} catch (ReflectiveOperationException e) {
			// A missing or inaccessible field stops the run with an unchecked exception.
			throw new IllegalStateException(e);
		}
		return super.initialize(args);
	}
}
