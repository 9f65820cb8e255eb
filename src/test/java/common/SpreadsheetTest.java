/*
 * Round-trips Spreadsheet's readers and writer through in-memory bytes. Workbooks made with POI
 * are serialised to a byte array, and the parsed String[][] is compared through
 * Arrays.deepToString. The tests cover header export, number and date cells, CSV quoting and blank
 * rows, and refusal of input that is not XLS.
 */
package common;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/** Spreadsheet import (CSV, XLS) and XLS export. */
public class SpreadsheetTest {

	/**
	 * Serialises a POI workbook so it can be handed to Spreadsheet as an input stream.
	 */
	private static byte[] bytes(HSSFWorkbook wb) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	@Test
	public void exportedHeadersReadBackAsRows() throws Exception {
		HSSFWorkbook template = new HSSFWorkbook();
		template.createSheet();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The template workbook has one empty sheet. The writer fills it with the header row, then
		// the value row.
		Spreadsheet.writeXLSWithHeaders(new ByteArrayInputStream(bytes(template)), Arrays.asList("Name", "Email"),
				Arrays.asList("Ann", "ann@example.com"), out);
		assertEquals("[[Name, Email], [Ann, ann@example.com]]",
				Arrays.deepToString(Spreadsheet.parseXLS(new ByteArrayInputStream(out.toByteArray()))));
	}

	@Test
	public void xlsNumbersAreRoundedAndDateColumnsFormatted() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		HSSFRow head = sheet.createRow(0);
		head.createCell(0).setCellValue("Visit Date");
		head.createCell(1).setCellValue("Count");
		// Row 1 is created but holds no cells, and it does not appear in the result.
		sheet.createRow(1);
		HSSFRow row = sheet.createRow(2);
		row.createCell(0).setCellValue(40000);
		row.createCell(1).setCellValue(2.6);
		// The number under the 'Visit Date' header comes back formatted as a date string, and 2.6
		// under 'Count' is rounded to 3.
		assertEquals("[[Visit Date, Count], [07/06/09, 3]]",
				Arrays.deepToString(Spreadsheet.parseXLS(new ByteArrayInputStream(bytes(wb)))));
	}

	@Test
	public void csvIsTrimmedAndBlankRowsDropped() throws Exception {
		// Header cells are trimmed, and the line holding only a comma counts as blank and is
		// dropped. The quoted field keeps its comma, and each doubled quote becomes a single
		// quote.
		String csv = "name , note\n,\n\"Smith, J\",\"said \"\"hi\"\"\"\n";
		assertEquals("[[name, note], [Smith, J, said \"hi\"]]",
				Arrays.deepToString(Spreadsheet.parseCSV(new ByteArrayInputStream(csv.getBytes()))));
	}

	@Test(expected = UnrecognizedFormatException.class)
	public void notAnXlsIsRefused() throws Exception {
		// Comma-separated text is not an XLS and is refused rather than read as CSV.
		Spreadsheet.parseXLS(new ByteArrayInputStream("a,b\n".getBytes()));
	}
}
