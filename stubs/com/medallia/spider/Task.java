/*
 * Stand-in for com.medallia.spider.Task of Medallia's Spider web framework, which no package registry
 * serves. Only the nested BinaryDataPostAction, which common.web.HtmlPostAction extends.
 */
package com.medallia.spider;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public abstract class Task {
	/** A task's answer sent as raw bytes of a content type. */
	public abstract static class BinaryDataPostAction {
		protected abstract String getContentType();

		protected abstract void writeTo(OutputStream out) throws IOException;

		/** What the framework does with the action: sends it as the response. */
		public void respond(HttpServletResponse res) throws IOException {
			res.setContentType(getContentType());
			writeTo(res.getOutputStream());
		}
	}
}
