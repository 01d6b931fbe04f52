package bratenia.utils.spreadsheet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes rows of text to a spreadsheet: an Excel workbook (.xlsx), or comma- (.csv) or tab-separated (.tsv) text,
 * chosen by the target file's extension. Column fits and row heights are applied when the writer closes, once all
 * rows are in.
 */
public final class SpreadsheetWriter
{
    private final OutputStream out;
    private final char separator;
    /**
     * Every row is held in memory until close, because the workbook sizes columns only once all
     * cells are in.
     */
    private final List<List<String>> rows = new ArrayList<>();
    /** The sheet of each row. */
    private final List<Integer> rowSheets = new ArrayList<>();
    /** The fitted columns and the row heights, each under its sheet and column or row. */
    private final Set<List<Integer>> fitColumns = new HashSet<>();
    private final Map<List<Integer>,Integer> rowHeights = new HashMap<>();
    private final Set<Integer> titleRows = new HashSet<>();
    private int sheet;
    private int lastSheet;

    /** @param target the file the stream writes, whose extension names the format */
    public SpreadsheetWriter(OutputStream out, Path target)
    {
        this.out = out;
        String name = target.getFileName().toString().toLowerCase();
        // A separator of 0 stands for the workbook. Any name not ending in .xlsx or .tsv, in any
        // letter case, is written as comma-separated text.
        this.separator = name.endsWith(".xlsx") ? 0 : name.endsWith(".tsv") ? '\t' : ',';
    }

    /** Starts the sheet of the given index: the rows, fits and heights that follow are its own (text formats have one sheet). */
    public void beginSheet(int index)
    {
        this.sheet = index;
        // Every sheet up to the highest index is created, including ones never begun, so indices
        // stay sheet positions.
        lastSheet = Math.max(lastSheet, index);
    }

    /** Writes a title row with the text in the given column. */
    public void writeTitle(int column, String title)
    {
        List<String> row = new ArrayList<>();
        for (int i = 0; i < column; i++)
            row.add("");
        row.add(title);
        // Recorded before the add, so this equals the row's index in rows.
        titleRows.add(rows.size());
        rows.add(row);
        rowSheets.add(sheet);
    }

    public void writeRow(String... cells)
    {
        // List.of throws NullPointerException on a null cell.
        rows.add(List.of(cells));
        rowSheets.add(sheet);
    }

    /** Sizes the column to its widest cell. */
    public void fitColumn(int column)
    {
        fitColumns.add(List.of(sheet, column));
    }

    /** Sets a row's height in twips; -1 sets the default height. */
    public void setRowHeight(int row, int height)
    {
        rowHeights.put(List.of(sheet, row), height);
    }

    /** Writes everything out; the stream stays open. */
    public void close() throws IOException
    {
        if (separator == 0)
            writeWorkbook();
        else {
            // UTF-8 with CRLF line ends. The PrintWriter is flushed but not closed, so out stays
            // open.
            PrintWriter w = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            for (List<String> row : rows)
                w.print(String.join(String.valueOf(separator), row.stream().map(this::quote).toList()) + "\r\n");
            w.flush();
        }
    }

    private String quote(String cell)
    {
        // Cells holding the separator, a quote or a newline are quoted, with inner quotes doubled:
        // a"b becomes "a""b".
        if (cell.indexOf(separator) < 0 && cell.indexOf('"') < 0 && cell.indexOf('\n') < 0)
            return cell;
        return '"' + cell.replace("\"", "\"\"") + '"';
    }

    private void writeWorkbook() throws IOException
    {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            for (int i = 0; i <= lastSheet; i++)
                book.createSheet();
            CellStyle bold = book.createCellStyle();
            Font font = book.createFont();
            font.setBold(true);
            bold.setFont(font);
            for (int r = 0; r < rows.size(); r++) {
                Sheet s = book.getSheetAt(rowSheets.get(r));
                // Rows are only created here and in order, so the physical row count is the next
                // row index within the sheet.
                Row row = s.createRow(s.getPhysicalNumberOfRows());
                List<String> cells = rows.get(r);
                for (int c = 0; c < cells.size(); c++) {
                    row.createCell(c).setCellValue(cells.get(c));
                    if (titleRows.contains(r))
                        row.getCell(c).setCellStyle(bold);
                }
                // Looked up by sheet and by row index within that sheet, the key setRowHeight
                // stores.
                Integer height = rowHeights.get(List.of(rowSheets.get(r), row.getRowNum()));
                if (height != null)
                    row.setHeight(height.shortValue());
            }
            // Autosizing measures the cells already present, so it runs after all rows are filled.
            for (List<Integer> c : fitColumns)
                book.getSheetAt(c.get(0)).autoSizeColumn(c.get(1));
            // The sheet begun last is the one active when the workbook opens.
            book.setActiveSheet(sheet);
            book.write(out);
        }
    }
}
