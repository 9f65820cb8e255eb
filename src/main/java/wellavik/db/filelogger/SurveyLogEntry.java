package wellavik.db.filelogger;

import java.util.Date;

/** A finished survey: ballot id, start and finish time, client IP, host, user agent, open proxy flag. */
public class SurveyLogEntry {
	private final String ballotId;
	private final Date start, finish;
	private final String ip, host, agent;
	private final Boolean openProxy;

	public SurveyLogEntry(String ballotId, Date start, Date finish, String ip, String host, String agent, Boolean openProxy) {
		this.ballotId = ballotId;
		this.start = start;
		this.finish = finish;
		this.ip = ip;
		this.host = host;
		this.agent = agent;
		this.openProxy = openProxy;
	}

	@Override
	public String toString() {
		return FileLog.line(ballotId, start, finish, ip, host, agent, openProxy);
	}
}
