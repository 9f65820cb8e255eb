package wellavik.test;

import common.xml.XInjector;

import org.xml.sax.SAXException;

import wellavik.db.TupleSerializer;
import wellavik.pub.ctx.Space;
import wellavik.pub.spec.SurveySpec;

/** Survey specs as their XML (SurveySpec.MARKUP); a spec read is passed to the initializer. */
public class SpecSerializer extends TupleSerializer<SurveySpec> {
	private Initializer<SurveySpec> initializer;

	public void setInitializer(Initializer<SurveySpec> initializer) {
		this.initializer = initializer;
	}

	/** Initializes specs with the injector, their block includes taken from the space. */
	public static Initializer<SurveySpec> specInitializer(final Space<SurveySpec> space, final XInjector injector) {
		return new Initializer<SurveySpec>() {
			@Override
			public void initialize(SurveySpec spec) {
				spec.initialize(injector, space);
			}
		};
	}

	@Override
	public String toXml(SurveySpec spec) throws SAXException {
		return SurveySpec.MARKUP.writer().toString(spec);
	}

	@Override
	public SurveySpec fromXml(String xml, String status) throws SAXException {
		SurveySpec spec = SurveySpec.MARKUP.reader().read(xml);
		if (initializer != null) initializer.initialize(spec);
		return spec;
	}
}
