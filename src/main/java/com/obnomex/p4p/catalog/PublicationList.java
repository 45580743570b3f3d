/*
 * Parses a JSON array into Publication objects, kept both in array order and grouped by language
 * code, and retains the raw text.
 */
package com.obnomex.p4p.catalog;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublicationList implements ConfigCache.CacheEntry {

	protected String json;

	protected final List<Publication> items;

	protected final Map<String,List<Publication>> itemsByLanguage;

	public static PublicationList parse(String json){
		try {
			JSONArray jsonArray = new JSONArray(json);

			PublicationList list = new PublicationList(json);

			JSONObject jsonPdf;

			Publication pdf;

			List<Publication> listPdf;

			for(int i = 0 ; i < jsonArray.length();i++){
				// An entry that fails to parse is skipped without affecting the rest; only an
				// array that cannot be parsed at all makes parse return null.
				try {
					jsonPdf = jsonArray.getJSONObject(i);
					pdf = new Publication(jsonPdf);
					list.items.add(pdf);
					listPdf = list.itemsByLanguage.get(pdf.languageCode);
					if(listPdf ==null){
						listPdf = new ArrayList<Publication>();
						list.itemsByLanguage.put(pdf.languageCode,listPdf);
					}
					listPdf.add(pdf);

				}
				catch (Throwable e){

				}

			}
			return list;

		} catch (Throwable e) {
		}
		return null;
	}

	public Publication findById(int id){
		// Linear scan that returns the first publication with the given id, or null.
		for(int i = 0;i < items.size();i++){
			if(items.get(i).id==id)
				return items.get(i);
		}
		return null;
	}


	protected PublicationList(String json){
		items = new ArrayList<Publication>();
		itemsByLanguage = new HashMap<String,List<Publication>>();
		this.json = json;
	}

	@Override
	public void write(DataOutput dos) {

	}
}
