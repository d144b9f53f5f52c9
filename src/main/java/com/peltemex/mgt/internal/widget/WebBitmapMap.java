/*
 * ImageView that fetches a static map image with a red marker at a given coordinate and shows it
 * at a height tied to the screen width. init sets the shared width to the display width and the
 * height to a quarter of it in portrait or an eighth in landscape. getLocationMap stores the
 * coordinates and starts RequestStaticMapTask, which builds the URL, downloads the body in the
 * background and decodes it on the UI thread. isRequesting blocks overlapping requests and is
 * cleared once onPostExecute finishes.
 */
package com.peltemex.mgt.internal.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

public class WebBitmapMap extends ImageView {
	private static final String TAG = "WebBitmapMap";
	private static final boolean DEBUG = false;

	/**
	 * Static, so the sizes set by the last constructed instance apply to every instance's URL and
	 * measurement.
	 */
	private static int IMAGE_WIDTH;
	private static int IMAGE_HEIGHT;

	private static final String GOOGLE_MAP_STATICMAP_URL = "http://maps.google.com/maps/api/staticmap?&zoom=15&maptype=roadmap&format=png&mobile=true&sensor=false&language=zh-cn&";
	private static final String BAIDU_MAP_STATICMAP_URL = " http://api.map.baidu.com/staticimage?zoom=15&";

	private static final int CONNECTION_TIMEOUT_IN_SECONDS = 20;
	private static final int READ_TIMEOUT_IN_SECONDS = 20;

	private double m_latitude;
	private double m_longitude;

	private String m_ImageUrl = null;

	private RequestStaticMapTask mapTask;

	private boolean isRequesting = false;

	/**
	 * Opens a connection to a coordinate conversion endpoint with the current coordinates and
	 * parses the reply by hand. It strips the first and last character, splits on commas and, only
	 * for exactly three fields whose first value is "0", strips the quotes around the second and
	 * third values. Those values are Base64-decoded and parsed as longitude and latitude, which
	 * overwrites the fields; any other shape leaves them unchanged.
	 */
	private void ConvertLocation() throws IOException {

		URL localURL = new URL("http://api.map.baidu.com/ag/coord/convert?from=0&to=4&x=" + m_longitude + "&y="
				+ m_latitude);
		URLConnection connection = localURL.openConnection();
		connection.setDoOutput(true);
		OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream(), "utf-8");

		osw.flush();
		osw.close();
		// 读取反馈
		String sTotalString = "";
		String sCurrentLine;
		InputStream l_urlStream;
		l_urlStream = connection.getInputStream();
		BufferedReader l_reader = new BufferedReader(new InputStreamReader(l_urlStream));
		while ((sCurrentLine = l_reader.readLine()) != null) {
			if (!sCurrentLine.equals(""))
				sTotalString += sCurrentLine;
		}
		// 解析

		System.out.println(sTotalString);
		sTotalString = sTotalString.substring(1, sTotalString.length() - 1);
		String[] s = sTotalString.split("\\,");
		if (s.length == 3) {
			if (s[0].split("\\:")[1].equals("0")) {// 转换正确
				String x = s[1].split("\\:")[1];
				String y = s[2].split("\\:")[1];
				x = x.substring(1, x.length() - 1);
				y = y.substring(1, y.length() - 1);
				m_longitude = Double.parseDouble(new String(Base64.decode(x, android.util.Base64.DEFAULT)));
				m_latitude = Double.parseDouble(new String(Base64.decode(y, android.util.Base64.DEFAULT)));
			}
		}
	}

	public WebBitmapMap(Context context) {
		super(context);
		init();
	}

	public WebBitmapMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebBitmapMap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	private void init() {
		IMAGE_WIDTH = getResources().getDisplayMetrics().widthPixels;
		// Example: a 1080px-wide portrait screen gives a 1080 by 270 image; landscape gives 1080
		// by 135.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			IMAGE_HEIGHT = IMAGE_WIDTH / 4;
		} else {
			IMAGE_HEIGHT = IMAGE_WIDTH / 8;
		}
	}

	/**
	 * 启动线程加载坐标
	 */
	public void getLocationMap(double latitude, double longitude) {
		// A call made while a request is in flight is ignored, coordinates included.
		if (!isRequesting) {
			isRequesting = true;
			m_latitude = latitude;
			m_longitude = longitude;
			mapTask = new RequestStaticMapTask();
			mapTask.execute();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// The width follows the normal measure, but the height is always forced to IMAGE_HEIGHT.
		setMeasuredDimension(width, IMAGE_HEIGHT);
	}

	private class RequestStaticMapTask extends AsyncTask<Void, Void, InputStream> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected InputStream doInBackground(Void... params) {
			// Any exception, including a 20 second connect or read timeout, returns null, and the
			// view keeps its current image.
			InputStream bitmap = null;
			URL url;
			try {
				m_ImageUrl = buildGoogleMapUrl();
				url = new URL(m_ImageUrl);
				URLConnection conn = (URLConnection) url.openConnection();
				conn.setConnectTimeout(CONNECTION_TIMEOUT_IN_SECONDS * 1000);
				conn.setReadTimeout(READ_TIMEOUT_IN_SECONDS * 1000);

				conn.getContentLength();
				InputStream in = conn.getInputStream();
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					bitmap = new ByteArrayInputStream(out.toByteArray());
				} finally {
					in.close();
				}
			} catch (Exception e) {
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(InputStream result) {
			super.onPostExecute(result);
			try {
				if (result != null) {

					try {
						// The body was read in the background; it is decoded here on the UI
						// thread from memory. The stream is closed even if
						// decoding fails.
						Bitmap bitmap = BitmapFactory.decodeStream(result);
						setImageBitmap(bitmap);
					} finally {
						if (result != null) {
							result.close();
						}
					}
				}
			} catch (Exception e) {
			} finally {
				// Cleared in finally so a null result or a failed decode still lets the next
				// getLocationMap call start a request.
				isRequesting = false;
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * 构造google 链接
	 */
	private String buildGoogleMapUrl() {
		// Appends size=WIDTHxHEIGHT and a red marker at latitude,longitude to the fixed prefix;
		// for example a 1080 by 270 image with the marker at the stored coordinates.
		StringBuffer sb = new StringBuffer();
		sb.append(GOOGLE_MAP_STATICMAP_URL);
		sb.append("size=");
		sb.append(IMAGE_WIDTH);
		sb.append("x");
		sb.append(IMAGE_HEIGHT);
		sb.append("&markers=color:red|");
		sb.append(m_latitude);
		sb.append(",");
		sb.append(m_longitude);
		return sb.toString();
	}
}
