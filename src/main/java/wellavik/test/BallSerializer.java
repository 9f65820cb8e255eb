package wellavik.test;

import common.xml.XInstance;

import org.xml.sax.SAXException;

import wellavik.db.TupleSerializer;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.SurveySpec;

/** Ballots as their XML (Ballot.MARKUP, the spec referred to by id in the spec space) and their status. */
public class BallSerializer extends TupleSerializer<Ballot> {
	private final XInstance<Ballot> markup;

	public BallSerializer(Space<SurveySpec> specs) {
		markup = Ballot.MARKUP.instance(specs);
	}

	@Override
	public String status(Ballot ballot) {
		return ballot.getStatus().name();
	}

	@Override
	public String toXml(Ballot ballot) throws SAXException {
		return markup.writer().toString(ballot);
	}

	@Override
	public Ballot fromXml(String xml, String status) throws SAXException {
		Ballot ballot = markup.reader().read(xml);
		ballot.setStatus(Ballot.Status.valueOf(status));
		return ballot;
	}
}
