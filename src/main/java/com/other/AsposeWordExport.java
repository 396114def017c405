/*
 * Converts an HTML string into a Word document with Aspose and returns it to the client as a raw
 * HTTP attachment stored under "RAW" in req.mCurrent. After inserting the HTML, it caps image
 * widths and autofits each table. It then shrinks the fonts of any table whose first row is wider
 * than a configurable fraction of its section's page width, and keeps the paragraph just before
 * each table on the same page as the table. keepingATableFromBreakingAcrossPages is a separate
 * helper that is not called from exportHtmlToWord. Any exception is passed to ExceptionHandler and
 * no "RAW" entry is written.
 */
package com.other;

import com.aspose.words.Cell;
import com.aspose.words.CellCollection;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Node;
import com.aspose.words.NodeCollection;
import com.aspose.words.Paragraph;
import com.aspose.words.Run;
import com.aspose.words.Section;
import com.aspose.words.Shape;
import com.aspose.words.Table;

import java.io.ByteArrayOutputStream;

public class AsposeWordExport {

    /**
     * Only the first table in the document is handled; if there is none, table is null and the
     * loop throws. Every paragraph except the closing one in last-row cells is kept with the next,
     * which chains the rows together.
     */
    public static void keepingATableFromBreakingAcrossPages(Document doc) throws Exception {
        // node type 5 is a table
        Table table = (Table) doc.getChild(5, 0, true);

        // Go through all cells in the table (node type 7)
        for (Cell cell : (Iterable<Cell>) table.getChildNodes(7, true)) {
            // Disable breaking across page for all rows except the last one
            cell.ensureMinimum();
            // Go through all paragraphs in the cell
            for (Paragraph para : cell.getParagraphs()) {
                // False only for the end-of-cell paragraph in a cell of the last row.
                if (!cell.getParentRow().isLastRow() || !para.isEndOfCell()) {
                    para.getParagraphFormat().setKeepWithNext(true);
                }
            }
        }
    }

    public static void exportHtmlToWord(Request req, String html) {
        try {
            //first load license
            com.aspose.words.License license = new com.aspose.words.License();
            // The license is loaded from a bundled resource before any document work.
            license.setLicense(ZipReader.getInstance("").readFile("com/other/aspose/Aspose.Words.Java.lic"));

            Document doc = new Document();
            DocumentBuilder builder = new DocumentBuilder(doc);

            builder.insertHtml(html);
            int maxImgWidth = 450;

            try {
                // A missing or non-numeric property is swallowed, leaving the default of 450.
                maxImgWidth = Integer.parseInt((String) ContextManager.getGlobalProperties(0).get("asposeWordMaxImageWidth"));
            } catch (Exception e) {
            }

            //resize images (node type 18 is a shape)
            com.aspose.words.NodeCollection shapes = doc.getChildNodes(18, true);
            for (int i = 0; i < shapes.getCount(); i++) {
                Shape s = (Shape) shapes.get(i);
                // Only shapes of type 75 are capped; their width is lowered to the maximum but
                // never raised.
                if (s.getShapeType() == 75) {
                    if (s.getWidth() > maxImgWidth) {
                        s.setWidth(maxImgWidth);
                    }
                }
            }

            //resize tables if they are wider than document's page
            com.aspose.words.NodeCollection tables = doc.getChildNodes(5, true);
            // This is the fraction of page width a table may fill before its fonts are shrunk; the
            // property can override it.
            double multiplier = 0.7;
            try {
                multiplier = Double.parseDouble((String) ContextManager.getGlobalProperties(0).get("asposeTableSizeRatioMultiplier"));
            } catch (Exception e) {
            }

            for (int i = 0; i < tables.getCount(); i++) {
                Table t = (Table) tables.get(i);

                // Set an automatic column width for this table,
                // resizing the columns based on their contents
                t.autoFit(1);

                double tableWidth = 0;
                //finding table's width
                CellCollection cc = t.getFirstRow().getCells();
                // The width is summed from the first row's cells only; other rows are not
                // measured.
                for (int tc = 0; tc < cc.getCount(); tc++) {
                    Cell c = (Cell) cc.get(tc);
                    tableWidth += c.getCellFormat().getWidth();
                }

                Section tableParentSection = (Section) t.getAncestor(2);
                // Example: a page width of 612 × 0.7 gives 428.4, so a 600-wide table gets
                // fontRatio 0.714 and a 10pt run becomes about 7.14pt.
                double pageWidth = tableParentSection.getPageSetup().getPageWidth() * multiplier;

                //if table is wider than page, resize the font to fit the page
                if (tableWidth > pageWidth) {
                    double fontRatio = (pageWidth / tableWidth);
                    ExceptionHandler.addMessage("Word table width vs page width: " + tableWidth + "/" + pageWidth);

                    NodeCollection paragraphs = t.getChildNodes(
                            8, true);

                    for (int p = 0; p < paragraphs.getCount(); p++) {
                        Paragraph para = (Paragraph) paragraphs.get(p);
                        // resize a paragraph's breaking elements' font
                        double size = para.getParagraphBreakFont().getSize();
                        // The paragraph mark's font is scaled by the same ratio as the text runs.
                        para.getParagraphBreakFont().setSize(size * fontRatio);

                        // Iterate through the child Runs of the Paragraph
                        for (int rIndex = 0; rIndex < para.getRuns().getCount(); rIndex++) {
                            Run r = (Run) para.getRuns().get(rIndex);
                            // resize the child Run's font
                            double runSize = r.getFont().getSize();
                            r.getFont().setSize(runSize * fontRatio);
                        }
                    }
                }

                ExceptionHandler.addMessage("table " + i + ": " + t.getAllowAutoFit() + " / " + tableWidth + " / " + t.getText());
                Node n = t.getPreviousSibling();
                if (n instanceof Paragraph) {
                    Paragraph p = (Paragraph) n;
                    // This keeps a heading or caption right before the table on the same page as
                    // the table's start.
                    p.getParagraphFormat().setKeepWithNext(true);
                }
            }

            ByteArrayOutputStream docOutStream = new ByteArrayOutputStream();

            doc.save(docOutStream, 10);
            byte[] docBytes = docOutStream.toByteArray();
            new String(docBytes);
            // ISO-8859-1 maps each byte to one char, so the binary body survives the string and
            // matches Content-Length.
            req.mCurrent.put("RAW", HttpHandler.HTTP_OK + WriteWorker.secureHeaders() + "Content-Type: application/msword;\r\nContent-Disposition: attachment; filename=report.doc\r\nContent-Length: " +
                    docBytes.length + "\r\n\r\n" +
                    new String(docBytes, "ISO-8859-1"));

        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }


    }
}
