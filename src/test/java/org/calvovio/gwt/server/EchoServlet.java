package org.calvovio.gwt.server;

import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers the path info, decoded as the dispatcher reads a path placeholder, as a JSON string. */
public class EchoServlet extends HttpServlet {
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.getWriter().write(new Gson().toJson(req.getPathInfo()));
	}
}
