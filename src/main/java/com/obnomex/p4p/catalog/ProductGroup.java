/*
 * Models one catalog group, either a root or a subgroup one level below it, with its documents,
 * products and properties. Root groups are built by ProductCatalog.fromJson and subgroups by
 * parseGroup. A subgroup shares its root's properties, products vector and productsByName map
 * rather than owning copies. write and read form a versioned binary format: every group writes its
 * own fields and documents, and only a root then appends the shared properties, the products and
 * its subgroups, so read must consume them in the same order. The lookup methods search the
 * documents vector by release date, id, or a date embedded in a product id.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductGroup implements ConfigCache.CacheEntry {
  protected int groupId;
  protected String groupName;
  protected String shortName;
  protected String fullName;
  /**
   * -1 marks a root group. read and write test parentId < 0 to decide whether the shared
   * properties, products and subgroups follow.
   */
  protected int parentId = -1;
  protected int order = Integer.MAX_VALUE;
  protected Date picUpdated;
  protected Date avTemplateModified;
  protected String avTemplateZipUrl;
  /**
   * Only the value 1 counts as end-of-life in isEol.
   */
  protected int eol = 0;

  protected GroupProperties properties;
  protected Vector<AboProduct> products;
  protected HashMap<String, AboProduct> productsByName;
  protected Vector<PdfDocument> documents;
  protected PdfDocument latestDocument;
  protected Vector<ProductGroup> subgroups;
  protected ProductGroup parent = null;
  /**
   * Holds the sapIds of this group's products whose sapId is non-empty.
   */
  protected Set<String> productNames = new HashSet<>();
  protected int hidden = 0;

  /**
   * Orders groups by groupName with the default-locale Collator, so accents and case follow locale
   * rules rather than raw char codes.
   */
  public static Comparator<ProductGroup> NAME_ORDER = new Comparator() {
    @Override
    public int compare(Object o1, Object o2) {
      ProductGroup pg1 = (ProductGroup) o1;
      ProductGroup pg2 = (ProductGroup) o2;
      return Collator.getInstance().compare(pg1.groupName, pg2.groupName);
    }
  };


  /**
   * A null list gives an empty result instead of failing.
   */
  public static ArrayList<Integer> getGroupIds(List<ProductGroup> gs) {
    ArrayList<Integer> res = new ArrayList<Integer>();
    if (gs != null) {
      for (ProductGroup g : gs) {
        res.add(g.groupId);
      }
    }
    return res;
  }


  /**
   * Builds a subgroup under an already parsed root. properties, products and the product map are
   * shared by reference with parent, so nothing here adds products. A nested groups array is not
   * read, so JSON yields at most two levels.
   */
  public static ProductGroup parseGroup(JSONObject jo, ProductGroup parent, ProductCatalog cat) throws JSONException {
    ProductGroup g = new ProductGroup();

    g.parent = parent;
    g.groupName = jo.getString("groupName");
    g.groupId = jo.getInt("groupId");
    g.hidden = jo.optInt("hidden", 0);

    g.properties = parent.properties;
    g.parentId = parent.groupId;
    g.products = parent.products;
    g.productsByName = parent.productsByName;

    JSONArray documents = jo.optJSONArray("documents");
    g.documents = new Vector<PdfDocument>();
    if (documents != null) {
      for (int k = 0; k < documents.length(); k++) {
        try {
          PdfDocument doc = PdfDocument.fromJson(documents.getJSONObject(k), g, cat);
          if (g.latestDocument == null || doc.releaseDateFull.after(g.latestDocument.releaseDateFull)) { g.latestDocument = doc; }
          g.documents.add(doc);
        } catch (JSONException jsonException) {

        }
      }
    }

    g.order = jo.optInt("order", Integer.MAX_VALUE);
    g.shortName = jo.optString("shortname", null);
    g.fullName = jo.optString("fullname", null);
    g.eol = jo.optInt("eol", 0);
    String picUpdate;
    try {
      picUpdate = jo.has("groupPicUpdate") ? jo.getString("groupPicUpdate") : "";
      g.picUpdated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(picUpdate);
    } catch (Exception e) {
      g.picUpdated = new Date(0L);
    }
    return g;
  }


  public static final int VERSION = 3;
  /**
   * Reads the exact field sequence that write produces. Strings written as "nUlL" come back as
   * null, and a timestamp of Long.MIN_VALUE means no template date. A group version other than
   * VERSION, or a document version other than 10, throws ConfigCache.OLD_VERSION_ERROR.
   */
  public void read(DataInput in)
    throws Throwable {
    int v = in.readInt();
    if (v != VERSION) {
      throw ConfigCache.OLD_VERSION_ERROR;
    }
    this.groupName = in.readUTF();
    this.shortName = in.readUTF();
    if (this.shortName.equals("nUlL")) { this.shortName = null; }
    this.fullName = in.readUTF();
    if (this.fullName.equals("nUlL")) { this.fullName = null; }
    this.groupId = in.readInt();
    this.parentId = in.readInt();
    this.order = in.readInt();
    this.picUpdated = new Date(in.readLong());
    // This is the id of the latest document, or -1 when there was none. It is matched against the
    // document ids below to restore latestDocument.
    int lastDocId = in.readInt();
    this.eol = in.readInt();
    this.hidden = in.readInt();

    long avTimestamp = in.readLong();
    if (avTimestamp == Long.MIN_VALUE) {
      this.avTemplateModified = null;
    } else {
      this.avTemplateModified = new Date(avTimestamp);
    }
    this.avTemplateZipUrl = in.readUTF();
    if (this.avTemplateZipUrl.equals("nUlL")) { this.avTemplateZipUrl = null; }

    int docsize = in.readInt();
    this.documents = new Vector<PdfDocument>();
    PdfDocument doc;
    for (int k = 0; k < docsize; k++) {
      // The document fields below are read in a fixed order, so PdfDocument.write has to emit them
      // in exactly this sequence, starting with the version 10 marker.
      doc = new PdfDocument(this);
      int vdoc = in.readInt();
      if (vdoc != 10) {
        throw ConfigCache.OLD_VERSION_ERROR;
      }
      doc.id = in.readInt();
      doc.groupId = in.readInt();
      doc.pdfSize = in.readInt();
      doc.parentId = in.readInt();
      doc.mediaSize = in.readLong();
      int nabos = in.readInt();
      for (int q = 0; q < nabos; q++) {
        AboProduct a = new AboProduct(doc.group, doc);
        a.read(in);
        doc.products.add(a);
        // doc.product becomes the first of the document's products that isAvailable reports true
        // for, or stays null if there is none.
        if (doc.product == null && a.isAvailable()) {
          doc.product = a;
        }
      }
      doc.filetype = in.readUTF();
      doc.releaseDateFullStr = in.readUTF();
      if (doc.releaseDateFullStr.equals("nUlL")) { doc.releaseDateFullStr = null; }
      doc.compression = in.readUTF();
      doc.issueZip = in.readUTF();
      doc.name = in.readUTF();
      doc.pdfUpdate = new Date(in.readLong());
      doc.mediaJsonUpdate = new Date(in.readLong());
      doc.mediaUpdate = new Date(in.readLong());
      doc.releaseDateFull = new Date(in.readLong());
      doc.year = in.readInt();
      doc.month = in.readInt();
      doc.pages = in.readInt();
      doc.pageByPage = in.readInt();
      doc.hasMedia = in.readBoolean();
      doc.akamai = in.readInt();
      doc.hidden = in.readInt();
      int numProps = in.readInt();
      String prop, val;
      for (int w = 0; w < numProps; w++) {
        prop = in.readUTF();
        val = in.readUTF();
        doc.properties.put(prop, val);
      }
      doc.coverUrl = in.readUTF();
      doc.endDate = new Date(in.readLong());

      doc.issueZipPhone = in.readUTF();
      // These optional strings use an empty string, not "nUlL", to stand for null.
      if (doc.issueZipPhone.equals("")) { doc.issueZipPhone = null; }

      doc.phoneSize = in.readInt();

      doc.issueZipTablet = in.readUTF();
      if (doc.issueZipTablet.equals("")) { doc.issueZipTablet = null; }

      doc.tabletSize = in.readInt();

      doc.localIssue = in.readInt();
      doc.tags = in.readUTF();
      if (doc.tags.equals("")) { doc.tags = null; }

      doc.issue = in.readUTF();
      if (doc.issue.equals("")) { doc.issue = null; }

      String issueZipsStr = in.readUTF();
      // issueZips is stored as JSON text. An empty or unparsable string leaves it null instead of
      // failing the whole read.
      try {
        if (issueZipsStr == null || issueZipsStr.equals("")) {
          doc.issueZips = null;
        } else {
          doc.issueZips = new JSONObject(issueZipsStr);
        }
      } catch (Throwable tt) {
        doc.issueZips = null;
      }

      this.documents.add(doc);
      if (doc.id == lastDocId) {
        this.latestDocument = doc;
      }
    }

    // Only roots carry the shared block. A subgroup already received these references from its
    // root before its own read.
    if (this.parentId < 0) {

      String s = in.readUTF();
      this.properties = GroupProperties.fromJson(new JSONObject(s));

      int asize = in.readInt();
      this.products = new Vector<AboProduct>();
      this.productsByName = new HashMap<String, AboProduct>(asize * 2);
      for (int k = 0; k < asize; k++) {
        AboProduct a = new AboProduct(this, null);
        a.read(in);
        this.productsByName.put(a.productId.toLowerCase(), a);
        this.products.add(a);
        if (a.sapId.length() > 0) {
          productNames.add(a.sapId);
        }
      }

      int gsize = in.readInt();
      // A negative count restores a null subgroup list, matching the -1 that write uses.
      if (gsize < 0) {

        this.subgroups = null;
      } else {
        this.subgroups = new Vector<ProductGroup>();
        for (int k = 0; k < gsize; k++) {
          ProductGroup g = new ProductGroup();
          g.parent = this;
          // The shared references must be set before g.read. The subgroup's parentId holds its
          // root's id, so it skips the block that would fill them.
          g.properties = this.properties;
          g.products = this.products;
          g.productsByName = this.productsByName;
          g.read(in);
          this.subgroups.add(g);
        }
      }
    }
    properties.getBoolean("hide", false);
  }

  @Override
  public void write(DataOutput out)
    throws IOException {
    out.writeInt(VERSION);
    out.writeUTF(this.groupName);
    out.writeUTF(this.shortName == null ? "nUlL" : this.shortName);
    out.writeUTF(this.fullName == null ? "nUlL" : this.fullName);
    out.writeInt(this.groupId);
    out.writeInt(this.parentId);
    out.writeInt(this.order);
    // picUpdated must be non-null here. parseGroup, ProductCatalog.fromJson and read each set it,
    // falling back to the epoch when the date cannot be parsed.
    out.writeLong(this.picUpdated.getTime());
    out.writeInt(latestDocument == null ? -1 : latestDocument.id);
    out.writeInt(this.eol);
    out.writeInt(this.hidden);
    if (this.avTemplateModified == null) {
      out.writeLong(Long.MIN_VALUE);
    } else {
      out.writeLong(this.avTemplateModified.getTime());
    }
    out.writeUTF(this.avTemplateZipUrl == null ? "nUlL" : this.avTemplateZipUrl);

    int dsize = this.documents.size();
    out.writeInt(dsize);
    for (int k = 0; k < dsize; k++) {
      PdfDocument dd = this.documents.get(k);
      dd.write(out);
    }

    // Subgroups stop here. The root writes the properties and products they share and then each
    // subgroup, so one root record holds its whole tree.
    if (this.parentId < 0) {
      out.writeUTF(this.properties.toJsonString());

      int asize = this.products.size();
      out.writeInt(asize);
      for (int k = 0; k < asize; k++) {
        AboProduct a = this.products.get(k);
        a.write(out);
      }

      // -1 marks a missing subgroup list
      int gsize = -1;
      if (this.subgroups != null) gsize = this.subgroups.size();
      out.writeInt(gsize);
      for (int k = 0; k < gsize; k++) {
        ProductGroup g = this.subgroups.get(k);
        g.write(out);
      }
    }
  }

  /**
   * Matches by exact Date equality, so a document is found only when its release time equals date
   * to the millisecond, e.g. midnight for dates parsed from yyyy_MM_dd.
   */
  public PdfDocument getDocumentByDate(Date date) {
    for (int i = 0; i < documents.size(); i++) {
      if (documents.get(i).releaseDateFull.equals(date)) {
        return documents.get(i);
      }
    }
    return null;
  }

  /**
   * Returns an exact match if there is one. Otherwise it returns the earliest document after date,
   * or, when none comes after, the latest one before it. Any document after date replaces a best
   * that lies before it, and after that a document only replaces the best if it is also after date
   * and closer. Example with date on day 10 and documents on days 5, 12 and 15: day 5 gives -5,
   * day 12 (+2) replaces it, day 15 (+5) does not, so day 12 wins.
   */
  public PdfDocument findClosestDocument(Date date) {
    if (documents.isEmpty()) return null;

    PdfDocument result = documents.firstElement();
    long minDiff = result.releaseDateFull.getTime() - date.getTime();
    for (PdfDocument document : documents) {
      long diff = document.releaseDateFull.getTime() - date.getTime();
      if ((minDiff < 0 && diff > minDiff) || (diff > 0 && diff < minDiff)) {
        minDiff = diff;
        result = document;
      }
      if (document.releaseDateFull.equals(date)) {
        return document;
      }
    }
    return result;
  }

  public PdfDocument getDocumentById(int id) {
    for (int i = 0; i < documents.size(); i++) {
      if (documents.get(i).id == id) {
        return documents.get(i);
      }
    }
    return null;
  }

  public PdfDocument findDocumentForProduct(AboProduct product) {
    // A product already bound to a subscription document returns that document directly.
    if (product.subscription != null) { return product.subscription; }

    String productId = product.productId;

    if (!productsByName.containsKey(productId.toLowerCase())) {
      return null;
    } else {
      String datePattern = "yyyy_MM_dd";
      // Each pattern letter becomes a single-digit class, giving four digits, underscore, two
      // digits, underscore, two digits.
      datePattern = datePattern.replace("y", "[" + 0 + "-" + 9 + "]").replace("M", "[" + 0 + "-" + 9 + "]").replace("d", "[" + 0 + "-" + 9 + "]");
      // The greedy leading group makes group 2 the last date-shaped run in the product id. A run
      // that fails to parse is swallowed by the catch below.
      final Pattern p = Pattern.compile("(.*)(" + datePattern + ")(.*)");
      final Matcher m = p.matcher(productId);
      while (m.find()) {
        try {
          String dateString = m.group(2);
          Date date = new SimpleDateFormat("yyyy_MM_dd").parse(dateString);
          PdfDocument doc = getDocumentByDate(date);
          if (doc != null) {
            return doc;
          }
        } catch (Throwable ex) {
        }
      }
    }
    return null;
  }

  /**
   * Walks the documents from last to first. It returns the first one whose release date, formatted
   * with PdfDocument.apiDateFormat, matches the whole product id as a regular expression. Product
   * ids missing from this group's map return null.
   */
  public PdfDocument findLastMatchingDocument(AboProduct product) {
    if (product.subscription != null) { return product.subscription; }

    String productId = product.productId;
    if (productId == null) {
      return null;
    }
    if (!productsByName.containsKey(productId.toLowerCase())) {
      return null;
    }
    for (int i = this.documents.size() - 1; i >= 0; i--) {
      PdfDocument document = this.documents.get(i);
      String dateString = PdfDocument.apiDateFormat.format(document.releaseDateFull);
      if (productId.matches(dateString)) {
        return document;
      }
    }

    return null;
  }

  public Vector<AboProduct> getVisibleProducts() {
    // Works on a copy, so removing products that are unavailable or that
    // App.getInstance().containsProductId reports leaves the shared products vector untouched.
    Vector<AboProduct> result = new Vector<AboProduct>(this.products);
    Iterator<AboProduct> iterator = result.iterator();
    while (iterator.hasNext()) {
      AboProduct product = iterator.next();
      if (!product.isAvailable() || App.getInstance().containsProductId(product.productId)) {
        iterator.remove();
      }
    }
    return result;
  }


  public boolean isEol() {
    return this.eol == 1;
  }


  public Date getAvTemplateModified() {
    return avTemplateModified;
  }

  public String getAvTemplateZipUrl() {
    return avTemplateZipUrl;
  }

  public Vector<PdfDocument> getDocuments() {
    return documents;
  }

  public int getGroupId() {
    return groupId;
  }

  public PdfDocument getLatestDocument() { return latestDocument; }

  public String getGroupName() {
    return groupName;
  }

  public ProductGroup getParent() {
    return parent;
  }

  public int getParentId() {
    return parentId;
  }

  public int getRootId() {
    // A subgroup answers its root's id, a root its own.
    return parentId < 0 ? groupId : parentId;
  }

  public ProductGroup getRootGroup() {
    // Follows one parent level, which matches the two-level tree that parseGroup and read build.
    return parent == null ? this : parent;
  }

  public AboProduct getProduct(String productId) {
    return productsByName.get(productId.toLowerCase());
  }

  /**
   * Resolves each id through the app's remote config. Ids with no group, and lookups that throw,
   * are skipped silently. A null list gives an empty result.
   */
  public static ArrayList<ProductGroup> getGroupsByIds(List<Integer> ids) {
    ArrayList<ProductGroup> result = new ArrayList<>();
    if (ids != null) {
      for (Integer id : ids) {
        try {
          if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getRemoteConfig().getGroup(id) != null) {
            result.add(App.getInstance().getAppState().getRemoteConfig().getGroup(id));
          }
        } catch (Throwable t) {/*empty block*/}
      }
    }
    return result;
  }

  public Vector<AboProduct> getProducts() {
    return products;
  }

  public GroupProperties getProperties() { return properties; }

  public String getShortName() {
    return shortName;
  }

  public Vector<ProductGroup> getSubgroups() {
    return subgroups;
  }

  /**
   * Ignores case, like getProduct, because the keys are lower-cased.
   */
  public boolean hasProduct(String productId) {
    return productsByName.containsKey(productId.toLowerCase());
  }

  /** The name the bookmark screens use for getGroupId(). */
  public int getId() {
    return getGroupId();
  }
}
