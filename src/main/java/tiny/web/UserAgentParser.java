/*
 * Classifies a User-Agent header into a Browser and an OperatingSystem value. parse builds a
 * parser whose constructor tries three regex shapes in turn (IE-style "compatible", Opera, then
 * generic Mozilla), splitting the header into a prefix, a browser part and an OS part; if none
 * fits, the whole header serves as all three. trySet lowercases and trims those parts and runs
 * ordered substring checks, so earlier tests take precedence. Both fields are set once during
 * construction and afterwards only read.
 */
package tiny.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAgentParser
{
	private Browser                       browser;
	private OperatingSystem               os;


	/**
	 * For "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)", group 1 is "Mozilla/4.0", group 3
	 * "MSIE 6.0" and group 4 "Windows NT 5.1".
	 */
	private static final Pattern IE_MATCH_PATTERN       = Pattern.compile("(Mozilla/(.+?)) \\(compatible; (.+?); (.+)\\)");
	private static final Pattern OPERA_MATCH_PATTERN    = Pattern.compile("(Opera/(.+?)) \\((.+)\\)(.*)");
	/**
	 * The lazy group stops at the first closing parenthesis, so group 3 holds the platform text
	 * and group 4 whatever follows, e.g. " Firefox/3.6" for "Mozilla/5.0 (X11; Linux)
	 * Firefox/3.6".
	 */
	private static final Pattern MOZILLA_MATCH_PATTERN  = Pattern.compile("(Mozilla/(.+?)) \\((.+?)\\)(.*)");
	
	
	
	private UserAgentParser(String userAgent)
	{
		if (userAgent != null)
		{
			// Tried first because IE-style headers would also fit the generic Mozilla pattern,
			// with an empty trailing group.
			Matcher m = IE_MATCH_PATTERN.matcher(userAgent);
			
			if (m.matches())
			{
				trySet(m.group(1), m.group(3), m.group(4));
				return;
			}
			
			m = OPERA_MATCH_PATTERN.matcher(userAgent);
			
			if (m.matches())
			{
				trySet(m.group(1), m.group(1), m.group(3));
				return;
			}
			
			m = MOZILLA_MATCH_PATTERN.matcher(userAgent);
			
			if (m.matches())
			{
				trySet(m.group(1), m.group(4), m.group(3));
				return;
			}
		}
		
		// Reached for a null or unmatched header; with null every check in trySet fails, giving
		// OTHER for both browser and OS.
		trySet(userAgent, userAgent, userAgent);
	}
	
	
	/**
	 * Every branch of both chains assigns a value, so browser and os are never null after
	 * construction; the parts are null only when the whole header is null.
	 */
	private void trySet(String pre, String bs, String oss)
	{
		{
			if (pre != null) pre = pre.toLowerCase().trim();
			if (bs != null) bs = bs.toLowerCase().trim();
			if (oss != null) oss = oss.toLowerCase().trim();
			
			// Order matters: Chrome headers also contain "applewebkit", and many headers carry
			// generic "mozilla" or "gecko" text, so more specific names are tested before generic
			// ones.
			if (has(bs, "blackberry"))
			{
				browser = Browser.BLACKBERRY;
			}
			else if (has(bs, "konqueror"))
			{
				browser = Browser.KONQUEROR;
			}
			else if (has(bs, "chrome"))
			{
				browser = Browser.CHROME;
			}
			else if (has(bs, "applewebkit"))
			{
				if (has(bs, "mobile"))
				{
					browser = Browser.IPHONE;
				}
				else if (has(bs, "version/4"))
				{
					browser = Browser.SAFARI4;
				}
				else if (has(bs, "version/5"))
				{
					browser = Browser.SAFARI5;
				}
				else if (has(bs, "/4"))
				{
					browser = Browser.SAFARI2;
				}
				else if (has(bs, "/5"))
				{
					browser = Browser.SAFARI3;
				}
				else
				{
					browser = Browser.SAFARI1;
				}
			}
			else if (has(bs, "opera"))
			{
				if (has(oss, "mini"))
				{
					browser = Browser.OPERA_MINI;
				}
				else if (has(bs, "8.5"))
				{
					browser = Browser.OPERA85;
				}
				else if (has(bs, "8.0"))
				{
					browser = Browser.OPERA80;
				}
				else if (has(bs, "9"))
				{
					browser = Browser.OPERA9;
				}
				else if (has(bs, "7"))
				{
					browser = Browser.OPERA7;
				}
				else if (has(bs, "6"))
				{
					browser = Browser.OPERA6;
				}
				else
				{
					browser = Browser.OPERA_OTHER;
				}
			}
			else if (has(bs, "ie"))
			{
				if (has(bs, "pie"))
				{
					browser = Browser.IE_POCKET;
				}
				else if (has(bs, "5.0"))
				{
					browser = Browser.IE50;
				}
				else if (has(bs, "5.5"))
				{
					browser = Browser.IE55;
				}
				else if (has(bs, "6."))
				{
					browser = Browser.IE6;
				}
				else if (has(bs, "7."))
				{
					browser = Browser.IE7;
				}
				else if (has(bs, "8."))
				{
					browser = Browser.IE8;
				}
				else
				{
					browser = Browser.IE_OTHER;
				}
			}
			else if (has(bs, "firefox") || has(bs, "bonecho"))
			{
				// A part ending in "firefox" carries no version and maps to FIREFOX1; tracing
				// "firefox/3.6" instead skips "1.5" and "2." and stops at "3.", giving FIREFOX3.
				if (bs.endsWith("firefox"))
				{
					browser = Browser.FIREFOX1;
				}
				else if (has(bs, "1.5"))
				{
					browser = Browser.FIREFOX15;
				}
				else if (has(bs, "2."))
				{
					browser = Browser.FIREFOX2;
				}
				else if (has(bs, "3."))
				{
					browser = Browser.FIREFOX3;
				}
				else if (has(bs, "4."))
				{
					browser = Browser.FIREFOX4;
				}
				else if (has(bs, "5."))
				{
					browser = Browser.FIREFOX5;
				}
				else if (has(bs, "6."))
				{
					browser = Browser.FIREFOX6;
				}
				else
				{
					browser = Browser.FIREFOX_OTHER;
				}
			}
			else if (has(bs, "gecko"))
			{
				browser = Browser.MOZILLA_OTHER;
			}
			else if (has(pre, "mozilla") && bs.length() == 0)
			{
				browser = Browser.NETSCAPE4;
			}
			else
			{
				browser = Browser.OTHER;
			}


			// "nt" is checked only after "98", "2000", "media center" and "ce", and the NT version
			// is then read from the text after a space; "windows nt 5.1" gives WINDOWS_XP.
			if (has(oss, "windows"))
			{
				if (has(oss, "98"))
				{
					os = OperatingSystem.WINDOWS_98;
				}
				else if (has(oss, "2000"))
				{
					os = OperatingSystem.WINDOWS_2000;
				}
				else if (has(oss, "media center"))
				{
					os = OperatingSystem.WINDOWS_MEDIACENTER;
				}
				else if (has(oss, "ce"))
				{
					os = OperatingSystem.WINDOWS_CE;
				}
				else if (has(oss, "nt"))
				{
					if (has(oss, " 3."))
					{
						os = OperatingSystem.WINDOWS_NT;
					}
					else if (has(oss, " 4."))
					{
						os = OperatingSystem.WINDOWS_NT;
					}
					else if (has(oss, " 5.0"))
					{
						os = OperatingSystem.WINDOWS_2000;
					}
					else if (has(oss, " 5.1"))
					{
						os = OperatingSystem.WINDOWS_XP;
					}
					else if (has(oss, " 5.2"))
					{
						os = OperatingSystem.WINDOWS_2003;
					}
					else if (has(oss, " 6.0"))
					{
						os = OperatingSystem.WINDOWS_VISTA;
					}
					else if (has(oss, " 6.1"))
					{
						os = OperatingSystem.WINDOWS_7;
					}
					else
					{
						os = OperatingSystem.WINDOWS_NT;
					}
				}
				else if (has(oss, " 3.1"))
				{
					os = OperatingSystem.WINDOWS_31;
				}
				else
				{
					os = OperatingSystem.WINDOWS_OTHER;
				}
			}
			else if (has(oss, "linux"))
			{
				os = OperatingSystem.LINUX;
			}
			else if (has(oss, "os x"))
			{
				os = OperatingSystem.MAC_OS_X;
			}
			else if (has(oss, "macintosh"))
			{
				os = OperatingSystem.MAC_OTHER;
			}
			else
			{
				os = OperatingSystem.OTHER;
			}
		}
	}
	
	
	/**
	 * Null-tolerant substring test: a null s never matches, which lets trySet run on a null
	 * header.
	 */
	private static boolean has(String s, String find)
	{
		if (s != null && s.indexOf(find) >= 0)
		{
			return true;
		}
		
		return false;
	}
	
	
	public static UserAgentParser parse(String userAgent)
	{
		return new UserAgentParser(userAgent);
	}


	public Browser getBrowser()
	{
		return browser;
	}


	public OperatingSystem getOperatingSystem()
	{
		return os;
	}
	
	
	public boolean isBrowserMobile()
	{
		// Only these four values count as mobile; every other browser, including OTHER, falls
		// through to false.
		switch(browser)
		{
			case IE_POCKET:
			case OPERA_MINI:
			case BLACKBERRY:
			case IPHONE:
				return true;
		}
		
		return false;
	}



	/**
	 * Each constant carries a human-readable label that toString returns in place of the constant
	 * name.
	 */
	public enum Browser
	{
		OTHER("Other"),
		IE_OTHER("Internet Explorer"),
		IE_POCKET("Pocket Internet Explorer"),
		IE50("Internet Explorer v5.0"),
		IE55("Internet Explorer v5.5"),
		IE6("Internet Explorer v6"),
		IE7("Internet Explorer v7"),
		MOZILLA_OTHER("Mozilla"),
		NETSCAPE_OTHER("Netscape"),
		NETSCAPE4("Netscape v4"),
		FIREFOX_OTHER("Firefox"),
		FIREFOX1("Firefox v1"),
		FIREFOX15("Firefox v1.5"),
		FIREFOX2("Firefox v2"),
		OPERA_OTHER("Opera"),
		OPERA_MINI("Opera Mini"),
		OPERA6("Opera v6"),
		OPERA7("Opera v7"),
		OPERA80("Opera v8.0"),
		OPERA85("Opera v8.5"),
		OPERA9("Opera v9"),
		BLACKBERRY("Blackberry"),
		SAFARI1("Safari v1"),
		SAFARI2("Safari v2"),
		KONQUEROR("KDE Konqueror"),
		SAFARI3("Safari v3"),
		FIREFOX3("Firefox v3"),
		IE8("Internet Explorer v8"),
		IPHONE("iPhone"),
		CHROME("Chrome"),
		FIREFOX4("Firefox v4"),
		FIREFOX5("Firefox v5"),
		FIREFOX6("Firefox v6"),
		SAFARI4("Safari v4"),
		SAFARI5("Safari v5"),
		;

		private final String name;


		private Browser(String name)
		{
			this.name = name;
		}


		@Override
		public String toString()
		{
			return name;
		}
	}



	/**
	 * Labels follow the same scheme as Browser and are returned by toString.
	 */
	public enum OperatingSystem
	{
		OTHER("Other"),
		WINDOWS_OTHER("MS Windows"),
		WINDOWS_CE("MS Windows CE"),
		WINDOWS_31("MS Windows v3.1"),
		WINDOWS_95("MS Windows 95"),
		WINDOWS_98("MS Windows 98"),
		WINDOWS_NT("MS Windows NT"),
		WINDOWS_2000("MS Windows 2000"),
		WINDOWS_XP("MS Windows XP"),
		WINDOWS_2003("MS Windows 2003"),
		WINDOWS_VISTA("MS Windows Vista"),
		LINUX("Linux"),
		SOLARIS("Solaris"),
		MAC_OTHER("MacOS Classic"),
		MAC_OS_X("MacOS X"),
		WINDOWS_MEDIACENTER("MS Windows Media Center"),
		WINDOWS_7("MS Windows 7"),
		;

		private final String name;


		private OperatingSystem(String name)
		{
			this.name = name;
		}


		@Override
		public String toString()
		{
			return name;
		}
	}
}
