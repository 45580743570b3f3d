/*
 * Parses one publication entry from JSON, keeping its id, title, language code, product id,
 * release date and elements, and links it to catalog data on demand. selectElements resolves each
 * element's group and document in a catalog, keeps only the elements that resolve and records the
 * first complete pair. getPdfDocument and getGroup run that resolution against the remote config
 * while their field is still null.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Publication{

	static public Comparator<Publication> titleComparator=new Comparator<Publication>(){
		@Override
		public int compare(Publication pdf0, Publication pdf1) {
			// Locale-aware title order from the default Collator, fetched anew for each
			// comparison.
			return Collator.getInstance().compare(pdf0.title,pdf1.title);
		}
	};

	protected ProductGroup group;
	protected PdfDocument pdfDocument;

	/**
	 * Held per instance rather than statically, so each Publication parses with its own formatter.
	 */
	protected final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	protected
	final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd/MM/yy");

	protected String
			coverModified,
			productId,languageCode,title,
			releaseDateFullStr;

	protected List<PublicationElement> elements;

	protected int
			id;

	protected Date releaseDateFull;


	public Publication(JSONObject json) throws JSONException {
		json.optInt("available", 0);
		json.optInt("categoryId", -1);
		json.optString("category");

		json.optString("slug","");
		json.optString("cover");
		coverModified = json.optString("coverModified");
		try{
			dateTimeFormat.parse(coverModified);
		}
		catch (Throwable e){

		}
		json.optString("description");
		json.optString("format");
		id = json.optInt("id", -1);
		json.optString("infoText");
		languageCode=json.optString("languageCode");
		json.optString("language");
		json.optInt("languageId", -1);

		productId=json.optString("productId");
		json.optString("publisher");
		json.optString("redAlertText");
		json.optString("release_date");

		// Parsed as dd/MM/yy; a missing or invalid value gives epoch 0.
		releaseDateFullStr = json.optString("release_date_full");
		try {
			releaseDateFull = dateFormat.parse(releaseDateFullStr);
		} catch (Throwable e) {
			releaseDateFull = new Date(0);
		}
		title=json.optString("title");
		json.optDouble("", -1);

		JSONArray jsonArray = json.optJSONArray("elements");
		// Without an "elements" array, elements stays null, and selectElements with a non-null
		// catalog then returns an empty list.
		if(jsonArray != null){
			elements = new ArrayList<PublicationElement>();
			for(int i = 0;i < jsonArray.length();i++){
				PublicationElement element = new PublicationElement(jsonArray
						.getJSONObject(i));
				elements.add(element);
			}
		}
	}

	public String getProductId(){ return productId; }

	/**
	 * Returns the elements whose group and document can be found in the catalog
	 * and remembers the first document and group found.
	 * Returns all elements if no catalog is given.
	 */
	public List<PublicationElement> selectElements(ProductCatalog catalog){
		// With no catalog the raw list is returned unfiltered, and it is null when the JSON had no
		// elements array.
		if(catalog==null)
			return elements;
		// Cleared so that the first complete element of this pass sets it again.
		pdfDocument = null;

		PublicationElement element;
		ArrayList<PublicationElement> elementsSelected = new ArrayList<PublicationElement>();
		boolean valid;
		PdfDocument document;
		for(int i = 0 ; elements != null && i < elements.size();i++) {
			valid = false;
			element = elements.get(i);

			check:
			{
				// A group id must resolve. The group's latest document is then used, and an
				// element with latestSingleIssue above 0 also needs that document to exist.
				if (element.pdfPlaceId >= 0) {
					element.group = catalog.getGroup(element.pdfPlaceId);
					if (element.group == null) {
						break check;
					}
					element.pdfDocument = element.group.latestDocument;
					if (element.latestSingleIssue > 0 &&
							element.pdfDocument == null) {
						break check;
					}
				}
				// A document id overrides the group's latest document and must resolve. An element
				// with both ids negative passes with no group or document.
				if (element.pdfDocumentId >= 0) {
					element.pdfDocument = catalog.getDocument(element.pdfDocumentId);
					if (element.pdfDocument == null) {
						break check;
					}
				}

				valid = true;
			}
			if(!valid){
				continue;
			}
			// Only an element that has both a document and a group sets this publication's pair.
			if(pdfDocument==null||group==null){
				document=element.pdfDocument;
				if(document!=null&&element.group!=null) {
					this.pdfDocument = document;
					this.group = element.group;
				}
			}


			elementsSelected.add(element);

		}

		return elementsSelected;

	}

	public PdfDocument getPdfDocument(){
		if(pdfDocument==null){
			try {
				// Resolution errors are swallowed, so this returns null when the app state or
				// remote config is unavailable or no element resolves.
				selectElements(App.getInstance().getAppState().getRemoteConfig());
			}
			catch (Throwable e){}
		}
		return pdfDocument;
	}

	public ProductGroup getGroup() {
		if(group==null){
			try {
				selectElements(App.getInstance().getAppState().getRemoteConfig());
			}
			catch (Throwable e){}
		}
		return group;
	}
}
