/*
 * Turns each Maopao call into one Apache HttpClient request and its parsed result. get and
 * checkinGet put the name/value pairs in the query string, post form-encodes them in UTF-8, and
 * multipart builds a multipart/form-data body in memory. All four end in execute, which adds the
 * gzip and Basic authorization headers, sends the request and maps the status code to a parsed
 * object or an exception. The client, its pooled connection manager and the credentials are shared
 * by every call, and mCheckinRequest tracks a single abortable check-in request at a time.
 */
package com.peltemex.mgt;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.peltemex.mgt.internal.activity.MaopaoApplication;
import com.peltemex.mgt.internal.error.MaopaoCredentialsException;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.error.MaopaoParseException;
import com.peltemex.mgt.internal.parsers.Error400Parser;
import com.peltemex.mgt.internal.parsers.Parser_xml;
import com.peltemex.mgt.internal.types.MaopaoType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The HTTP side of Maopao: one request per call, XML answers handed to the call's parser.
 */
public class MaopaoHttpApi {
	private static final String TAG = "MaopaoHttpApi";
	private static final String API_PATH = "/maopao/v2.0/";
	/**
	 * Marks the parts of the body: each part starts with -- plus this string, and the body ends
	 * with the same followed by a trailing --.
	 */
	private static final String BOUNDARY = "---------------------------7da2137580612";
	private static final String CRLF = "\r\n";

	private final DefaultHttpClient mHttpClient;
	private final MaopaoApplication mApp;
	private String mLogin;
	private String mPassword;
	/**
	 * The tracked request in flight, or null; it is volatile because abortCheckin reads and clears
	 * it from whatever thread calls it while execute blocks in another.
	 */
	private volatile HttpRequestBase mCheckinRequest;

	public MaopaoHttpApi(String version, MaopaoApplication app) {
		mApp = app;
		HttpParams params = new BasicHttpParams();
		// Connecting may take 20 s and a read may wait 60 s for data before it fails; at most 10
		// pooled connections go to one host at once.
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
		if (version != null)
			HttpProtocolParams.setUserAgent(params, version);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// The thread-safe manager lets several threads run requests through this one client at the
		// same time.
		mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	public void setCredentials(String login, String password) {
		mLogin = login;
		mPassword = password;
	}

	public <T extends MaopaoType> T get(String endpoint, Parser_xml<T> parser, String... nameValues)
			throws MaopaoException, IOException {
		return execute(new HttpGet(url(endpoint, nameValues)), parser, false);
	}

	/** A GET that stopCheckinClient aborts. */
	public <T extends MaopaoType> T checkinGet(String endpoint, Parser_xml<T> parser, String... nameValues)
			throws MaopaoException, IOException {
		return execute(new HttpGet(url(endpoint, nameValues)), parser, true);
	}

	public <T extends MaopaoType> T post(String endpoint, Parser_xml<T> parser, String... nameValues)
			throws MaopaoException, IOException {
		// The URL carries no query string; every parameter goes in the body.
		HttpPost post = new HttpPost(url(endpoint));
		post.setEntity(new UrlEncodedFormEntity(pairs(nameValues), "UTF-8"));
		return execute(post, parser, false);
	}

	/** A multipart/form-data POST of the text fields and, when data is not null, a file part "photo". */
	public <T extends MaopaoType> T multipart(boolean checkin, String endpoint, Parser_xml<T> parser,
			String fileName, byte[] data, String... nameValues) throws MaopaoException, IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Each text field becomes one part: the boundary line, a Content-Disposition with the
		// name, an empty line, the value and CRLF. For example vid=12 gives the boundary,
		// name="vid", an empty line, then 12.
		for (NameValuePair pair : pairs(nameValues)) {
			body.write(("--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"" + pair.getName() + "\""
					+ CRLF + CRLF + pair.getValue() + CRLF).getBytes("UTF-8"));
		}
		if (data != null) {
			// The type is guessed from the file name's extension; when no type is found it falls
			// back to application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(fileName);
			body.write(("--" + BOUNDARY + CRLF + "Content-Disposition: form-data; name=\"photo\"; filename=\""
					+ fileName + "\"" + CRLF + "Content-Type: " + (type != null ? type : "application/octet-stream")
					+ CRLF + CRLF).getBytes("UTF-8"));
			body.write(data);
			body.write(CRLF.getBytes("UTF-8"));
		}
		// The closing delimiter is written even when there are no fields and no file.
		body.write(("--" + BOUNDARY + "--" + CRLF).getBytes("UTF-8"));
		ByteArrayEntity entity = new ByteArrayEntity(body.toByteArray());
		// The boundary in this header must match the one written into the body, or the parts
		// cannot be split.
		entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
		HttpPost post = new HttpPost(url(endpoint));
		post.setEntity(entity);
		return execute(post, parser, checkin);
	}

	public void abortCheckin() {
		// The field is read and cleared before the abort, so two calls abort at most once, and
		// execute's finally no longer finds its request there.
		HttpRequestBase request = mCheckinRequest;
		mCheckinRequest = null;
		if (request != null)
			request.abort();
	}

	/**
	 * Reads the whole file into memory in 8 KB steps; the stream is closed even when a read fails.
	 */
	public static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private <T extends MaopaoType> T execute(HttpRequestBase request, Parser_xml<T> parser, boolean checkin)
			throws MaopaoException, IOException {
		// Only asks for gzip; the body is unpacked below only when the server marks it so.
		request.setHeader("Accept-Encoding", "gzip");
		String login = mLogin;
		String password = mPassword;
		// Both stored values must be non-empty; if either is missing, the preference pair replaces
		// both.
		if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
			// The device-id login stores its account in the preferences only.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
			login = prefs.getString("phone", null);
			password = prefs.getString("password", null);
		}
		if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
			// Basic scheme: login:password in UTF-8, Base64 without line breaks; for example a:b
			// becomes YTpi.
			request.setHeader("Authorization",
					"Basic " + Base64.encodeToString((login + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
		}
		// Recorded before sending so that abortCheckin can reach the request while execute blocks.
		if (checkin)
			mCheckinRequest = request;
		Log.d(TAG, request.getMethod() + " " + request.getURI());
		try {
			HttpResponse response = mHttpClient.execute(request);
			HttpEntity entity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			try {
				InputStream in = entity == null ? null : entity.getContent();
				Header encoding = entity == null ? null : entity.getContentEncoding();
				// Unpacks only when there is a body and Content-Encoding contains gzip.
				if (in != null && encoding != null && encoding.getValue().contains("gzip"))
					in = new GZIPInputStream(in);
				if (code == 200) {
					if (in == null)
						throw new MaopaoParseException("empty answer");
					XmlPullParser xpp = Xml.newPullParser();
					// A null encoding lets the pull parser work out the charset from the document
					// itself.
					xpp.setInput(in, null);
					return parser.parse(xpp);
				} else if (code == 400) {
					// The error document is parsed into MaopaoError; with no body, an empty string
					// is parsed instead.
					throw new MaopaoError(in == null ? Error400Parser.parse("") : Error400Parser.parse(in));
				} else if (code == 401) {
					throw new MaopaoCredentialsException(response.getStatusLine().toString());
				}
				// Any other code, such as 404 or 500, becomes a plain MaopaoException carrying the
				// status line.
				throw new MaopaoException(response.getStatusLine().toString());
			} catch (XmlPullParserException e) {
				// Pull-parser failures are rethrown as a parse error.
				throw new MaopaoParseException(e.getMessage());
			} finally {
				// The entity is drained even after a throw, so the pooled connection can be
				// reused.
				if (entity != null)
					entity.consumeContent();
			}
		} finally {
			// The field is cleared only if it still holds this request, so a newer check-in
			// registered meanwhile stays abortable.
			if (checkin && mCheckinRequest == request)
				mCheckinRequest = null;
		}
	}

	private static String url(String endpoint) {
		return "http://" + Maopao.MAOPAO_API_DOMAIN + API_PATH + endpoint;
	}

	private static String url(String endpoint, String... nameValues) {
		List<NameValuePair> pairs = pairs(nameValues);
		// When no pair survives there is no ? at all; for example uid=7 with a null q gives
		// ?uid=7.
		return pairs.isEmpty() ? url(endpoint) : url(endpoint) + "?" + URLEncodedUtils.format(pairs, "UTF-8");
	}

	private static List<NameValuePair> pairs(String... nameValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		// Walks the array two at a time: a trailing name with no value is ignored, and a null
		// value drops its name too, so {a,1,b,null} gives only a=1.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null)
				pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		return pairs;
	}
}
