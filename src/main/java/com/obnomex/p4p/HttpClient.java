/*
 * Builds and runs HTTP requests to the P4P server with OkHttp. Each factory method parses the URL
 * and may add the common device and app parameters through the bundle helper. It then picks a
 * fresh client or the cached digest-authenticating one and wraps both in an HttpRequest.
 * HttpRequest collects headers, form fields, an upload file and a response handler, and prepare()
 * turns them into an HttpCall. HttpCall.execute() runs the request on the calling thread, while
 * enqueue() runs it in the background and posts "P4PHttp_asyncReqDone" on the EventBus when it
 * finishes. The handler fills in the HttpResponse body or error, which callers read through
 * getBody() and isOk() once the call is done.
 */
package com.obnomex.p4p;

import android.net.Uri;

import com.obnomex.events.EventBus;
import com.obnomex.util.FileUtils;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Wrapper around the HTTP client that provides P4P specific request methods
 *
 */
public class HttpClient {

	private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * Content type of the file part in the multipart uploads that prepare() builds.
	 */
	private static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");
	private static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain; charset=utf-8");
	private static final MediaType MEDIA_TYPE_XML = MediaType.parse("text/xml; charset=utf-8");


	/**
	 * Clients built with the digest authenticator (HTTP digest auth), keyed by API key concatenated with API secret,
	 * so a change of credentials gets a new client. Plain HashMap, so access is not synchronized.
	 */
	private HashMap<String,OkHttpClient> clients = new HashMap<>();

	/**
	 * Plain GET with a fresh client from newHttpClient(), so no common parameters are added and no
	 * authenticator is set.
	 */
	public HttpRequest get(String URL) {
		OkHttpClient client = newHttpClient();
		Uri uri = Uri.parse(URL);
		Request.Builder request = new Request.Builder();
		request.url(uri.toString());
		return new HttpRequest(uri, HttpRequest.HTTP_GET, request, client);
	}

	public HttpRequest post(String URL) {
		OkHttpClient client = newHttpClient();
		Uri uri = Uri.parse(URL);
		Request.Builder request = new Request.Builder();
		request.url(uri.toString());
		// This builds a POST request: prepare() sends the form fields in a form-encoded body.
		return new HttpRequest(uri, HttpRequest.HTTP_POST, request, client);
	}

	/**
	 * Returns the digest-authenticating client for the current keyF/keyG pair, building and
	 * storing it on first use. For example, apiKey "ab" with secret "cd" gives the map key
	 * "2:abcd", while "abc" with "d" gives "3:abcd". A null apiKey counts as length 4, because
	 * String.valueOf turns it into "null".
	 */
	public OkHttpClient getCachedClient() {
		String apiKey = AppConfig.current.keyF;
		String apiSecret = AppConfig.current.keyG;
		// The key length prefixes the key, so different key/secret splits get different clients.
		String key = String.valueOf(apiKey).length() + ":" + apiKey + apiSecret;
		// A miss, on first use or after the credentials change, builds a new client; entries for
		// earlier credentials stay in the map.
		OkHttpClient client = clients.get(key);
		if (client == null) {
			client = newHttpClient();
			// OkHttp calls this authenticator when the server answers 401, and it retries the
			// request with a Digest Authorization header made from these credentials.
			DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(apiKey,apiSecret));

			// Derives a builder from a fresh client, sets 30 s connect and 60 s read and write
			// timeouts, then sets the digest authenticator built from the current key and secret.
			OkHttpClient.Builder clientBuilder =  client.newBuilder();
			clientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS);
			clientBuilder.readTimeout(60 * 1000L, TimeUnit.MILLISECONDS);
			clientBuilder.writeTimeout(60 * 1000L, TimeUnit.MILLISECONDS);
			clientBuilder.authenticator(authenticator);
			client = clientBuilder.build();


			clients.put(key,client);
		}
		return client;
	}

	/**
	 * GET whose URL carries the common parameters from appendParams; a parameter that is already
	 * in the URL is not added again. It is sent with the cached authenticating client.
	 */
	public HttpRequest getWithParams(String URL) {
		Uri uri = Uri.parse(URL);
		Uri paramsUri = App.getInstance().getBundleHelper().appendParams(uri);
		OkHttpClient client = getCachedClient();
		Request.Builder request = new Request.Builder();
		request.url(paramsUri.toString());
		return new HttpRequest(paramsUri, HttpRequest.HTTP_GET, request, client);
	}

	/** GET with the common parameters, sent with the given client (its timeouts and credentials). */
	public HttpRequest getWithParams(Uri uri, OkHttpClient client) {
		Uri paramsUri = App.getInstance().getBundleHelper().appendParams(uri);
		Request.Builder request = new Request.Builder();
		request.url(paramsUri.toString());
		return new HttpRequest(paramsUri, HttpRequest.HTTP_GET, request, client);
	}

	/**
	 * The common parameters are added to the URL, and the HttpRequest constructor then copies
	 * every query parameter into the form fields. The URL still keeps its query, unlike with
	 * getAuthenticated().
	 */
	public HttpRequest postWithParams(String URL) {
		Uri uri = Uri.parse(URL);
		Uri paramsUri = App.getInstance().getBundleHelper().appendParams(uri);
		OkHttpClient client = getCachedClient();
		Request.Builder request = new Request.Builder();
		request.url(paramsUri.toString());
		// Like post(), this sends POST, with the common parameters in the URL and the cached,
		// authenticating client.
		return new HttpRequest(paramsUri, HttpRequest.HTTP_POST, request, client);
	}

	public HttpRequest getAuthenticated(String URL) {
		Uri uri = Uri.parse(URL);
		Uri paramsUri = App.getInstance().getBundleHelper().appendParams(uri);
		OkHttpClient client = getCachedClient();
		HttpRequest authenticatedRequest = buildRequest(paramsUri, client);
		return authenticatedRequest;
	}



	/**
	 * Package-private, so only code in com.obnomex.p4p can create instances.
	 */
	HttpClient() {
	}

	/**
	 * Mutable state for one request; the setters return this for chaining, and prepare() reads all
	 * of it. Any method value outside the four codes leaves the builder as it is, and OkHttp then
	 * sends GET.
	 */
	public static class HttpRequest {
		protected static final int HTTP_GET = 1;
		protected static final int HTTP_POST = 2;
		protected static final int HTTP_HEAD = 4;
		protected static final int HTTP_DELETE = 5;
		protected Request.Builder builder;
		protected int method;
		protected OkHttpClient client;
		protected ResponseHandler handler;
		protected HttpCall call;
		protected File file;
		protected String fieldName;
		/**
		 * Sent as HTTP headers by prepare(); addHeaders fills this map only for GET.
		 */
		protected Map<String,String> headers = new HashMap<String,String>();
		/**
		 * Filled by the constructor from the query of a POST URL.
		 */
		protected Map<String,String> formParams = new HashMap<String,String>();
		/**
		 * Filled by addHeaders for every method except GET; only a POST body uses it.
		 */
		protected Map<String,String> extraParams = new HashMap<String,String>();

		/**
		 * Creates a new HttpCall on each call and writes into the shared builder, so calling it
		 * twice reuses the same builder. A header-map entry named User-Agent replaces the value
		 * set first, because header() replaces existing values.
		 */
		public HttpCall prepare() {

			call = new HttpCall();
			call.client = this.client;

            String userAgent = App.getInstance().getBundleHelper().getUserAgent();
            builder.header("User-Agent",userAgent);

			if (headers != null) {
				for(String header : headers.keySet()) {
					String value = headers.get(header);
					builder.header(header, value);
				}
			}


			switch (method) {
				case HTTP_GET: {
					break;
				}
				// A HEAD request must have no body, so the body is null.
				case HTTP_HEAD: {
					builder.method("HEAD",null);
					break;
				}
				// DELETE is sent with an empty body.
				case HTTP_DELETE: {
					builder.method("DELETE", okhttp3.internal.Util.EMPTY_REQUEST);
					break;
				}
				case HTTP_POST: {

					// Starts from extraParams and copies formParams over them, so on a duplicate
					// key the URL's query value wins. For example, addHeaders({a: x}) on a URL
					// with ?a=y posts a=y.
					Map<String,String> parameters = new HashMap<String,String>(extraParams);
					for(Map.Entry<String,String> param : formParams.entrySet()) {
						parameters.put(param.getKey(),param.getValue());
					}

					RequestBody requestBody = null;
					// Without a file, the fields go in an application/x-www-form-urlencoded body.
					if (file == null) {
						FormBody.Builder formEncodingBuilder = new FormBody.Builder();
						for (Map.Entry<String, String> entry : parameters.entrySet()) {
							formEncodingBuilder.add(entry.getKey(), entry.getValue());
						}
						requestBody = formEncodingBuilder.build();
						builder.method("POST", requestBody);
					} else if (fieldName != null) {
						MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
						multipartBuilder.setType(MultipartBody.FORM);

						for (Map.Entry<String,String> entry : parameters.entrySet()) {
							multipartBuilder.addPart(MultipartBody.Part.createFormData(entry.getKey(), null, RequestBody.create((MediaType) null,entry.getValue())));
						}

						RequestBody stream =  RequestBody.create(MEDIA_TYPE_OCTET_STREAM,file);
						multipartBuilder.addPart(MultipartBody.Part.createFormData(fieldName, file.getName(), stream));

						requestBody = multipartBuilder.build();
						builder.method("POST", requestBody);
					}
					break;
				}
			}

			call.request = builder.build();

			// Without a chosen handler, the body is read into a String.
			if (this.handler == null) {
				call.handler = new StringResponseHandler();
			} else {
				call.handler = this.handler;
			}

			return call;
		}

		/**
		 * uri is used only to copy query parameters; the caller has already set the URL on the
		 * builder.
		 */
		protected HttpRequest(Uri uri, int method, Request.Builder builder, OkHttpClient client) {
			this.method = method;
			this.builder = builder;
			this.client = client;

			// POST requests send the query parameters as form fields
			if (method == HTTP_POST) {
				// getQueryParameter returns the first value, so ?a=1&a=2 gives the form field a=1.
				Set<String> paramKeys =  uri.getQueryParameterNames();
				for(String key : paramKeys) {
					String value = uri.getQueryParameter(key);
					formParams.put(key, value);
				}
			}
		}

		/**
		 * Blocks the calling thread until the handler has processed the response.
		 */
		public HttpResponse execute() {
			return prepare().execute();
		}

		/**
		 * Takes effect only for POST; prepare() uploads the file as multipart when both fieldName
		 * and file are set.
		 */
		public HttpRequest setFile(String fieldName, File file) {
			this.fieldName = fieldName;
			this.file = file;
			return this;
		}

		public HttpRequest addHeaders(Map<String,String> map){
			// Despite the name, these entries are sent as form fields in a POST body; a GET sends
			// them as HTTP headers.
			if (method == HTTP_GET) {
				headers.putAll(map);
			} else {
				extraParams.putAll(map);
			}
			return this;
		}

		public HttpRequest setStringHandler() {
			this.handler = new StringResponseHandler();
			return this;
		}

		/**
		 * Reads the body as a zip archive and keeps its first entry as UTF-8 text. Like the other
		 * handler setters, it replaces any earlier handler.
		 */
		public HttpRequest setZipHandler() {
			this.handler = new ZipResponseHandler();
			return this;
		}

		public HttpRequest setHandler(ResponseHandler handler) {
			this.handler = handler;
			return this;
		}

		/**
		 * Streams the body into the given file, replacing a file that already exists.
		 */
		public HttpRequest setFileHandler(File file) {
			this.handler = new FileResponseHandler(file);
			return this;
		}
	}

	/**
	 * One prepared request together with the client and handler that run it. response holds the
	 * outcome after execute() returns, or after the done event of enqueue().
	 */
	public static class HttpCall {
		protected AtomicBoolean running = new AtomicBoolean(false);
		protected Request request;
		protected OkHttpClient client;
		protected ResponseHandler handler;
		protected HttpResponse response;

		protected HttpCall() {
		}

		/**
		 * The callbacks run on OkHttp's dispatcher thread. Both store response, clear running and
		 * post the done event with this call as payload, so listeners read getResponse() from it.
		 * An exception thrown by the handler becomes an error response, and this method does not
		 * set running.
		 */
		public void enqueue() {
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response rawResponse) {
					try {
						HttpResponse jsonHttpResponse = new HttpResponse(HttpCall.this, rawResponse);
						HttpCall.this.response = handler.processResponse(jsonHttpResponse);
					} catch (Throwable t) {
						HttpCall.this.response = new HttpResponse(HttpCall.this, t);
					}
					running.set(false);
					EventBus.post("P4PHttp_asyncReqDone", HttpCall.this);
				}

				@Override
				public void onFailure(Call call, IOException e) {
					HttpCall.this.response = new HttpResponse(HttpCall.this, e);
					running.set(false);
					EventBus.post("P4PHttp_asyncReqDone", HttpCall.this);
				}
			});

		}

		/**
		 * Returns null at once if this call is already running; otherwise getAndSet marks it
		 * running. Any Throwable, including one thrown by the handler, becomes an HttpResponse
		 * that holds it, so the caller gets a non-null response with isOk() false.
		 */
		public HttpResponse execute() {
			if (running.getAndSet(true)) {
				return null;
			}

			running.set(true);

			try {
				Response response = client.newCall(request).execute();
				HttpResponse _response = new HttpResponse(this,response);
				this.response = handler.processResponse(_response);
			} catch (Throwable t) {
				response = new HttpResponse(this,t);
			}
			running.set(false);
			return response;
		}

		public HttpResponse getResponse() {
			return this.response;
		}
	}



	/**
	 * exception holds a failure to get a response, or one thrown by the handler; error is set by
	 * handlers while they read the body. A response with status 404 still has rawResponse and no
	 * exception, so isSuccessful() and isOk() are true, and callers must check getCode() for the
	 * status.
	 */
	public static class HttpResponse {
		protected Response rawResponse = null;
		protected String body = null;
		protected Throwable exception = null;
		protected Throwable error = null;

		protected HttpResponse(HttpCall call, Response rawResponse) {
			this.rawResponse = rawResponse;
		}

		protected HttpResponse(HttpCall call, Throwable exception) {
			this.exception = exception;
		}

		/**
		 * Returns -1 when no response was received.
		 */
		public int getCode() {
			if (rawResponse == null) {
				return -1;
			} else {
				return rawResponse.code();
			}
		}

		public boolean isSuccessful() {
			if (rawResponse == null || exception!=null) {
				return false;
			}
			return true;
		}

		public String getBody() {
			return body;
		}

		/**
		 * exception takes precedence over error.
		 */
		public Throwable getError() {
			if (exception != null) {
				return exception;
			}
			return error;
		}

		public Response getRawResponse() {
			return rawResponse;
		}

		public Headers getHeaders() {
			if (rawResponse == null) {
				return null;
			}
			return rawResponse.headers();
		}

		public void setError(Throwable t) {
			this.error = t;
		}

		/**
		 * Stricter than isSuccessful(): it is also false when the handler recorded an error.
		 */
		public boolean isOk() {
			return (rawResponse != null && exception == null && error == null);
		}
	}

	public interface ResponseHandler {
		HttpResponse processResponse(HttpResponse response);
	}

	/**
	 * Reads the whole body into memory as a string; OkHttp's string() also closes the body.
	 */
	protected static class StringResponseHandler implements ResponseHandler {
		@Override
		public HttpResponse processResponse(HttpResponse response) {
			try {
				response.body = response.rawResponse.body().string();
			} catch (Throwable t) {
				response.error = t;
			}
			return response;
		}
	}

	/**
	 * Subclasses parse the body from a streaming JsonReader in processJson. body stays null, and
	 * only a thrown error is recorded. The final close in the finally block runs on both paths.
	 */
	public abstract static class JsonResponseHandler implements ResponseHandler {
		protected final String mStreamEncoding;

		public abstract void processJson(JsonReader reader);
		@Override
		public final HttpResponse processResponse(HttpResponse response) {
			try {
				response.rawResponse.body().contentLength();
				// The buffer size is 8*1024*4 = 32768 bytes.
				BufferedInputStream bufin = new BufferedInputStream(response.rawResponse.body().byteStream(), 8 *1024*4);
				// Decodes the body as UTF-8 whatever its Content-Type says.
				InputStreamReader streamReader = new InputStreamReader(bufin, "utf-8");
				JsonReader reader = new JsonReader(streamReader);
				processJson(reader);
				reader.close();
			} catch (Throwable t) {
				response.error = t;
			} finally {
				response.rawResponse.body().close();
			}
			return response;
		}

		public JsonResponseHandler() {
			mStreamEncoding = "utf-8";
		}
	}

	/**
	 * Reads only the first zip entry fully into memory and ignores later entries. An archive with
	 * no entries returns with both body and error null.
	 */
	protected static class ZipResponseHandler implements ResponseHandler {
		@Override
		public HttpResponse processResponse(HttpResponse response) {
			String body = null;

			try {
				final InputStream bufin = new BufferedInputStream(response.rawResponse.body().byteStream());

				ZipInputStream zipInputStream = new ZipInputStream(bufin);
				ZipEntry zipEntry;

				zipEntry = zipInputStream.getNextEntry();

				if (zipEntry == null) {
					return response;
				}

				byte[] buffer = new byte[100 * 1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				// read returns -1 at the end of the current entry, which ends the loop.
				int read = zipInputStream.read(buffer, 0, buffer.length);
				while(read >= 0){
					bos.write(buffer, 0, read);
					read = zipInputStream.read(buffer, 0, buffer.length);
				}

				zipInputStream.closeEntry();
				zipInputStream.close();
				bos.close();
				body = new String(bos.toByteArray(), "utf-8");
				response.body = body;
			} catch (Throwable t) {
				response.error = t;
			}
			return response;
		}
	}

	/**
	 * Deletes an existing file first, so the result holds only this download.
	 */
	protected static class FileResponseHandler implements ResponseHandler {
		protected File file;

		@Override
		public HttpResponse processResponse(HttpResponse response) {
			try {
				final InputStream in = response.rawResponse.body().byteStream();
				byte[] buffer = new byte[100 * 1024];
				int n = 0;
				if (file.exists()) {
					file.delete();
				}
				FileOutputStream out = new FileOutputStream(file);
				n = in.read(buffer, 0, buffer.length);

				while (n >=0 ) {
					out.write(buffer, 0, n);
					// A chunk shorter than the 102400-byte buffer pauses the thread for 5 ms
					// before the next read.
					if (n < buffer.length) {
						try {
							Thread.sleep(5);
						} catch (Exception e) { }
					}
					n = FileUtils.readFully(in, buffer);
				}

				in.close();

				out.flush();
				out.close();
			} catch (Throwable t) {
				response.error = t;
			}
			return response;
		}

		protected FileResponseHandler(File file) {
			this.file = file;
		}
	}

	/**
	 * Fresh client with 30 s connect and 60 s read and write timeouts and no authenticator; each
	 * call builds a new one.
	 */
	public OkHttpClient newHttpClient() {

		OkHttpClient.Builder clientBuilder =  new OkHttpClient().newBuilder();
		clientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS);
		clientBuilder.readTimeout(60 * 1000L, TimeUnit.MILLISECONDS);
		clientBuilder.writeTimeout(60 * 1000L, TimeUnit.MILLISECONDS);

		OkHttpClient client = clientBuilder.build();

		return client;
	}

	public HttpRequest buildRequest(Uri appendedUri, OkHttpClient client) {

		// the query parameters are sent as form fields, not in the URL
		String cleanUrl = appendedUri.getScheme() + "://"+appendedUri.getEncodedAuthority()+appendedUri.getEncodedPath();

		Request.Builder request = new Request.Builder();


		request.url(cleanUrl);
		return new HttpRequest(appendedUri,HttpRequest.HTTP_POST, request, client);
	}

}
