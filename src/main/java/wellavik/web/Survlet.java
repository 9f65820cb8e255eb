package wellavik.web;

import javax.servlet.http.HttpServlet;

import wellavik.db.filelogger.FileLog;
import wellavik.db.filelogger.PageLogEntry;
import wellavik.db.filelogger.SurveyLogEntry;

/**
 * The servlet of the survey pages. So far only its logs: the request cycle that writes the
 * current request's log line (addLogInfo) is still to come.
 */
public class Survlet extends HttpServlet
{
	public static final FileLog<PageLogEntry> PAGE_LOG = new FileLog<PageLogEntry>("page.log");
	public static final FileLog<SurveyLogEntry> SURVEY_LOG = new FileLog<SurveyLogEntry>("survey.log");

	private static final ThreadLocal<StringBuilder> LOG_INFO = ThreadLocal.withInitial(StringBuilder::new);

	/** Adds the text to the log line of the current request. */
	public static void addLogInfo(String text)
	{
		LOG_INFO.get().append(' ').append(text);
	}
}
