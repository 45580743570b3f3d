/*
 * Builds a paged query against a search and topic-monitoring service, sends its parameters with
 * each HTTP request, and parses the JSON reply into display rows. Builder fills the parameter map
 * once. Then execute, loadNextSubset, loadFromCache or loadFromServerAndCache send it, mostly on
 * the manager's executor. A static per-type registry lets only the newest query of each QueryType
 * actually send a queued request. Replies reach processJson or a DataSource, pages are merged into
 * mResp, and EV_QUERY_RESULT_SET_UPDATED is posted on the EventBus after each attempt.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;
import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.HttpClient;
import com.obnomex.p4p.datasource.DataSource;

import de.tortador.pnpdigital.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSQuery extends HttpClient.JsonResponseHandler implements EventListener {

	private static final boolean DBG = false;
	private static final String GS_RESULT_DATE_FORMAT = "yyyy-MM-dd'T'hh:mm:ss'Z'";

	public static final String K_CONTENT_TYPE = "docType";
	public static final String K_DATE_END = "dateEnd";
	public static final String K_DATE_START = "dateStart";
	public static final String K_GROUPS_IDS = "pdfPlacesIds";
	public static final String K_ONLY_ACCESSIBLE = "onlyBought";
	public static final String K_ONLY_DOWNLOADED = "onlyDownloaded";
	public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
	public static final String PARAM_APP_ID = "appId";
	public static final String PARAM_BOOKMARKS = "bookmarks";
	public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";
	public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
	public static final String PARAM_FOLDER_ID = "folderId";
	public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";
	public static final String PARAM_PAGE_IDX = "pageNum";
	public static final String PARAM_PERSIST = "persist";
	public static final String PARAM_PERSIST_FILTERS = "persistFilters";
	public static final String PARAM_PHRASE = "phrase";
	public static final String PARAM_RANGE = "range";
	public static final String PARAM_SECOND_SEARCH = "secondSearch";
	public static final String PARAM_SSO_ID = "ssoId";

	/**
	 * Defaults to SEARCH in the constructor; it selects the API URL, the response subclass and
	 * which type-specific parameters build adds.
	 */
	protected QueryType mType;

	protected String mPhrase;
	protected boolean mPersist, mCanPerformSecondSearch;
	protected String mSsoId;
	protected String mAppId;

	/**
	 * 1-based page number sent as PARAM_PAGE_IDX. It advances only after a successful load, so a
	 * failed page is requested again with the same index.
	 */
	protected int mNextResultsPageIdx;
	protected int mMaxItemsPerPage;

	protected long mTimestampMillis;

	protected List<SavedSearch> mThemeFolders;
	protected String mDeactivatedThemeFolderIds = null;
	protected SavedSearch mTopicFolder;
	protected HashMap<String, TMGSBookmark> mBookmarks;

	protected TMGSFilter mFilter;
	protected boolean mPersistFilters;

	/**
	 * Non-null while a request built by the loaders is set up; execute and loadNextSubset return
	 * early when it is set, so a query never runs two such requests at once.
	 */
	protected volatile HttpClient.HttpCall mHttpReq;
	/**
	 * Accumulated result of every page loaded so far, replaced (not mutated) on each merge so
	 * readers on other threads see a complete object.
	 */
	protected volatile TMGSResponse mResp;
	/**
	 * Created by Builder.build; the loaders write the page index into it and add its entries to
	 * each request as headers, so build must run before any load.
	 */
	protected Map<String, String> mReqPostParams;

	protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");

	private boolean mSuccess = false;

	/**
	 * Keyed by QueryType ordinal; holds the query most recently started for each type, read and
	 * written only under its own lock.
	 */
	private static SparseArray<TMGSQuery> mLatestQueryByType = new SparseArray<>();

	/**
	 * Count queries read only numFound, and the three folder-management types expect a bare folder
	 * array. Every other type, SEARCH included, uses the full parser.
	 */
	private TMGSResponse createResponse() {
		switch (mType) {
			case TOPIC_MONITOR_NEW_HITS_COUNT:
				return new CountResponse();
			case TOPIC_MONITOR_ADD:
			case TOPIC_MONITOR_DELETE:
			case TOPIC_MONITOR_LIST:
				return new DocsResponse();
			default:
				return new TMGSResponse();
		}
	}

	private static TMGSQuery getLatestQueryByType(QueryType newtype) {
		synchronized (mLatestQueryByType) {
			return mLatestQueryByType.get(newtype.ordinal());
		}
	}

	/**
	 * Identity comparison: a queued task whose query has since been replaced by a newer one of the
	 * same type finds this false and sends nothing.
	 */
	private static boolean isLatestQueryForItsType(TMGSQuery query) {
		synchronized (mLatestQueryByType) {
			return mLatestQueryByType.get(query.getType().ordinal()) == query;
		}
	}

	private static void setLatestQueryByType(TMGSQuery query) {
		synchronized (mLatestQueryByType) {
			mLatestQueryByType.put(query.getType().ordinal(), query);
		}
	}

	/**
	 * Protected so that queries come from Builder. The paging size is read here and later compared
	 * with the number of docs returned to decide whether more pages exist.
	 */
	protected TMGSQuery() {
		EventBus.register("P4PHttp_asyncReqDone", this);
		EventBus.register("evP4PDataSourceLoaded", this);
		mTimestampMillis = TMGSManager2.get().getTimestampMillis();
		mCanPerformSecondSearch = false;
		mMaxItemsPerPage = TMGSManager2.get().getAppCallback().getResultsPagingItemsCount();
		mNextResultsPageIdx = 1;
		mType = QueryType.SEARCH;
	}

	public QueryType getType() {
		return mType;
	}

	public String getPhrase() {
		return mPhrase;
	}

	public TMGSFilter getFilter() {
		return mFilter;
	}

	/**
	 * Called right after the request's execute returns and from uiEvent. Clearing mHttpReq reopens
	 * the early-return guard in execute and loadNextSubset.
	 */
	protected void finalizeQueryRequest() {
		if (mHttpReq.getResponse().isSuccessful()) {
			mSuccess = true;
			mNextResultsPageIdx++;
		}
		mHttpReq = null;
		EventBus.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
	}

	/**
	 * Data sources belonging to other queries also post evP4PDataSourceLoaded, so the identity
	 * check on mResp makes this query ignore them. Only a cache or server load counts as success.
	 */
	protected void finalizeQueryRequest(DataSource<TMGSResponse> datasource) {
		if (datasource.getData() == mResp) {
			if (datasource.getStatus() == DataSource.Status.LOADED_CACHE ||
					datasource.getStatus() == DataSource.Status.LOADED_SERVER) {
				mSuccess = true;
				mNextResultsPageIdx++;
			}
			EventBus.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
		}
	}

	public TMGSResponse getReponse() {
		return mResp;
	}

	public long getTimestampMillis() {
		return mTimestampMillis;
	}

	public boolean isSuccess() {
		return mSuccess;
	}

	public boolean isPersistFilters() {return mPersistFilters; }

	/**
	 * Registers as latest before queuing, so a query of the same type started after this call but
	 * before the task runs makes the task do nothing.
	 */
	public void loadNextSubset() {
		if (mHttpReq != null)
			return;

		setLatestQueryByType(this);

		final Runnable task = new Runnable() {
			@Override
			public void run() {
				String url = TMGSManager2.get().getApiUrl(mType);
				if (url != null && isLatestQueryForItsType(TMGSQuery.this)) {
					HttpClient preferenceHelper = App.getInstance().getPreferenceHelper();
					OkHttpClient client = preferenceHelper.newHttpClient();
					HttpClient.HttpRequest httpRequest = preferenceHelper.buildRequest(Uri.parse(url), client);
					// Written into the shared map each time, so the header carries the current
					// page; after page 1 succeeds the next call sends 2.
					mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
					httpRequest.addHeaders(mReqPostParams);
					// Parsed JSON comes back through processJson, which merges this page into
					// mResp.
					httpRequest.setHandler(TMGSQuery.this);
					mHttpReq = httpRequest.prepare();
					mHttpReq.execute();
					finalizeQueryRequest();
				}
			}
		};
		TMGSManager2.get().getExecutor().execute(task);
	}

	/**
	 * Runs on the calling thread and overrides the page size in the shared map for this and later
	 * requests of the query.
	 */
	public void loadNextSubsetSync(int pageItemsCount, int pos) {
		String url = TMGSManager2.get().getApiUrl(mType);
		setLatestQueryByType(this);
		if (url != null && isLatestQueryForItsType(this)) {
			HttpClient preferenceHelper = App.getInstance().getPreferenceHelper();
			OkHttpClient client = preferenceHelper.newHttpClient();
			HttpClient.HttpRequest httpRequest = preferenceHelper.buildRequest(Uri.parse(url), client);
			mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
			mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(pageItemsCount));
			mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString(pos));
			httpRequest.addHeaders(mReqPostParams);
			httpRequest.setHandler(TMGSQuery.this);
			mHttpReq = httpRequest.prepare();
			mHttpReq.execute();
			finalizeQueryRequest();
		}
	}

	public void execute() {
		if (mHttpReq != null)
			return;

		setLatestQueryByType(this);

		final Runnable task = new Runnable() {
			@Override
			public void run() {
				String url = TMGSManager2.get().getApiUrl(mType);
				if (url != null && isLatestQueryForItsType(TMGSQuery.this)) {
					HttpClient preferenceHelper = App.getInstance().getPreferenceHelper();
					OkHttpClient client = preferenceHelper.newHttpClient();
					HttpClient.HttpRequest httpRequest = preferenceHelper.buildRequest(Uri.parse(url),client);
					mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
					httpRequest.addHeaders(mReqPostParams);
					httpRequest.setHandler(TMGSQuery.this);
					mHttpReq = httpRequest.prepare();
					mHttpReq.execute();
					finalizeQueryRequest();
					EventBus.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
				}
			}
		};
		TMGSManager2.get().getExecutor().execute(task);
	}

	/**
	 * Skipped while a request is set up or mResp is still loading. Otherwise mResp is replaced by
	 * an empty response that the data source fills from the cache under key; completion arrives
	 * through the evP4PDataSourceLoaded event.
	 */
	public void loadFromCache(String key) {
		String url = TMGSManager2.get().getApiUrl(mType);
		if (url != null && (mHttpReq == null) && (mResp == null || mResp.getStatus2() != DataSource.Status.LOADING)) {
			mResp = createResponse();
			HttpClient preferenceHelper = App.getInstance().getPreferenceHelper();
			OkHttpClient client = preferenceHelper.newHttpClient();
			HttpClient.HttpRequest httpRequest = preferenceHelper.buildRequest(Uri.parse(url),client);
			httpRequest.addHeaders(mReqPostParams);
			DataSource<TMGSResponse> d = new DataSource<TMGSResponse>(key, httpRequest, new Date());
			d.loadFromCache(mResp, TMGSManager2.get().getExecutor());
		}
	}

	public void loadFromServerAndCache(String key) {
		// Same guard as loadFromCache, but the page is fetched on the executor and finalized
		// directly in the task rather than via the event.
		if (mHttpReq == null && (mResp == null || mResp.getStatus2() != DataSource.Status.LOADING)) {
			setLatestQueryByType(this);

			final String cacheKey = key;
			final Runnable task = new Runnable() {
				@Override
				public void run() {
					String url = TMGSManager2.get().getApiUrl(mType);
					if (url != null && isLatestQueryForItsType(TMGSQuery.this)) {
						// A fresh response per call: results loaded this way replace earlier pages
						// instead of being merged with them.
						mResp = createResponse();
						mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
						HttpClient preferenceHelper = App.getInstance().getPreferenceHelper();
						OkHttpClient client = preferenceHelper.newHttpClient();
						HttpClient.HttpRequest httpRequest = preferenceHelper.buildRequest(Uri.parse(url), client);
						httpRequest.addHeaders(mReqPostParams);
						DataSource<TMGSResponse> d = new DataSource<>(cacheKey, httpRequest, new Date());
						d.loadFromServer(mResp, false);
						finalizeQueryRequest(d);
					}
				}
			};
			TMGSManager2.get().getExecutor().execute(task);
		}
	}

	/* ------------------------- JsonResponseHandler ------------------------- */
	@Override
	public void processJson(JsonReader jsonReader) {
		// Parses into a new object first so that a parse failure leaves mResp as it was; any
		// Throwable is swallowed here.
		TMGSResponse response = createResponse();
		try {
			response.parseResponse(jsonReader);
			if (mResp == null)
				mResp = response;
			else
				mResp = response.mergeWith(mResp);
		} catch (Throwable t) {
		}
	}

	/* ------------------------- Response ------------------------- */
	public class TMGSResponse extends DataSource.DataModel {

		/**
		 * Display rows rebuilt from loadedItems, including date header, "other results" and "load
		 * more" rows.
		 */
		protected List<TmgsListItem> items = new ArrayList<>();
		protected List<TmgsListItem> loadedItems = new ArrayList<>();

		/**
		 * Highlight rows keyed by the row's title; parseResponse later looks them up by each doc's
		 * entryId.
		 */
		protected Map<String, TmgsListItem> highlights = new HashMap<>();
		protected List<SavedSearch> themeFolders = new ArrayList<>();
		protected Map<String, SavedSearch> themeFoldersByName = new HashMap<>();
		protected Map<String, SavedSearch> themeFoldersById = new HashMap<>();
		/**
		 * Holds every doc from the "docs" array, whatever the query type; docs without a matching
		 * highlight are removed from it after parsing.
		 */
		protected List<TMGSItem> bookmarkDocs = new ArrayList<>();

		protected TMGSFilter filter;
		/**
		 * -1 until a numFound field is read.
		 */
		protected int numFound = -1;
		protected boolean secondSearch = false;
		protected boolean hasMore = false;
		protected boolean isFirstSubset = true;

		/**
		 * Example: loadedItems dated A, A, B give [header A, item1, item2, header B, item3]. A
		 * header starts whenever a date differs from the previous row's, compared with Date.equals
		 * to the millisecond, so grouping relies on loadedItems already being ordered by date.
		 */
		protected void rebuildItems() {
			items.clear();
			if (secondSearch) {
				items.add(new TmgsListItem(R.layout.p4p_tmgs_item_displaying_other_results));
			}

			// Starting at the epoch makes the first item always open a group unless its date is
			// exactly the epoch.
			Date currDate = new Date(0l);
			for (int idx = 0; idx < loadedItems.size(); ++idx) {
				TmgsListItem item = loadedItems.get(idx);
				if (!currDate.equals(item.date)) {
					items.add(new TmgsListItem(item.date));
					currDate = item.date;
				}
				items.add(item);
			}

			if (hasMore)
				items.add(new TmgsListItem(R.layout.p4p_tmgs_item_load_more));
		}

		/**
		 * Fields are matched by name in any order, top-level names ignoring case. The docs,
		 * filter, highlights and secondSearch flag are read first, then docs are joined with
		 * highlights by entryId into loadedItems, and finally the display rows are rebuilt.
		 */
		public void parseResponse(JsonReader reader) throws ParseException, IOException {
			QueryType bookmarksType = QueryType.BOOKMARKS_ORGANIZE;

			// A reply whose root is not an object fails immediately; processJson swallows this and
			// readData rethrows it.
			if (reader.peek() != JsonToken.BEGIN_OBJECT)
				throw new IllegalArgumentException();

			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equalsIgnoreCase("folders")) {
					parseThemeFolders(reader);
				} else if (name.equalsIgnoreCase("response")) {
					reader.beginObject();
					while (reader.hasNext()) {
						String name2 = reader.nextName();
						if (name2.equals("docs")) {
							reader.beginArray();
							SimpleDateFormat sdf = new SimpleDateFormat(GS_RESULT_DATE_FORMAT, Locale.getDefault());
							while (reader.hasNext()) {
								TMGSItem item = new TMGSItem(reader, sdf);
								bookmarkDocs.add(item);
							}
							reader.endArray();
						} else if (name2.equals("numFound")) {
							numFound = reader.nextInt();
						} else if (name2.equals("start")) {
							// Read only to consume the value; the offset is not kept.
							reader.nextInt();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if (name.equalsIgnoreCase("responseHeader")) {
					reader.skipValue();
				} else if (name.equalsIgnoreCase("filters")) {
					reader.beginObject();
					// Bookmark queries start from the app's default bookmarks filter, so fields
					// absent from the reply keep those defaults; other types start from an empty
					// builder.
					TMGSFilter.Builder fb = getType() == bookmarksType ? new TMGSFilter.Builder(TMGSManager2.get().getAppCallback().getDefaultBookmarksFilter()) : new TMGSFilter.Builder();
					QueryType type = mType;
					while (reader.hasNext()) {
						String name2 = reader.nextName();
						if (name2.equals("onlyBought")) {
							fb.setMaxDateSetToToday(reader.nextBoolean());
						} else if (name2.equals("onlyDownloaded")) {
							fb.setMinDateSetToToday(reader.nextBoolean());
						} else if (name2.equals("docType")) {
							String filterContentType = reader.nextString();
							// Maps "pdf" to 2, "html" to 3 and anything else to 1. This is the
							// inverse of the mapping in Builder.build, so a filter round-trips
							// unchanged.
							fb.filter.selectedContentType = filterContentType.equals("pdf") ?
									2 :
									filterContentType.equals("html") ? 3 : 1;
						} else if (name2.equals(K_DATE_START)) {
							fb.setMinDate(mSdf.parse(reader.nextString()));
						} else if (name2.equals(K_DATE_END)) {
							fb.setMaxDate(mSdf.parse(reader.nextString()));
						} else if (name2.equals(K_GROUPS_IDS)) {
							try {
								String string = reader.nextString();
								// Example: "12,,7" marks 12 and 7 selected, skipping the empty
								// piece. A non-numeric piece ends the loop silently, keeping the
								// ids parsed before it.
								String[] split = string.split(",");
								for (int idx = 0; idx < split.length; ++idx) {
									if (split[idx].length() > 0) {
										int pdfPlaceId = Integer.parseInt(split[idx]);
										fb.filter.selectedContentTypes.put(pdfPlaceId, true);
									}
								}
							} catch (Throwable t) {
							}
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
					filter = fb.build();
				} else if (name.equalsIgnoreCase("highlighting")) {
					reader.beginObject();
					while (reader.hasNext()) {
						String entryId = reader.nextName();
						reader.beginObject();
						String title = "", subtitle = "", body = "";
						List<String> filePaths = null;
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("title_highlight")) {
								title = readHighlightText(reader);
							} else if (name.equals("subtitle_highlight")) {
								subtitle = readHighlightText(reader);
							} else if (name.equals("body_highlight")) {
								body = readHighlightText(reader);
							} else if (name.equals("image_src")) {
								reader.beginArray();
								filePaths = null;
								// Collects only string entries and skips others; filePaths stays
								// null when none are strings, so the row keeps its default paths.
								while (reader.peek() != JsonToken.END_ARRAY)
									try {
										String filePath = reader.nextString();
										if (filePaths == null)
											filePaths = new ArrayList<>();
										filePaths.add(filePath);
									} catch (Throwable t) {
										reader.skipValue();
									}
								reader.endArray();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();

						TmgsListItem item = new TmgsListItem(entryId, title, subtitle, body);
						if (filePaths != null)
							item.setFilePaths(filePaths);
						// A later entry with the same title replaces an earlier one.
						highlights.put(item.title, item);
					}
					reader.endObject();
				} else if (name.equalsIgnoreCase(PARAM_SECOND_SEARCH)) {
					secondSearch = reader.nextBoolean();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();

			// post-process bookmarks
			if (mType == bookmarksType) {
				Iterator<TMGSItem> iterator = bookmarkDocs.iterator();
				while (iterator.hasNext()) {
					TMGSItem item = iterator.next();
					// A doc with no highlight entry is dropped entirely, so hasMore below counts
					// only matched docs.
					TmgsListItem resItem = highlights.get(item.entryId);
					if (resItem == null) {
						iterator.remove();
					} else {
						// mBookmarks is keyed by the decimal string of each bookmark's hashValue
						// (see setBookmarks); docs whose bookmark is unknown are dropped.
						TMGSBookmark bm = mBookmarks.get(item.bookmarkId);
						if (bm != null) {
							if (bm.bookmarkType == 3)
								bm.item = item;
							resItem.download = bm;
							// With no attached doc the row is dated by the bookmarked issue's
							// release date and subtitled with its page number instead of document
							// data.
							if (bm.item == null) {
								resItem.date = bm.issue.getReleaseDateFull();
								resItem.subtitle = App.getInstance().getString(R.string.p4p_tmgs_bm_pagenumber_prefix, resItem.download.pageIndex);
							} else {
								resItem.setIssue(bm.item);
							}
							resItem.sortIndex = bm.getDocumentId();
							// Packs timestamp, 26 bits of document id and 12 bits of page into one
							// long. Example: timestamp 1, document 5, page 3 gives ((1<<26 | 5) <<
							// 12) | 3 = 274877927427.
							resItem.id = bm.timestampSeconds;
							resItem.id <<= 26; // timestamp in the upper bits
							resItem.id |= (long) (bm.getDocumentId() & 0x3FFFFFF); // 26 bits for docId
							resItem.id <<= 12; // 12 bits for page
							resItem.id |= (long) (bm.pageIndex & 0xFFF);
							// the top byte marks the bookmark's content type
							switch (resItem.download.bookmarkType - 1) {
								case 0:
									resItem.type = 3;
									resItem.id &= 0x00ffffffffffffffL;
									resItem.id |= 0xC700000000000000L;
									break;
								case 1:
									resItem.type = 4;
									resItem.id &= 0x00ffffffffffffffL;
									resItem.id |= 0xC800000000000000L;
									break;
								case 2:
									resItem.type = 2;
									resItem.id &= 0x00ffffffffffffffL;
									resItem.id |= 0xA700000000000000L;
									break;
							}
							loadedItems.add(resItem);
						} else {
							iterator.remove();
						}
					}
				}
				// A full page is taken to mean more pages may exist. Example: with 20 items per
				// page, 20 matched docs set hasMore; 19 do not.
				hasMore = (bookmarkDocs.size() == mMaxItemsPerPage);
			} else {
				Iterator<TMGSItem> iterator = bookmarkDocs.iterator();
				while (iterator.hasNext()) {
					TMGSItem item = iterator.next();
					TmgsListItem resItem = highlights.get(item.entryId);
					if (resItem == null)
						iterator.remove();
					else {
						resItem.setIssue(item);
						loadedItems.add(resItem);
					}
				}
				hasMore = (bookmarkDocs.size() == mMaxItemsPerPage);
			}

			rebuildItems();
		}

		/**
		 * Returns the first element of a highlight array, or "" when the array is empty or its
		 * first element is not a string.
		 */
		protected String readHighlightText(JsonReader reader) throws IOException {
			String title = "";
			reader.beginArray();
			if (reader.peek() != JsonToken.END_ARRAY)
				try {
					title = reader.nextString();
				} catch (Throwable t) {
					reader.skipValue();
				}
			reader.endArray();
			return title;
		}

		/**
		 * Each folder is listed and indexed by lowercase phrase and by id; a later folder with the
		 * same key replaces the earlier entry. An element that fails to parse is skipped.
		 */
		protected void parseThemeFolders(JsonReader reader) throws IOException {
			reader.beginArray();

			while (reader.hasNext()) {
				try {
					SavedSearch savedSearch = new SavedSearch(reader);
					themeFolders.add(savedSearch);
					if (savedSearch.cleanPhrase != null)
						themeFoldersByName.put(savedSearch.cleanPhrase.toLowerCase(), savedSearch);
					themeFoldersById.put(savedSearch.id, savedSearch);
				} catch (Throwable t) {
					reader.skipValue();
				}
			}
			reader.endArray();
		}

		@Override
		public void readData(long timestampMillis, InputStream is) {
			try {
				Reader rIn = new InputStreamReader(is, "utf-8");
				JsonReader reader = new JsonReader(rIn);
				parseResponse(reader);
				reader.close();
			} catch (Throwable t) {
				throw rethrow(t);
			}
		}

		/**
		 * Called on the new page with the accumulated response. Only rows and the folder list
		 * carry over; numFound, filter and highlights are not copied. Example with 20 per page: 40
		 * earlier rows plus 20 new set hasMore, 15 new do not.
		 */
		protected TMGSResponse mergeWith(TMGSResponse response) {
			TMGSResponse newResponse = new TMGSResponse();
			newResponse.loadedItems.addAll(response.loadedItems);
			newResponse.loadedItems.addAll(loadedItems);
			newResponse.themeFolders = themeFolders;
			newResponse.isFirstSubset = false;
			newResponse.hasMore = loadedItems.size() >= mMaxItemsPerPage && response.loadedItems.size() >= mMaxItemsPerPage;
			newResponse.rebuildItems();
			return newResponse;
		}

		// rethrows checked exceptions without declaring them
		@SuppressWarnings("unchecked")
		private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The unchecked cast is erased at runtime, so the original exception propagates
			// unchanged through methods that declare none; the return type only lets callers write
			// "throw rethrow(t)".
			throw (T) thrown;
		}
	}

	class DocsResponse extends TMGSResponse {

		@Override
		public void parseResponse(JsonReader reader) throws IOException {
			parseThemeFolders(reader);
		}
	}

	class CountResponse extends TMGSResponse {

		@Override
		public void parseResponse(JsonReader reader) throws IOException {
			reader.beginObject();
			while (reader.hasNext()) {
				if (reader.nextName().equals("numFound"))
					numFound = reader.nextInt();
				else
					reader.skipValue();
			}
			reader.endObject();
		}
	}

	/* ------------------------- EventBus ------------------------- */
	@Override
	public boolean uiEvent(String eventCode, Object eventData) {
		if (eventData == mHttpReq) {
			finalizeQueryRequest();
		} else if (eventCode.equals("evP4PDataSourceLoaded")) {
			finalizeQueryRequest((DataSource<TMGSResponse>) eventData);
		}
		return true;
	}

	/* ------------------------- enums ------------------------- */
	public enum QueryType {
		SEARCH,
		TOPIC_MONITOR_GET,
		TOPIC_MONITOR_ADD,
		TOPIC_MONITOR_DELETE,
		TOPIC_MONITOR_LIST,
		TOPIC_MONITOR_NEW_HITS_COUNT,
		TOPIC_MONITOR_MERGE,
		BOOKMARKS_ORGANIZE
	}

	/* ------------------------- Builder ------------------------- */
	public static class Builder {

		/**
		 * Same pattern as the query's mSdf, so the dates sent here parse back in parseResponse.
		 */
		protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		TMGSQuery query;

		public Builder() {
			query = new TMGSQuery();
		}

		/**
		 * Fills the parameter map from the query's fields and the manager's current issue and
		 * paging state; the values are captured now, not at send time.
		 */
		public TMGSQuery build() {
			query.mReqPostParams = new HashMap<>();
			query.mReqPostParams.put(PARAM_APP_ID, query.mAppId);
			if (query.mSsoId != null)
				query.mReqPostParams.put(PARAM_SSO_ID, query.mSsoId);

			query.mReqPostParams.put(TMGSQuery.PARAM_APP_ID, query.mAppId);
			query.mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, TMGSManager2.get().getAccessibleIssuesIdsString());
			query.mReqPostParams.put(PARAM_DOWNLOADED_ISSUES_IDS, TMGSManager2.get().getDownloadedIssuesIdsString());
			query.mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(TMGSManager2.get().getAppCallback().getResultsPagingItemsCount()));
			query.mReqPostParams.put(PARAM_RANGE, TMGSManager2.get().getAppCallback().getPdfPlaceRanges(query.mType).toString());

			if (query.mFilter != null) {
				query.mReqPostParams.put(K_ONLY_ACCESSIBLE, Boolean.toString(query.mFilter.selectedOption == 2));
				query.mReqPostParams.put(K_ONLY_DOWNLOADED, Boolean.toString(query.mFilter.selectedOption == 3));

				// index of the selected content type
				int contentTypeIdx = query.mFilter.selectedContentType - 1;
				String filterContentType = contentTypeIdx == 2 ? "html" :
						contentTypeIdx == 1 ? "pdf" :
								null;
				if (filterContentType != null) {
					query.mReqPostParams.put(K_CONTENT_TYPE, filterContentType);
				}
				TMGSFilter filter = query.mFilter;
				// Example: selections {4: true, 9: false, 11: true} give "4,11"; with nothing
				// selected an empty string is sent.
				StringBuilder sb = new StringBuilder();
				for (int idx = 0; idx < filter.selectedContentTypes.size(); ++idx)
					if (filter.selectedContentTypes.valueAt(idx)) {
						sb.append(filter.selectedContentTypes.keyAt(idx)).append(',');
					}
				query.mReqPostParams.put(K_GROUPS_IDS, sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "");
				query.mReqPostParams.put(K_DATE_START, dateFormat.format(query.mFilter.minDate));
				query.mReqPostParams.put(K_DATE_END, dateFormat.format(query.mFilter.maxDate));
			}
			switch (query.mType) {
				// SEARCH adds its two flags and then falls through to share the phrase parameter
				// with TOPIC_MONITOR_ADD.
				case SEARCH:
					query.mReqPostParams.put(PARAM_SECOND_SEARCH, Boolean.toString(query.mCanPerformSecondSearch));
					query.mReqPostParams.put(PARAM_PERSIST, Boolean.toString(query.mPersist));
					// fall through
				case TOPIC_MONITOR_ADD:
					query.mReqPostParams.put(PARAM_PHRASE, query.mPhrase);
					break;
				case TOPIC_MONITOR_GET:
					if (query.mDeactivatedThemeFolderIds != null)
						query.mReqPostParams.put(PARAM_DEACTIVATE_FOLDERS, query.mDeactivatedThemeFolderIds);
					query.mReqPostParams.put(PARAM_PERSIST_FILTERS, Boolean.toString(query.mPersistFilters));
					break;
				case TOPIC_MONITOR_DELETE:
					// Requires a topic folder on the query; the types without a case add nothing
					// beyond the common parameters.
					query.mReqPostParams.put(PARAM_FOLDER_ID, query.mTopicFolder.id);
					break;
				case BOOKMARKS_ORGANIZE: {
					{
						// Serializes every bookmark as an object with id, documentId, articleId
						// ("" when null) and createdAt. If building fails midway, the array as
						// filled so far is sent.
						JSONArray results = new JSONArray();
						try {
							if (query.mBookmarks != null)
								for (TMGSBookmark bookmark : query.mBookmarks.values()) {
									JSONObject jsonBm = new JSONObject();
									jsonBm.put("id", bookmark.hashValue);
									jsonBm.put("documentId", bookmark.getDocumentId());
									jsonBm.put("articleId", bookmark.articleId == null ? "" : bookmark.articleId);
									jsonBm.put("createdAt", bookmark.timestampSeconds);
									results.put(jsonBm);
								}
						} catch (Throwable t) {
						}

						query.mReqPostParams.put(PARAM_BOOKMARKS, results.toString());
						break;
					}
				}
			}

			return query;
		}

		/**
		 * Adds to any bookmarks already set rather than replacing them; bookmarks with the same
		 * hashValue overwrite each other.
		 */
		public Builder setBookmarks(List<TMGSBookmark> bookmarks) {
			if (query.mBookmarks == null)
				query.mBookmarks = new HashMap<>();
			for (TMGSBookmark bookmark : bookmarks)
				query.mBookmarks.put(Integer.toString(bookmark.hashValue), bookmark);
			return this;
		}

		/**
		 * Example: folders b and c inactive, a active give "b,c". If all are active the result is
		 * an empty string, not null, so build still sends the deactivate parameter for
		 * TOPIC_MONITOR_GET.
		 */
		public Builder setThemeFolders(List<SavedSearch> themeFolders) {
			query.mThemeFolders = themeFolders;
			if (themeFolders == null)
				query.mDeactivatedThemeFolderIds = null;
			else {
				StringBuilder sb = new StringBuilder();
				for (SavedSearch entry : themeFolders)
					if (!entry.active) {
						sb.append(entry.id).append(',');
					}

				if (sb.length() > 0)
					sb.delete(sb.length() - 1, sb.length());
				query.mDeactivatedThemeFolderIds = sb.toString();
			}
			return this;
		}
	}
}
