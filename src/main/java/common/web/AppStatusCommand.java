/*
 * Admin command "appStatus" that runs the self-tester over the requested test categories and
 * prints its result as plain text. It reads the optional "categories" and "json" parameters.
 */
package common.web;

import common.selftest.SelfTester;

import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import tiny.EFuncs;
import tiny.Empty;
import tiny.Strings;

public class AppStatusCommand extends AdminCommand {
    private final HttpServletResponse res;
    private final SelfTester selfTester;

    public AppStatusCommand(SelfTester selfTester, HttpServletResponse res) {
        super("appStatus", "Application Status", "categories", "json");
        this.selfTester = selfTester;
        this.res = res;
    }

    @Override
    public void v(AdminCommandHandler cmdHandler)  {
        res.setContentType("text/plain");

        Set<SelfTester.SelfTestCategory> categories = Empty.hashSet();
        String categoryNames = cmdHandler.arg("categories");
        // Both an absent parameter and a blank one fall back to HEALTH and INFO. A list such as
        // "HEALTH,INFO" is split on commas and mapped to enum constants.
        if (!Strings.hasContent(categoryNames)) {
            // No categories requested, assume you want just HEALTH and INFO
            categories.add(SelfTester.SelfTestCategory.HEALTH);
            categories.add(SelfTester.SelfTestCategory.INFO);
        } else {
            // Otherwise, just get the user-requested categories
            categories.addAll(EFuncs.enumsFromStrings(SelfTester.SelfTestCategory.class, Strings.split(categoryNames, ",", true)));
        }

        String jsonArg = cmdHandler.arg("json");
        // If exist and no value, then true, otherwise respect value
        boolean json = "".equals(jsonArg) ? true : Strings.parseBooleanOrDefault(jsonArg, false);

        cmdHandler.println(selfTester.testApp(categories, json));
    }
}
