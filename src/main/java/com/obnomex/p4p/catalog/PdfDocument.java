/*
 * Holds one catalog document with its zip names, dates, sizes and purchasable products, and moves
 * it between JSON, a binary stream and URLs or file paths. fromJson builds an instance from a JSON
 * record, fills defaults for missing optional fields, links products and properties, and registers
 * the document with the catalog. read restores a document from the layout writeV10 produces,
 * reading each field only when the leading version number is high enough. The zip, preview and
 * cover helpers build names from groupId, id and issueZip through format strings in
 * AppConfig.current. All instances share the static date formats and a single Calendar.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.FileSizeFormat;
import com.obnomex.util.sort.Ranked;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfDocument implements Ranked, ConfigCache.CacheEntry {
	/**
	 * Sorts newest first: the arguments are compared in reverse, so a later releaseDateFull comes
	 * before an earlier one. Both documents need a non-null releaseDateFull.
	 */
	static public Comparator<PdfDocument> releaseDateComparator = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument pdf0, PdfDocument pdf1) {
			return pdf1.releaseDateFull.compareTo(pdf0.releaseDateFull);
		}
	};

	static public Comparator<PdfDocument> idComparator = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument pdf0, PdfDocument pdf1) {
			return pdf0.id - pdf1.id;
		}
	};

	static {
		FileSizeFormat.getInstance();
		FileSizeFormat.getInstance();
	}

	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	protected static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd/MM/yy");
	/**
	 * Shared by fromJson and read to split releaseDateFull into year and month; read locks it
	 * while doing so.
	 */
	private static Calendar calendar = Calendar.getInstance();

	public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat(AppConfig.filePattern);
	/**
	 * Replaces each y, M and d letter of the date pattern with one digit class, so the regex
	 * matches any id with the same length and layout as a formatted date; findProduct uses it to
	 * pick out date-based product ids.
	 */
	public static final String dateRegex = AppConfig.filePattern.replace("y","[0-9]").replace("M","[0-9]").replace("d","[0-9]");




	protected String name;
	protected int id;
	protected int groupId;
	protected int pdfSize;
	/**
	 * -1 means no tablet zip size is known; both fromJson and read use this value when the field
	 * is absent.
	 */
	protected int tabletSize = -1;
	protected int phoneSize = -1;
	protected int parentId;
	protected long mediaSize;
	protected String issueZip;
	protected String issueZipTablet;
	protected String issueZipPhone;
	protected ProductGroup group;
	protected String filetype;
	protected String releaseDateFullStr;
	protected String compression;

	/**
	 * All products parsed for this document; product is the default chosen among them while
	 * parsing.
	 */
	protected List<AboProduct> products = new ArrayList<AboProduct>(1);
	protected AboProduct product = null;

	/**
	 * String properties from the JSON record, plus the categories array stored under a reserved
	 * key.
	 */
	protected HashMap<String,String> properties = new HashMap<String,String>(1);

	/**
	 * Each update date is epoch 0 when it is missing or unparsable, so getVersionHash, writeV10
	 * and the MergedPdfDocument comparisons still have a date to work with for documents from
	 * fromJson or read.
	 */
	protected Date pdfUpdate;
	protected Date mediaJsonUpdate;
	protected Date mediaUpdate;
	protected Date releaseDateFull;

	//issue end date
	protected Date endDate;
	protected int year;
	/**
	 * Zero-based month taken from Calendar.MONTH, so January is 0; getPriority returns it.
	 */
	protected int month;
	protected int pages;
	/**
	 * 1 means page-by-page; see isPageByPage.
	 */
	protected int pageByPage;
	/**
	 * 1 makes the document downloadable; see isDownloadable.
	 */
	protected int akamai;

	protected boolean hasMedia;

	protected int hidden;

	protected String coverUrl = "";
	protected int localIssue;

	protected String tags;
	protected String issue;
	protected JSONObject issueZips;

	PdfDocument(ProductGroup group) {
		this.group = group;
	}

	public PdfDocument() {
	}

	public static PdfDocument fromJson(JSONObject json, ProductGroup group, ProductCatalog catalog) throws JSONException {
		PdfDocument pdf = new PdfDocument();
		pdf.group = group;
		// id, groupId, filetype, media_size, compression, hasMedia and pdf_size are read with get
		// methods, so a record missing any of them throws JSONException; the other fields fall
		// back to defaults.
		pdf.id = json.getInt("id");
		pdf.groupId = json.getInt("groupId");
		pdf.filetype = json.getString("filetype");

		pdf.mediaSize = json.getInt("media_size");

		try {
			pdf.pdfUpdate = dateTimeFormat.parse(json.getString("pdf_update"));
		} catch (Exception e) {
			pdf.pdfUpdate = new Date(0);
		}

		try {
			pdf.mediaJsonUpdate = dateTimeFormat.parse(json
					.getString("media_json_update"));
		} catch (Exception e) {
			pdf.mediaJsonUpdate = new Date(0);
		}

		try {
			// -1 marks a document without a parent; the release-date fallback below then looks up
			// id -1.
			pdf.parentId = json.getInt("parentId");
		} catch (Exception e) {
			pdf.parentId = -1;
		}

		try {
			// release_date_full is parsed as dd/MM/yy. When it is missing or invalid, the parent's
			// string and date are used instead. If the parent lookup fails in any way, for example
			// a null parent group, both fall back to epoch 0 and its formatted string.
			pdf.releaseDateFullStr = json.getString("release_date_full");
			pdf.releaseDateFull = dateFormat.parse(pdf.releaseDateFullStr);
		} catch (Exception e) {
			//fall back to the parent document's release date
			try {
				PdfDocument parent = group.parent.getDocumentById(pdf.parentId);
				pdf.releaseDateFullStr = parent.releaseDateFullStr;
				pdf.releaseDateFull = parent.releaseDateFull;
			}
			catch (Exception e2){
				pdf.releaseDateFull = new Date(0);
				pdf.releaseDateFullStr = dateFormat.format(pdf.releaseDateFull);
			}
		}
		// Runs after releaseDateFull has been set, which every path above ensures.
		calendar.setTime(pdf.releaseDateFull);
		pdf.year = calendar.get(Calendar.YEAR);
		pdf.month = calendar.get(Calendar.MONTH);

		pdf.compression = json.getString("compression");

		pdf.hasMedia = json.getBoolean("hasMedia");

		try {
			pdf.mediaUpdate = dateTimeFormat.parse(json.getString("media_update"));
		} catch (Exception e) {
			pdf.mediaUpdate = new Date(0);
		}
		pdf.pdfSize = json.getInt("pdf_size");
		// optString with no default never yields null here, whereas the phone and tablet names
		// default to null and their sizes to -1.
		pdf.issueZip = json.optString("issue_zip");
		pdf.phoneSize = json.optInt("issue_zip_phone_size",-1);
		pdf.issueZipPhone = json.optString("issue_zip_phone",null);
		pdf.tabletSize = json.optInt("issue_zip_tablet_size",-1);
		pdf.issueZipTablet = json.optString("issue_zip_tablet",null);


		if (json.has("name"))
			pdf.name = json.getString("name");
		// An empty or missing name takes the group's name.
		if(pdf.name==null||pdf.name.length()==0)
			pdf.name=group.groupName;
		pdf.pages = json.optInt("pages", 0);
		try {
			pdf.pageByPage = json.getInt("pageByPage");
		} catch (Exception e) {
			pdf.pageByPage = 0;
		}
		pdf.akamai = json.optInt("akamai", 0);
		pdf.hidden = json.optInt("hidden", 0);
		pdf.coverUrl = json.optString("cover", "");

		pdf.localIssue = json.optInt("is_local_issue", 0);

		JSONArray jsonProducts = json.optJSONArray("products");
		AboProduct product;
		if(jsonProducts != null){
			for(int i = 0;i < jsonProducts.length();i++){
				product = AboProduct.fromSubscription(jsonProducts.getJSONObject(i),
						pdf);
				// Worked through: with A available, then special-id B available, then special-id C
				// available, product is A after the first pass, B after the second and C after the
				// third. An unavailable product never becomes the default.
				pdf.products.add(product);

				//set default product
				//- if none was set yet and this one is available
				//- if it has a special id and is available
				if((pdf.product==null&&product.isAvailable())
						||(AboProduct.isSpecialId(product.productId)&&product.isAvailable()))
					pdf.product = product;

			}
		}
		JSONObject jsonProperties = json.optJSONObject("properties");
		if(jsonProperties!=null){
			Iterator<?> iterator = jsonProperties.keys();
			String key;
            while (iterator.hasNext()) {
				key = iterator.next().toString();
				// Each value is stored as text under its JSON key.
				pdf.properties.put(key,jsonProperties.getString(key));
			}
		}

		JSONArray jsonCategories = json.optJSONArray("categories");
		if(jsonCategories!=null){
			// The categories array is kept as JSON text in properties, so it travels with the
			// properties through copyFrom and write.
			pdf.properties.put("specProp_categories_jsonArray",
					jsonCategories.toString());
		}

		// Indexing happens before endDate, tags, issue and issueZips are filled in, so at that
		// moment the catalog receives the document with those fields still unset.
		catalog.indexDocument(pdf);

		try{
			long ts = json.getLong("end_date_full_ts");
			// end_date_full_ts is in seconds and is scaled to milliseconds; a missing or invalid
			// value gives epoch 0.
			pdf.endDate = new Date(ts * 1000);
		}
		catch (Exception e){
			pdf.endDate = new Date(0);
		}

		pdf.tags = json.optString("tags");
		pdf.issue = json.optString("issue");
		pdf.issueZips = json.optJSONObject("issue_zips");
		return pdf;
	}
	/** return comma separated list of ids */
	public static String joinIds(List<PdfDocument> list){
		StringBuilder b = new StringBuilder();
		for(PdfDocument p: list){
			b.append(p.id).append(',');
		}
		// Drops the trailing comma: ids 3 and 7 give "3,7", and an empty list gives an empty
		// string.
		return b.length() > 0 ? b.substring(0, b.length() - 1) : "";
	}


	public String getPublishedUrl() {
		// Returns null unless akamai is 1 and a config is loaded. Otherwise it returns the
		// getAkamaiUrl base followed by a path built from the company id, groupId, id and the
		// unchanged issueZip name.
		if (!isDownloadable()) {
			return null;
		}
		com.obnomex.p4p.catalog.AppConfig config = App.getInstance().getAppState().getConfig();
		if (config == null) {
			return null;
		}
		return config.getAkamaiUrl()
				+ String.format("published/company/%d/pdfplace/%d/files/%d/%s",
				config.getCompanyId(), groupId, id, issueZip);
	}

	public String getZipNamePattern() {

		// Strips the last four characters of issueZip and inserts a %s slot, so "issue.zip"
		// becomes "issue.%s.zip". issueZip must be non-null and at least four characters long.
		String name = issueZip.substring(0, issueZip.length() - 4);
		name += ".%s.zip";

		// The %s survives this call because it sits in an argument, not in the format string;
		// getPageZipName fills it later.
		return String.format(AppConfig.current.filePathFormat,
				groupId, id,	name
		);
	}

	public String getZipPath(){
		return String.format(AppConfig.current.filePathFormat,
				groupId, id, issueZip
		);
	}

	public AboProduct findProduct() {
		if (this.product != null)
			return this.product;
		List<AboProduct> products = group.products;
		AboProduct fallback = null;
		// apiDate serves as the regex in matches below, so a product id matches when it has the
		// same form as the formatted release date.
		String apiDate = apiDateFormat.format(releaseDateFull);
		for (AboProduct p : products) {
			//allow only available products of subscription type 2
			if (!p.isAvailable()||p.type != 2){
				continue;
			}

			//return if product id matches the release date
			if (p.productId.matches(apiDate))
				return p;
			//fallback: first product whose id is not date based
			if(fallback==null && !p.productId.matches(dateRegex))
				fallback = p;
		}
		// Null when there is no available type-2 product, or when every such product has a
		// date-shaped id that differs from this release date.
		return fallback;
	}

	public String getPdfZipEventName(){
		return "pdfZipEvent-"+id;
	}

	// returns null if no date is set
	public Date getExpireDate() {
		try {
			String date = this.properties.get("expire_date");
			if (date == null)
				return null;
			// expire_date is read as seconds since the epoch and scaled to milliseconds; a
			// non-numeric value falls into the catch and yields null.
			long time = Long.parseLong(date) * 1000;
			Date dateExpire = new Date(time);
			return dateExpire;
		} catch (Throwable e) {

		}
		return null;
	}

	public String getZipUrl() {
		if (!isDownloadable())
			return null;
		com.obnomex.p4p.catalog.AppConfig config = App.getInstance().getAppState().getConfig();
		if (config == null)
			return null;

		// Uses the same .%s.zip pattern as getZipNamePattern, so the part number still has to be
		// filled in; isFirstPartZip recognises the URL of part 1.
		String name = issueZip.substring(0, issueZip.length() - 4);
		name += ".%s.zip";
		String akamai = config.getAkamaiUrl();
		// A null base URL yields null.
		if(akamai==null)
			return null;
		return akamai + String.format("published/company/%d/pdfplace/%d/files/%d/%s",
				config.getCompanyId(), groupId, id, name);
	}

	static public boolean isFirstPartZip(String url){
		// True for names ending in .1.zip and for URLs in which .1.zip is followed by a query
		// string; null gives false.
		return url != null && (
				url.endsWith(".1.zip")||url.contains(".1.zip?"));
	}

	public static PdfDocument read(DataInput dis) throws IOException {

		PdfDocument pdf = new PdfDocument();
		// Reads the layout writeV10 writes, not the one write writes. Fields added in later
		// versions are read only when version is high enough, so older streams still load with
		// defaults.
		int version = dis.readInt();
		pdf.id = dis.readInt();
		pdf.groupId = dis.readInt();
		pdf.parentId = dis.readInt();
		pdf.pdfSize = dis.readInt();
		pdf.releaseDateFull = new Date(dis.readLong());
		pdf.pdfUpdate = new Date(dis.readLong());
		synchronized (calendar) {
			calendar.setTime(pdf.releaseDateFull);
			pdf.year = calendar.get(Calendar.YEAR);
			pdf.month = calendar.get(Calendar.MONTH);
		}
		pdf.mediaSize = dis.readLong();
		pdf.filetype = dis.readUTF();
		pdf.compression = dis.readUTF();
		pdf.issueZip = dis.readUTF();
		pdf.mediaJsonUpdate = new Date(dis.readLong());
		pdf.mediaUpdate = new Date(dis.readLong());

		pdf.hasMedia = dis.readBoolean();

		pdf.name = dis.readUTF();
		// hidden stays 0 for versions below 3, and coverUrl keeps its default for versions below
		// 4.
		if (version >= 3) {
			pdf.hidden = dis.readInt();
		}
		if (version >= 4) {
			pdf.coverUrl = dis.readUTF();
		}
		if (version >= 5) {
			pdf.endDate = new Date(dis.readLong());
		}
		else
			pdf.endDate = new Date(0);

		if (version >= 6) {
			pdf.issueZipPhone = dis.readUTF();
			// An empty string stands for null, which matches how writeV10 writes a missing phone
			// or tablet zip.
			if(pdf.issueZipPhone.equals(""))
				pdf.issueZipPhone = null;
			pdf.phoneSize = dis.readInt();
			pdf.issueZipTablet = dis.readUTF();
			if(pdf.issueZipTablet.equals(""))
				pdf.issueZipTablet = null;
			pdf.tabletSize = dis.readInt();
		}
		else{
			pdf.issueZipPhone = null;
			pdf.phoneSize = -1;
			pdf.issueZipTablet = null;
			pdf.tabletSize = -1;
		}
		// Versions below 7, 8 and 9 leave localIssue at 0 and tags and issue null.
		if (version >= 7) {
			pdf.localIssue = dis.readInt();
		}
		if (version >= 8) {
			pdf.tags = dis.readUTF();
			if(pdf.tags.equals(""))
				pdf.tags=null;
		}
		if (version >= 9) {
			pdf.issue = dis.readUTF();
			if(pdf.issue.equals(""))
				pdf.issue=null;
		}
		if (version >= 10) {
			String issueZips = dis.readUTF();
			// An empty or malformed issue_zips text leaves issueZips null instead of failing the
			// read.
			if(issueZips != null && !issueZips.equals("")) {
				try{
					pdf.issueZips = new JSONObject(issueZips);
				}
				catch (Throwable e){
					pdf.issueZips = null;
				}
			}
			else
				pdf.issueZips = null;
		}
		// This format does not restore group, products, properties, pages, pageByPage,
		// releaseDateFullStr or akamai. akamai stays 0, so isDownloadable is false for a document
		// loaded here.
		return pdf;
	}

	public Date getPdfUpdate() {
		return pdfUpdate;
	}

	public String getPageZipName(int page) {
		// With issueZip "issue.zip" and page 3, the file part becomes "issue.3.zip" inside the
		// path from filePathFormat.
		return String.format(getZipNamePattern(), Integer.toString(page));
	}

	public String getPreviewFileName() {
		return Integer.toString(id) + ".preview.zip";
	}

	public Date getReleaseDateFull() {
		return releaseDateFull;
	}

	public boolean isDownloadable() {
		return akamai == 1;
	}

	public boolean isHtml() {
		return filetype.equals("html");
	}

	public boolean isPdf() {
		return filetype.equals("pdf");
	}

	/**
	 * Writes the version-10 layout that read parses, field for field. Null optional strings are
	 * written as empty strings and turned back into null on read. The dates, filetype,
	 * compression, name and coverUrl must be non-null.
	 */
	public void writeV10(DataOutput dos) throws IOException {
		dos.writeInt(10);
		dos.writeInt(id);
		dos.writeInt(groupId);
		dos.writeInt(parentId);
		dos.writeInt(pdfSize);
		dos.writeLong(releaseDateFull.getTime());
		dos.writeLong(pdfUpdate.getTime());

		dos.writeLong(mediaSize);
		dos.writeUTF(filetype);
		dos.writeUTF(compression);
		dos.writeUTF(issueZip == null ? "" : issueZip);
		dos.writeLong(mediaJsonUpdate.getTime());
		dos.writeLong(mediaUpdate.getTime());

		dos.writeBoolean(this.hasMedia);

		dos.writeUTF(name);

		dos.writeInt(hidden);
		dos.writeUTF(coverUrl);
		dos.writeLong(endDate.getTime());
		if(issueZipPhone==null)
			dos.writeUTF("");
		else
			dos.writeUTF(issueZipPhone);
		dos.writeInt(phoneSize);
		if(issueZipTablet==null)
			dos.writeUTF("");
		else
			dos.writeUTF(issueZipTablet);
		dos.writeInt(tabletSize);
		dos.writeInt(localIssue);
		if(tags==null)
			dos.writeUTF("");
		else
			dos.writeUTF(tags);
		if(issue==null)
			dos.writeUTF("");
		else
			dos.writeUTF(issue);
		if(issueZips!=null)
			dos.writeUTF(issueZips.toString());
		else
			dos.writeUTF("");
	}

	@Override
	public long getTime() {
		// Ranking comes from releaseDateFull, with year as the sequence and month as the priority.
		return releaseDateFull.getTime();
	}

	@Override
	public int getSequence() {
		return year;
	}

	@Override
	public int getPriority() {
		return month;
	}

	@Override
	public void write(DataOutput dos) throws IOException{

		// Also tagged as version 10, but with a layout different from writeV10: pdfSize comes
		// before parentId, and products, properties, year, month, pages, pageByPage and akamai are
		// included. read expects the writeV10 layout, not this one.
		dos.writeInt(10);
		dos.writeInt(id);
		dos.writeInt(groupId);
		dos.writeInt(pdfSize);
		dos.writeInt(parentId);
		dos.writeLong(mediaSize);

		int size = products.size();
		dos.writeInt(size);
		for (int i = 0; i < size; i++) {
			products.get(i).write(dos);
		}
		dos.writeUTF(filetype);
		// A null releaseDateFullStr is written as a fixed marker string, because writeUTF cannot
		// take null.
		dos.writeUTF(releaseDateFullStr == null ? "nUlL" : releaseDateFullStr);
		dos.writeUTF(compression);
		dos.writeUTF(issueZip == null ? "" : issueZip);
		dos.writeUTF(name);

		dos.writeLong(pdfUpdate.getTime());
		dos.writeLong(mediaJsonUpdate.getTime());
		dos.writeLong(mediaUpdate.getTime());

		dos.writeLong(releaseDateFull.getTime());

		dos.writeInt(year);
		dos.writeInt(month);
		dos.writeInt(pages);
		dos.writeInt(pageByPage);

		dos.writeBoolean(hasMedia);
		dos.writeInt(akamai);
		dos.writeInt(hidden);

		// The count comes before the key/value pairs so that a reader knows how many pairs to
		// take.
		dos.writeInt(properties.size());
		for(Map.Entry<String,String> entry: properties.entrySet()){
			dos.writeUTF(entry.getKey());
			dos.writeUTF(entry.getValue());
		}
		dos.writeUTF(coverUrl);
		dos.writeLong(endDate.getTime());
		if(issueZipPhone==null)
			dos.writeUTF("");
		else
			dos.writeUTF(issueZipPhone);
		dos.writeInt(phoneSize);
		if(issueZipTablet==null)
			dos.writeUTF("");
		else
			dos.writeUTF(issueZipTablet);
		dos.writeInt(tabletSize);
		dos.writeInt(localIssue);
		if(tags==null)
			dos.writeUTF("");
		else
			dos.writeUTF(tags);
		if(issue==null)
			dos.writeUTF("");
		else
			dos.writeUTF(issue);
		if(issueZips==null)
			dos.writeUTF("");
		else
			dos.writeUTF(issueZips.toString());
	}

	@Override
	public int getIndex() {
		// parentId times 1000 minus id: parentId 5 and id 42 give 4958, and no parent (-1) with id
		// 42 gives -1042.
		return (parentId) * 1000 + (-id);
	}

	/** copies all fields from the given document */
	protected void copyFrom(PdfDocument doc){

		// products and properties get fresh containers holding the same elements, so adding to
		// this document's list or map leaves doc's untouched. The dates, group, product and
		// issueZips stay shared objects.
		id = doc.id;
		groupId = doc.groupId;
		mediaSize = doc.mediaSize;
		pdfSize=doc.pdfSize;
		phoneSize = doc.phoneSize;
		tabletSize = doc.tabletSize;
		parentId = doc.parentId;

		group = doc.group;
		filetype=doc.filetype;
		releaseDateFullStr = doc.releaseDateFullStr;

		compression = doc.compression;
		issueZip = doc.issueZip;
		issueZipPhone = doc.issueZipPhone;
		issueZipTablet = doc.issueZipTablet;

		pdfUpdate=doc.pdfUpdate;
		mediaJsonUpdate = doc.mediaJsonUpdate;
		mediaUpdate = doc.mediaUpdate;
		releaseDateFull = doc.releaseDateFull;
		year = doc.year;
		month = doc.month;

		hasMedia = doc.hasMedia;
		name = doc.name;
		pageByPage = doc.pageByPage;
		pages = doc.pages;
		product = doc.product;

		products = new ArrayList<AboProduct>(doc.products);
		properties = new HashMap<String,String>(doc.properties);

		akamai = doc.akamai;
		coverUrl = doc.coverUrl;
		endDate = doc.endDate;
		hidden = doc.hidden;

		localIssue = doc.localIssue;
		tags = doc.tags;
		issue = doc.issue;
		issueZips = doc.issueZips;

	}

	public String getCoverUrl(boolean alternate) {
		// A non-empty coverUrl from the record wins; otherwise one of two AppConfig formats
		// receives groupId, id and id again.
		if (coverUrl != null && coverUrl.length() > 0) {
			return coverUrl;
		} else {
			if(alternate)
				return String.format(AppConfig.current.alternateCoverFormat, groupId, id, id);
			else
				return String.format(AppConfig.current.coverFormat, groupId, id, id);

		}
	}

	public String getPdfUpdateTimestamp() {
		return (pdfUpdate != null) ? Long.toString(pdfUpdate.getTime()) : "";
	}

	public String getIdString() {
		return Integer.toString(id);

	}

	public String getVersionHash() {
		// Sum of the three update times in milliseconds, as text; a change to any one of them
		// alone changes the result.
		return Long.toString(
				pdfUpdate.getTime()+ mediaJsonUpdate.getTime()+mediaUpdate.getTime());
	}

	public boolean hasMedia() {
		return hasMedia;
	}

	public boolean isPageByPage() {
		return this.pageByPage == 1;
	}

	public ProductGroup getGroup() {
		// Resolved from the remote config and cached when unset, as for documents restored by
		// read.
		if(group==null)
			group=App.getInstance().getAppState().getRemoteConfig().getGroup(groupId);
		return group;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPagePreviewName(int page) {
		return String.format(AppConfig.current.pagePreviewFormat, groupId, id,
				id, page);
	}

	public int getPages() {
		return pages;
	}

	public String getPreviewZipName() {
		// Appends the suffix to the full issueZip, so "issue.zip" gives "issue.zip.preview.zip",
		// unlike getPreviewFileName, which is built from id.
		return String.format(AppConfig.current.filePathFormat,
				groupId, id, issueZip + ".preview.zip");
	}

	public int getPdfSize() {
		return pdfSize;
	}

	@Override
	public String toString() {
		// In debug mode the default Object string is returned instead of the field dump.
		if(AppConfig.debug)
			return super.toString();
		return "PdfDocument [mId=" + id + ", mGroupId="
				+ groupId + ", mPdfSize=" + pdfSize + ", mParentId="
				+ parentId + ", mMediaSize="
				+ mediaSize + ", mGroup=" + group
				+ ", mSinglePurchaseProductsPerDoc=" + products
				+ ", mProps=" + properties
				+ ", mFiletype=" + filetype + ", mReleaseDateFullStr="
				+ releaseDateFullStr + ", mCompression=" + compression
				+ ", mIssueZip=" + issueZip + ", mName=" + name
				+ ", mPdfUpdate=" + pdfUpdate + ", mMediaJsonUpdate="
				+ mediaJsonUpdate + ", mMediaUpdate=" + mediaUpdate
				+ ", mReleaseDateFull=" + releaseDateFull + ", mYear="
				+ year + ", mMonth=" + month + ", mHasMedia=" + hasMedia
				+ "]";
	}
}
