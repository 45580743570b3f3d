/*
 * Tests that fetch the catalog data served by the local server over plain HTTP, parse it into
 * AppConfig and ProductCatalog, and check that both come back unchanged from ConfigCache and
 * DownloadStore. startServer runs once before all tests. It stores the server's base URL in the
 * static field base and in the pnp.server.url system property, and stopServer shuts the server
 * down after the last test. body returns a response body as text and status returns only the HTTP
 * code. serverConfig combines body with AppConfig.fromJsonArray, so both tests read the config the
 * same way.
 */
package com.obnomex.p4p.catalog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The catalog readers on what the local server sends: the companies_v2.json entry
 * (catalog.AppConfig) and the pubPdfPlaces catalog (ProductCatalog), and the catalog cache
 * (ConfigCache) that a later start reads them back from.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogReadersTest {

    /**
     * Set once in startServer and used as the prefix of every URL these tests request.
     */
    private static String base;

    @BeforeClass
    public static void startServer() {
        base = LocalServer.start(0);
        System.setProperty("pnp.server.url", base);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    private static AppConfig serverConfig(String appId) throws Exception {
        // The application_id query parameter and the appId passed to fromJsonArray are the same
        // value, so the entry for this app is the one that gets picked.
        return AppConfig.fromJsonArray(body(base + "/pdf/companies_v2.json?application_id=" + appId), appId);
    }

    @Test
    public void cachedCatalogAndConfigReadBackAsWritten() throws Exception {
        // This is the fully qualified app-wide AppConfig, which is a different class from the
        // catalog AppConfig that this test parses.
        String appId = com.obnomex.p4p.AppConfig.current.getEffectiveName();
        AppConfig config = serverConfig(appId);
        JSONArray groups = new JSONArray(body(base + "/pdf/pubPdfPlaces.json"));
        // the server sends no issue_zips; issue 1001 gets some, as the catalog format allows
        JSONArray docs = groups.getJSONObject(0).getJSONArray("documents");
        // The loop looks only in the first group's documents and matches on id, so it changes
        // nothing if 1001 is missing; the key assertion on 1001 would then fail.
        for (int i = 0; i < docs.length(); i++)
            if (docs.getJSONObject(i).getInt("id") == 1001)
                docs.getJSONObject(i).put("issue_zips", new JSONObject().put("phone", "1001.phone.zip").put("tablet", "1001.tablet.zip"));
        // The catalog is parsed from the edited JSON, so the issue_zips added above are part of
        // what gets cached.
        ProductCatalog written = ProductCatalog.fromJson(groups.toString(), "de");

        // The same key bytes build both the writing and the reading stores; the read-back depends
        // on this.
        byte[] key = "catalog-test-key".getBytes(StandardCharsets.UTF_8);
        // its own cache, not the app's singleton (ConfigCache.getInstance()) that later starts use
        ConfigCache cache = new ConfigCache("catalogTest", "de", key);
        cache.writeVersion(written);
        cache.writeAppConfig(config);
        // Both writes stay in memory until save, which returns true when the cache was stored.
        assertTrue(cache.save());

        // A second instance with the same name, country and key reads what the first one saved;
        // load has to run before readVersion and readAppConfig.
        cache = new ConfigCache("catalogTest", "de", key); // the next start
        assertTrue(cache.load());
        ProductCatalog read = cache.readVersion();
        AppConfig readConfig = cache.readAppConfig();
        assertNotNull("the cached catalog did not read back", read);
        assertNotNull("the cached config did not read back", readConfig);

        // String.valueOf turns a null issueZips read back into "null", so a lost field fails the
        // comparison instead of throwing.
        assertEquals(written.getDocument(1001).issueZips.toString(), String.valueOf(read.getDocument(1001).issueZips));
        assertEquals(written.getDocument(1002).coverUrl, read.getDocument(1002).coverUrl);
        assertTrue(read.getDocument(1002).coverUrl.endsWith("/pdf-1002-page-0-cover.jpg"));
        // Supplement 1102 resolves through its own group to the parent 101, so the group hierarchy
        // survived the cache.
        assertEquals(101, read.getDocument(1102).getGroup().getParent().getGroupId());
        assertNotNull("a supplement group shares its root's products", read.getGroup(102).getProduct("stadt.abo.monat"));
        assertNotNull(written.getGroup(102).getProduct("stadt.abo.monat"));
        // Comparing the serialized bytes of both catalogs catches any field that the targeted
        // assertions above do not check.
        assertArrayEquals("the catalog changed on its way through the cache", bytes(written), bytes(read));

        // a downloaded issue's copy (DownloadStore) outlives the catalog
        String path = new File(App.getInstance().getFilesDir(), "downloads").getPath();
        // The download store lives under the app's files directory and uses the same key as the
        // catalog cache.
        DownloadStore downloads = new DownloadStore(path, key);
        downloads.addDownload(written.getDocument(1001), false);
        assertTrue(downloads.save());
        // Reloading into a fresh instance shows the issue copy can be read without any catalog.
        downloads = new DownloadStore(path, key);
        assertTrue(downloads.load());
        PdfDocument copy = downloads.getDownloadedPdf(1001);
        assertEquals(written.getDocument(1001).issueZips.toString(), String.valueOf(copy.issueZips));
        assertEquals(written.getDocument(1001).coverUrl, copy.coverUrl);
        assertEquals(written.getDocument(1001).getZipPath(), copy.getZipPath());
        assertEquals(written.getDocument(1001).getReleaseDateFull(), copy.getReleaseDateFull());

        assertEquals(config.getCompanyId(), readConfig.getCompanyId());
        assertEquals(config.getPaymentsBuyV2(), readConfig.getPaymentsBuyV2());
    }

    @Test
    public void serverConfigPointsTheAppAtTheServersFiles() throws Exception {
        String appId = com.obnomex.p4p.AppConfig.current.getEffectiveName();
        // The response is for other.app but the entries are filtered by this app's id, so no entry
        // matches and the result is null.
        assertNull("an entry of another app was taken", AppConfig.fromJsonArray(
                body(base + "/pdf/companies_v2.json?application_id=other.app"), appId));
        AppConfig config = serverConfig(appId);
        assertNotNull(config);
        assertEquals(1, config.getCompanyId());
        // The zip URL points at the local server's base, so later downloads go to this server.
        assertEquals(base + "/pdf/pubPdfPlaces.zip", config.getCountryPlace("de").getPubPdfPlacesZipUrl());
        assertEquals("no minimum version sent: no forced update",
                com.obnomex.p4p.AppConfig.current.getAppVersion(), config.getMinAndroidAppVersion());

        // The file names these getters return are used directly as URLs by status.
        PdfDocument issue = ProductCatalog.fromJson(body(base + "/pdf/pubPdfPlaces.json"), "de").getDocument(1002);
        assertEquals(200, status(issue.getPagePreviewName(2)));
        assertEquals(200, status(issue.getPreviewZipName()));
        assertEquals("the first page part is a preview", 200, status(issue.getPageZipName(1)));
        // The file exists on the server, but it answers 403 to a request without a purchase.
        assertEquals("the issue file is there but not bought", 403, status(issue.getZipPath()));
    }

    /**
     * Serializes a catalog into memory with the same write method the cache relies on, so two
     * catalogs can be compared byte for byte.
     */
    private static byte[] bytes(ProductCatalog catalog) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        catalog.write(new DataOutputStream(out));
        return out.toByteArray();
    }

    /**
     * getInputStream throws IOException on an error status, so a failed fetch fails the test;
     * disconnect runs in finally even then.
     */
    private static String body(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /**
     * getResponseCode returns 4xx codes without throwing, so a refusal such as 403 can be
     * asserted.
     */
    private static int status(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }
}
