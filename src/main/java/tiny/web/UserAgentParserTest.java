/*
 * Checks UserAgentParser against a fixed table of user-agent strings, each paired with the browser
 * and operating system it is expected to resolve to. A static initializer builds the table once as
 * a flat array of triples. The single test method walks that array three slots at a time, parses
 * each string and compares both results. Stopping at the first failed assertion means later
 * triples in the table go unchecked until earlier ones pass.
 */
package tiny.web;

import junit.framework.TestCase;
import tiny.web.UserAgentParser.Browser;
import tiny.web.UserAgentParser.OperatingSystem;

/**
 * Used to validate the result from UserAgentParser.
 * 
 */
public class UserAgentParserTest extends TestCase {

  /**
   * Flat table read as consecutive triples (user agent, Browser, OperatingSystem); its length must
   * stay a multiple of three.
   */
  private static final Object[] TESTS;

  /**
   * Triples of user agent, expected browser and expected operating system.
   */
  static {
    // Reused holder for each case's agent string, so every case takes the same three-line form.
    String userAgent;
    // The size must equal three times the number of cases: 43 cases × 3 = 129. Adding a case
    // without raising it throws ArrayIndexOutOfBoundsException while the class loads. Raising it
    // too far leaves null slots that the test would parse and then compare against a null expected
    // Browser.
    Object[] tests = new Object[129];
    // Next free slot; the post-increments advance it by three per case, ending at 129.
    int i = 0;

    // An MSIE version outside the named ones (1.5 here) is expected to fall back to IE_OTHER.
    userAgent = "Mozilla/1.22 (compatible; MSIE 1.5; Windows NT)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE_OTHER;
    tests[i++] = OperatingSystem.WINDOWS_NT;

    // An X11 agent on SunOS is expected to give OperatingSystem.OTHER, so X11 on its own does not
    // imply Linux.
    userAgent = "Mozilla/4.0 (compatible; MSIE 5.0; SunOS 5.9 sun4u; X11)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE50;
    tests[i++] = OperatingSystem.OTHER;

    userAgent = "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE55;
    tests[i++] = OperatingSystem.WINDOWS_2000;

    userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; MSN 2.5; Windows 98)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE6;
    tests[i++] = OperatingSystem.WINDOWS_98;

    userAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE6;
    tests[i++] = OperatingSystem.WINDOWS_XP;

    userAgent =
        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE6;
    tests[i++] = OperatingSystem.WINDOWS_XP;

    // A version suffix such as the "b" in "7.0b" still maps to IE7.
    userAgent = "Mozilla/4.0 (compatible; MSIE 7.0b; Windows NT 5.1)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE7;
    tests[i++] = OperatingSystem.WINDOWS_XP;

    userAgent = "Mozilla/4.0 (compatible; MSIE 7.0b; Windows NT 6.0)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE7;
    tests[i++] = OperatingSystem.WINDOWS_VISTA;

    // The "MSPIE" token is expected to give IE_POCKET rather than any MSIE version.
    userAgent = "Mozilla/1.1 (compatible; MSPIE 2.0; Windows CE)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE_POCKET;
    tests[i++] = OperatingSystem.WINDOWS_CE;

    // Media Center PC is expected to take precedence over the "Windows NT 5.1" token that would
    // otherwise give WINDOWS_XP.
    userAgent =
        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; "
            + ".NET CLR 1.0.3705; .NET CLR 1.1.4322; Media Center PC 4.0; "
        + ".NET CLR 2.0.50727";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE6;
    tests[i++] = OperatingSystem.WINDOWS_MEDIACENTER;

    userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.0)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE8;
    tests[i++] = OperatingSystem.WINDOWS_VISTA;

    userAgent = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0)";
    tests[i++] = userAgent;
    tests[i++] = Browser.IE8;
    tests[i++] = OperatingSystem.WINDOWS_7;

    // A Gecko agent with no Firefox token is expected to resolve to MOZILLA_OTHER.
    userAgent =
        "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.7.8) Gecko/20050511";
    tests[i++] = userAgent;
    tests[i++] = Browser.MOZILLA_OTHER;
    tests[i++] = OperatingSystem.LINUX;

    // A Mozilla/4.x agent without "compatible; MSIE" is expected to be read as NETSCAPE4.
    userAgent = "Mozilla/4.61 (Macintosh; I; PPC)";
    tests[i++] = userAgent;
    tests[i++] = Browser.NETSCAPE4;
    tests[i++] = OperatingSystem.MAC_OTHER;

    userAgent = "Mozilla/4.8 [en] (Windows NT 5.0; U)";
    tests[i++] = userAgent;
    tests[i++] = Browser.NETSCAPE4;
    tests[i++] = OperatingSystem.WINDOWS_2000;

    // "Firefox" with no version number is expected to give FIREFOX1.
    userAgent =
        "Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.7.6) Gecko/20050512 Firefox";
    tests[i++] = userAgent;
    tests[i++] = Browser.FIREFOX1;
    tests[i++] = OperatingSystem.LINUX;

    userAgent =
        "Mozilla/5.0 (Windows; U; Windows NT 5.1; nl; rv:1.8) Gecko/20051107 Firefox/1.5";
    tests[i++] = userAgent;
    tests[i++] = Browser.FIREFOX15;
    tests[i++] = OperatingSystem.WINDOWS_XP;

    userAgent =
        "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8) Gecko/20060321 Firefox/2.0a1";
    tests[i++] = userAgent;
    tests[i++] = Browser.FIREFOX2;
    tests[i++] = OperatingSystem.WINDOWS_XP;

    // The rv field is not a number here, yet FIREFOX3 is expected, so the version has to come from
    // the "Firefox/3.0" token.
    userAgent =
        "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:x.x.x) Gecko/20041107 Firefox/3.0";
    tests[i++] = userAgent;
    tests[i++] = Browser.FIREFOX3;
    tests[i++] = OperatingSystem.WINDOWS_XP;

    // No "Firefox" token appears; the BonEcho 2.0 token is expected to give FIREFOX2.
    userAgent =
        "Mozilla/5.0 (Macintosh; U; PPC Mac OS X Mach-O; en-US; rv:1.8.1a2) Gecko/20060512 BonEcho/2.0a2";
    tests[i++] = userAgent;
    tests[i++] = Browser.FIREFOX2;
    tests[i++] = OperatingSystem.MAC_OS_X;

    userAgent =
        "Mozilla/5.0 (X11; U; Linux x86_64; pl-PL; rv:2.0) Gecko/20110307 Firefox/4.0";
    tests[i++] = userAgent;
    tests[i++] = Browser.FIREFOX4;
    tests[i++] = OperatingSystem.LINUX;

    userAgent =
        "Mozilla/5.0 (X11; U; Linux i586; de; rv:5.0) Gecko/20100101 Firefox/5.0";
    tests[i++] = userAgent;
    tests[i++] = Browser.FIREFOX5;
    tests[i++] = OperatingSystem.LINUX;

    // The OS must be found without the "Windows;" prefix that the other Firefox agents carry; NT
    // 6.1 gives WINDOWS_7.
    userAgent =
        "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:6.0a2) Gecko/20110613 Firefox/6.0a2";
    tests[i++] = userAgent;
    tests[i++] = Browser.FIREFOX6;
    tests[i++] = OperatingSystem.WINDOWS_7;

    // The string contains both "MSIE 5.0" and "Opera 6.03"; OPERA6 is expected, so the Opera token
    // must win over MSIE.
    userAgent = "Mozilla/4.0 (compatible; MSIE 5.0; Windows 2000) Opera 6.03 [en]";
    tests[i++] = userAgent;
    tests[i++] = Browser.OPERA6;
    tests[i++] = OperatingSystem.WINDOWS_2000;

    userAgent = "Opera/7.23 (Windows 98; U) [en]";
    tests[i++] = userAgent;
    tests[i++] = Browser.OPERA7;
    tests[i++] = OperatingSystem.WINDOWS_98;

    userAgent = "Opera/8.00 (Windows NT 5.1; U; en)";
    tests[i++] = userAgent;
    tests[i++] = Browser.OPERA80;
    tests[i++] = OperatingSystem.WINDOWS_XP;

    userAgent = "Opera/8.50 (Windows NT 5.1; U; en)";
    tests[i++] = userAgent;
    tests[i++] = Browser.OPERA85;
    tests[i++] = OperatingSystem.WINDOWS_XP;

    userAgent = "Opera/9.00 (Windows NT 5.2; U; en)";
    tests[i++] = userAgent;
    tests[i++] = Browser.OPERA9;
    tests[i++] = OperatingSystem.WINDOWS_2003;

    // Expected as OPERA_MINI from the "Opera Mini" token, whatever version follows "Opera/".
    userAgent = "Opera/2.0.3920 (J2ME/MIDP; Opera Mini; en; U; ssr)";
    tests[i++] = userAgent;
    tests[i++] = Browser.OPERA_MINI;
    tests[i++] = OperatingSystem.OTHER;

    userAgent =
        "Mozilla/5.0 (Macintosh; U; PPC Mac OS X; en-us) AppleWebKit/312.1 (KHTML, like Gecko) Safari/312";
    tests[i++] = userAgent;
    tests[i++] = Browser.SAFARI1;
    tests[i++] = OperatingSystem.MAC_OS_X;

    userAgent =
        "Mozilla/5.0 (Macintosh; U; PPC Mac OS X; en-us) AppleWebKit/412 (KHTML, like Gecko) Safari/412";
    tests[i++] = userAgent;
    tests[i++] = Browser.SAFARI2;
    tests[i++] = OperatingSystem.MAC_OS_X;

    userAgent =
        "Mozilla/5.0 (Macintosh; U; PPC Mac OS X; en) AppleWebKit/521.25 (KHTML, like Gecko) Safari/521.24";
    tests[i++] = userAgent;
    tests[i++] = Browser.SAFARI3;
    tests[i++] = OperatingSystem.MAC_OS_X;

    // Safari on Windows with "Version/4.0" is expected to give SAFARI4 and WINDOWS_VISTA.
    userAgent =
        "Mozilla/5.0 (Windows; U; Windows NT 6.0; ru-RU) AppleWebKit/528.16 (KHTML, like Gecko) Version/4.0 Safari/528.16";
    tests[i++] = userAgent;
    tests[i++] = Browser.SAFARI4;
    tests[i++] = OperatingSystem.WINDOWS_VISTA;

    userAgent =
        "Mozilla/5.0 (X11; U; Linux x86_64; en-us) AppleWebKit/531.2+ (KHTML, like Gecko) Version/5.0 Safari/531.2+";
    tests[i++] = userAgent;
    tests[i++] = Browser.SAFARI5;
    tests[i++] = OperatingSystem.LINUX;

    // The iPhone agent includes "Mac OS X", so the expected OS is MAC_OS_X.
    userAgent =
        "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
    tests[i++] = userAgent;
    tests[i++] = Browser.IPHONE;
    tests[i++] = OperatingSystem.MAC_OS_X;

    // The parser is expected to place this Android Mobile Safari agent under Browser.IPHONE, and
    // its OS under LINUX.
    userAgent =
        "Mozilla/5.0 (Linux; U; Android 2.1-update1; en-us; Droid Build/ESE81) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
    tests[i++] = userAgent;
    tests[i++] = Browser.IPHONE;
    tests[i++] = OperatingSystem.LINUX;

    // The agent also carries a Safari token, so CHROME is expected only if Chrome is detected
    // before Safari.
    userAgent =
        "Mozilla/5.0 (X11; U; Linux i686; en-US) AppleWebKit/534.13 (KHTML, like Gecko) Chrome/9.0.597.84 Safari/534.13";
    tests[i++] = userAgent;
    tests[i++] = Browser.CHROME;
    tests[i++] = OperatingSystem.LINUX;

    userAgent = "Mozilla/5.0 (compatible; Konqueror/3.1-rc3; i686 Linux; 20020515)";
    tests[i++] = userAgent;
    tests[i++] = Browser.KONQUEROR;
    tests[i++] = OperatingSystem.LINUX;

    userAgent = "BlackBerry7250/4.0.0 Profile/MIDP-2.0 Configuration/CLDC-1.1";
    tests[i++] = userAgent;
    tests[i++] = Browser.BLACKBERRY;
    tests[i++] = OperatingSystem.OTHER;

    // A Cygwin "CYGWIN_NT" token is expected to give OperatingSystem.OTHER, not a Windows value.
    userAgent = "Links (0.99pre14; CYGWIN_NT-5.0 1.5.16(0.128/4/2) i686; 80x25)";
    tests[i++] = userAgent;
    tests[i++] = Browser.OTHER;
    tests[i++] = OperatingSystem.OTHER;

    userAgent = "w3m/0.5.1";
    tests[i++] = userAgent;
    tests[i++] = Browser.OTHER;
    tests[i++] = OperatingSystem.OTHER;

    // Empty input and null input are both expected to give OTHER for browser and OS.
    userAgent = "";
    tests[i++] = userAgent;
    tests[i++] = Browser.OTHER;
    tests[i++] = OperatingSystem.OTHER;

    // The test casts this null slot to String and passes it straight to parse, so parse must
    // accept null without throwing.
    userAgent = null;
    tests[i++] = userAgent;
    tests[i++] = Browser.OTHER;
    tests[i++] = OperatingSystem.OTHER;

    // Assigned once, at the end, so the final field holds only a fully built table.
    TESTS = tests;
  }

  /**
   * Tests that UserAgentParser works properly.
   */
  public void testUserAgentParser() {
    // Steps by three so that i, i + 1 and i + 2 always address one complete triple; the bound
    // holds only while the length is a multiple of three.
    for (int i = 0; i < TESTS.length; i += 3) {
      UserAgentParser u = UserAgentParser.parse((String) TESTS[i]);
      // The expected value comes first, so a failure message reports the table entry as "expected"
      // and the parser's result as "actual".
      assertEquals(TESTS[i + 1], u.getBrowser());
      assertEquals(TESTS[i + 2], u.getOperatingSystem());
    }
  }
}
