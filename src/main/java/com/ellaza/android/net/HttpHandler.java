/*
 * Runs one HTTP request on a background task and hands the result to an HttpConnectionListener,
 * with an optional file cache in front of the network. Callers configure the handler through the
 * setters (URL, request type and method, form parameters or raw body, listeners, cache and gzip
 * options) and then call execute, which lands in doInBackground. doInBackground first tries
 * HttpDataCache under a key that may carry a day or hour stamp. On a miss it detects a WAP proxy
 * from the active network, dispatches on requestType to one of the fetch methods, and saves a
 * usable 200 result back into the cache. The Apache-client fetch methods share the header and
 * POST-body logic, record the status in responseCode and report status or error codes to the
 * HttpHandlerStateListener, while subclasses supply the version, device and tag strings.
 */
package com.ellaza.android.net;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.ellaza.android.net.cache.HttpDataCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Subclasses must implement the six abstract getters; they are called on the background thread
 * while a request is being built.
 */
public abstract class HttpHandler extends AsyncTaskEx<Object, Integer, Object> implements
		ConnectionListener, HttpConnection {
	/**
	 * Both formats are shared by all handlers, so appendCacheTime locks each one before
	 * formatting, because SimpleDateFormat keeps mutable state and is not safe for concurrent use.
	 */
	private static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat hourFormat = new SimpleDateFormat("yyyyMMddHH");

	/**
	 * Selects the fetch path in doInBackground (0 to 5); the shortest constructors default it to
	 * 0, which returns bytes.
	 */
	private int requestType = 0;
	/**
	 * 0 builds an HttpPost carrying the form or raw body, and any other value builds an HttpGet;
	 * the shortest constructors default to 0.
	 */
	private int requestMethod = 0;
	private String requestUrl = "";
	private int id = 0;
	/**
	 * Written by the Apache-client fetch methods from the status line; doInBackground caches a
	 * result only when this equals 200.
	 */
	private int responseCode;
	private int retryCount = 0;
	private boolean useProxy = false;
	private boolean connectivityChanged = false;

	/**
	 * Replaced only when the access point name contains ctwap; a cmwap match keeps this default.
	 */
	private String proxyHost = "10.0.0.172";
	private boolean cancelled = false;
	private Context context;
	private ConnectivityManager connectivityManager;
	private ConnectedReceiver connectedReceiver;
	private HttpConnectionListener httpListener;
	private HttpHandlerStateListener handlerStateListener;

	/**
	 * Form fields added by addPostParamete; when the map is non-empty it takes precedence over
	 * postData as the POST body.
	 */
	private HashMap<String, String> postParams;
	/**
	 * Raw POST body from setPostData or setInputStream; the Apache-client methods send it only
	 * when there are no form fields, while getStringFromAlipay always writes it.
	 */
	private byte[] postData;
	private boolean useCache;
	/**
	 * 0 leaves the cache key as the bare URL, 1 appends a day stamp and 2 an hour stamp, so cached
	 * entries stop matching once the day or hour rolls over.
	 */
	private short cacheStyle;
	private boolean useGzip;

	private HttpDataCache dataCache;
	private HttpStateListener stateChangeListener;
	/**
	 * Passed back unchanged as the first argument of every stateChangeListener call, so one
	 * listener can tell several handlers apart.
	 */
	private int stateId;

	/**
	 * Built once by getUserAgentString and then shared by every handler in the process.
	 */
	private static StringBuffer userAgentBuffer = null;

	private String mapbarSpace;

	public HttpHandler(String tag, Context context) {
		this(tag, context, 0, 0);
	}

	public HttpHandler(String tag, Context context, int type, int method) {
		this(tag, context, type, method, true);
	}

	public HttpHandler(String tag, Context context, int type, int method,
			boolean useCache) {
		this(tag, context, type, method, useCache, (short) 0);
	}

	public HttpHandler(String tag, Context context, int type, int method,
			boolean useCache, short cacheStyle) {
		this(tag, context, type, method, useCache, cacheStyle, true);
	}

	public HttpHandler(String tag, Context context, int type, int method,
			boolean useCache, boolean useGzip) {
		this(tag, context, type, method, useCache, (short) 0, useGzip);
	}

	/**
	 * Every other constructor funnels here, so an unspecified handler uses type 0, method 0
	 * (POST), caching on, cacheStyle 0 and gzip on. The cache is opened only when caching is on
	 * and the net cache directory can be obtained; otherwise dataCache stays null and
	 * doInBackground skips both lookup and save.
	 */
	public HttpHandler(String tag, Context context, int type, int method,
			boolean useCache, short cacheStyle, boolean useGzip) {
		super(tag);
		this.context = context;
		requestType = type;
		requestMethod = method;
		connectedReceiver = ConnectedReceiver.getInstance(context);
		connectivityManager = connectedReceiver.getConnectivityManager();
		this.useCache = useCache;
		this.cacheStyle = cacheStyle;
		this.useGzip = useGzip;
		if (this.useCache) {
			File cacheDir = getNetCacheDir(this.context);
			if (cacheDir != null) {
				dataCache = HttpDataCache.getInstance(cacheDir);
			}
		}
		this.mapbarSpace = null;
	}

	@Override
	public void setRequestType(int type) {
		requestType = type;
	}

	@Override
	public void setRequestMethod(int method) {
		requestMethod = method;
	}

	public void setMapbarSapce(String mapbarSapce) {
		this.mapbarSpace = mapbarSapce;
	}

	@Override
	public void setRequestUrl(String url) {
		if (url != null) {
			try {
				requestUrl = url.trim();
				requestUrl = requestUrl.replaceAll("\r\n", "");
				requestUrl = requestUrl.replaceAll("\r", "");
				requestUrl = requestUrl.replaceAll("\n", "");
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and stores the bytes as postData. The stream
	 * is not closed here, and on an IOException postData keeps its earlier value because it is
	 * assigned only after the full read.
	 */
	public void setInputStream(BufferedInputStream is) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int count;
			while ((count = is.read(buf)) != -1) {
				bos.write(buf, 0, count);
			}
			postData = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public void setHttpListener(HttpConnectionListener listener) {
		httpListener = listener;
	}

	@Override
	public void setHttpHandlerListener(HttpHandlerStateListener listener) {
		handlerStateListener = listener;
	}

	@Override
	protected void onCancelled() {
		// doInBackground checks this flag so that a cancelled task never calls downloadEnd.
		cancelled = true;
		super.onCancelled();
	}

	@Override
	public Object doInBackground(Object... params) {
		// The cache key includes the optional cacheTime stamp, while the network request below
		// still uses the bare requestUrl.
		String url = appendCacheTime(requestUrl);
		Object object = null;
		if (useCache && dataCache != null) {
			object = dataCache.loadData(url);
		}
		// On a cache hit the state listener is told 200 without touching the network, and
		// responseCode is left as it was.
		if (object != null) {
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this, 200);
			}
		} else {
			NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();

			if (networkinfo != null) {
				switch (networkinfo.getType()) {
				case ConnectivityManager.TYPE_MOBILE:
					// WAP access points go through the carrier's proxy
					String name = networkinfo.getExtraInfo();
					if (name != null) {
						name = name.toLowerCase();
						// Matching runs on the lowercased extra info, so an upper-case name such
						// as CMWAP also matches.
						if (name.indexOf("cmwap") != -1) {
							useProxy = true;
						} else if (name.indexOf("ctwap") != -1) {
							useProxy = true;
							proxyHost = "10.0.0.200";
						}
					}

					break;
				case  ConnectivityManager.TYPE_WIFI :
					break;

				default:
					break;
				}
			}

			// Type 0 gives bytes, 1 a stream over the buffered response, 2 chunks streamed to
			// stateChangeListener with nothing returned, 3 a UTF-8 string, 4 bytes via
			// getbytesformNetByGet, and 5 a URL-decoded string from a plain HttpURLConnection
			// POST. Any other type leaves the object null.
			switch (requestType) {
			case 0:
				object = getbytesformNet(requestUrl);
				break;
			case 1:
				object = getStreamFromNet(requestUrl);
				break;
			case 2:
				sendDataAndRespone(requestUrl);
				break;
			case 3:
				object = getStringFromNet(requestUrl);
				break;
			case 4:
				object = getbytesformNetByGet(requestUrl);
				break;
			case 5:
				object = getStringFromAlipay(requestUrl);
				break;
			default:
				break;
			}
			// Only a 200 result is cached. An empty string or a zero-length array is rejected,
			// while any other non-null object, such as the InputStream from type 1, is saved as it
			// is. Type 2 leaves object null, so its data never reaches the cache.
			if (responseCode == HttpURLConnection.HTTP_OK && useCache
					&& dataCache != null && object != null) {
				boolean available = false;
				if (object instanceof String) {
					String str = (String) object;
					if (!TextUtils.isEmpty(str)) {
						available = true;
					}
				} else {
					if (object instanceof byte[]) {
						byte[] buf = (byte[]) object;
						if (buf.length > 0) {
							available = true;
						}
					} else {
						available = true;
					}
				}
				if (available) {
					dataCache.saveData(url, object);
				}
			}
		}
		// The result goes out only through downloadEnd; the task's own return value is always
		// null.
		if (!cancelled && httpListener != null) {
			httpListener.downloadEnd(this, object);
		}
		return null;
	}

	/**
	 * With cacheStyle 1, a URL without "?" gets "?&cacheTime=" plus an eight-digit yyyyMMdd stamp,
	 * and one that already has a query gets "&cacheTime=" plus the stamp. Style 2 does the same
	 * with the ten-digit yyyyMMddHH stamp. Any other style returns the URL unchanged, and an
	 * exception keeps whatever was appended so far.
	 */
	private String appendCacheTime(String url) {
		StringBuilder builder = new StringBuilder();
		builder.append(url);
		try {
			switch (cacheStyle) {
			case 1:
				if (requestUrl.indexOf("?") < 0) {
					builder.append("?");
				}
				synchronized (dayFormat) {
					builder.append("&cacheTime=").append(
							dayFormat.format(System.currentTimeMillis()));
				}
				break;
			case 2:
				if (requestUrl.indexOf("?") < 0) {
					builder.append("?");
				}
				synchronized (hourFormat) {
					builder.append("&cacheTime=").append(
							hourFormat.format(System.currentTimeMillis()));
				}
				break;
			}
		} catch (Exception e) {
		}
		return builder.toString();
	}

	/**
	 * Posts postData over a plain HttpURLConnection with a 20 second connect timeout, without the
	 * WAP proxy or the custom headers. It then joins the response lines without separators and
	 * URL-decodes the result as UTF-8. Any exception, including the one thrown when postData is
	 * null, makes it return null, and responseCode is not updated.
	 */
	public String getStringFromAlipay(String url) {
		InputStream is = null;
		HttpURLConnection conn = null;
		BufferedReader br = null;
		try {
			URL httpURL = new URL(url);
			conn = (HttpURLConnection) httpURL.openConnection();
			conn.setConnectTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.connect();
			OutputStream out = conn.getOutputStream();
			out.write(postData);
			is = conn.getInputStream();
			br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sBuffer = new StringBuffer();
			String line = null;
			do {
				line = br.readLine();
				if (line != null) {
					sBuffer.append(line);
				} else {
					break;
				}
			} while (true);
			// readLine drops the line breaks, so a body of "a%20b" followed by a line "c" decodes
			// to "a bc".
			return URLDecoder.decode(sBuffer.toString(), "utf-8");
		} catch (Exception e) {
		} finally {
			// The reader is closed before disconnecting and the raw stream is closed afterwards;
			// close errors are printed or swallowed.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return null;
	}

	/**
	 * Sets requestMethod to 0 on the handler itself, which getbytesformNet turns into an HttpPost,
	 * and the change persists for later requests on this handler.
	 */
	public byte[] getbytesformNetByGet(String url) {
		requestMethod = 0;
		return getbytesformNet(url);
	}

	/**
	 * Streams the response to stateChangeListener instead of returning it. It sends 1 when the
	 * status is 200, then 3 for each chunk with the buffer and byte count, and 4 at the end of the
	 * stream. Any other status sends 2, and any exception sends 0. It never sends Accept-Encoding
	 * and never notifies handlerStateListener.
	 */
	public void sendDataAndRespone(String url) {
		org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
		HttpRequestBase request = null;
		if (requestMethod == 0) {
			request = new HttpPost(url);
		} else {
			request = new HttpGet(url);
		}
		if (useProxy) {
			HttpParams params = httpClient.getParams();
			ConnRouteParams.setDefaultProxy(params,
					new HttpHost(proxyHost, 80));
			request.setParams(params);
		}
		/* 设置HttpClient接收到Http数据超时 */
		BasicHttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		request.setParams(httpParams);
		String tag = getMapTag();
		if (tag != null && tag.trim().length() > 0) {
			request.addHeader("maptag", tag);
		}
		if (mapbarSpace != null) {
			request.addHeader("MapbarSpace", mapbarSpace);
		}
		request.addHeader("Version", getSoftVersion());
		request.addHeader("IMEI", getIMEI());
		request.setHeader("User-Agent", getUserAgentString());
		request.addHeader("s_n", getUserAgentString());
		if(requestMethod == 0) {
			UrlEncodedFormEntity formEntity = toFormEntity(postParams);
			if (formEntity != null) {
				request.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8");
				((HttpPost) request).setEntity(formEntity);
			} else if (postData != null) {
				ByteArrayEntity entity = new ByteArrayEntity(postData);
				((HttpPost) request).setEntity(entity);
			}
		}

		byte[] resourcesBytes = null;
		try {
			HttpResponse response = httpClient.execute(request);
			responseCode = response.getStatusLine().getStatusCode();
			if (response.getStatusLine().getStatusCode() == 200) {
				if (stateChangeListener != null) {
					stateChangeListener.httpStateChanged(stateId,
							1, null, 0);
				}
				InputStream instream = response.getEntity().getContent();
				// The same 1024-byte array is reused for every read, so a listener must copy the
				// first hasread bytes before it returns.
				resourcesBytes = new byte[1024];
				int hasread = 0;
				while ((hasread = instream.read(resourcesBytes)) != -1) {
					if (stateChangeListener != null) {
						stateChangeListener.httpStateChanged(stateId,
								3,
								resourcesBytes, hasread);
					}
				}
				if (stateChangeListener != null) {
					stateChangeListener.httpStateChanged(stateId,
							4, null, 0);
				}
			} else {
				if (stateChangeListener != null) {
					stateChangeListener.httpStateChanged(stateId,
							2, null, 0);
				}
			}
		} catch (Exception e) {
			// A failure after the 1 event ends with 0 and no 4, so listeners must treat 0 as
			// terminal at any point.
			request.abort();
			if (stateChangeListener != null) {
				stateChangeListener.httpStateChanged(stateId,
						0, null, 0);
			}
		} finally {
			// Each call creates its own DefaultHttpClient, so shutting its connection manager down
			// here affects no other request.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Returns the whole response body on a 200 and null for any other status or failure. The state
	 * listener first gets the real status. On a failure it then gets a second code that supersedes
	 * it: 413 for OutOfMemoryError, 400 for IllegalArgumentException, 500 for IOException and 503
	 * for anything else.
	 */
	public byte[] getbytesformNet(String url) {
		org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
		HttpRequestBase request = null;
		if (requestMethod == 0) {
			HttpPost postRequest = new HttpPost(url);
			request = postRequest;
		} else {
			request = new HttpGet(url);
		}
		if (useProxy) {
			HttpParams params = httpClient.getParams();
			ConnRouteParams.setDefaultProxy(params,
					new HttpHost(proxyHost, 80));
			request.setParams(params);
		}
		/* 设置HttpClient接收到Http数据超时 */
		BasicHttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		request.setParams(httpParams);
		// Header rules shared by every Apache-client fetch: maptag only when non-blank,
		// MapbarSpace only when set, then Version and IMEI from the subclass, and the same
		// user-agent string under both User-Agent and s_n.
		String tag = getMapTag();
		if (tag != null && tag.trim().length() > 0) {
			request.addHeader("maptag", tag);
		}
		if (useGzip) {
			request.setHeader("Accept-Encoding", "gzip, deflate");
		}
		if (mapbarSpace != null) {
			request.addHeader("MapbarSpace", mapbarSpace);
		}
		request.addHeader("Version", getSoftVersion());
		request.addHeader("IMEI", getIMEI());
		request.setHeader("User-Agent", getUserAgentString());
		request.addHeader("s_n", getUserAgentString());
		// A non-empty postParams map wins, and postData is sent only when there are no form
		// fields; a GET carries neither.
		if (requestMethod == 0) {
			UrlEncodedFormEntity formEntity = toFormEntity(postParams);
			if (formEntity != null) {
				request.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8");
				((HttpPost) request).setEntity(formEntity);
			} else if (postData != null) {
				ByteArrayEntity entity = new ByteArrayEntity(postData);
				((HttpPost) request).setEntity(entity);
			}
		}
		byte[] resourcesBytes = null;
		try {
			HttpResponse response = httpClient.execute(request);
			responseCode = response.getStatusLine().getStatusCode();
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this, responseCode);
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				boolean isGzip = false;
				Header headers[] = response.getHeaders("Content-Encoding");
				// Any Content-Encoding header containing "gzip", in any letter case, switches to
				// manual decompression.
				if(headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						String value = headers[i].getValue();
						if(value != null) {
							if(value.toLowerCase().indexOf("gzip") >= 0) {
								isGzip = true;
								break;
							}
						}
					}
				}
				if (isGzip) {
					GZIPInputStream gis = null;
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						gis = new GZIPInputStream(response.getEntity()
								.getContent());
						int count = gis.read(buf);
						// The loop stops when read returns 0 or -1, so the output ends at the
						// first empty read.
						while (count > 0) {
							bos.write(buf, 0, count); // 将解压缩的内容写入输出流
							count = gis.read(buf);
						}
						bos.close();
						resourcesBytes = bos.toByteArray();
					} catch (Exception e) {
						e.printStackTrace();
						if (handlerStateListener != null) {
							handlerStateListener.setHttpResponseState(this,
									e instanceof IOException ? 500 : 503);
						}
					}finally{
						try {
							if(gis != null){
								gis.close();
							}
						} catch (Exception e2) {
						}
					}
				} else {
					resourcesBytes = EntityUtils.toByteArray(response
							.getEntity());
				}
			}
		} catch (OutOfMemoryError e) {
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this,
						413);
			}
			request.abort();
		} catch (IllegalArgumentException e) {
			if (handlerStateListener != null) {
				handlerStateListener
						.setHttpResponseState(this, 400);
			}
			request.abort();
		} catch (IOException e) {
			if (handlerStateListener != null) {
				handlerStateListener
						.setHttpResponseState(this, 500);
			}
			request.abort();
		} catch (Exception e) {
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this, 503);
			}
			request.abort();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return resourcesBytes;
	}

	@Override
	public void setPostData(byte[] data) {
		postData = data;
	}

	/**
	 * Creates the map on first use; a repeated key replaces the earlier value, so each field is
	 * sent once.
	 */
	public void addPostParamete(String key, String value) {
		if (postParams == null) {
			postParams = new HashMap<String, String>();
		}
		postParams.put(key, value);
	}

	/**
	 * Builds the request and maps errors exactly as getbytesformNet does, but returns the body as
	 * text. Decompressed gzip bytes are decoded as UTF-8 with new String, and any other body goes
	 * through EntityUtils with UTF-8 as the fallback when the entity declares no charset.
	 */
	private String getStringFromNet(String url) {
		org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
		HttpRequestBase request = null;
		if (requestMethod == 0) {
			HttpPost postRequest = new HttpPost(url);
			request = postRequest;
		} else {
			request = new HttpGet(url);
		}
		if (useProxy) {
			HttpParams params = httpClient.getParams();
			ConnRouteParams.setDefaultProxy(params,
					new HttpHost(proxyHost, 80));
			request.setParams(params);
		}
		/* 设置HttpClient接收到Http数据超时 */
		BasicHttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		request.setParams(httpParams);
		String tag = getMapTag();
		if (tag != null && tag.trim().length() > 0) {
			request.addHeader("maptag", tag);
		}
		if (useGzip) {
			request.setHeader("Accept-Encoding", "gzip, deflate");
		}
		if (mapbarSpace != null) {
			request.addHeader("MapbarSpace", mapbarSpace);
		}
		request.addHeader("Version", getSoftVersion());
		request.addHeader("IMEI", getIMEI());
		request.setHeader("User-Agent", getUserAgentString());
		request.addHeader("s_n", getUserAgentString());
		
		if (requestMethod == 0) {
			UrlEncodedFormEntity formEntity = toFormEntity(postParams);
			if (formEntity != null) {
				request.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8");
				((HttpPost) request).setEntity(formEntity);
			} else if (postData != null) {
				ByteArrayEntity entity = new ByteArrayEntity(postData);
				((HttpPost) request).setEntity(entity);
			}
		}
		String resourcesString = null;
		try {
			HttpResponse response = httpClient.execute(request);
			responseCode = response.getStatusLine().getStatusCode();
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this, responseCode);
			}

			if (responseCode == HttpURLConnection.HTTP_OK) {
				boolean isGzip = false;
				Header headers[] = response.getHeaders("Content-Encoding");
				if(headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						String value = headers[i].getValue();
						if(value != null) {
							if(value.toLowerCase().indexOf("gzip") >= 0) {
								isGzip = true;
								break;
							}
						}
					}
				}
				if (isGzip) {
					GZIPInputStream gis = null;
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						gis = new GZIPInputStream(response.getEntity()
								.getContent());
						int count = gis.read(buf);
						while (count > 0) {
							bos.write(buf, 0, count); // 将解压缩的内容写入输出流
							count = gis.read(buf);
						}
						bos.close();
						byte[] bufBytes = bos.toByteArray();
						resourcesString = new String(bufBytes, "utf-8");
					} catch (Exception e) {
						if (handlerStateListener != null) {
							handlerStateListener.setHttpResponseState(this,
									e instanceof IOException ? 500 : 503);
						}
					}finally{
						try {
							if(gis != null){
								gis.close();
							}
						} catch (Exception e2) {
						}
					}
				} else {
					resourcesString = EntityUtils.toString(response.getEntity(), "utf-8");
				}
			}
		} catch (OutOfMemoryError e) {
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this,
						413);
			}
			request.abort();
		} catch (IllegalArgumentException e) {
			if (handlerStateListener != null) {
				handlerStateListener
						.setHttpResponseState(this, 400);
			}
			request.abort();
		} catch (IOException e) {
			if (handlerStateListener != null) {
				handlerStateListener
						.setHttpResponseState(this, 500);
			}
			request.abort();
		} catch (Exception e) {
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this, 503);
			}
			request.abort();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return resourcesString;
	}

	/**
	 * Returns an InputStream over the body on a 200, and null otherwise, with the same error codes
	 * as getbytesformNet. It sends no Accept-Encoding header, so nothing here is gunzipped.
	 */
	private InputStream getStreamFromNet(String url) {
		org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();
		HttpRequestBase request = null;
		if (requestMethod == 0) {
			HttpPost postRequest = new HttpPost(url);
			request = postRequest;
		} else {
			request = new HttpGet(url);
		}
		if (useProxy) {
			HttpParams params = httpClient.getParams();
			ConnRouteParams.setDefaultProxy(params,
					new HttpHost(proxyHost, 80));
			request.setParams(params);
		}
		/* 设置HttpClient接收到Http数据超时 */
		BasicHttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection);
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		request.setParams(httpParams);

		String tag = getMapTag();
		if (tag != null && tag.trim().length() > 0) {
			request.addHeader("maptag", tag);
		}
		if (mapbarSpace != null) {
			request.addHeader("MapbarSpace", mapbarSpace);
		}
		request.addHeader("Version", getSoftVersion());
		request.addHeader("IMEI", getIMEI());
		request.setHeader("User-Agent", getUserAgentString());
		request.addHeader("s_n", getUserAgentString());
		
		if (requestMethod == 0) {
			UrlEncodedFormEntity formEntity = toFormEntity(postParams);
			if (formEntity != null) {
				request.setHeader("Content-Type",
						"application/x-www-form-urlencoded;charset=utf-8");
				((HttpPost) request).setEntity(formEntity);
			} else if (postData != null) {
				ByteArrayEntity entity = new ByteArrayEntity(postData);
				((HttpPost) request).setEntity(entity);
			}
		}
		try {
			HttpResponse response = httpClient.execute(request);
			responseCode = response.getStatusLine().getStatusCode();
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this, responseCode);
			}

			if (responseCode == HttpURLConnection.HTTP_OK) {
				// BufferedHttpEntity copies the body into memory before the finally block shuts
				// the connection manager down, so the returned stream stays readable afterwards. A
				// large body can therefore raise the OutOfMemoryError reported as 413.
				return new BufferedHttpEntity(response.getEntity()).getContent();
			}
		} catch (OutOfMemoryError e) {
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this,
						413);
			}
			request.abort();
		} catch (IllegalArgumentException e) {
			if (handlerStateListener != null) {
				handlerStateListener
						.setHttpResponseState(this, 400);
			}
			request.abort();
		} catch (IOException e) {
			if (handlerStateListener != null) {
				handlerStateListener
						.setHttpResponseState(this, 500);
			}
			request.abort();
		} catch (Exception e) {
			if (handlerStateListener != null) {
				handlerStateListener.setHttpResponseState(this, 503);
			}
			request.abort();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * getSoftVersion and getIMEI are called while each request's headers are built; getPlatform,
	 * getProduct and getIMSI are called only while the shared user agent is first built.
	 */
	public abstract String getSoftVersion();

	public abstract String getIMEI();
	
	public abstract String getIMSI();

	public abstract String getPlatform();

	public abstract String getProduct();

	/**
	 * Returning null or a blank string omits the maptag header.
	 */
	public abstract String getMapTag();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				connectedReceiver.stopUsingNetworkFeature();
			}
			connectivityChanged = false;
		}
	}

	/**
	 * Ensures a net directory under the app cache directory, first deleting a plain file of that
	 * name. Only an exception yields null, and a null directory leaves caching off.
	 */
	private static File getNetCacheDir(Context context) {
		File cacheDir = null;
		try {
			cacheDir = new File(context.getCacheDir(), "net");
			if (cacheDir.exists()) {
				if (!cacheDir.isDirectory()) {
					cacheDir.delete();
					cacheDir.mkdirs();
				}
			} else {
				cacheDir.mkdirs();
			}
		} catch (Exception e) {
			cacheDir = null;
		}
		return cacheDir;
	}

	/**
	 * The string is platform_product_version;IMEI;IMSI;brand;model;sdk. It is built by the first
	 * handler that asks and then reused by all handlers, so later subclasses with different
	 * getters still send the first string. Any exception, including one from a getter, returns ""
	 * and leaves the buffer unset, so the next call tries again.
	 */
	protected String getUserAgentString() {
		String userAgent = "";
		try {
			if(userAgentBuffer == null){
				StringBuffer buffer = new StringBuffer();
				buffer.append(getPlatform())
				.append("_")
				.append(getProduct())
				.append("_")
				.append(getSoftVersion())
				.append(";")
				.append(getIMEI())
				.append(";")
				.append(getIMSI())
				.append(";")
				.append(android.os.Build.BRAND)
				.append(";")
				.append(android.os.Build.MODEL)
				.append(";")
				.append(android.os.Build.VERSION.SDK);
				userAgentBuffer = buffer;
			}
			userAgent = userAgentBuffer.toString();
		} catch (Exception e) {
		}
		return userAgent;
	}

	/**
	 * A null or empty map gives null, which callers treat as no form body and so fall back to
	 * postData. Pairs follow HashMap iteration order, so field order on the wire is not guaranteed
	 * to match insertion order. The unsupported-encoding path also yields null.
	 */
	private static UrlEncodedFormEntity toFormEntity(
			HashMap<String, String> params) {
		if (params != null && params.size() > 0) {
			List<NameValuePair> listParam = new ArrayList<NameValuePair>();
			final Set<Map.Entry<String, String>> entrys = params.entrySet();
			for (Map.Entry<String, String> entry : entrys) {
				BasicNameValuePair param = new BasicNameValuePair(entry.getKey(), entry.getValue());
				listParam.add(param );
			}
			try {
				return new UrlEncodedFormEntity(listParam, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void execute() {
		// doInBackground ignores this argument and reads the fields set earlier, so every setter
		// must be called before execute.
		super.execute(requestUrl);
	}

	@Override
	public void setCacheStyle(short cacheStyle) {
		this.cacheStyle = cacheStyle;
	}
	
	@Override
	public void setStateChangeListener(HttpStateListener listener) {
		this.stateChangeListener = listener;
	}
	
	@Override
	public void setStateId(int id) {
		this.stateId = id;
	}

	@Override
	public void setUseCache(boolean bUseCache) {
		// Enabling opens the cache lazily if the constructor did not; disabling keeps dataCache,
		// but doInBackground stops using it.
		this.useCache = bUseCache;
		if(useCache && dataCache == null) {
			File cacheDir = getNetCacheDir(context);
			if (cacheDir != null) {
				dataCache = HttpDataCache.getInstance(cacheDir);
			}
		}
	}
	
	@Override
	public void setUseGzip(boolean useGzip) {
		this.useGzip = useGzip;
	}
}
