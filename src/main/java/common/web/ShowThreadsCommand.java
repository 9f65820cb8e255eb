/*
 * Admin command "threads" that prints a thread dump. The dump can be filtered by a search string
 * and by a comma-separated list of thread states, and contention monitoring can be toggled first.
 */
package common.web;

import java.util.EnumSet;

import tiny.Strings;

public class ShowThreadsCommand extends AdminCommand {

    public ShowThreadsCommand() {
        super("threads", "Show active threads");
    }

    @Override
    public void v(AdminCommandHandler h) {
        String blockTiming = h.arg("blockTiming");
        // Boolean.valueOf treats anything but "true", ignoring case, as false, so blockTiming=yes
        // turns monitoring off.
        if (blockTiming != null) {
            ThreadDumpRenderer.setThreadContentionMonitoring(Boolean.valueOf(blockTiming));
        }
        String search = h.arg("search");
        String state = h.arg("state");
        // Null means no state filter. For example, state=runnable,blocked becomes {RUNNABLE,
        // BLOCKED}, and an unknown name makes valueOf throw IllegalArgumentException.
        EnumSet<ThreadDumpRenderer.ThreadState> threadStates = null;
        if (state != null) {
            threadStates = EnumSet.noneOf(ThreadDumpRenderer.ThreadState.class);
            for (String s : Strings.split(state, ",")) {
                threadStates.add(ThreadDumpRenderer.ThreadState.valueOf(s.toUpperCase()));
            }
        }
        h.print(ThreadDumpRenderer.render(search, threadStates));
    }
}
