/*
 * Servlet base that runs normal Spider handling only when InternalIPs accepts the request.
 * Otherwise it logs the URI and caller IP and writes a denial message with the version inside an
 * HTML comment.
 */
package common.web;

import common.Common;
import common.express.InternalIPs;
import common.express.Version;

import com.medallia.spider.SpiderServlet;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * A base HTTP servlet that only allows internal access.
 *
 * @see InternalIPs
 */
public abstract class ProtectedSpiderServlet extends SpiderServlet {

    @Override
    protected void handleInternal(HttpServletRequest req, HttpServletResponse res) throws IOException {

        try {
            InternalIPs.assertInternalAccess(req);
            super.handleInternal(req, res);
            // Returning here skips the denial text below. The catch covers only NoAccessException,
            // so other failures from handling propagate.
            return;
        } catch (InternalIPs.NoAccessException e) {
            Common.getLog().info("Denied access to resource " + req.getRequestURI() + " from IP " + CommonWeb.getRealRemoteIP(req));
        }

        Writer w = getUtf8Writer(res);
        IOUtils.write("Access to the requested resources has been denied\n"
                + "<!--" + Version.FULL + "-->", w);
        // Flushing pushes the message out before the method returns.
        w.flush();
    }

    @Override
    protected Class<? extends SpiderServlet> getServletParent() {
        return ProtectedSpiderServlet.class;
    }

}
