package common;

import com.Ostermiller.util.ExcelCSVParser;

import common.exception.NonFatalErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import tiny.Empty;
import tiny.Format;

/**
 * Parses a user-provided file that should be one of
 * <ul>
 * <li>CSV</li>
 * <li>XLS</li>
 * </ul>
 *
 * and throws {@link UnrecognizedFormatException} if none of these.
 *
 * NOTE: XLSX is not supported.
 *
 * Even within supported formats, there are complications like inconsistent dates.
 * 
 *
 */
public class Spreadsheet {
  private static final Log log = Common.getLog();

  /**
   * Any read error is reported as an unrecognized format rather than an IOException. The rows then
   * go through fix, so blank rows are dropped and cells come back trimmed and never null.
   */
  public static String[][] parseCSV(InputStream in) throws UnrecognizedFormatException {
    ExcelCSVParser csv = new ExcelCSVParser(in);
    LinkedList<String[]> rows = new LinkedList<String[]>();
    try {
      String[] line;
      while ((line = csv.getLine()) != null) {
        rows.add(line);
      }
    } catch (IOException ex) {
      log.debug("Error during CSV read", ex);
      throw new UnrecognizedFormatException();
    }
    return fix(rows);
  }

  private static final Format.SynchronizedDateFormatter DATEFORMAT = Format.simpleDateFormatter("MM/dd/yy");
  private static final short ROW1_HEIGHT = 435;
  private static final short ROW1_BGCOLOR = 44;
  private static final short COL_CHAR_WIDTH = 360;

  // Assumptions
  // * We taken in an XLS with 1 implicit sheet. If it has more, we take just the first one.
  // * All fields are strings. We will assume user-entered fields are strings and not format as
  //   numbers.
  // * # header rows is 1
  // * Don't support formulas/etc.
  public static void writeXLSWithHeaders(InputStream in, Collection<String> headers,
                                         Collection<String> exampleVals,
                                         OutputStream out) throws IOException {
    // Open desired workbook.
    POIFSFileSystem fs = new POIFSFileSystem(in);
    HSSFWorkbook wb = new HSSFWorkbook(fs);
    // Only the first sheet is used; any other sheets are kept in the written workbook but get no
    // headers.
    HSSFSheet sheet = wb.getSheetAt(0);

    // Create two rows: header + example
    HSSFRow row1 = sheet.createRow(0);
    HSSFRow row2 = sheet.createRow(1);
    row1.setHeight(ROW1_HEIGHT);
    int cellIdx = 0;

    // Create cell style for header cells
    HSSFCellStyle headerStyle = wb.createCellStyle();
    headerStyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
    headerStyle.setFillForegroundColor(ROW1_BGCOLOR);

    for (String s : headers) {
      // Column width grows linearly with header length, e.g. a 5-character header gives 5 * 360 =
      // 1800.
      sheet.setColumnWidth(cellIdx, s.length() * COL_CHAR_WIDTH);

      HSSFCell cell = row1.createCell(cellIdx++);
      cell.setCellValue(s);
      cell.setCellStyle(headerStyle);
    }

    // Example values restart at column 0 so they line up under the headers. Example values beyond
    // the header count are still written.
    cellIdx = 0;
    for (String s : exampleVals) {
      HSSFCell cell = row2.createCell(cellIdx++);
      cell.setCellValue(s);
    }

    wb.write(out);
  }

  /**
   * Cells whose style has one of these data format IDs are read as dates even when the column
   * header does not mention a date.
   */
  private static final Set<Short> dateDataFormats = Empty.hashSet();
  static {
    // Data format IDs that are treated as dates
    for (int format : new int[]{
      0xa6, 0xa7
    })
    {
      dateDataFormats.add((short) format);
    }
  }

  /**
   * First row is assumed to contain headers, which are used to guide during processing.
   */
  public static String[][] parseXLS(InputStream in) throws UnrecognizedFormatException {
    LinkedList<String[]> rows = new LinkedList<String[]>();
    try {
      POIFSFileSystem fs = new POIFSFileSystem(in);
      HSSFWorkbook wb = new HSSFWorkbook(fs);

      //assume one sheet in spreadsheet
      HSSFSheet sheet = wb.getSheetAt(0);

      // Figure out max size (equivalent to header row size)
      {
        Iterator rowIt = sheet.rowIterator();
        // An empty sheet fails with a NonFatalErrorException, not UnrecognizedFormatException.
        if (! rowIt.hasNext()) {
          throw new NonFatalErrorException("Column header row missing");
        }
      }

      HSSFRow firstRow = (HSSFRow) sheet.rowIterator().next();
      int firstcell = firstRow.getFirstCellNum();
      // POI's getLastCellNum is one past the last cell, so a header in cells 2..4 gives firstcell
      // 2 and cols 5 - 2 = 3. Every row is cut to this width, and missing cells stay null until
      // fix.
      int cols = firstRow.getLastCellNum() - firstcell;
      boolean[] isColProbableDate = new boolean[cols];

      // Decide which columns to treat as dates
      for (short i = 0; i < cols; i++) {
        HSSFCell cell = firstRow.getCell(firstcell + i);
        String val = toString(cell);
        // Matching ignores case and position, so "Start Date" and "UPDATED" both mark a date
        // column.
        isColProbableDate[i] = val != null && val.toLowerCase().indexOf("date") >= 0;
      }

      //iterate over rows
      boolean isFirstRow = true;
      for (Iterator it = sheet.rowIterator(); it.hasNext();) {
        HSSFRow row = (HSSFRow) it.next();
        String[] cells = new String[cols];
        for (short i = 0; i < cols; i++) {
          HSSFCell cell = row.getCell(firstcell + i);
          if (cell != null)         //may be null if never set
          {
            cells[i] = toString(cell);
            HSSFCellStyle style = cell.getCellStyle();
            short dataFormat = style.getDataFormat();

            // Treat as date if the dataformat is a known date format or the column header
            // indicates a date; warn when only the header indicates it (except on the first row)
            boolean isDataFormatDate = dateDataFormats.contains(dataFormat);
            if (isColProbableDate[i] || isDataFormatDate) {
              // The first row is the header itself, so it never warns.
              if (!isFirstRow && !isDataFormatDate) {
                log.warn(new StringBuilder("Column header indicates date, but unknown dataFormat: ")
                         .append(dataFormat).append(", ").append(cells[i]).toString());
              }

              // numeric cells are formatted as dates
              if (cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC) {
                Date date = cell.getDateCellValue();
                cells[i] = DATEFORMAT.format(date);
              }
            }
          }
        }
        rows.add(cells);
        isFirstRow = false;
      }

    } catch (IOException ex) {
      log.debug("Error during XLS read", ex);
      throw new UnrecognizedFormatException();
    }

    return fix(rows);
  }



  /**
   * Remove blank rows and tidy up.
   */
  private static String[][] fix(LinkedList<String[]> rows) {
    // A row is removed only when every cell is null or empty. Setting row to null marks it as
    // having content. A whitespace-only row survives here and is trimmed to empty strings below.
    for (Iterator<String[]> it = rows.iterator(); it.hasNext();) {
      String[] row = it.next();
      for (String s : row) {
        if (s != null && s.length() > 0) {
          row = null;
          break;
        }
      }
      if (row != null) {
        it.remove();
      }
    }
    String[][] ans = rows.toArray(new String[0][]);
    for (String[] row : ans) {
      for (int i=0; i < row.length; i++) {
        if (row[i] == null) {
          row[i] = "";
        }
        row[i] = row[i].trim();
      }
    }
    return ans;
  }

  private static String toString(HSSFCell cell) {
    if (cell == null) {
      return null;
    }
    switch (cell.getCellType()) {
    case HSSFCell.CELL_TYPE_NUMERIC:
      // Numbers are rounded to whole values, e.g. 3.6 becomes "4" and 1234.4 becomes "1234".
      return Long.toString(Math.round(cell.getNumericCellValue()));
    case HSSFCell.CELL_TYPE_STRING:
      return cell.getStringCellValue();
    }
    // Other cell types, such as formulas and booleans, yield null, which fix turns into "".
    return null;
  }

  /**
   * Convert 0-indexed column into household excel column name like A, B, C, then AA, AB, AC, etc.
   */
  public static String toColName(int col) {
    // Examples: 0 -> A, 25 -> Z, 26 -> AA, 27 -> AB, 52 -> BA.
    int first = col / 26;
    return (first == 0 ? "" :  "" + (char)('A' + first-1)) + (char)('A' + col % 26);
  }
}
