package com.obnomex.p4p.datasource;

import android.os.Environment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.HttpClient;
import com.obnomex.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Loads a {@link DataModel} from the server or from the local file cache, alternating between two cache files.
 */
public class DataSource<T extends DataSource.DataModel> implements EventListener {
	public static final String TAG = "P4PDataSource";

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("P4PDataSource{");
		sb.append(mObjectClass.getSimpleName());
		sb.append("-");
		sb.append(getStatus().name());
		sb.append("-");
		sb.append(isUpToDate() ? "-UpToDate" : "Old");
		sb.append('}');
		return sb.toString();
	}

	public enum Status {
		UNKNOWN, LOADING, LOADED_SERVER, LOADED_CACHE, FAILED_SERVER, FAILED_CACHE
	}

	protected String mKey;
	protected T mData;
	protected HttpClient.HttpRequest mCurrLoadRequestBuilder;
	protected volatile Status mStatus = Status.UNKNOWN;
	protected File mCurrDataCacheFile, mNewDataCacheFile;
	protected Date mCurrLastModified;
	protected Date mCacheLastModified;
	protected File mOptimizedCacheFile, mF0, mF1;
	protected HttpClient.HttpCall mCurrLoadRequest;
	protected Class mObjectClass;
	protected int mCacheLoadTrials = 0, mServerLoadTrials = 0;

	/**
	 * Basic constructor. It sets up all the caches, also for optimized ones
	 */
	public DataSource(String key, HttpClient.HttpRequest request, Date currLastModified) {
		mKey = key;
		mCurrLoadRequestBuilder = request;

		// Drops the milliseconds so the date compares equal to file modification times, which may
		// be stored at whole-second precision. For example, 1500 ms becomes 1000 ms.
		long seconds = currLastModified.getTime() / 1000;
		mCurrLastModified = new Date(seconds * 1000);

		// All cache files for this key live in the "tmgs" folder, so two data sources with the
		// same key share files.
		File folder = new File(useInternalStorage() ? App.getInstance().getCacheDir() : App.getInstance().getExternalCacheDir(), "tmgs");
		if (!folder.isDirectory() || !folder.exists()) {
			folder.mkdirs();
		}

		mOptimizedCacheFile = new File(folder, key + "-opt-0");
		mF0 = new File(folder, key + "-0");
		mF1 = new File(folder, key + "-1");

		// Picks which of the two cache files is current and which will receive the next download.
		setupFilesAndDates();
	}

	/**
	 * Basic constructor.
	 */
	public DataSource(String key, String urlProperty, Date lastModified) {
		this(key, App.getInstance().getPreferenceHelper().getWithParams(urlProperty), lastModified);
	}

	/**
	 * Search into a list of {@link DataSource}s by its model class
	 */
	public static <T> DataSource getByClass(List<DataSource> datas, Class<T> search) {
		for (int i = 0; i < datas.size(); i++) {
			DataSource data = datas.get(i);
			if (data.mObjectClass.equals(search)) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Loads the data from the server, writing the response into the new cache file while it is read.
	 *
	 * @param asynchronous whether the call has to be performed in a separated thread or not
	 */
	public boolean loadFromServer(final T o, final boolean asynchronous) {
		// Only one load runs at a time; a second call while loading returns false and changes
		// nothing.
		if (mStatus == Status.LOADING) {
			return false;
		}
		mStatus = Status.LOADING;
		mObjectClass = o.getClass();
		// Counted before the request runs, so failed attempts are counted too.
		++mServerLoadTrials;
		try {
			mData = o;

			mData.timestamp = System.currentTimeMillis();
			// Lets the model write the response into the new cache file while it parses it, in
			// processResponse.
			mData.listener = new DataCacheWriter() {
				@Override
				public OutputStream openNewDataCacheOutputStream() throws IOException {
					return DataSource.this.openNewDataCacheOutputStream();
				}
			};

			mCurrLoadRequestBuilder.setHandler(mData);
			mCurrLoadRequest = mCurrLoadRequestBuilder.prepare();
			if (asynchronous) {
				// The result arrives through uiEvent, which matches the finished call against
				// mCurrLoadRequest.
				EventBus.register("P4PHttp_asyncReqDone", this);
				mCurrLoadRequest.enqueue();
			} else {
				boolean success = mCurrLoadRequest.execute().isOk();
				newDataLoaded(success);
				if (success) {
					mData.status = mStatus;
				} else {
					mData = null;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * On success the new file gets the server's last-modified time and becomes the current file.
	 * On failure its time is set to 0, so it loses against the other file in setupFilesAndDates,
	 * and the old cache stays current.
	 */
	private void newDataLoaded(boolean success) {
		// if the call was ok update files and current model
		if (success) {
			FileUtils.setModifiedTime(mNewDataCacheFile, mCurrLastModified.getTime());
			// Must run after the modified time is set, because the file swap is decided by
			// comparing those times.
			setupFilesAndDates();
			mStatus = Status.LOADED_SERVER;
		} else {
			// A partly written file must never win the comparison, so its time is reset even
			// though its bytes remain.
			FileUtils.setModifiedTime(mNewDataCacheFile, 0);
			mStatus = Status.FAILED_SERVER;
		}
	}

	private InputStream openCurrentDataCacheInputStream() {
		try {
			// Returns null when there is no current file. The caller's readData then receives a
			// null stream.
			return (mCurrDataCacheFile != null && mCurrDataCacheFile.exists())
					? FileUtils.openXorInput(mCurrDataCacheFile, AppConfig.current.keyE.getBytes("US-ASCII"))
					: null;
		} catch (Throwable e) {throw sneakyThrow(e);}
	}

	private OutputStream openNewDataCacheOutputStream() throws IOException {
		if (mNewDataCacheFile == null) {
			return null;
		}
		if (!mNewDataCacheFile.exists()) {
			mNewDataCacheFile.createNewFile();
		}
		return FileUtils.openXorOutput(mNewDataCacheFile, AppConfig.current.keyE.getBytes("US-ASCII"));
	}

	private InputStream openOptimizedCacheInputStream() {
		try {
			return (mOptimizedCacheFile != null && mOptimizedCacheFile.exists())
					? FileUtils.openXorInput(mOptimizedCacheFile, AppConfig.current.keyE.getBytes("US-ASCII"))
					: null;
		} catch (Throwable e) {throw sneakyThrow(e);}
	}

	private OutputStream openOptimizedCacheOutputStream() throws IOException {
		if (mOptimizedCacheFile == null) {
			return null;
		}
		if (!mOptimizedCacheFile.exists()) {
			mOptimizedCacheFile.createNewFile();
		}
		return FileUtils.openXorOutput(mOptimizedCacheFile, AppConfig.current.keyE.getBytes("US-ASCII"));
	}

	/**
	 * The file with the newer modified time is current, and the other one is overwritten next. On
	 * a tie, including both files missing, mF1 is current and mF0 is the next target. A cache date
	 * of 0 means no cache, as isCacheAvailable checks.
	 */
	private void setupFilesAndDates() {
		long num0, num1;
		num0 = mF0.exists() ? FileUtils.getModifiedTime(mF0) : 0l;
		num1 = mF1.exists() ? FileUtils.getModifiedTime(mF1) : 0l;
		if (num0 > num1) {
			mCacheLastModified = new Date(num0);
			mCurrDataCacheFile = mF0;
			mNewDataCacheFile = mF1;
		} else {
			mCacheLastModified = new Date(num1);
			mCurrDataCacheFile = mF1;
			mNewDataCacheFile = mF0;
		}
	}

	public void dumpOptimizedCache(ScheduledExecutorService handler) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				long started = System.currentTimeMillis();
				OutputStream opt = null;
				try {
					// Errors here are swallowed; if opening failed, opt is null and the close
					// below fails silently too.
					opt = openOptimizedCacheOutputStream();
					Objects.requireNonNull(mData);
				} catch (Throwable e) {}
				try {
					opt.flush();
					opt.close();
				} catch (Throwable e) {}
			}
		};
		// Without an executor the work runs on the calling thread.
		if (handler == null) {
			r.run();
		} else {
			handler.execute(r);
		}
	}

	/**
	 * @return how many times you called {@link #loadFromCache(DataModel, Executor)} or {@link #loadFromCache(Executor)}}
	 */
	public int getCacheLoadTrials() {
		return mCacheLoadTrials;
	}

	/**
	 * Last modified Date
	 */
	public Date getCachedDate() {
		return mCacheLastModified;
	}

	public T getData() {
		return mData;
	}

	public String getKey() {
		return mKey;
	}

	/**
	 * @return how many times you called {@link #loadFromServer(DataModel, boolean)} or {@link #loadFromServer(boolean)}
	 */
	public int getServerLoadTrials() {
		return mServerLoadTrials;
	}

	public Status getStatus() {
		return mStatus;
	}

	/**
	 * @return whether there is a cache available or not
	 */
	public boolean isCacheAvailable() {
		// A time of 0 marks a missing file or a failed download.
		return mCacheLastModified != null && mCacheLastModified.getTime() > 0;
	}

	/**
	 * @return whether the cache is at least as recent as the current last modified Date
	 */
	public boolean isUpToDate() {
		// The cache counts as current when its file time is at least the server's last-modified
		// time, both at whole-second precision.
		return mCacheLastModified.getTime() >= mCurrLastModified.getTime();
	}

	/**
	 * Sets up the {@link #mData}, opens the cached input stream, then calls
	 * {@link DataModel#readData(long, InputStream)}
	 *
	 * @param notificationExecutor the executor to be called. If it is null it runs in this thread
	 */
	public boolean loadFromCache(final T o, final Executor notificationExecutor) {
		// A null model is refused here, which also covers a failed reflective instantiation in
		// loadFromCache(Executor).
		if (mStatus == Status.LOADING || o == null) {
			return false;
		}
		mStatus = Status.LOADING;
		mObjectClass = o.getClass();
		++mCacheLoadTrials;
		try {
			mData = o;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// Kept as LOADING so that the LOADED_CACHE check below only sees this run's outcome.
					mStatus = Status.LOADING;
					long started = System.currentTimeMillis();

					InputStream optimizedStream = null;
					try {
						if ((mOptimizedCacheFile != null && mOptimizedCacheFile.length() > 0l)) {
							optimizedStream = openOptimizedCacheInputStream();
							// the optimized cache is not read, so this always falls back to the data cache
							mOptimizedCacheFile.length();
							Objects.requireNonNull(mData);
							throw new Exception();
						}
					} catch (Throwable e) {
						mStatus = Status.FAILED_CACHE;
					} finally {
						try {
							optimizedStream.close();
						} catch (Throwable e2) {
						}
					}

					if (mStatus != Status.LOADED_CACHE) {
						InputStream readStream = null;
						try {
							readStream = openCurrentDataCacheInputStream();
							mData.readData(mCurrDataCacheFile.length(), readStream);
							mStatus = Status.LOADED_CACHE;
							mData.status = mStatus;
						} catch (Throwable e) {
							// On any read error the model is dropped, and the file time is set to
							// 0 so this file loses the next comparison in setupFilesAndDates.
							mData = null;
							mStatus = Status.FAILED_CACHE;
							// Only the file time is changed here; the current and new file roles
							// stay as they are until setupFilesAndDates runs again.
							FileUtils.setModifiedTime(mCurrDataCacheFile, 0l);
						} finally {
							try {
								readStream.close();
							} catch (Throwable e) {
							}
						}
					}

					// The loaded event is posted only for asynchronous loads; synchronous callers
					// read the status directly.
					if (notificationExecutor != null) {
						EventBus.post("evP4PDataSourceLoaded", DataSource.this);
					}
				}
			};
			if (notificationExecutor == null) {
				r.run();
			} else {
				notificationExecutor.execute(r);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Semi automatic calling to {@link #loadFromCache(DataModel, Executor)}. It uses reflection to correctly instantiate the object (must have an empty constractor)
	 */
	public boolean loadFromCache(Executor notificationExecutor) {
		T o = null;
		try {
			o = (T) mObjectClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadFromCache(o, notificationExecutor);
	}

	/**
	 * Semi automatic calling to {@link #loadFromServer(DataModel, boolean)}. It uses reflection to correctly instantiate the object (must have an empty constractor)
	 */
	public boolean loadFromServer(boolean asynchronous) {
		T o = null;
		try {
			o = (T) mObjectClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadFromServer(o, asynchronous);
	}

	@Override
	public boolean uiEvent(String id, Object param) {
		// Compared by identity, so events for other requests are passed on by returning true.
		if (param != null && param == mCurrLoadRequest) {
			boolean success = mCurrLoadRequest.getResponse().isOk();
			newDataLoaded(success);
			if (success) {
				mData.status = mStatus;
			} else {
				mData = null;
			}
			EventBus.post("evP4PDataSourceLoaded", this);
			return false;
		}
		return true;
	}

	/**
	 * Where the cache is stored
	 */
	public boolean useInternalStorage() {
		// Emulated external storage is not a separate medium, so the app's internal cache
		// directory is used instead.
		return Environment.isExternalStorageEmulated();
	}

	// rethrows a checked exception without declaring it
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}

	/**
	 * Base class for the data loaded by a {@link DataSource}, filled either from the server response or from the cache.
	 */
	public static abstract class DataModel implements HttpClient.ResponseHandler {
		protected Status status;
		protected long timestamp = 0l;
		DataCacheWriter listener;
		OutputStream cacheOutput;

		/**
		 * Reads the data, either from the server response or from the cache file.
		 *
		 * @param sizeToRead the length of the content to read
		 * @param input      the stream to read the data from
		 */
		public abstract void readData(long sizeToRead, InputStream input);

		public Status getStatus2() {
			return status;
		}

		@Override
		public final HttpClient.HttpResponse processResponse(HttpClient.HttpResponse response) {
			try {
				long started = System.currentTimeMillis();
				long maxTosave = response.getRawResponse().body().contentLength();
				InputStream httpInput = response.getRawResponse().body().byteStream();
				if (listener != null) {
					cacheOutput = listener.openNewDataCacheOutputStream();
				}
				readData(maxTosave, cacheOutput != null ? new CachingInputStream(httpInput, cacheOutput) : httpInput);
				long ended = System.currentTimeMillis();

			} catch (Throwable e) {
				// A parsing error is stored on the response, which then counts as not OK and
				// triggers the failed path in newDataLoaded.
				response.setError(e);
			} finally {
				response.getRawResponse().body().close();
			}
			// Closing a second time covers readData stopping before the end of the stream, where
			// CachingInputStream never saw end-of-file.
			if (cacheOutput != null) {
				try {
					cacheOutput.close();
				} catch (Throwable e) {}
			}
			return response;
		}

	}

	/**
	 * Writes every byte it returns to the out stream and closes that stream at end-of-file or on
	 * close().
	 */
	private static class CachingInputStream extends BufferedInputStream {

		protected OutputStream out;

		CachingInputStream(InputStream from, OutputStream to) {
			super(from, 1024 * 16);
			out = to;
		}

		public void close() throws IOException {
			super.close();
			if (out != null) {
				out.flush();
				out.close();
				out = null;
			}
		}

		/**
		 * Mark and reset would return bytes twice and so duplicate them in the cache copy.
		 */
		public boolean markSupported() {
			return false;
		}

		@Override
		public int read() throws IOException {
			int ret = super.read();
			if (out != null) {
				if (ret < 0) {
					out.flush();
					out.close();
					out = null;
				} else {
					out.write(ret);
				}
			}
			return ret;
		}

		@Override
		public int read(byte[] buf) throws IOException {
			int bytesRead = super.read(buf, 0, buf.length);
			if (out != null) {
				if (bytesRead < 0) {
					out.flush();
					out.close();
					out = null;
				} else {
					out.write(buf, 0, bytesRead);
				}
			}
			return bytesRead;
		}

		public int read(byte[] buf, int offset, int len) throws IOException {
			int bytesRead = super.read(buf, offset, len);
			if (out != null) {
				if (bytesRead < 0) {
					out.flush();
					out.close();
					out = null;
				} else {
					out.write(buf, offset, bytesRead);
				}
			}
			return bytesRead;
		}
	}
}
