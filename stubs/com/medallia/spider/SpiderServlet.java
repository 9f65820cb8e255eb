/*
 * Stand-in for com.medallia.spider.SpiderServlet of Medallia's Spider web framework, which no package
 * registry serves. Only the members common.web.ProtectedSpiderServlet uses, with plain HttpServlet
 * behaviour: every request goes to handleInternal, which dispatches to doGet, doPost, ...
 */
package com.medallia.spider;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class SpiderServlet extends HttpServlet {
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		handleInternal(req, res);
	}

	protected void handleInternal(HttpServletRequest req, HttpServletResponse res) throws IOException {
		try {
			super.service(req, res);
		} catch (ServletException e) {
			throw new IOException(e);
		}
	}

	/** The servlet class whose resources (templates) this one uses. */
	protected abstract Class<? extends SpiderServlet> getServletParent();

	protected Writer getUtf8Writer(HttpServletResponse res) throws IOException {
		res.setCharacterEncoding("UTF-8");
		return res.getWriter();
	}
}
