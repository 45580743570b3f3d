package com.obnomex.pdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.obnomex.p4p.AppConfig;
import com.obnomex.pdf.engine.PpdPdfSource;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.swmh.PdfActivity;

import de.tortador.pnpdigital.R;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import localserver.LocalServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/**
 * The page reader (swmh.PdfActivity) on the page-by-page issue 14.12.2026 (id 1003, 3 pages) the local server
 * builds: the free first part is unpacked as the app does, the reader's own PdfPPDService intents fetch the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    private static String files;

    @BeforeClass
    public static void startServer() { // also for CrosswordTest
        String base = LocalServer.start(0);
        System.setProperty("pnp.server.url", base);
        files = base + "/pdf/published/company/1/pdfplace/101/files/1003/";
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.setLoginAccepted(false);
        LocalServer.stop();
    }

    @Test
    public void pageByPageIssueDownloadsOnlyEntitledPagesRendersAndSearches() throws Exception {
        PdfActivity reader = openIssue(false);
        PpdPdfSource lib = (PpdPdfSource) PdfReaderActivity.getLib();
        assertEquals(3, lib.getPageCount());
        assertArrayEquals(new int[] {1, 3, -1}, new int[] {lib.getPpdPageIdx(0), lib.getPpdPageIdx(2), lib.getPpdPageIdx(3)});
        assertTrue(lib.isPpdPageLoaded(1));
        assertFalse(lib.isPpdPageLoaded(3));
        assertFalse(lib.drawTile(2, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 595, 842, 0, 0, 10, 10));

        // zoomed cut-outs of page 1 at 1:1: the masthead has ink, the empty lower area none
        TileManager tiles = reader.getTileManager();
        assertTrue(darkPixels(render(tiles, 0, new Rect(40, 40, 300, 80))) > 100);
        assertEquals(0, darkPixels(render(tiles, 0, new Rect(300, 600, 550, 700))));

        // a search before the pages arrive finds nothing, and does not keep the missing pages empty for later searches
        EditText box = reader.findViewById(R.id.pdfSearchEditText);
        ListView list = reader.findViewById(R.id.pdfSearchListView);
        box.setText("rätsel");
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1
                && text(list.getAdapter().getView(0, null, list), R.id.pdfTextSearchResultText).equals("0 Treffer")));

        // the reader's own download requests: refused pages stay unready; after the print subscriber's sign-in
        // one more start of the download fetches every missing page
        PdfPPDService notSignedIn = runStartedServices();
        assertTrue(waitFor(() -> shadowOf(notSignedIn).isStoppedBySelf()));
        assertFalse(lib.isPpdPageLoaded(2) || lib.isPpdPageLoaded(3));
        login();
        PdfPPDService.startPdfDownload(reader, reader.getPdfFile(), null, reader.getPPDZipUrlTemplate(), false, true);
        runStartedServices();
        assertTrue(waitFor(() -> lib.isPpdPageLoaded(2) && lib.isPpdPageLoaded(3)));
        assertTrue(darkPixels(render(tiles, 2, new Rect(40, 40, 300, 80))) > 100);

        // search through the overlay's search box: the word index finds the word on page 3 only; a tap opens that page
        box.setText("kreuzwort");
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Seite 3", text(row, R.id.pdfTextSearchResultTitle));
        assertTrue(text(row, R.id.pdfTextSearchResultText).startsWith("Kreuzworträtsel "));
        list.performItemClick(row, 0, 0);
        assertTrue(waitFor(() -> reader.getCurrRawPageIdx() != null && reader.getCurrRawPageIdx()[0] == 2));
    }

    /** Unpacks the free first part into the app's issue folder and opens it as P4PActivity does (PPD mode). */
    static PdfActivity openIssue(boolean withPage3) throws Exception {
        // a fresh reader process: the app ends the ":pdfreader" process when the reader closes
        PdfReaderActivity.mPdfLib = null;
        PdfReaderActivity.mTileManager = null;
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getExternalFilesDir(null), ".zips/1003");
        dir.mkdirs();
        try (InputStream in = new URL(files + "1003.1.zip").openStream(); ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; Files.copy(z, new File(dir, e.getName()).toPath()))
                new File(dir, e.getName()).getParentFile().mkdirs();
        }
        Intent it = PdfConfig.createIntentBuilder(ctx, dir).setTitle("Stadtausgabe 14.12.2026").getIntent();
        it.putExtra("ppdUrlTemplate", files + "1003.%s.zip");
        it.putExtra("PDF_RELEASE_DATE", 1797206400000L); // 14.12.2026
        it.putExtra("PDF_ISSUE_ID", 1003);
        it.putExtra("PDF_GROUP_ID", 101);
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, it).setup().get();
        assertTrue(waitFor(() -> PdfReaderActivity.getLib() != null && reader.getTileManager() != null));
        if (withPage3) {
            login();
            runStartedServices();
            assertTrue(waitFor(() -> ((PpdPdfSource) PdfReaderActivity.getLib()).isPpdPageLoaded(3)));
        }
        return reader;
    }

    /** The print-subscription sign-in stand-in, accepted by the test's own call, for this device's user agent. */
    private static void login() throws Exception {
        LocalServer.setLoginAccepted(true);
        String ua = AppConfig.current.getUserAgent(), udid = ua.substring(ua.lastIndexOf(" - ") + 3);
        String base = files.substring(0, files.indexOf("/pdf/"));
        try (InputStream in = new URL(base + "/externalabo/login?username=leser&password=geheim&udid="
                + URLEncoder.encode(udid, "UTF-8")).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("\"login\":true"));
        }
    }

    /** One service lifetime: the PdfPPDService start requests sent so far, handed to a new service. */
    private static PdfPPDService runStartedServices() {
        PdfPPDService service = Robolectric.buildService(PdfPPDService.class).create().get();
        int id = 0;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(PdfPPDService.class.getName()))
                service.onStartCommand(i, 0, ++id);
        return service;
    }

    private static Bitmap render(TileManager tiles, int page, Rect clip) throws InterruptedException {
        TileManager.TileResult tile = tiles.findTile(page, false, 595, 842, clip, null);
        if (!tile.coversRect(clip)) { // the page's cut-out is asked for the new area, as PdfPageItem does
            tile.setRequestedRect(clip);
            tiles.enqueue(tile);
        }
        assertTrue(waitFor(() -> tile.coversRect(clip)));
        Rect r = tile.getBounds();
        return Bitmap.createBitmap(tile.getBitmap(), clip.left - r.left, clip.top - r.top, clip.width(), clip.height());
    }

    private static int darkPixels(Bitmap b) {
        int n = 0;
        for (int i = 0; i < b.getWidth() * b.getHeight(); i++) if ((b.getPixel(i % b.getWidth(), i / b.getWidth()) & 0xff) < 0x80) n++;
        return n;
    }

    private static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }
}
