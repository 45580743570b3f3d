package com.obnomex.pdf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PdfReaderPageFragment;
import com.obnomex.pdf.engine.PpdPdfSource;
import com.obnomex.pdf.engine.TileManager;
import com.obnomex.swmh.PdfAVActivity;
import com.obnomex.swmh.PdfActivity;
import com.obnomex.swmh.xmlfeatures.BookmarkManager;
import com.obnomex.swmh.xmlfeatures.MerkzettelService;

import de.tortador.pnpdigital.R;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.zip.*;

import localserver.LocalServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowTextToSpeech;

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
        // landscape: the first and the last of the 3 pages stand alone, so no page is paired
        assertEquals(3, reader.pdfProcessPagesForLandscape(lib).size());
        // a page view drawn before its page is set, or while its page has no view page yet, stays blank
        Canvas blank = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        View bare = LayoutInflater.from(reader).inflate(R.layout.pdf_page_fragment, null);
        bare.layout(0, 0, 100, 100);
        bare.draw(blank);
        View loading = new PdfReaderPageFragment().onCreateView(LayoutInflater.from(reader), null, null); // no index yet
        loading.layout(0, 0, 100, 100);
        loading.draw(blank);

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

        // the issue of 12.12. opened while the reader process still holds this one: its reader stays open and shows it
        PdfActivity next = open(1002, "12.12.2026", 1797033600000L);
        assertFalse(next.isFinishing());
        assertEquals(next.getPdfFilePath(), PdfReaderActivity.getLib().getName());
    }

    @Test
    public void aTapOnAnArticleOfTheDrawnPageOpensItsTextInTheArticleView() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("DEU")); // the device has a German voice
        PdfAVActivity av = openArticleView(new Point(300, 130)); // the first article of page 1
        assertEquals("Lokales", ((PdfActivity) PdfReaderActivity.get()).getRessort(0)); // the thumbnails' section label
        WebView web = (WebView) ((ViewGroup) av.findViewById(R.id.pdfArticleViewPager)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Hochwasser am Fluss geht zurück</h1>"
                + "<p>Der Pegel des Flusses sinkt seit Sonntag wieder."));

        // read aloud: the engine is handed the title and the text
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the device's engine is ready
        av.findViewById(R.id.pdfOverlaySpeechBtn).performClick();
        assertTrue(waitFor(() -> String.join(" ", shadowOf(tts).getSpokenTextList()).contains("Uferwege bleiben aber gesperrt")));
        // "next article" up to the last article and once more, then "previous article": the article before the last
        ViewPager pager = av.findViewById(R.id.pdfArticleViewPager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) av.findViewById(R.id.speechNextArticle).performClick();
        av.findViewById(R.id.speechBackArticle).performClick();
        assertEquals(pager.getAdapter().getCount() - 2, pager.getCurrentItem());

        // share: the mail carries the article's text
        av.findViewById(R.id.pdfOverlayShareBtn).performClick();
        Intent send = shadowOf(av).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().startsWith("Der Pegel des Flusses sinkt"));

        // page 2's media, once its package is in: the HTML5 medium starts on its unpacked page, the photo shows its image
        PdfActivity reader = (PdfActivity) PdfReaderActivity.get();
        login();
        runStartedServices();
        assertTrue(waitFor(() -> ((PpdPdfSource) PdfReaderActivity.getLib()).isPpdPageLoaded(2)));
        LocalServer.setLoginAccepted(false); // signed out again for the other tests
        reader.selectLogicalPageIdx(new int[] {1}, false);
        tap(reader, new Point(312, 386)); // the HTML5 medium
        String html5 = started(reader).getStringExtra("EXTRA_URI");
        assertTrue(html5, new File(URI.create(html5)).exists());
        tap(reader, new Point(428, 386)); // the photo
        String photo = "Bitmap for file:" + new File(reader.getPdfDir(), "Foto_Markt.jpg"); // the image decoded from it
        assertTrue(waitFor(() -> ShadowBitmap.visualize(frame(reader)).contains(photo)));
    }

    @Test
    public void theArticleBookmarkIsStoredAndListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the article view binds the bookmark service
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MerkzettelService.class),
                Robolectric.buildService(MerkzettelService.class).create().get().onBind(null));
        PdfAVActivity av = openArticleView(new Point(300, 240)); // the second article of page 1
        av.findViewById(R.id.pdfOverlayBookmarkBtn).performClick();
        assertTrue(waitFor(() -> BookmarkManager.getInstance3().hasArticleBookmark(1003, 1, 100302)));
        BookmarkManager.getInstance3().reload(); // as the bookmark screen lists them, from the stored files
        assertTrue(BookmarkManager.getInstance3().hasArticleBookmark(1003, 1, 100302));
    }

    /**
     * After the app's own start (which loads the article view's template), opens the issue, draws the reader's screen and
     * taps the page at the given point (PDF points from the top left); returns the article view the tap started.
     */
    private static PdfAVActivity openArticleView(Point at) throws Exception {
        App.getInstance().initBackground();
        App.getInstance().startLogin(false);
        assertTrue(waitFor(() -> new File(PdfConfig.getTemplateDir(), "index.html").exists(), 90));
        PdfActivity reader = openIssue(false);
        tap(reader, at);
        Intent started = started(reader);
        assertEquals(PdfAVActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PdfAVActivity.class, started).setup().get();
    }

    /** Draws a frame of the reader and taps the shown page at the given point (PDF points from the top left). */
    private static void tap(PdfActivity reader, Point at) {
        frame(reader);
        View page = null; // the shown page's view
        for (Fragment f : reader.getSupportFragmentManager().getFragments())
            if (f instanceof PdfReaderPageFragment && ((PdfReaderPageFragment) f).isCurrentPage()) page = f.getView().findViewById(R.id.pdfView);
        float s = Math.min(page.getWidth() / 595f, page.getHeight() / 842f); // the page fits the view, centred
        float x = (page.getWidth() - 595 * s) / 2 + at.x * s, y = (page.getHeight() - 842 * s) / 2 + at.y * s;
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Intent started(PdfActivity reader) throws InterruptedException {
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(reader).getNextStartedActivity()) != null));
        return started[0];
    }

    private static Bitmap frame(PdfActivity reader) {
        View root = reader.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    /** Unpacks the free first part into the app's issue folder and opens it as P4PActivity does (PPD mode). */
    static PdfActivity openIssue(boolean withPage3) throws Exception {
        // a fresh reader process: the app ends the ":pdfreader" process when the reader closes
        PdfReaderActivity.mPdfLib = null;
        PdfReaderActivity.mTileManager = null;
        GalleryRect.setCurrent(null);
        PdfActivity reader = open(1003, "14.12.2026", 1797206400000L);
        if (withPage3) {
            login();
            runStartedServices();
            assertTrue(waitFor(() -> ((PpdPdfSource) PdfReaderActivity.getLib()).isPpdPageLoaded(3)));
        }
        return reader;
    }

    /** Unpacks the free first part of the Stadtausgabe of the given day and opens it in the reader. */
    private static PdfActivity open(int issue, String date, long released) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getExternalFilesDir(null), ".zips/" + issue);
        dir.mkdirs();
        String url = files.replace("/1003/", "/" + issue + "/") + issue;
        try (InputStream in = new URL(url + ".1.zip").openStream(); ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; Files.copy(z, new File(dir, e.getName()).toPath()))
                new File(dir, e.getName()).getParentFile().mkdirs();
        }
        Intent it = PdfConfig.createIntentBuilder(ctx, dir).setTitle("Stadtausgabe " + date).setHasMedia(true).getIntent();
        it.putExtra("ppdUrlTemplate", url + ".%s.zip");
        it.putExtra("PDF_RELEASE_DATE", released);
        it.putExtra("PDF_ISSUE_ID", issue);
        it.putExtra("PDF_GROUP_ID", 101);
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, it).setup().get();
        assertTrue(waitFor(() -> PdfReaderActivity.getLib() != null && reader.getTileManager() != null));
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
        return waitFor(cond, 20);
    }

    static boolean waitFor(BooleanSupplier cond, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }
}
