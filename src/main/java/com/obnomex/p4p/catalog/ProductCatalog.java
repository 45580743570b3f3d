/*
 * Builds and holds the product catalog: a list of top-level groups plus lookup indexes by group
 * id, document id, release date and lower-cased product id. fromJson parses a JSON array of groups
 * and their subgroups. write stores only the group list, and read rebuilds every index from it
 * after each group deserializes itself. indexProduct and indexDocument are the shared entry points
 * that fill the product and document indexes. The indexes are null until fromJson or read has run,
 * so a getter called on a catalog built with the bare constructor fails.
 */
package com.obnomex.p4p.catalog;

import android.util.SparseArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog implements ConfigCache.CacheEntry {

  /**
   * Each array element becomes a root ProductGroup. A malformed product, document or subgroup is
   * skipped on its own. A missing required group field such as groupName, groupId, groupProperties
   * or products throws JSONException out of the whole parse.
   */
  public static ProductCatalog fromJson(String s, String lang)
    throws JSONException {
    ProductCatalog cc = new ProductCatalog();
    JSONArray ja = new JSONArray(s);
    cc.groups = new Vector<ProductGroup>();
    cc.groupsById = new SparseArray<>();
    cc.allGroupsById = new SparseArray<>();
    cc.visibleGroupsById = new SparseArray<>();
    cc.documentsById = new SparseArray<>();
    cc.documentsByDate = new HashMap<>();
    cc.allDocuments = new ArrayList<>();
    cc.latestDocuments = new ArrayList<>();
    cc.productsByName = new HashMap<>();
    cc.language = lang;
    for (int k = 0; k < ja.length(); k++) {
      JSONObject jo = ja.getJSONObject(k);

      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      ProductGroup g = new ProductGroup();
      g.groupName = jo.getString("groupName");
      g.groupId = jo.getInt("groupId");
      g.hidden = jo.optInt("hidden", 0);

      JSONObject propsJson = jo.getJSONObject("groupProperties");
      g.properties = GroupProperties.fromJson(propsJson);
      g.properties.getBoolean("hide", false);

      JSONArray aj = jo.getJSONArray("products");
      g.products = new Vector<AboProduct>();
      // Capacity is twice the product count, so the map should not need to grow while it is
      // filled.
      g.productsByName = new HashMap<String, AboProduct>(aj.length() * 2);

      for (int u = 0; u < aj.length(); u++) {
        try {
          AboProduct a = AboProduct.fromJson(aj.getJSONObject(u), g);
          // Keys are lower-cased so lookups ignore case. A later product with the same id replaces
          // the earlier one in the map, but both stay in the products vector.
          g.productsByName.put(a.productId.toLowerCase(), a);
          g.products.add(a);
          cc.indexProduct(a);
          if (a.sapId.length() > 0) {
            g.productNames.add(a.sapId);
          }
        } catch (JSONException aboJson) {

        }
      }

      JSONArray docs = jo.optJSONArray("documents");
      g.documents = new Vector<PdfDocument>();
      if (docs != null) {
        for (int w = 0; w < docs.length(); w++) {
          try {
            PdfDocument doc = PdfDocument.fromJson(
                docs.getJSONObject(w),
                g,
                cc);
            // Keeps the strictly newest release date; on a tie the document seen first stays
            // latest.
            if (g.latestDocument == null || doc.releaseDateFull.after(g.latestDocument.releaseDateFull)) { g.latestDocument = doc; }
            g.documents.add(doc);
            if (doc.product != null) {
              // Adds each document's own product to the group map, so group lookups find it even
              // when it is not in the products array.
              g.productsByName.put(doc.product.productId.toLowerCase(), doc.product);
            }
          } catch (JSONException docJson) {

          }
        }
      }

      g.order = jo.optInt("order", Integer.MAX_VALUE);
      try {
        JSONObject l = jo.getJSONObject("languages");
      } catch (Throwable tt) {
        JSONObject l = new JSONObject();
      }

      g.shortName = jo.optString("shortname", null);

      g.fullName = jo.optString("fullname", null);
      g.eol = jo.optInt("eol", 0);
      String picUpdate;
      try {
        picUpdate = jo.has("groupPicUpdate") ? jo.getString("groupPicUpdate") : "";
        // A missing groupPicUpdate becomes an empty string, which fails to parse, so the picture
        // date falls back to the epoch (time 0) instead of staying null.
        g.picUpdated = df.parse(picUpdate);
      } catch (Exception e) {
        g.picUpdated = new Date(0L);
      }


      try {
        // optString yields an empty string for an absent key, so parsing fails and the template
        // date becomes null rather than the epoch.
        g.avTemplateModified = df.parse(jo.optString("avTemplateZipModified"));
      } catch (Exception e) {
        g.avTemplateModified = null;
      }

      g.avTemplateZipUrl = jo.optString("avTemplateZipAndroidUrl", null);

      if (g.avTemplateZipUrl == null) {
        g.avTemplateZipUrl = jo.optString("avTemplateZipUrl", null);
      }

      try {
        // Without a groups array the caught exception leaves subgroups null. A bad subgroup ends
        // the loop but keeps the subgroups parsed before it.
        JSONArray subGroups = jo.getJSONArray("groups");
        g.subgroups = new Vector<ProductGroup>();
        for (int j = 0; j < subGroups.length(); j++) {
          ProductGroup subgroup = ProductGroup.parseGroup(
              subGroups.getJSONObject(j),
              g,
              cc);
          g.subgroups.add(subgroup);
        }
      } catch (JSONException subGroup) {
          /* ignore */
      }

      cc.groups.add(g);
      // groupsById takes both roots and subgroups, allGroupsById only roots, and visibleGroupsById
      // those of either kind whose eol is not 1.
      cc.groupsById.put(g.groupId, g);
      cc.allGroupsById.put(g.groupId, g);

      // visibleGroupsById collects groups for which isEol() is false.
      if (!g.isEol()) {
        cc.visibleGroupsById.put(g.groupId, g);
      }

      if (g.subgroups != null) {
        for (ProductGroup subgroup : g.subgroups) {
          cc.groupsById.put(subgroup.groupId, subgroup);
          if (!subgroup.isEol()) {
            cc.visibleGroupsById.put(subgroup.groupId, subgroup);
          }
        }
      }
    }

    return cc;
  }

  private Vector<ProductGroup> groups;
  private SparseArray<ProductGroup> groupsById;
  private SparseArray<ProductGroup> allGroupsById;
  private SparseArray<PdfDocument> documentsById;
  private Map<String, AboProduct> productsByName;
  private HashMap<Date, List<PdfDocument> > documentsByDate;
  private List<PdfDocument> latestDocuments;
  private List<PdfDocument> allDocuments;
  private SparseArray<ProductGroup> visibleGroupsById;
  private String language = "de";

  public void indexProduct(AboProduct product) {
    if (product == null) { return; }
    productsByName.put(product.productId.toLowerCase(), product);
  }

  /**
   * Registers a document in the id, flat-list, product and date indexes. latestDocuments switches
   * to a date's list only when that date is first seen and is strictly later than the current
   * latest, so later documents sharing that date join the same list. Example: A on D1 gives [A],
   * then B on a later D2 gives [B], then C on D2 gives [B, C].
   */
  public void indexDocument(PdfDocument doc) {
    this.documentsById.put(doc.id, doc);
    this.allDocuments.add(doc);
    indexProduct(doc.product);

    List<PdfDocument> docs = documentsByDate.get(doc.releaseDateFull);
    if (docs == null) {
      docs = new ArrayList<>();
      documentsByDate.put(doc.releaseDateFull, docs);
      if (latestDocuments == null || latestDocuments.isEmpty() || doc.releaseDateFull.after(latestDocuments.get(0).releaseDateFull)) {
        latestDocuments = docs;
      }
    }
    docs.add(doc);
  }

  /**
   * Mirrors write: it reads the version and language, lets each ProductGroup read itself, then
   * rebuilds the indexes from the groups. A version other than VERSION throws
   * ConfigCache.OLD_VERSION_ERROR.
   */
  public void read(DataInput in)
      throws Throwable {
    groups = new Vector<ProductGroup>();
    groupsById = new SparseArray<>();
    allGroupsById = new SparseArray<>();
    visibleGroupsById = new SparseArray<>();
    documentsById = new SparseArray<>();
    documentsByDate = new HashMap<>();
    allDocuments = new ArrayList<>();
    productsByName = new HashMap<String, AboProduct>();

    int v = in.readInt();
    if (v != VERSION) {
      throw ConfigCache.OLD_VERSION_ERROR;
    }
    language = in.readUTF();
    int asize = in.readInt();
    for (int k = 0; k < asize; k++) {
      ProductGroup g = new ProductGroup();
      g.read(in);
      groups.add(g);

      // Subgroups share their root's products vector, so indexing the root's products covers them
      // too.
      for (AboProduct a : g.products) {
        indexProduct(a);
      }
      groupsById.put(g.groupId, g);
      allGroupsById.put(g.groupId, g);


      if (!g.isEol()) {
        visibleGroupsById.put(g.groupId, g);
      }
      // Documents of roots and subgroups are both indexed here, which also rebuilds
      // latestDocuments.
      for (PdfDocument doc : g.documents) {
        indexDocument(doc);
      }

      if (g.subgroups != null) {
        for (ProductGroup subgroup : g.subgroups) {
          groupsById.put(subgroup.groupId, subgroup);
          if (!subgroup.isEol()) {
            visibleGroupsById.put(subgroup.groupId, subgroup);
          }
          for (PdfDocument doc : subgroup.documents) {
            indexDocument(doc);
          }
        }
      }
    }
  }

  public PdfDocument getDocument(int docId) {
    return this.documentsById.get(docId);
  }

  public List<PdfDocument> getDocumentsByDate(Date date) {
    return documentsByDate.get(date);
  }

  /**
   * Lookup ignores case because keys are stored lower-cased; productId must not be null.
   */
  public AboProduct getProduct(String productId) {
    return productsByName.get(productId.toLowerCase());
  }


  public static final int VERSION = 1;

  @Override
  public void write(DataOutput out)
      throws IOException {
    // Only the version, language and group list are written; every index is derived again on read.
    out.writeInt(VERSION);
    out.writeUTF(this.language);
    int asize = this.groups.size();
    out.writeInt(asize);
    for (int k = 0; k < asize; k++) {
      ProductGroup g = this.groups.get(k);
      g.write(out);
    }
  }

  public ProductCatalog() {

  }

  public ProductGroup getVisibleGroup(int groupId) {
    return visibleGroupsById.get(groupId);
  }

  public ProductGroup getGroup(int groupId) {
    return groupsById.get(groupId);
  }

  public List<PdfDocument> getAllDocuments() {
    return allDocuments;
  }

  public Vector<ProductGroup> getGroups() {
    return groups;
  }
}
