package wellavik.db.filelogger;

import java.util.Date;

/** A page shown to a ballot: ballot id, time, page number. */
public class PageLogEntry {
	private final String ballotId;
	private final Date date;
	private final int page;

	public PageLogEntry(String ballotId, Date date, int page) {
		this.ballotId = ballotId;
		this.date = date;
		this.page = page;
	}

	@Override
	public String toString() {
		return FileLog.line(ballotId, date, page);
	}
}
