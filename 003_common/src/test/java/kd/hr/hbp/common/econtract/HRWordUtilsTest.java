/*
 * Tests the Word template helpers on documents built in memory with Apache POI. Keyword extraction
 * must read body paragraphs and table cells. replaceWordKeyword must read an uploaded template
 * from the attachment file service, fill placeholders from a map and store a new file in which the
 * sign keyword is white. Each replacement test uploads the template bytes, calls the helper and
 * reopens the stored result to inspect its runs.
 */
package kd.hr.hbp.common.econtract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

class HRWordUtilsTest {

    /**
     * A contract: a paragraph whose placeholder is split over runs, and a table cell with a plain run
     * and a raised one (a run with a vertical text position).
     */
    private static XWPFDocument contract() {
        // ${name} is split over two runs ("${na" and "me}"), so matching must work on joined run
        // text; the second cell run has a text position, so raised runs are covered too.
        XWPFDocument doc = new XWPFDocument();
        XWPFParagraph p = doc.createParagraph();
        for (String text : new String[] {"Dear ", "${na", "me}", ", salary ${pay} SIGN"}) {
            p.createRun().setText(text);
        }
        XWPFParagraph cell = doc.createTable(1, 1).getRow(0).getCell(0).getParagraphs().get(0);
        cell.createRun().setText("From ${start}");
        XWPFRun raised = cell.createRun();
        raised.setText(" ${note}");
        raised.setTextPosition(4);
        return doc;
    }

    @Test
    void keywordsAreFoundInBodyAndTables() {
        StringBuffer text = HRWordUtils.getStringFormWord(contract());
        // The body paragraph and the cell text are expected to follow each other with no separator
        // between them.
        assertEquals("Dear ${name}, salary ${pay} SIGNFrom ${start} ${note}", text.toString());
        // Each ${...} token yields one keyword, including the one rebuilt from split runs, and a
        // token that occurs twice would still count once in the set.
        assertEquals(Set.of("${name}", "${pay}", "${start}", "${note}"), HRWordUtils.getAllKeywords(text));
    }

    @Test
    void placeholdersAreReplacedAndTheKeywordWhitened() throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        contract().write(bytes);
        String src = fs.upload(new FileItem("tpl.docx", "/hbp/tpl.docx", new ByteArrayInputStream(bytes.toByteArray())));

        // ${pay} is left out of the map on purpose, and "SIGN" is the keyword that should come out
        // white.
        String out = HRWordUtils.replaceWordKeyword(src, "c1.docx", "hbp_contract",
            Map.of("${name}", "Ann", "${start}", "2024-01-01", "${note}", "(1)"), false, "SIGN", "hbp", 1L);

        try (InputStream in = fs.getInputStream(out); XWPFDocument doc = new XWPFDocument(in)) {
            XWPFParagraph p = doc.getParagraphs().get(0);
            // ${pay} has no value: it becomes blanks of its own length
            assertEquals("Dear Ann, salary " + " ".repeat(6) + " SIGN", p.getText());
            List<XWPFRun> runs = p.getRuns();
            // SIGN ends the paragraph, so the last run is where the white colour (FFFFFF) must
            // show.
            XWPFRun signed = runs.get(runs.size() - 1);
            assertEquals("FFFFFF", signed.getColor());
            // Replacement must also reach table cells, including the raised run that holds
            // ${note}.
            assertEquals("From 2024-01-01 (1)", doc.getTables().get(0).getRow(0).getCell(0).getText());
        }
    }

    @Test
    void onlyTheKeywordIsWhitenedAndAnEmptyRunIsPassedOver() throws IOException {
        XWPFDocument tpl = new XWPFDocument();
        XWPFParagraph para = tpl.createParagraph();
        // The empty first run must be passed over without error, while the bold run holds the
        // keyword between other text.
        para.createRun().setText("");
        XWPFRun bold = para.createRun();
        bold.setBold(true);
        bold.setText("Signed SIGN by ${name}");
        FileService fs = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        tpl.write(bytes);
        String src = fs.upload(new FileItem("tpl2.docx", "/hbp/tpl2.docx", new ByteArrayInputStream(bytes.toByteArray())));

        String out = HRWordUtils.replaceWordKeyword(src, "c2.docx", "hbp_contract", Map.of("${name}", "Ann"), false, "SIGN", "hbp", 2L);

        try (InputStream in = fs.getInputStream(out); XWPFDocument doc = new XWPFDocument(in)) {
            XWPFParagraph p = doc.getParagraphs().get(0);
            assertEquals("Signed SIGN by Ann", p.getText());
            for (XWPFRun run : p.getRuns()) {
                String text = run.getText(0);
                if (text != null && !text.isEmpty()) {
                    // A run whose text is exactly SIGN must be white, every other non-empty run
                    // must have no colour, and all of them must stay bold, so splitting the
                    // keyword into its own run has to carry the bold over.
                    assertEquals("SIGN".equals(text) ? "FFFFFF" : null, run.getColor(), text);
                    assertTrue(run.isBold(), text);
                }
            }
        }
    }
}
