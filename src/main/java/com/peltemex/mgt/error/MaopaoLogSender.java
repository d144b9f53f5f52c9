/*
 * Sends ACRA crash reports to a configured URL by HTTP POST. send remaps the report to the
 * configured fields, builds a new client and request for each report, and shuts the client down in
 * a finally block. The body is one text blob that starts with info= and holds a
 * LOG_FIELD/LOG_CONTENT block for each field. Lines in the CUSTOM_DATA field of the form name =
 * value also become request headers. Socket timeouts are retried up to three times, doubling the
 * read timeout each time.
 */
package com.peltemex.mgt.error;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class MaopaoLogSender implements ReportSender {
	
	/**
	 * Timeouts are in milliseconds. SOCKET_TIME_OUT is only the starting read timeout, because the
	 * retry handler doubles it in the shared params.
	 */
	private final int CONNTECTION_TIME_OUT = 5000 ;
	private final int SOCKET_TIME_OUT = 5000 ;
	private final int MAX_RETRIES = 3 ;
	private final int BUFFER_SIZE = 8192 ;
	private final String CUSTOM_DATA_FIELD = "CUSTOM_DATA" ;
	private String url ;
	public MaopaoLogSender( String url ){
		this.url = url ;
	}
	
	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		Map< String , String> finalReport = remap(report);
		
		HttpClient httpClient = generateHttpClient();
		HttpPost httpPost = generateHttpPost( url , finalReport );
		Log.d(ACRA.LOG_TAG, "Sending request to:" + url );
		try {
			HttpResponse response = httpClient.execute( httpPost , new BasicHttpContext() );
			if ( response != null ){
				StatusLine statusLine = response.getStatusLine() ;
				if ( statusLine != null ){
					String statusCode = Integer.toString( response.getStatusLine().getStatusCode() );
					// A 4xx or 5xx status becomes an IOException so the catch below reports it as
					// a ReportSenderException. Any other status falls through, and the first 200
					// characters of the body are logged.
					if ( statusCode.startsWith("4") || statusCode.startsWith("5")){
						throw new IOException("Host returned error code:" + statusCode );
					}
				}
				final String ret = EntityUtils.toString( response.getEntity() );
				Log.d(ACRA.LOG_TAG , "HTTP " + ((statusLine!=null) ? statusLine.getStatusCode() :"NoStatusLine#noCode") + " - Returning value:" + ret.substring( 0 , Math.min(ret.length(), 200) ));
			}else {
				Log.d(ACRA.LOG_TAG , "HTTP no Response.");
			}
		} catch (IOException e) {
			throw new ReportSenderException("Error while sending report.", e);
		} finally {
			// Runs after both success and failure, so each send shuts down the connection manager
			// of the client it created.
			httpClient.getConnectionManager().shutdown();
		}
		
	}

	@SuppressWarnings("deprecation")
	private Map<String, String> remap(Map<ReportField, String> report) {
        // An empty customReportContent means no fields were configured, so ACRA's default list is
        // used. A field missing from the report is stored with a null value, which
        // convertParamsToString later writes as an empty string.
        ReportField[] fields = ACRA.getConfig().customReportContent();
        if (fields.length == 0) {
            fields = org.acra.ACRAConstants.DEFAULT_REPORT_FIELDS;
        }

        final Map<String, String> finalReport = new HashMap<String, String>(report.size());
        for (ReportField field : fields) {
            finalReport.put(field.toString(), report.get(field));
        }

		return finalReport;
	}
	
    private HttpClient generateHttpClient() {
        final HttpParams httpParams = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout( httpParams , CONNTECTION_TIME_OUT);
        HttpConnectionParams.setSoTimeout( httpParams , SOCKET_TIME_OUT );
        HttpConnectionParams.setSocketBufferSize( httpParams , BUFFER_SIZE );

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http" , new PlainSocketFactory() , 80));

        final ClientConnectionManager cm = new ThreadSafeClientConnManager( httpParams , schemeRegistry );
        final DefaultHttpClient httpClient = new DefaultHttpClient( cm , httpParams );
        // The handler is given the same httpParams object the client was built with, so its
        // doubling of the read timeout changes the client's own settings.
        final HttpRequestRetryHandler retryHandler = new SocketTimeOutRetryHandler( httpParams , MAX_RETRIES );
        httpClient.setHttpRequestRetryHandler( retryHandler );

        return httpClient;
    }
    
    private HttpPost generateHttpPost(String url , Map< String , String > Params ) {
        // if url not supply http
        if (!url.startsWith("http://")){
            url = "http://" + url;
        }
        // create a http post request
        final HttpPost request = new HttpPost( url );
        // add http headers
        request.setHeader("Accept", "text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setHeader("Accept-Encoding", "gzip");
        // add custom header
        if (Params.containsKey( CUSTOM_DATA_FIELD)) {
            final String custom_data_params = Params.get( CUSTOM_DATA_FIELD);
            // Each CUSTOM_DATA line is split on the exact separator " = ". For example, "X-Id =
            // 42" sets header X-Id to 42. A line without that separator is skipped, and text after
            // a second separator is dropped.
            final String[] custom_param_lines = custom_data_params.split("\n");
            for (final String custom_param_line : custom_param_lines) {
                final String[] custom_param_equals = custom_param_line.split(" = ");
                if (custom_param_equals.length > 1) {
                    final String header_name = custom_param_equals[0];
                    String header_value = custom_param_equals[1];
                    request.setHeader(header_name, header_value);
                }
            }
        }
        // add all report params to http request entity
        final String paramsAsString  = convertParamsToString( Params );
        try {
			// If UTF-8 is rejected, the request is returned without an entity and the problem is
			// only logged.
			request.setEntity( new StringEntity( paramsAsString , "UTF-8") );
		} catch (UnsupportedEncodingException e) {
			Log.e(ACRA.LOG_TAG, "catch an UnsupportedEncodingException while construct a StringEntity using the params:" + paramsAsString);
		}
        return request ;
    }
    
	private String convertParamsToString(Map<?, ?> params) {
		final StringBuilder dataBfr = new StringBuilder();
		dataBfr.append("info=");
		for (final Object key : params.keySet()) {
			if ( key != null) {
				try {
					// Because info= is appended first, the length is never zero here, so a blank
					// line also precedes the first field: info=, then two newlines, then
					// LOG_FIELD:.
					if (dataBfr.length() != 0) {
						dataBfr.append("\n\n"); // logdetai separator
					}

					Object preliminaryValue = params.get(key);
					if (preliminaryValue == null) {
						preliminaryValue = "";
					}

					dataBfr.append("LOG_FIELD:");
					// Key and value are URL-encoded as UTF-8, so a value "a b" is written as
					// "a+b". Field order follows the map's key set, which a HashMap does not keep
					// in insertion order.
					dataBfr.append( URLEncoder.encode(key.toString(), "UTF-8")) ;
					dataBfr.append( '\n' );
					dataBfr.append("LOG_CONTENT:");
					dataBfr.append('\n');
					dataBfr.append( URLEncoder.encode(preliminaryValue.toString(), "UTF-8"));
										
				} catch (UnsupportedEncodingException e) {
					Log.e(ACRA.LOG_TAG, "catch an UnsupportedEncodingException while key=" + key.toString());
				}
			}
		}
		return dataBfr.toString();
	}
	
    /**
     * Retries only after a SocketTimeoutException. executionCount starts at 1, so with
     * maxNrRetries 3, failures 1 to 3 are retried and the fourth is not. The read timeout used for
     * the four attempts is 5000, 10000, 20000 and 40000 ms.
     */
    class SocketTimeOutRetryHandler implements HttpRequestRetryHandler {

        private final HttpParams httpParams;
        private final int maxNrRetries;

        private SocketTimeOutRetryHandler(HttpParams httpParams, int maxNrRetries) {
            this.httpParams = httpParams;
            this.maxNrRetries = maxNrRetries;
        }

        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {

            if ((exception instanceof SocketTimeoutException)) {
                if (executionCount <= maxNrRetries) {
                    if (httpParams != null) {
                        int newSocketTimeOut = HttpConnectionParams.getSoTimeout(httpParams) * 2;
                        HttpConnectionParams.setSoTimeout(httpParams, newSocketTimeOut);

                        Log.d(ACRA.LOG_TAG, "SocketTimeOut - will try again in " + newSocketTimeOut + " millis");
                    } else {
                        Log.d(ACRA.LOG_TAG, "SocketTimeOut - no HttpParams, cannot increase time out. Trying again with current settings");
                    }
                    return true;

                } else {
                    Log.d(ACRA.LOG_TAG, "SocketTimeOut but exceeded max number of retries : " + maxNrRetries);
                }
            }
            return false;
        }
    };
	
}
