package de.tortador.pnpdigital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pay.store.StoreProvider;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.PdfDocument;
import com.obnomex.p4p.cloud.BookmarkItem;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.cloud.CloudManager;
import com.obnomex.p4p.cloud.CloudManagerFactory;
import com.obnomex.p4p.cloud.OfflineCloudManagerFactory;
import com.obnomex.swmh.MainActivity;
import com.obnomex.swmh.PdfActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The library job as a user meets it without a purchase: region chosen at the first start, the home's "Kaufen" leads
 * to the buy screen, whose "Leseprobe" downloads the preview from the server (also when the popup is closed at once)
 * and opens the reader in preview mode; "Meine Ausgaben" lists the issue as not downloaded, its own download of the
 * unbought issue is refused, and the filter "Nur geladene" leaves the library empty. Bought ("Abo 1 Monat") and
 * downloaded, its page bookmarks removed in the "Merkzettel" (whose period button opens its choice of periods) stay
 * removed in the stored bookmarks; the issue is deleted in the library (Bearbeiten, ticked, "Ja"): its files go and
 * the library shows it no more as downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class LibraryJobTest {

    @BeforeClass
    public static void startServer() {
        AppStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AppStart.stopServer();
    }

    /** External storage mounted with free space, as on a device (Robolectric reports it removed and empty). */
    private static void deviceStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            ShadowStatFs.registerStats(dir, 1 << 18, 1 << 18, 1 << 18);
        }
    }

    /** Runs the main looper until the condition holds or maxMs is up; returns the condition. */
    private static boolean until(BooleanSupplier condition, long maxMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + maxMs; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** The library's grid cell that shows the issue of that name, or null. */
    private static View libraryItem(MainActivity activity, String name) {
        return gridCell(activity, R.id.libGrid, R.id.libItemPdfNameText, name);
    }

    /** The grid's cell whose text view of that id shows the text, or null. */
    private static View gridCell(MainActivity activity, int gridId, int textId, String shown) {
        RecyclerView grid = activity.findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(textId);
            if (text.getText().toString().equals(shown))
                return grid.getChildAt(i);
        }
        return null;
    }

    /** Bearbeiten, the grid's cell that shows the text ticked, and the deletion confirmed with "Ja". */
    private static void deleteInEditMode(MainActivity activity, int gridId, int textId, String shown) throws InterruptedException {
        activity.findViewById(R.id.contentEditBtn).performClick();
        AppStart.settle(activity, 5000);
        gridCell(activity, gridId, textId, shown).performClick();
        activity.findViewById(R.id.contentEditConfirmBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The raw page numbers of the issue's page bookmarks in the bookmark store read again from its files, as the app's next process reads it. */
    private static List<Integer> storedBookmarkPages(int pdfId) throws InterruptedException {
        CloudManager.setFactory(new CloudManagerFactory() {
            @Override
            public CloudManager create(CloudManager oldInstance) {
                return new OfflineCloudManagerFactory().create(null);
            }
        });
        CloudManager.refresh();
        CloudManager.setFactory(new OfflineCloudManagerFactory());
        assertTrue("store read again", until(CloudManager::isInitialized, 20000));
        List<Integer> pages = new ArrayList<>();
        for (BookmarkItem bookmark : CloudBookmarkManager.get().getBookmarksForPdf(pdfId))
            pages.add(bookmark.getRawPageNo());
        Collections.sort(pages);
        return pages;
    }

    @Test
    public void previewOpensTheReaderButTheLibraryKeepsTheUnboughtIssueUndownloaded() throws Exception {
        AppStart.deviceWifi();
        deviceStorage();
        AppStart.watchStartUp();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            List<String> texts = AppStart.settle(activity, 60000);
            assertTrue(texts.toString(), texts.contains("Wählen Sie Ihre Region"));

            // the first start: the region chooser; Landausgabe is chosen and confirmed
            ListView regions = activity.findViewById(R.id.regionalStartList);
            for (int i = 0; i < regions.getChildCount(); i++)
                if (((TextView) regions.getChildAt(i).findViewById(R.id.regionNameText)).getText().toString().equals("Landausgabe"))
                    regions.performItemClick(regions.getChildAt(i), i, i);
            activity.findViewById(R.id.regionStartConfirmBtn).performClick();
            texts = AppStart.settle(activity, 20000);
            assertTrue(texts.toString(), texts.contains("Landausgabe 14.12.2026"));
            assertFalse(texts.toString(), texts.contains("Stadtausgabe 14.12.2026"));

            // not bought: the home offers "Kaufen", which leads to the buy screen with its preview button
            TextView buy = activity.findViewById(R.id.mainDocBuyBtn);
            assertEquals("Kaufen", buy.getText().toString());
            buy.performClick();
            texts = AppStart.settle(activity, 20000);
            assertTrue(texts.toString(), texts.contains("Leseprobe"));
            // its offers buy this issue: the subscription and one single copy, the one for its weekday
            assertTrue(texts.toString(), texts.contains("Abo 1 Monat") && Collections.frequency(texts, "Einzelausgabe") == 1);

            // "Leseprobe" and the popup closed at once: the preview zip still comes from the server, without the popup
            PdfDocument issue = App.getInstance().getAppState().getRemoteConfig().getDocument(2003);
            activity.findViewById(R.id.buyPopupPreviewBtn).performClick();
            activity.findViewById(R.id.buyPopupCloseBtn).performClick();
            assertTrue("preview downloaded", until(() -> App.getInstance().createDownload(issue).getState() == 3, 20000));

            // "Kaufen", "Leseprobe" again: the reader opens the preview in preview mode (2 pages)
            buy.performClick();
            AppStart.settle(activity, 20000);
            activity.findViewById(R.id.buyPopupPreviewBtn).performClick();
            Intent[] reader = new Intent[1];
            assertTrue("reader started", until(() -> {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(PdfActivity.class.getName()))
                    reader[0] = next;
                return reader[0] != null;
            }, 20000));
            assertEquals(2003, reader[0].getIntExtra("PDF_ISSUE_ID", -1));
            assertEquals(2, reader[0].getIntExtra("PDF_PREVIEW_MAX_PAGES", -1));
            assertEquals(1, reader[0].getIntExtra("COMPANY_ID", -1)); // the server config's company
            activity.findViewById(R.id.buyPopupCloseBtn).performClick();

            // "Suche": a tap on the unbought 11.12. hit opens the buy screen for 11.12., not the one "Kaufen" opened
            activity.findViewById(R.id.headerBtnSearch).performClick();
            AppStart.settle(activity, 5000);
            EditText phrase = activity.findViewById(R.id.tmgsSearchEdit);
            phrase.setText("Buslinie");
            phrase.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            AppStart.settle(activity, 20000);
            ((RecyclerView) activity.findViewById(R.id.tmgsRecyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
            texts = AppStart.settle(activity, 20000);
            assertEquals("Landausgabe 11.12.2026", ((TextView) activity.findViewById(R.id.buyDocTitle3)).getText().toString());
            assertEquals("an older issue offers its single copy", 1, Collections.frequency(texts, "Einzelausgabe"));
            assertFalse("and no subscription, whichever issue the home's buy screen showed", texts.contains("Abo 1 Monat"));
            activity.findViewById(R.id.buyPopupCloseBtn).performClick();

            // "Meine Ausgaben" lists the issue (dated in the app's zone) as not downloaded: the preview is no library download
            activity.findViewById(R.id.headerBtnLibrary).performClick();
            texts = AppStart.settle(activity, 20000);
            View item = libraryItem(activity, "Landausgabe 14.12.2026");
            assertNotNull(texts.toString(), item);
            assertEquals("Monday, 14.12.2026", ((TextView) item.findViewById(R.id.libItemPdfDateText)).getText().toString());
            assertEquals(View.VISIBLE, item.findViewById(R.id.libItemDownloadMark).getVisibility());

            // a tap starts the app's own download of the whole issue; the server refuses the unbought issue,
            // and the cell shows it not downloaded again, not a download stuck at 0 %
            item.performClick();
            assertEquals(View.VISIBLE, item.findViewById(R.id.libItemDownloadLayer).getVisibility());
            View cell = item;
            assertTrue("refused download ends", until(() -> cell.findViewById(R.id.libItemDownloadMark).getVisibility() == View.VISIBLE, 20000));
            assertEquals(View.INVISIBLE, item.findViewById(R.id.libItemDownloadLayer).getVisibility());

            // the filter "Nur geladene": nothing was downloaded, the library is empty
            activity.findViewById(R.id.libZeitraumBtn).performClick();
            AppStart.settle(activity, 5000);
            View downloadedOnly = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("downloadOnlyItemTAG");
            assertEquals("Nur geladene", ((TextView) downloadedOnly).getText().toString());
            downloadedOnly.performClick();
            AppStart.settle(activity, 5000);
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.libGrid)).getAdapter().getItemCount());

            // back home through the header's "Start": the issues show again; "Kaufen", then "Abo 1 Monat"
            // (the store reports it through the test's own call); "Laden" downloads the issue into its folder, the home offers "Lesen"
            activity.findViewById(R.id.headerBtnHome).performClick();
            texts = AppStart.settle(activity, 20000);
            assertTrue(texts.toString(), texts.contains("Landausgabe 14.12.2026") && texts.contains("Kaufen"));
            StoreProvider.reportPurchaseForTest("land.abo.monat", "GPA.2003-0001", "store-token-2003");
            TextView button = activity.findViewById(R.id.mainDocBuyBtn);
            button.performClick();
            AppStart.settle(activity, 20000);
            ArrayList<View> abo = new ArrayList<>();
            activity.findViewById(R.id.buyPurchaseOptionsContainer).findViewsWithText(abo, "Abo 1 Monat", View.FIND_VIEWS_WITH_TEXT);
            ((View) abo.get(0).getParent()).performClick();
            assertTrue("bought", until(() -> App.getInstance().getIssueStore().hasAccess(issue), 20000));
            AppStart.settle(activity, 20000);
            button.performClick();
            assertTrue("downloaded", until(() -> button.getText().toString().equals("Lesen"), 30000));
            File files = App.getInstance().createIssueDownload(issue).getDir();
            assertTrue(files.exists());

            // "Merkzettel" with the reader's page bookmarks on pages 1 and 2 (saved as the reader saves them when it closes):
            // in the issue's list, Bearbeiten, page 1 ticked, "Ja"; then in the Merkzettel's issues, the issue ticked, "Ja".
            // Each removal stays: the store read again from its files (as after a restart) holds what the screen shows
            CloudBookmarkManager.get().setBookmark(2003, issue.getGroup().getId(), issue.getReleaseDateFull(), 0);
            CloudBookmarkManager.get().setBookmark(2003, issue.getGroup().getId(), issue.getReleaseDateFull(), 1);
            CloudBookmarkManager.get().synchronize();
            activity.findViewById(R.id.headerBtnMerk).performClick();
            AppStart.settle(activity, 20000);
            libraryItem(activity, "Landausgabe 14.12.2026").performClick();
            texts = AppStart.settle(activity, 20000);
            assertTrue(texts.toString(), texts.contains("Seite 1") && texts.contains("Seite 2"));
            // its period button opens the choice of periods; "Alle" closes it with both pages still listed
            activity.findViewById(R.id.merkZeitraumBtn).performClick();
            AppStart.settle(activity, 5000);
            Dialog periods = ShadowDialog.getLatestDialog();
            assertTrue("period choice shown", periods.isShowing());
            ArrayList<View> all = new ArrayList<>();
            periods.getWindow().getDecorView().findViewsWithText(all, "Alle", View.FIND_VIEWS_WITH_TEXT);
            all.get(0).performClick();
            texts = AppStart.settle(activity, 5000);
            assertFalse("period choice closed", periods.isShowing());
            assertTrue(texts.toString(), texts.contains("Seite 1") && texts.contains("Seite 2"));
            deleteInEditMode(activity, R.id.merkGrid, R.id.merkItemSiteText, "Seite 1");
            RecyclerView merkGrid = activity.findViewById(R.id.merkGrid);
            assertTrue("page 1 removed", until(() -> merkGrid.getAdapter().getItemCount() == 1, 20000));
            assertEquals(Collections.singletonList(2), storedBookmarkPages(2003));
            activity.findViewById(R.id.merkBackBtn).performClick();
            AppStart.settle(activity, 5000);
            deleteInEditMode(activity, R.id.libGrid, R.id.libItemPdfNameText, "Landausgabe 14.12.2026");
            assertTrue("issue removed", until(() -> libraryItem(activity, "Landausgabe 14.12.2026") == null, 20000));
            assertEquals(Collections.emptyList(), storedBookmarkPages(2003));

            // "Meine Ausgaben" ("Nur geladene"): Bearbeiten, the issue ticked, "Ausgewählte Ausgaben löschen?" with "Ja";
            // its files are gone and the library shows it no more as downloaded
            activity.findViewById(R.id.headerBtnLibrary).performClick();
            AppStart.settle(activity, 20000);
            deleteInEditMode(activity, R.id.libGrid, R.id.libItemPdfNameText, "Landausgabe 14.12.2026");
            assertTrue("files deleted", until(() -> !files.exists(), 20000));
            AppStart.settle(activity, 5000);
            assertEquals(0, ((RecyclerView) activity.findViewById(R.id.libGrid)).getAdapter().getItemCount());
        }
    }
}
