/*
 * Round-trips a string holding every char value from 0 to 65535 through the writer and the reader.
 * It checks that the result equals the input with each XML-invalid char replaced by its
 * parenthesised decimal code, which is how XWriter escapes them.
 */
package common.xml;

import common.xml.tag.XAttr;
import common.xml.tag.XType;

import tiny.string.HtmlString;

import org.junit.Test;

public class XmlEncodingTest {
	@XType("wrapper")
	static class Wrapper {
		@XAttr
		public String f;
	}
	
	/**
	 * The wrapper type has a single attribute, so the whole test string travels inside one
	 * attribute value.
	 */
	XInstance<Wrapper> x = XMarkup.forClass(Wrapper.class).instance();
	@Test
	public void testWrite() throws Exception {
		StringBuilder s1 = new StringBuilder();
		StringBuilder s2 = new StringBuilder();
		for (int i = 0; i < 65536; i++) {
			s1.append((char) i);
			
			// Invalid characters is written, but as an integer.
			if (XWriter.isInvalidForXml((char) i)) {
				s2.append("(" + i + ")");
			} else {
				s2.append((char) i);
			}
		}
		Wrapper w = new Wrapper();
		w.f = s1.toString();
		String xs = x.writer().toString(w);
		Wrapper w2 = x.reader().read(xs);
		
		// Read from w2 should be same as s2
		if (!w2.f.equals(s2.toString())) {
			System.err.println(HtmlString.escape(w2.f));
			System.err.println(HtmlString.escape(s2.toString()));
			throw new Error("Read failed, see output");
		}
	}
}
