/*
 * Dispatches one admin request to the first command whose identifier equals the request's "cmd"
 * parameter, or, if none matches, lets the caller render the list of commands. makeCommandHandler
 * builds a handler around the request and response, then runs the match and logs it. Commands run
 * against that same handler, reading parameters through arg and writing output through its print
 * methods. Every parameter read through arg is recorded in usedParams, which the execution log
 * line then reports. isDone tells the caller whether a command ran.
 */
package common.web;

import common.Common;

import tiny.string.StringTemplateBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.logging.Log;

import tiny.CollUtils;
import tiny.Compare;
import tiny.Empty;
import tiny.Predicate;
import tiny.Strings;

/**
 * Class that handles admin/diagnostic cmds.
 *
 * Run a command via {@link #makeCommandHandler(List, HttpServletRequest, HttpServletResponse)}.
 *
 * Print cmds via {@link #printCommands()}.
 *
 */
public class AdminCommandHandler {

    private static final Log LOG = Common.getLog();

    private final List<AdminCommand> commands;
    private final HttpServletRequest req;
    private final HttpServletResponse res;
    private final Map<String, String> usedParams = Empty.hashMap();
    private boolean done = false;

    /**
     * run admin cmd as specified in the given request, if any.  Also send
     * results to the given response.  A single command should be used per
     * instance.
     */
    public static AdminCommandHandler makeCommandHandler(List<? extends AdminCommand> adminCommands, HttpServletRequest req, HttpServletResponse res) throws Exception {
        AdminCommandHandler cmdHandler = new AdminCommandHandler(adminCommands, req, res);
        // Matching walks the caller's list in its given order, not the sorted copy, so with
        // duplicate identifiers only the first one runs. arg("cmd") is read on each pass, which
        // also records "cmd" among the used parameters.
        for (AdminCommand c: adminCommands) {
            if (c.getCmd().equals(cmdHandler.arg("cmd"))) {
                long startNanos = System.nanoTime();
                execAndLog(cmdHandler, c, startNanos);
                // Reached only when the command returns normally; if it throws, the exception
                // propagates and isDone stays false.
                cmdHandler.setDone();
                break;
            }
        }
        return cmdHandler;
    }

    private static void execAndLog(AdminCommandHandler cmdHandler, AdminCommand c, long startNanos) throws Exception {
        boolean finishedNormally = true;
        // The finally block logs on both paths, with finishedNormally set to false when the
        // command threw. The parameters logged are those the command read through arg, with "pass"
        // masked.
        try {c.v(cmdHandler);}
        catch (Exception e) {
            finishedNormally = false;
            throw e;
        }
        finally {
            LOG.info(String.format("adminCommand=%s,usedArgs={%s},executionTime=%s,finishedNormally=%b",
                    c.getCmd(), Strings.join(",", cmdHandler.usedParams), Common.elapsedMs(startNanos), finishedNormally));
        }
    }

    private AdminCommandHandler(List<? extends AdminCommand> adminCommands, HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Sort according to the comment
        commands = CollUtils.sortedCopy(adminCommands, new Comparator<AdminCommand>() {
            @Override public int compare(AdminCommand rhs, AdminCommand lhs) {
                return Compare.compare(rhs.getComment(), lhs.getComment());
            }
        });
        this.req = req;
        this.res = res;
    }

    public boolean isDone() {
        return done;
    }

    private void setDone() {
        done = true;
    }

    public String arg(String argName) {
        String value = req.getParameter(argName);
        // Records the value even when it is null (parameter absent), and overwrites any earlier
        // entry for the same name. A "pass" value is never logged in clear text.
        usedParams.put(argName, "pass".equals(argName) ? "****" : value);
        return value;
    }

    public void println(Object o) {
        getWriter().println(o);
    }

    public void print(Object o) {
        getWriter().print(o);
    }

    public void printf(String format, Object... args) {
        getWriter().printf(format, args);
    }

    public PrintWriter getWriter() {
        // The checked IOException is rethrown unchecked, so the print helpers and commands need
        // not declare it.
        try {return res.getWriter();}
        catch (IOException e) {throw new IllegalStateException("Unable to get writer from HttpServletResponse", e);}
    }

    /**
     * output html that shows the available adminCommands
     */
    public void printCommands() {
        String template = Common.readResourceToString(AdminCommandHandler.class, "adminCommands.st");
        // Only commands with a non-blank comment are listed, in comment order. The "pass" entry
        // lets the template treat that parameter name as a password field.
        StringTemplate s = StringTemplateBuilder.t().attr("commands", CollUtils.filteredCopy(commands, new Predicate<AdminCommand>() {
            @Override public boolean accept(AdminCommand adminCommand) {
                return adminCommand.isCommented();
            }
        })).attr("passwordNames", Collections.singletonMap("pass", true)).go(template);
        println(s);
    }



}
