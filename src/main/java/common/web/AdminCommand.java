/*
 * Describes one named admin command, built from an identifier, an optional description and the
 * names of the request parameters it takes, and run later through an AdminCommandHandler.
 * Subclasses supply the action in v, reading their parameters and writing output through the
 * handler they are given.
 */
package common.web;

import common.Called;

import tiny.Strings;

/**
 * representation of an admin command that can be executed
 *
 */
public abstract class AdminCommand {

    private final String cmd;
    private final String comment;
    private final String[] args;

    /**
     * Rejects any cmd that CommonWeb.isValidHtmlIdentifier refuses, so a command that exists
     * always has an identifier that passed that check.
     */
    protected AdminCommand(String cmd, String comment, String...args) {
        if (!CommonWeb.isValidHtmlIdentifier(cmd)) {
            throw new IllegalArgumentException(cmd + ": invalid as HTML identifier");
        }
        this.cmd = cmd;
        this.comment = Strings.trimmed(comment);
        this.args = args;
    }

    /**
     * do the command
     */
    public abstract void v(AdminCommandHandler cmdHandler) throws Exception;


    public String getCmd() {
        return cmd;
    }

    public String getComment() {
        return comment;
    }

    @Called
    public boolean isCommented() {
        return Strings.hasContent(comment);
    }

    @Called
    public String[] getArgs() {
        return args;
    }

    @Called
    public boolean isParameterized() {
        // Both a null array and an empty one (a command built with no extra arguments) count as
        // not parameterized.
        if (args != null && args.length > 0) return true;
        return false;
    }
}
