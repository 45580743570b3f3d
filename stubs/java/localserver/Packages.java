/*
 * Part of the local replacement server (see LocalServer): builds what the reader downloads from
 * the data set, with Apache PDFBox: one small PDF per page (masthead, articles, a crossword grid
 * where the data has one), the page PNG, covers and thumbnails, the word index
 * (wordindex/<page>.json), media.json, interactiveObjects/<page>.json, PagesMap.json, an HTML5
 * medium's package, photo and gallery images, and the issue, page and preview zips holding them.
 * Results are kept in memory.
 */
package localserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

final class Packages {

    static final float W = 595, H = 842, MARGIN = 40;
    /** media.json coordinates are given on a 768 x 1024 page. */
    static final float MEDIA_W = 768, MEDIA_H = 1024;
    static final float CELL = 36;

    private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

    Packages() {
        System.setProperty("java.awt.headless", "true");
    }

    /* ------------------------------ layout ------------------------------ */

    /** What one page shows: its words (word index) and article boxes (media.json), in PDF points. */
    static final class Layout {
        final List<Object> words = new ArrayList<>();
        final List<float[]> articleBoxes = new ArrayList<>(); // x, yTop, x2, yBottom from the top
        float[] linkBox;
        float[] gridBox;
    }

    private Layout draw(Library.Issue is, Library.Page p, PDPageContentStream cs) throws IOException {
        Layout l = new Layout();
        float y = H - MARGIN - 22;
        text(cs, l, PDType1Font.HELVETICA_BOLD, 22, MARGIN, y, is.group.name);
        y -= 18;
        text(cs, l, PDType1Font.HELVETICA, 10, MARGIN, y,
                Library.SHORT_DATE.format(is.date).replace('/', '.') + "  Seite " + p.number);
        y -= 8;
        if (cs != null) {
            cs.addRect(MARGIN, y, W - 2 * MARGIN, 0.5f);
            cs.fill();
        }
        y -= 28;
        for (Library.Article a : p.articles) {
            float top = y + 20;
            text(cs, l, PDType1Font.HELVETICA_OBLIQUE, 9, MARGIN, y, a.rubric);
            y -= 20;
            for (String line : wrap(a.title, PDType1Font.HELVETICA_BOLD, 16)) {
                text(cs, l, PDType1Font.HELVETICA_BOLD, 16, MARGIN, y, line);
                y -= 20;
            }
            y -= 2;
            for (String line : wrap(a.body, PDType1Font.HELVETICA, 11)) {
                text(cs, l, PDType1Font.HELVETICA, 11, MARGIN, y, line);
                y -= 15;
            }
            l.articleBoxes.add(new float[] {MARGIN, H - top, W - MARGIN, H - y});
            y -= 22;
        }
        if (p.crossword != null) {
            float gx = MARGIN, gyTop = H - y;
            List<Object> rows = p.crossword;
            int cols = ((String) rows.get(0)).length();
            for (int r = 0; r < rows.size(); r++) {
                String row = (String) rows.get(r);
                for (int c = 0; c < cols; c++) {
                    char ch = row.charAt(c);
                    if (ch == '.' || cs == null) continue;
                    float x = gx + c * CELL, yb = H - (gyTop + (r + 1) * CELL);
                    if (ch == '#') {
                        cs.setNonStrokingColor(0.8f, 0.8f, 0.8f);
                        cs.addRect(x, yb, CELL, CELL);
                        cs.fill();
                        cs.setNonStrokingColor(0f, 0f, 0f);
                    }
                    cs.addRect(x, yb, CELL, CELL);
                    cs.stroke();
                }
            }
            l.gridBox = new float[] {gx, gyTop, gx + cols * CELL, gyTop + rows.size() * CELL};
        }
        float f = Math.max(W / MEDIA_W, H / MEDIA_H); // as the reader scales media.json coordinates
        for (Object o : p.media) { // each further medium framed and named by its type
            Map<String, Object> m = Json.obj(o);
            float x = Library.num(m.get("x")) * f, yb = H - (Library.num(m.get("y")) + Library.num(m.get("height"))) * f;
            if (cs != null) {
                cs.addRect(x, yb, Library.num(m.get("width")) * f, Library.num(m.get("height")) * f);
                cs.stroke();
            }
            text(cs, l, PDType1Font.HELVETICA, 10, x + 4, yb + 4, (String) m.get("media_type"));
        }
        if (p.number < is.pages.size()) {
            float ly = MARGIN;
            text(cs, l, PDType1Font.HELVETICA_BOLD, 11, MARGIN, ly, "Weiter auf Seite " + (p.number + 1));
            l.linkBox = new float[] {MARGIN, H - ly - 14, MARGIN + 160, H - ly + 4};
        }
        return l;
    }

    private static void text(PDPageContentStream cs, Layout l, PDFont f, float size, float x, float y, String s)
            throws IOException {
        if (cs != null) {
            cs.beginText();
            cs.setFont(f, size);
            cs.newLineAtOffset(x, y);
            cs.showText(s);
            cs.endText();
        }
        float space = f.getStringWidth(" ") / 1000 * size;
        for (String w : s.split(" ")) {
            if (w.isEmpty()) continue;
            float ww = f.getStringWidth(w) / 1000 * size;
            l.words.add(Json.map("t", w, "x1", fmt(x), "y1", fmt(y - 0.2f * size), "x2", fmt(x + ww),
                    "y2", fmt(y + 0.8f * size)));
            x += ww + space;
        }
    }

    private static String fmt(float f) {
        return String.format(Locale.ROOT, "%.1f", f);
    }

    private static List<String> wrap(String s, PDFont f, float size) throws IOException {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String w : s.split(" ")) {
            String next = line.isEmpty() ? w : line + " " + w;
            if (f.getStringWidth(next) / 1000 * size > W - 2 * MARGIN && !line.isEmpty()) {
                lines.add(line);
                next = w;
            }
            line = next;
        }
        if (!line.isEmpty()) lines.add(line);
        return lines;
    }

    /* ------------------------------ files ------------------------------ */

    private byte[] cached(String key, java.util.function.Function<String, byte[]> make) {
        byte[] v = cache.get(key);
        if (v == null) {
            v = make.apply(key);
            cache.putIfAbsent(key, v);
        }
        return v;
    }

    /** A PDF of the given pages (1-based, from..to) of an issue. */
    byte[] pdf(Library.Issue is, int from, int to) {
        return cached("pdf-" + is.id + "-" + from + "-" + to, k -> {
            try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                for (int n = from; n <= to; n++) {
                    PDPage page = new PDPage(new PDRectangle(W, H));
                    doc.addPage(page);
                    try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                        draw(is, is.pages.get(n - 1), cs);
                    }
                }
                doc.save(out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Page n rendered as "png" or "jpg", optionally grey. */
    byte[] image(Library.Issue is, int n, float dpi, boolean grey, String format) {
        int page = Math.max(1, Math.min(n, is.pages.size()));
        return cached("img-" + is.id + "-" + page + "-" + dpi + grey + format, k -> {
            try (PDDocument doc = PDDocument.load(pdf(is, page, page)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                BufferedImage img = new PDFRenderer(doc).renderImageWithDPI(0, dpi, grey ? ImageType.GRAY : ImageType.RGB);
                ImageIO.write(img, format, out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A photo or gallery image of the given name ("png" or "jpg" by its ending): a plain colour taken from the name. */
    byte[] picture(String name) {
        return cached("pic-" + name, k -> {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.7f, 0.9f)));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
                ImageIO.write(img, name.endsWith(".png") ? "png" : "jpg", out);
                return out.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private Layout layout(Library.Issue is, int n) {
        try {
            return draw(is, is.pages.get(n - 1), null); // the same layout, without drawing
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String wordIndex(Library.Issue is, int n) {
        return Json.write(Json.map("pageWidth", W, "pageHeight", H, "words", layout(is, n).words));
    }

    String pagesMap(Library.Issue is, int pages) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int n = 1; n <= pages; n++)
            m.put(Integer.toString(n), Json.map("PageNumber", n, "RealPageNumber", n, "DoublePage", false,
                    "Box", "{0, 0, " + (int) W + ", " + (int) H + "}"));
        return Json.write(m);
    }

    /** media.json: per 1-based page, the articles as article_json and the "next page" link. */
    String mediaJson(Library.Issue is, int pages) {
        Map<String, Object> m = new LinkedHashMap<>();
        float sx = MEDIA_W / W, sy = MEDIA_H / H;
        for (int n = 1; n <= pages; n++) {
            Library.Page p = is.pages.get(n - 1);
            Layout l = layout(is, n);
            List<Object> items = new ArrayList<>();
            for (int k = 0; k < p.articles.size(); k++) {
                Library.Article a = p.articles.get(k);
                float[] b = l.articleBoxes.get(k);
                Map<String, Object> item = box("article_json", b, sx, sy, n);
                item.putAll(Json.map("articleId", a.id, "documentId", is.id, "hauptzeile", a.title, "kurztitel", a.title,
                        "rubrik", a.rubric, "resort", a.rubric, "text", a.body, "body", a.body, "category", a.rubric,
                        "properties", Json.map("category", a.rubric),
                        "content", Json.map("title", a.title, "body", a.body, "pdfGroupName", is.group.name)));
                items.add(item);
            }
            if (l.linkBox != null && n < pages) items.add(box("pdf_page", l.linkBox, sx, sy, n));
            for (Object o : p.media) {
                Map<String, Object> item = new LinkedHashMap<>(Json.obj(o));
                item.put("page", n);
                items.add(item);
            }
            m.put(Integer.toString(n), items);
        }
        return Json.write(m);
    }

    private static Map<String, Object> box(String type, float[] b, float sx, float sy, int page) {
        Map<String, Object> m = Json.map("media_type", type, "x", Math.round(b[0] * sx), "y", Math.round(b[1] * sy),
                "width", Math.round((b[2] - b[0]) * sx), "height", Math.round((b[3] - b[1]) * sy), "page", page);
        if (type.equals("pdf_page")) m.put("goToPage", page + 1); // the link at the page foot leads to the next page
        return m;
    }

    /** interactiveObjects/<n>.json for a page with a crossword (null otherwise); y from the top. */
    String crossword(Library.Issue is, int n) {
        Library.Page p = is.pages.get(n - 1);
        if (p.crossword == null) return null;
        float[] g = layout(is, n).gridBox;
        List<Object> cells = new ArrayList<>();
        for (int r = 0; r < p.crossword.size(); r++) {
            String row = (String) p.crossword.get(r);
            List<Object> rc = new ArrayList<>();
            for (int c = 0; c < row.length(); c++) // '.' no cell, '#' clue cell ("n"), a letter an entry cell ("e")
                rc.add(row.charAt(c) == '.' ? new LinkedHashMap<>() : Json.map("t", row.charAt(c) == '#' ? "n" : "e",
                        "b", List.of(Math.round(g[0] + c * CELL), Math.round(g[1] + r * CELL),
                                Math.round(g[0] + (c + 1) * CELL), Math.round(g[1] + (r + 1) * CELL))));
            cells.add(rc);
        }
        Map<String, Object> obj = Json.map("type", "CROSSWORD", "page", Json.map("w", (int) W, "h", (int) H),
                "b", List.of(Math.round(g[0]), Math.round(g[1]), Math.round(g[2]), Math.round(g[3])),
                "hash", "cw" + is.id + "p" + n,
                "specData", Json.map("type", "GENERIC", "horizontalCellsCount", ((String) p.crossword.get(0)).length(),
                        "verticalCellsCount", p.crossword.size(), "cells", cells));
        return Json.write(List.of(obj));
    }

    /* ------------------------------ zips ------------------------------ */

    /** The whole issue: PagesMap.json, media.json and every page's files; the reader's folder is "<id>". */
    byte[] issueZip(Library.Issue is) {
        return cached("zip-" + is.id, k -> zip(is, is.pages.size(), 1, is.pages.size(), String.valueOf(is.id)));
    }

    /** "<zip>.<n>.zip": one page; the first part also carries PagesMap.json and media.json. */
    byte[] pageZip(Library.Issue is, int n) {
        return cached("page-" + is.id + "-" + n, k -> zip(is, n == 1 ? is.pages.size() : 0, n, n, String.valueOf(is.id)));
    }

    /** The preview: the first pagesreview pages; the reader's folder is "<id>.preview.zip". */
    byte[] previewZip(Library.Issue is) {
        int pages = Math.max(1, Math.min(is.group.property("pagesreview", 1), is.pages.size()));
        return cached("preview-" + is.id, k -> zip(is, pages, 1, pages, is.id + ".preview.zip"));
    }

    /** PagesMap.json and media.json for mapPages pages (if > 0), then pages from..to, named for dirName. */
    private byte[] zip(Library.Issue is, int mapPages, int from, int to, String dirName) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (mapPages > 0) files.put("PagesMap.json", utf8(pagesMap(is, mapPages)));
        if (mapPages > 0) files.put("media.json", utf8(mediaJson(is, mapPages)));
        for (int n = from; n <= to; n++) {
            files.put(dirName + "." + n + ".pdf", pdf(is, n, n));
            files.put("Page_" + n + ".png", image(is, n, 24, false, "png"));
            files.put("wordindex/" + n + ".json", utf8(wordIndex(is, n)));
            String cw = crossword(is, n);
            if (cw != null) files.put("interactiveObjects/" + n + ".json", utf8(cw));
            Map<String, byte[]> html5 = new LinkedHashMap<>();
            for (Object o : is.pages.get(n - 1).media) {
                Map<String, Object> m = Json.obj(o);
                Object src = m.get("media_source");
                if (m.get("media_type").equals("html5"))
                    html5.put((String) src, zip(Map.of("index.html", utf8("<html><body><h1>HTML5</h1></body></html>"))));
                else if (m.get("media_type").equals("photo") || m.get("media_type").equals("gallery"))
                    for (Object name : src instanceof List ? (List<?>) src : List.of(src))
                        files.put((String) name, picture((String) name));
            }
            // the reader unpacks a top-level .zip flat into the issue folder and only a .zip inside it to <name_zip>/,
            // so the HTML5 media's packages travel in a sub-zip of the page
            if (!html5.isEmpty()) files.put("html5." + n + ".zip", zip(html5));
        }
        return zip(files);
    }

    static byte[] zip(Map<String, byte[]> files) {
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream(); ZipOutputStream z = new ZipOutputStream(bo)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
            z.finish();
            return bo.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
