/*
 * Tests CSVDataReader reading files and readers into a RecordList, including charset detection,
 * header rows, space-separated data and refusal of bad header settings. rows flattens a RecordList
 * into one bracketed string, so each case compares against a single expected text.
 */
package common.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import common.convert.csv.CSVDataReader;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** CSV and fixed-width data files, their headers, charset detection. */
public class DataFileTest {

	private static String rows(RecordList rl) {
		StringBuilder sb = new StringBuilder();
		for (Record r : rl)
			sb.append(sb.length() == 0 ? "" : ", ").append(r);
		return "[" + sb + "]";
	}

	@Test
	public void csvFileOfDetectedCharsetReadsIntoRecords() throws Exception {
		File f = File.createTempFile("data", ".csv");
		f.deleteOnExit();
		// The bytes are UTF-8 with umlauts and curly quotes. Line two is empty. Line three has
		// spaces around a quoted field with doubled quotes, and an empty last field.
		Files.write(f.toPath(), "name,city,note\n\n \"Jürgen \"\"Jü\"\"\" , Köln “Dom”,\n".getBytes(StandardCharsets.UTF_8));
		CSVDataReader reader = new CSVDataReader(CSVDataReader.STANDARD.getHeaders());
		RecordList rl = reader.readFile(f);
		// Three records: the header, the empty line and the data line.
		assertEquals(3, rl.size());
		// checkForHeader takes the first record out as the header, so rows now shows only two
		// records.
		assertEquals("[name, city, note]", rl.checkForHeader().toString());
		// The empty line reads as an empty record and the missing last value as null. The padding
		// around the quoted value is dropped.
		assertEquals("[[], [Jürgen \"Jü\", Köln “Dom”, null]]", rows(rl));
		// After cleanup the empty record and the trailing null are gone, leaving the one data row.
		rl.cleanup("acme");
		assertEquals("[[Jürgen \"Jü\", Köln “Dom”]]", rows(rl));
	}

	@Test
	public void fixedWidthWithMergedSeparators() throws Exception {
		// DELIMITER is empty and a single space is the separator. With MERGE-SEPARATORS set to
		// YES, each run of spaces counts as one separator, and leading and trailing spaces yield
		// no empty fields.
		Headers h = new Headers("CONVERT-TYPE: \"CSV\"\nDELIMITER: \"\"\nSEPARATORS: \" \"\nMERGE-SEPARATORS: \"YES\"");
		CSVDataReader reader = new CSVDataReader(h);
		assertEquals("[[a, bb, c], [dd, e]]", rows(reader.read(new StringReader("a   bb c\n  dd    e  \n"))));
		// The reader hands back the same headers it was given.
		assertEquals(h.toString(), reader.getHeaders().toString());
	}

	@Test
	public void quoteInsideAnUnquotedFieldFallsBackToLenientParse() {
		// The second field's inner quotes do not close it before a separator, yet it is kept whole
		// with those quotes. For a quote inside an unquoted last field, getRecord returns null.
		assertEquals("[a, b \"c\" d, e]", CSVDataReader.STANDARD.getRecord("a,\"b \"c\" d\",e").toString());
		assertNull(CSVDataReader.STANDARD.getRecord("a,b\"c"));
	}

	@Test
	public void badHeadersAreRefused() {
		// The first set has an apostrophe as delimiter and no MERGE-SEPARATORS line. The second
		// uses the same character as delimiter and separator. The third has a two-character
		// delimiter.
		for (String bad : new String[] { "DELIMITER: \"'\"\nSEPARATORS: \",\"", "DELIMITER: \",\"\nSEPARATORS: \",\"\nMERGE-SEPARATORS: \"NO\"",
				"DELIMITER: \"ab\"\nSEPARATORS: \",\"\nMERGE-SEPARATORS: \"NO\"" }) {
			try {
				new CSVDataReader(new Headers(bad));
				fail(bad);
			} catch (ConvertException expected) {
			}
		}
	}

	@Test(expected = ConvertException.class)
	public void fileOfUndetectableCharsetIsRefused() throws Exception {
		File f = File.createTempFile("data", ".csv");
		f.deleteOnExit();
		// For these bytes readFile finds no usable charset and throws ConvertException.
		Files.write(f.toPath(), new byte[] { 'a', (byte) 0x81, 'b', (byte) 0x8d, '\n' });
		CSVDataReader.STANDARD.readFile(f);
	}
}
