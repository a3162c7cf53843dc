/*
 * Gathers the server-call, parser and widget GWT test cases into one suite run by the GWT JUnit
 * shell.
 */
package org.calvovio.gwt;

import com.google.gwt.junit.tools.GWTTestSuite;

import junit.framework.Test;

import org.calvovio.gwt.client.ParserGwt;
import org.calvovio.gwt.client.ServerGwt;
import org.calvovio.gwt.client.WidgetsGwt;

public class GwtSuite {
	public static Test suite() {
		GWTTestSuite suite = new GWTTestSuite("GWT client");
		suite.addTestSuite(ServerGwt.class);
		suite.addTestSuite(ParserGwt.class);
		suite.addTestSuite(WidgetsGwt.class);
		return suite;
	}
}
