/*
 * Checks that one sequence of SpreadsheetWriter calls yields output shaped by the path given
 * beside the stream: quoted, separated text for .csv and .tsv, and cells for .xlsx. A shared
 * helper writes a title row, an empty row and a row whose values hold a comma, quotes and a tab.
 * Each test then reads the file back, as text or through POI, and compares it.
 */
package bratenia.utils.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpreadsheetWriterTest
{
    /**
     * The title goes to column 1, so the first line starts with an empty cell, giving ",Title" in
     * CSV.
     */
    private static void write(Path file) throws Exception
    {
        try (OutputStream out = Files.newOutputStream(file)) {
            SpreadsheetWriter w = new SpreadsheetWriter(out, file);
            w.beginSheet(0);
            w.writeTitle(1, "Title");
            w.fitColumn(0);
            w.writeRow();
            w.writeRow("a,b", "say \"hi\"", "tab\there");
            // Neither this call nor fitColumn leaves any trace in the expected text below.
            w.setRowHeight(2, -1);
            // The writer is closed while out is still open, before try-with-resources closes the
            // stream.
            w.close();
        }
    }

    @Test
    void textFormatsSeparateAndQuoteTheirCells(@TempDir Path dir) throws Exception
    {
        write(dir.resolve("x.csv"));
        // In CSV the comma cell is quoted, inner quotes are doubled and the tab stays bare, with
        // lines ending in CRLF.
        assertEquals(",Title\r\n\r\n\"a,b\",\"say \"\"hi\"\"\",tab\there\r\n", Files.readString(dir.resolve("x.csv")));
        write(dir.resolve("x.tsv"));
        // In TSV the roles swap: the comma stays bare and the tab cell is quoted.
        assertEquals("\tTitle\r\n\r\na,b\t\"say \"\"hi\"\"\"\t\"tab\there\"\r\n", Files.readString(dir.resolve("x.tsv")));
    }

    @Test
    void aWorkbookHoldsTheRowsInItsCells(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("x.xlsx");
        write(file);
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet s = book.getSheetAt(0);
            assertEquals("Title", s.getRow(0).getCell(1).getStringCellValue());
            // getLastRowNum is zero-based, so 2 means three rows: title, empty row and data row.
            assertEquals(2, s.getLastRowNum());
            // Cells keep the quotes literally, with no doubling.
            assertEquals("say \"hi\"", s.getRow(2).getCell(1).getStringCellValue());
        }
    }

    @Test
    void eachSheetOfAWorkbookHoldsItsOwnRows(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("x.xlsx");
        try (OutputStream out = Files.newOutputStream(file)) {
            SpreadsheetWriter w = new SpreadsheetWriter(out, file);
            w.beginSheet(0);
            w.writeRow("first");
            w.writeRow("second");
            w.beginSheet(1);
            w.writeRow("third");
            w.close();
        }
        try (InputStream in = Files.newInputStream(file); XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals(2, book.getNumberOfSheets());
            Sheet first = book.getSheetAt(0), second = book.getSheetAt(1);
            assertEquals(1, first.getLastRowNum());
            assertEquals("first", first.getRow(0).getCell(0).getStringCellValue());
            assertEquals("second", first.getRow(1).getCell(0).getStringCellValue());
            // Zero here shows that row numbering restarts on the new sheet.
            assertEquals(0, second.getLastRowNum());
            assertEquals("third", second.getRow(0).getCell(0).getStringCellValue());
        }
    }
}
