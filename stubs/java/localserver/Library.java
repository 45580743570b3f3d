/*
 * Part of the local replacement server (see LocalServer): the data set (stubs/data/library.json)
 * as groups, issues, pages and articles, the catalog JSON the app's ProductCatalog parses, and the
 * article text search.
 */
package localserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

final class Library {

    static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("dd/MM/yy");
    static final DateTimeFormatter PRODUCT_DATE = DateTimeFormatter.ofPattern("yyyy_MM_dd");

    static final class Group {
        int id, order;
        String name, shortName, key;
        Map<String, Object> properties;
        List<Object> abos;
        Group parent;
        final List<Issue> issues = new ArrayList<>();
        final List<Group> subgroups = new ArrayList<>();

        Group root() {
            return parent == null ? this : parent;
        }

        int property(String name, int def) {
            Object p = root().properties.get(name);
            return p == null ? def : num(p);
        }
    }

    static final class Issue {
        int id, parentId;
        Group group;
        LocalDate date;
        String name;
        final List<Page> pages = new ArrayList<>();

        /** The single-issue product of a main edition, e.g. "stadt.einzel.2026_12_14". */
        String productId() {
            return group.parent == null ? group.key + ".einzel." + PRODUCT_DATE.format(date) : null;
        }
    }

    static final class Page {
        int number;
        final List<Article> articles = new ArrayList<>();
        List<Object> crossword;
        List<Object> media; // further media.json items (x, y, width, height on the 768 x 1024 grid)
    }

    static final class Article {
        int id;
        String rubric, title, body;
        Issue issue;
        int page;
    }

    final List<Group> groups = new ArrayList<>();
    final Map<Integer, Group> groupsById = new LinkedHashMap<>();
    final Map<Integer, Issue> issuesById = new LinkedHashMap<>();
    final Map<Integer, Article> articlesById = new LinkedHashMap<>();
    final List<Object> channels;
    final List<Object> inappMessages;

    Library(String json) {
        Map<String, Object> root = Json.obj(Json.parse(json));
        for (Object g : Json.arr(root.get("groups"))) groups.add(group(Json.obj(g), null));
        channels = Json.arr(root.get("channels"));
        inappMessages = Json.arr(root.get("inappMessages"));
    }

    private Group group(Map<String, Object> m, Group parent) {
        Group g = new Group();
        g.parent = parent;
        g.id = num(m.get("groupId"));
        g.name = (String) m.get("groupName");
        g.shortName = (String) m.get("shortname");
        g.key = m.containsKey("key") ? (String) m.get("key") : g.shortName.toLowerCase(Locale.ROOT);
        g.order = m.containsKey("order") ? num(m.get("order")) : 99;
        g.properties = m.containsKey("properties") ? Json.obj(m.get("properties")) : new LinkedHashMap<>();
        g.abos = Json.arr(m.get("abos"));
        groupsById.put(g.id, g);
        for (Object io : Json.arr(m.get("issues"))) {
            Map<String, Object> im = Json.obj(io);
            Issue is = new Issue();
            is.id = num(im.get("id"));
            is.parentId = im.containsKey("parentId") ? num(im.get("parentId")) : -1;
            is.group = g;
            is.date = LocalDate.parse((String) im.get("date"));
            is.name = (String) im.get("name");
            int n = 0;
            for (Object po : Json.arr(im.get("pages"))) {
                Map<String, Object> pm = Json.obj(po);
                Page p = new Page();
                p.number = ++n;
                p.crossword = pm.containsKey("crossword") ? Json.arr(pm.get("crossword")) : null;
                p.media = Json.arr(pm.get("media"));
                for (Object ao : Json.arr(pm.get("articles"))) {
                    Map<String, Object> am = Json.obj(ao);
                    Article a = new Article();
                    a.id = num(am.get("id"));
                    a.rubric = (String) am.get("rubric");
                    a.title = (String) am.get("title");
                    a.body = (String) am.get("body");
                    a.issue = is;
                    a.page = p.number;
                    p.articles.add(a);
                    articlesById.put(a.id, a);
                }
                is.pages.add(p);
            }
            g.issues.add(is);
            issuesById.put(is.id, is);
        }
        for (Object so : Json.arr(m.get("groups"))) g.subgroups.add(group(Json.obj(so), g));
        return g;
    }

    static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString());
    }

    /** The issue of the main edition on the same date (for a supplement), else the issue itself. */
    Issue mainIssue(Issue is) {
        if (is.group.parent == null) return is;
        Issue p = issuesById.get(is.parentId);
        if (p != null) return p;
        for (Issue c : is.group.parent.issues) if (c.date.equals(is.date)) return c;
        return null;
    }

    /**
     * The weekday kinds of a main edition's single copy, e.g. "stadt.einzel.mo_fr" and "stadt.einzel.sa": the app's
     * filterTopics keeps the one that fits the shown issue's day, and a purchase buys the issue it names.
     */
    static final String[] SINGLE_KINDS = {"mo_fr", "sa"};

    static String singleId(Group g, String kind) {
        return g.key + ".einzel." + kind;
    }

    static boolean fits(String kind, LocalDate date) {
        return kind.equals("sa") == (date.getDayOfWeek() == java.time.DayOfWeek.SATURDAY);
    }

    /** The product that buys a group's or an issue's access, matched without case; null if none. */
    Map<String, Object> product(String productId) {
        for (Group g : groupsById.values()) {
            for (Object a : g.abos)
                if (((String) Json.obj(a).get("productId")).equalsIgnoreCase(productId))
                    return Json.map("productId", Json.obj(a).get("productId"), "groupId", g.id,
                            "subscriptionPeriod", Json.obj(a).get("subscriptionPeriod"));
            for (Issue is : g.issues)
                if (is.productId() != null && is.productId().equalsIgnoreCase(productId))
                    return Json.map("productId", is.productId(), "subscriptionPeriod", 1, "groupId", g.id, "issueId", is.id);
            for (String kind : SINGLE_KINDS)
                if (g.parent == null && singleId(g, kind).equalsIgnoreCase(productId))
                    return Json.map("productId", singleId(g, kind), "subscriptionPeriod", 1, "groupId", g.id, "kind", kind);
        }
        return null;
    }

    /* ------------------------------ catalog ------------------------------ */

    List<Object> catalog(String base, int companyId, ToLongFunction<Issue> sizes) {
        List<Object> out = new ArrayList<>();
        for (Group g : groups) {
            Map<String, Object> gj = groupJson(g, base, companyId, sizes);
            // the group's offers are its abos and its single copy per weekday kind; an issue's own single-copy
            // product comes with its document (documentJson)
            List<Object> products = new ArrayList<>();
            for (Object a : g.abos) products.add(Json.map("productId", Json.obj(a).get("productId"),
                    "subscriptionPeriod", Json.obj(a).get("subscriptionPeriod"), "available", 1));
            for (String kind : SINGLE_KINDS)
                products.add(Json.map("productId", singleId(g, kind), "subscriptionPeriod", 1, "available", 1));
            gj.put("groupProperties", g.properties);
            gj.put("products", products);
            List<Object> subs = new ArrayList<>();
            for (Group s : g.subgroups) subs.add(groupJson(s, base, companyId, sizes));
            gj.put("groups", subs);
            out.add(gj);
        }
        return out;
    }

    private Map<String, Object> groupJson(Group g, String base, int companyId, ToLongFunction<Issue> sizes) {
        Map<String, Object> gj = Json.map("groupName", g.name, "groupId", g.id, "order", g.order,
                "shortname", g.shortName, "fullname", g.name, "eol", 0, "groupPicUpdate", "2026-12-14 06:00:00");
        List<Object> docs = new ArrayList<>();
        // newest first: the home screen's pager shows a group's first documents, the latest issue on its first page
        g.issues.stream().sorted((x, y) -> y.date.compareTo(x.date)).forEach(is -> docs.add(documentJson(is, base, companyId, sizes)));
        gj.put("documents", docs);
        return gj;
    }

    Map<String, Object> documentJson(Issue is, String base, int companyId, ToLongFunction<Issue> sizes) {
        long size = sizes.applyAsLong(is);
        Map<String, Object> d = Json.map("id", is.id, "groupId", is.group.id, "filetype", "pdf",
                "media_size", 0, "compression", "zip", "hasMedia", true, "pdf_size", size,
                "pdf_update", is.date + " 05:00:00", "media_json_update", is.date + " 05:00:00",
                "media_update", is.date + " 05:00:00", "release_date_full", SHORT_DATE.format(is.date),
                "issue_zip", is.id + ".zip", "name", is.name, "pages", is.pages.size(), "pageByPage", 1,
                "akamai", 1, "hidden", 0,
                "cover", base + "/pdf/published/company/" + companyId + "/pdfplace/" + is.group.id + "/pages/" + is.id
                        + "/pdf-" + is.id + "-page-0-cover.jpg",
                "properties", new LinkedHashMap<>(), "categories", new ArrayList<>(), "tags", "", "issue", "");
        if (is.parentId > 0) d.put("parentId", is.parentId);
        if (is.productId() != null) d.put("products", List.of(Json.map("productId", is.productId(), "available", 1, "sapId", "")));
        return d;
    }

    /* ------------------------------ search ------------------------------ */

    static String[] terms(String phrase) {
        String p = phrase == null ? "" : phrase.replace("\"", " ").trim().toLowerCase(Locale.GERMAN);
        return p.isEmpty() ? new String[0] : p.split("\\s+");
    }

    /** Articles whose title or text holds every term, newest issue first. */
    List<Article> search(String phrase) {
        String[] t = terms(phrase);
        List<Article> out = new ArrayList<>();
        if (t.length == 0) return out;
        for (Article a : articlesById.values()) {
            String text = (a.title + " " + a.body + " " + a.rubric).toLowerCase(Locale.GERMAN);
            if (java.util.Arrays.stream(t).allMatch(text::contains)) out.add(a);
        }
        out.sort((x, y) -> x.issue.date.equals(y.issue.date) ? Integer.compare(x.id, y.id) : y.issue.date.compareTo(x.issue.date));
        return out;
    }

    static String highlight(String text, String phrase) {
        String out = text;
        for (String term : terms(phrase)) {
            StringBuilder b = new StringBuilder();
            String low = out.toLowerCase(Locale.GERMAN);
            int from = 0, at;
            while ((at = low.indexOf(term, from)) >= 0) {
                b.append(out, from, at).append("<em>").append(out, at, at + term.length()).append("</em>");
                from = at + term.length();
            }
            out = b.append(out.substring(from)).toString();
        }
        return out;
    }
}
