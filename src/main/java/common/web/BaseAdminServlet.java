package common.web;

import common.Common;
import common.express.InternalIPs;
import common.express.Version;
import common.test.StackTrace;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tiny.Format;

/**
 * base class for admin servlets.  Printing header, stack traces, handling requests
 *
 */
public abstract class BaseAdminServlet extends HttpServlet {


    /**
     * Captured when the class is initialized; shown in the header as the boot time.
     */
    public static final DateTime SERVLET_BOOTED = new DateTime();

    @Override protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // POST is handled exactly like GET.
        doGet(req, res);
    }

    @Override protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        // make these guys high priority!
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // These are set before any writer is obtained, because the servlet API applies the charset
        // only if it is set before getWriter.
        res.setContentType("text/html");
        res.setCharacterEncoding("utf-8");

        try {
            // Whitelisted commands skip the internal-IP check. Every other request must pass
            // assertInternalAccess, which throws NoAccessException otherwise.
            if (!publicRequest(req))
                InternalIPs.assertInternalAccess(req);
            printStuff(req, res);
        }
        catch (InternalIPs.NoAccessException e) {
            Common.log.info("Access denied to admin servlet: " + e.getMessage());
            res.getWriter().println("You can't.");
            res.getWriter().println("<!--" + Version.FULL + "-->");
        } catch (Exception e) {
            // Exceptions and Errors are written into the response as HTML stack traces instead of
            // reaching the container.
            StackTrace.printHtml(e, res.getWriter());
        } catch (Error e) {
            StackTrace.printHtml(e, res.getWriter());
        }
    }

    /**
     * Check if commands in request allow for public access
     * @param req the ServletRequest
     * @return <code>true</code> if the requested command can be executed publicly
     */
    private boolean publicRequest(HttpServletRequest req) {
        // Whitelist commands that can be run publicly
        final String cmd = req.getParameter("cmd");
        // String.matches needs a whole-string match, so only exactly "oktotest" or "dbping" are
        // public. A missing cmd is not public.
        if (cmd != null && cmd.matches("oktotest|dbping")) return true;

        return false;
    }

    /**
     * run the requested command, or print the command list if none was run
     */
    private void printStuff(HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdminCommandHandler cmdHandler = AdminCommandHandler.makeCommandHandler(getCommands(req, res), req, res);
        // Header, command list and footer are printed only when no command ran. A command that ran
        // writes its own output.
        if (!cmdHandler.isDone()) {
            PrintWriter writer = res.getWriter();
            printHeader(writer);
            cmdHandler.printCommands();
            printFooterInfo(writer);
        }
    }

    /**
     * the jvm name is shown in the html header
     * @return the name
     */
    protected abstract String getJvmName();

    /**
     * prints header
     */
    protected void printHeader(PrintWriter writer) {
        // A Duration with a null end runs up to now, so this shows the whole seconds elapsed since
        // boot.
        writer.printf("<p>%s, %s, booted: %s (%s ago)</p>", getJvmName(), Version.FULL, SERVLET_BOOTED, Format.formatPretty(new Duration(SERVLET_BOOTED, null).getStandardSeconds(), TimeUnit.SECONDS));
        printHeaderInfo(writer);
    }

    /**
     * this is an intended override point for a more complete html header, in subclasses
     * @param writer html output stream
     */
    protected void printHeaderInfo(PrintWriter writer) { }

    /**
     * this is an intended override point for a more complete html footer
     * @param writer html output stream
     */
    protected void printFooterInfo(PrintWriter writer) { }

    /**
     * Creates the {@link AdminCommand}s
     * @param req the HttpServletRequest
     * @param res the HttpServletResponse
     * @return the list of commands the admin can execute
     */
    protected abstract List<? extends AdminCommand> getCommands(HttpServletRequest req, HttpServletResponse res);
}
