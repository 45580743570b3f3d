/*
 * Describes one purchase or page entry and turns it to and from a compact '&'-separated key
 * string. A live entry is built from a bundle, an issue and a store Product, which yields the key.
 * A restored entry is rebuilt by parsing that key, and its bundle and issue are looked up lazily
 * through the app's remote config, download store and catalog. writeTo stores label, name,
 * subtitle and key in the same order the parsing constructor takes them, so parse can restore the
 * entry. Equality compares keys or, failing that, the fields that identify the same issue.
 */
package com.obnomex.p4p.catalog;

import app.pay.Product;
import com.obnomex.p4p.App;

import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PageInfo {

  public static final int NONE = 0;
  protected int format;
  protected int accountId;
  protected int kind;
  protected int catalogId;
  protected int sectionId;
  protected int issueId;
  protected int pageIndex;
  protected int bundleId;

  protected String bundleKey;
  protected String label;
  protected Date date;
  /**
   * NaN marks an unknown price; getAmountText then returns null instead of the text "NaN".
   */
  protected double amount = Double.NaN;
  protected String dateText;
  protected String url;

  protected String accountName;
  protected String accountEmail;
  protected String accountToken;
  protected String key;
  protected String name;
  protected String subtitle;
  protected int score;

  protected AboProduct bundle;
  protected PdfDocument issue;
  protected Product source;

  /**
   * One formatter is shared by all instances, and SimpleDateFormat keeps internal state, so every
   * use below synchronizes on it; dates become eight digits, day, month, then year.
   */
  protected static SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");

  /**
   * Any exception while building, such as a missing release date or group, is swallowed and leaves
   * key null.
   */
  public PageInfo(AboProduct bundle, PdfDocument issue, Product source) {
    this.bundle = bundle;
    this.issue = issue;
    this.source = source;
    try {
      // PRODUCT |format|accountid|kind|date|group|parentGroup|document|page|bundleId|bundleKey|amount|currency| name | email | key
      StringBuilder key = new StringBuilder();

      key.append('1'); // product
      key.append('&').append(format = 0); // format

      accountId = 0; // no account data is kept on the device
      key.append('&').append(accountId);

      // Source state 3 forces kind 3 even for a labelSet bundle, so isFree can differ from kind
      // here.
      if (source.getState() == 3)
        kind = 3;
      else
        kind = this.bundle.labelSet ? 1 : 0;
      key.append('&').append(Integer.toString(kind));

      date = issue.releaseDateFull;
      synchronized (dateFormat) {
        key.append('&').append(dateText = dateFormat.format(date));
      }
      key.append('&').append(catalogId = issue.groupId);
      key.append('&').append(sectionId = issue.getGroup().parentId);
      key.append('&').append(issueId = issue.id);
      key.append('&').append(pageIndex = issue.parentId);
      key.append('&').append(bundleId = bundle.subscriptionPeriod);
      // Text segments are URL-encoded so an '&' inside a value cannot split the key into extra
      // fields.
      key.append('&').append(URLEncoder.encode(bundleKey = bundle.productId,"utf-8"));
      key.append('&').append(Double.toString(amount = this.source.getPriceAmount()));
      // The url field holds the source's currency code, and an empty segment is written when it is
      // null.
      key.append('&').append((url = this.source.getCurrencyCode()) == null ? "" : URLEncoder.encode(url,"utf-8"));
      // These three fields are assigned null just before the test, so the key always ends in three
      // empty segments, "&&&".
      key.append('&').append((accountName = null) == null ? "" : URLEncoder.encode(accountName,"utf-8"));
      key.append('&').append((accountEmail = null) == null ? "" : URLEncoder.encode(accountEmail,"utf-8"));
      key.append('&').append((accountToken = null) == null ? "" : URLEncoder.encode(accountToken, "utf-8"));
      this.key = key.toString();
    } catch (Throwable tr) {
      // the key stays unset when the data is incomplete
    }
  }

  public PageInfo(AboProduct bundle, PdfDocument issue, String name, String subtitle) {
    this.bundle = bundle;
    this.issue = issue;
    this.source = null;
    this.name = name;
    this.subtitle = subtitle;
  }

  /**
   * The segment order here must mirror the product constructor, or every later field is read from
   * the wrong position. A leading subtitle plus one separator character is stripped first. Too few
   * segments or a non-number throws, which parse turns into null.
   */
  protected PageInfo(String label, String name, String subtitle, String key) throws UnsupportedEncodingException, ParseException {
    if (key.startsWith(subtitle))
      key = key.substring(subtitle.length() + 1);
    this.key = key;
    String[] parts = key.split("&");
    int part = 0;
    // The first segment, the record type, is only checked to be an integer and then dropped.
    Integer.parseInt(parts[part++]);
    format = Integer.parseInt(parts[part++]);
    accountId = Integer.parseInt(parts[part++]);
    kind = Integer.parseInt(parts[part++]);
    dateText = parts[part++];
    synchronized (dateFormat) {
      date = dateFormat.parse(dateText);
    }
    catalogId = Integer.parseInt(parts[part++]);
    sectionId = Integer.parseInt(parts[part++]);
    issueId = Integer.parseInt(parts[part++]);
    pageIndex = Integer.parseInt(parts[part++]);
    // Kind 2 keys carry a score in this slot. In "...&7&80&..." with kind 2, score becomes 80 and
    // bundleId stays 0. With kind 0, bundleId becomes 80.
    if (kind == 2) {
      score = Integer.parseInt(parts[part++]);
    } else {
      bundleId = Integer.parseInt(parts[part++]);
    }
    bundleKey = URLDecoder.decode(parts[part++], "utf-8");
    amount = Double.parseDouble(parts[part++]);
    url = URLDecoder.decode(parts[part++], "utf-8");
    accountName = URLDecoder.decode(parts[part++], "utf-8");
    accountEmail = URLDecoder.decode(parts[part++], "utf-8");
    accountToken = URLDecoder.decode(parts[part++], "utf-8");


    this.source = null;
    this.name = name;
    this.subtitle = subtitle;
    this.label = label;
  }

  /**
   * The four strings are written in the parsing constructor's parameter order, so they can be read
   * back and passed straight to parse.
   */
  public synchronized void writeTo(DataOutput out) throws IOException {
    out.writeUTF(label != null ? label : "");
    out.writeUTF(getName() != null ? getName() : "");
    out.writeUTF(getSubtitle() != null ? getSubtitle() : "");
    out.writeUTF(key);
  }

  /**
   * Returns null instead of throwing for any malformed key.
   */
  public static PageInfo parse(String label, String name, String subtitle, String key) {
    try {
      return new PageInfo(label, name, subtitle, key);
    } catch (Throwable tr) {
      return null;
    }
  }

  public ProductGroup getCatalog() {
    if (issue != null)
      return issue.getGroup();
    return App.getInstance().getAppState() == null || App.getInstance().getAppState().getRemoteConfig() == null ? null : App.getInstance().getAppState().getRemoteConfig().getGroup(catalogId);
  }

  public Date getDate() {
    return date;
  }

  /**
   * Resolves once and caches. It tries the remote config by issueId, then the download store, then
   * the catalog's last document matching the bundle.
   */
  public PdfDocument getIssue() {
    if (issue != null)
      return issue;
    // The download store is consulted only when a remote config exists.
    if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getRemoteConfig() != null) {
      this.issue = App.getInstance().getAppState().getRemoteConfig().getDocument(issueId);
      if (this.issue == null) {
        this.issue = App.getInstance().getDownloadStore().getDocument(issueId);
      }
    }
    // fall back to the latest matching issue of the catalog
    if (this.issue == null) {
      ProductGroup cat = getCatalog();
      AboProduct bundle = getBundle();
      // The catalog fallback applies only to bundles without labelSet.
      if (cat != null && bundle != null && !bundle.labelSet)
        this.issue = cat.findLastMatchingDocument(bundle);
    }
    return this.issue;
  }

  /**
   * Resolves the bundle lazily from the catalog by bundleKey and caches it. It stays null while no
   * catalog is available.
   */
  public AboProduct getBundle() {
    if (bundle != null)
      return this.bundle;
    ProductGroup cat = getCatalog();
    if (cat != null)
      bundle = cat.getProduct(bundleKey);
    return this.bundle;
  }

  /**
   * A live entry takes name and subtitle from the store Product's order id and purchase token, not
   * from the stored fields.
   */
  public String getName() {
    return source != null ? source.getOrderId() : name;
  }

  public String getSubtitle() {
    return source != null ? source.getPurchaseToken() : subtitle;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || PageInfo.class != o.getClass()) return false;
    PageInfo pageInfo = (PageInfo) o;
    // Keys are compared ignoring case; differing keys still match when isSameAs holds.
    return key.equalsIgnoreCase(pageInfo.key) || isSameAs(pageInfo);
  }

  public String getKey() {
    return key;
  }

  public int getScore() {
    return score;
  }

  public String getBundleKey() {
    return bundleKey;
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  public String getUrl() {
    return url;
  }

  public double getAmount() {
    return amount;
  }

  public int getKind() {
    return kind;
  }

  public String getAmountText() {
    return source != null ? Double.toString(source.getPriceAmount()) : !Double.isNaN(amount) ? Double.toString(amount) : null;
  }

  public String getContentUrl() {
    return source != null ? source.getCurrencyCode() : url;
  }

  public String getLabel() {
    return label;
  }

  /**
   * Copies only non-empty name, label and subtitle from pi and returns true if any was copied.
   */
  public boolean mergeFrom(PageInfo pi) {
    boolean ret = false;
    if (pi != null) {
      if (pi.getName() != null && pi.getName().length() > 0) {
        this.name = pi.getName();
        ret = true;
      }
      if (pi.label != null && pi.label.length() > 0) {
        this.label = pi.label;
        ret = true;
      }
      if (pi.getSubtitle() != null && pi.getSubtitle().length() > 0) {
        this.subtitle = pi.getSubtitle();
        ret = true;
      }
      return ret;
    } else
      return false;
  }

  /**
   * Same kind, date and bundleKey are required, and sectionId decides the grouping check. With
   * sectionId -1 the catalogIds must match. With sectionId 5 only o.sectionId must be 5, whatever
   * the catalog.
   */
  public boolean isSameAs(PageInfo o) {
    if(kind != o.kind)
      return false;
    if(!date.equals(o.date))
      return false;
    if(sectionId < 0) {
      if(catalogId != o.catalogId)
        return false;
    } else {
      if(sectionId != o.sectionId)
        return false;
    }
    if(!bundleKey.equals(o.bundleKey))
      return false;
    return true;
  }

  /**
   * When no bundle is loaded yet, kind 1 from the key stands in for the bundle's labelSet flag.
   */
  public boolean isFree() {
    return bundle != null ? bundle.labelSet : kind == 1;
  }

  @Override
  public String toString() {
    return key;
  }
}
