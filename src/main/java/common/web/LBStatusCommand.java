/*
 * Admin command "status" that writes the overall self-test status as plain text, in its load
 * balancer string form, counting only the HEALTH category.
 */
package common.web;

import common.selftest.SelfTest;
import common.selftest.SelfTester;

import java.util.EnumSet;

import javax.servlet.http.HttpServletResponse;

public class LBStatusCommand extends AdminCommand {

    private final HttpServletResponse res;
    private final SelfTester selfTester;

    public LBStatusCommand(SelfTester selfTester, HttpServletResponse res) {
        super("status", "Application Status for LB");
        this.selfTester = selfTester;
        this.res = res;
    }

    @Override
    public void v(AdminCommandHandler h) throws Exception {
        // The content type is set before anything is printed to the handler.
        res.setContentType("text/plain");
        SelfTest.AppStatus status = selfTester.getOverallStatus(EnumSet.of(SelfTester.SelfTestCategory.HEALTH));
        h.println(status.getLoadBalancerStatusString());
    }
}
