/*
 * Opens the reader with page 3 already downloaded, parses that page's interactive-object JSON into
 * a Crossword, and types into it through CellKeyboardController's hidden EditText. The server
 * start, stop and issue opening all come from PdfReaderTest, whose static file URL they set up.
 * The checks build on one another in order: grid shape, typed words, restoring the saved state
 * into a second parse, then backspacing up to the start of a word.
 */
package com.obnomex.pdf;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.FrameLayout;

import com.obnomex.pdf.crossword.Crossword;
import com.obnomex.pdf.interactive.InteractiveObjectParser;
import com.obnomex.pdf.interactive2.CellKeyboardController;
import com.obnomex.swmh.PdfActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crossword of the 14.12.2026 issue (page 3), as the server serves it, typed into in the open reader. */
@RunWith(RobolectricTestRunner.class)
public class CrosswordTest {

    @BeforeClass
    public static void startServer() {
        // Delegating here also sets PdfReaderTest's base URL, which openIssue needs.
        PdfReaderTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PdfReaderTest.stopServer();
    }

    @Test
    public void typedWordsFillTheGridAndComeBackFromItsState() throws Exception {
        // Passing true signs in and waits for page 3, so its interactiveObjects JSON is on disk
        // before it is read.
        PdfActivity reader = PdfReaderTest.openIssue(true);
        String json = Files.readString(new File(reader.getPdfDir(), "interactiveObjects/3.json").toPath());
        Crossword cw = (Crossword) new InteractiveObjectParser().parseObjects(new JSONArray(json)).get(0);
        Crossword.Cell[][] cells = cw.getCells();
        // Rows times the length of the first row: 4 by 5 gives 20 cells.
        assertEquals(4 * 5, cells.length * cells[0].length);
        assertEquals(2, cells[1][0].getKind()); // clue cell
        // A null entry marks a position that holds no cell.
        assertNull(cells[1][2]);
        Crossword.Cell b = cells[0][1];
        assertSame(b.getHorizontalRun(), cells[0][4].getHorizontalRun()); // one word shared by its cells

        // typing into the hidden cell field: from B the default is down (BAUM); then OOT across after B
        FrameLayout page = new FrameLayout(reader);
        // The controller adds its hidden EditText as the page's first child, which is fetched on
        // the next line.
        CellKeyboardController keys = new CellKeyboardController(page);
        EditText field = (EditText) page.getChildAt(0);
        // From B no direction is given, so the default is down, and the four letters fill the
        // column that starts at B.
        keys.activateKeyboardForCell(b, true, null);
        for (String c : new String[] {"b", "a", "u", "m"}) field.append(c);
        // Starting at the cell to the right of B, the three letters go across, which with B makes
        // the word BOOT.
        keys.activateKeyboardForCell(cells[0][2], true, null);
        for (String c : new String[] {"o", "o", "t"}) field.append(c);
        // correcting U: the word's filled rest (M) is skipped, so the keyboard closes and a further key does nothing
        keys.activateKeyboardForCell(cells[2][1], true, null);
        field.append("u");
        field.append("x");
        assertEquals("BAUM", word(b.getVerticalRun()));
        assertEquals("BOOT", word(b.getHorizontalRun()));

        // the saved state restores into a freshly loaded copy of the same grid, under the same hash
        Crossword reloaded = (Crossword) new InteractiveObjectParser().parseObjects(new JSONArray(json)).get(0);
        // The fresh parse must accept the typed grid's saved data; after that its runs read back
        // the same words.
        assertTrue(reloaded.validateSpecData(cw.getExtraSpecData()));
        assertEquals("BAUM", word(reloaded.getCells()[0][1].getVerticalRun()));
        assertEquals("BOOT", word(reloaded.getCells()[0][1].getHorizontalRun()));
        assertEquals(cw.getHash(), reloaded.getHash());

        // backspace across the start of a word stops there: it never selects the clue cell before it
        keys.activateKeyboardForCell(cells[0][2], true, Crossword.Direction.HORIZONTAL);
        // Deleting the field's last character stands in for the backspace key.
        for (int i = 0; i < 3; i++) field.getText().delete(field.length() - 1, field.length());
        field.append("x");
        assertNull(b.getContent());
        assertNull(cells[0][0].getContent());
    }

    private static String word(Crossword.Cell[] run) {
        // A cell with no content adds "null" under Java string concatenation, so any gap makes the
        // equality checks fail.
        String s = "";
        for (Crossword.Cell c : run) s += c.getContent();
        return s;
    }
}
