package wellavik.web;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import common.selftest.SelfTester;
import common.web.AdminCommand;
import common.web.AppStatusCommand;
import common.web.BaseAdminServlet;
import common.web.LBStatusCommand;
import common.web.ShowThreadsCommand;

/** The survey engine's admin console at /admin: app status, load-balancer status, thread dump. */
public class AdminServlet extends BaseAdminServlet {
	private static final String JVM_NAME = ManagementFactory.getRuntimeMXBean().getName();

	/** The default self-tests: memory usage (health) and JVM stats (info). */
	private static final SelfTester SELF_TESTER = new SelfTester(JVM_NAME) {};

	@Override
	protected String getJvmName() {
		return JVM_NAME;
	}

	@Override
	protected List<? extends AdminCommand> getCommands(HttpServletRequest req, HttpServletResponse res) {
		return Arrays.asList(new AppStatusCommand(SELF_TESTER, res), new LBStatusCommand(SELF_TESTER, res), new ShowThreadsCommand());
	}
}
