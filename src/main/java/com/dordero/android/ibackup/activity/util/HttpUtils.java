/*
 * Builds Apache HttpClient instances with preset protocol, charset, timeout and scheme settings,
 * and performs the server lookup for an account. The getNewHttpClient variants use a thread-safe
 * connection manager and fall back to a plain default client if setup throws. The
 * getNewHttpsClient variants use a single-connection manager, strict hostname checking and a retry
 * handler. getServerAddress POSTs the encoded credentials over HttpsURLConnection with a
 * client-certificate socket factory, reads and, if needed, gunzips the reply, and parses it as
 * XML. It stores the returned server name in shared preferences and returns either SUCCESS or a
 * message for the user.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dordero.android.ibackup.activity.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Http utilities.
 */
public class HttpUtils {

	/**
	 * Prefix for every log entry written by getServerAddress.
	 */
	private static String TAG = HttpUtils.class.getSimpleName();

	public static HttpClient getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			// 2*60*1000 = 120000 ms, so both connecting and waiting for data time out after two
			// minutes.
			HttpConnectionParams.setConnectionTimeout(params, 2*60*1000);
			HttpConnectionParams.setSoTimeout(params, 2*60*1000);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// The fallback client has none of the version, charset, timeout or scheme settings
			// made above.
			return new DefaultHttpClient();
		}
	}

	/**
	 * The timeout is in milliseconds and covers both connecting and reading; in HttpClient a value
	 * of 0 means wait with no limit.
	 */
	public static HttpClient getNewHttpClient(int timeout) {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			HttpConnectionParams.setConnectionTimeout(params, timeout);
			HttpConnectionParams.setSoTimeout(params, timeout);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	/**
	 * Apart from building the client, this replaces the process-wide default hostname verifier of
	 * HttpsURLConnection, so later connections anywhere in the app are affected.
	 */
	public static HttpClient getNewHttpsClient() {
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
		DefaultHttpClient client = new DefaultHttpClient();
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// A SingleClientConnManager holds one connection at a time, so the returned client should
		// not serve concurrent requests.
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

		// Set verifier
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		// Up to 3 retries, including for requests that were already sent.
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
		return httpClient;
	}

	public static HttpClient getNewHttpsClient(int timeout) {
		X509HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
		// This client serves only as the source of the params object, which is shared with the
		// manager and with the client returned below.
		DefaultHttpClient client = new DefaultHttpClient();

		// The timeouts are set on the shared params before they are handed on, so both the manager
		// and the returned client see them.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeout);

		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier(hostnameVerifier);
		registry.register(new Scheme("https", socketFactory, 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
		DefaultHttpClient httpClient = new DefaultHttpClient(mgr, client.getParams());

		// Set verifier
		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);

		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
		return httpClient;
	}
	/**
	 * Being static and synchronized, concurrent lookups are serialized on the class lock.
	 */
	public synchronized static String getServerAddress(String email,String password,Context context){
		// Returned only if no later step overwrites it.
		String strResult = "Server not found. Try again.";
		InputStream is = null;
		ByteArrayOutputStream baos  = null;
		HttpsURLConnection urlConnection=null;
		try{
			try {
				// The body is form-encoded with UTF-8 escaping; for example "a+b@c" is sent as
				// "a%2Bb%40c".
				String parameters =
						"uid="	     +URLEncoder.encode(email,"UTF-8")+
						"&pwd="     + URLEncoder.encode(password,"UTF-8")  ;

				URL url=new URL("https://evs.cloudstore.example/sc/evs/getServerAddress");
				urlConnection = (HttpsURLConnection) url.openConnection();

				try {
					// Each certificate or keystore failure becomes an IOException. The inner
					// IOException catch below replaces it with "No Internet Connection", so the
					// certificate message reaches only the log.
					urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));

				}catch (CertificateException ce){
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}catch (NoSuchAlgorithmException nsae){
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}catch (KeyStoreException kse){
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}catch (KeyManagementException kme){
					throw new IOException(context.getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Accept-Encoding", "gzip");
				urlConnection.setUseCaches(false);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(parameters);
				wr.flush();
				wr.close();
				// Sends the request; the status is not checked here, but getInputStream throws an
				// IOException for error statuses, which also ends as "No Internet Connection".
				urlConnection.getResponseCode();
				is = urlConnection.getInputStream();
				String contentEncoding = urlConnection.getContentEncoding();
				// Gzip was requested above, but the stream is only unwrapped when the server
				// reports gzip encoding.
				if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}
			} catch (ClientProtocolException e) {
				AppLogger.log(context, TAG + " ClientProtocolException  =  " + Utility.getStackTrace(e));
				// ClientProtocolException extends IOException, so it must be caught before the
				// IOException clause; the outer catch turns it into the 401 message.
				throw new ClientProtocolException(e.getMessage());
			} catch (IOException e) {
				AppLogger.log(context, TAG + " IOException  =  " + Utility.getStackTrace(e));
				throw new IOException("No Internet Connection");
			}

			baos = new ByteArrayOutputStream();
			int read;
			byte[] buff = new byte[8192];
			// Copies the whole body in 8192-byte chunks until read returns -1.
			while ((read = is.read(buff)) >= 0) {
				baos.write(buff, 0, read);
			}
			strResult = new String(baos.toByteArray(), "UTF-8");
			// An empty or whitespace-only body counts as no response.
			if (strResult.trim().equals("")) {
				strResult = "Server not responding";
			} else {
				XMLParser xmlparser = new XMLParser(8, context.getApplicationContext());
				xmlparser.parseDocument(strResult);
				String response = xmlparser.getResponse();
				// Any response other than SUCCESS, compared without regard to case, yields the
				// parser's error message instead.
				if (response.equalsIgnoreCase("SUCCESS")) {
					strResult = "SUCCESS";
					ArrayList<Hashtable<String, String>> totalDataList = xmlparser.getTotalList();
					if (totalDataList != null && totalDataList.size() > 0) {
						// Only the first row's webApiServer value is used; if it is missing, the
						// stored server name is left as it was.
						String servername = totalDataList.get(0).get("webApiServer");
						if (servername != null) {
							SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile", 0);
							SharedPreferences.Editor prefsedit = prefs.edit();
							prefsedit.putString("servername", servername);
							// commit writes synchronously, so the value is on disk before the
							// method returns.
							prefsedit.commit();
						}
					}
				} else {
					strResult = xmlparser.getErrorMessage();
				}
			}

		} catch (ClientProtocolException e) {
			AppLogger.log(context, TAG + " ClientProtocolException 1  =  " + Utility.getStackTrace(e));
			strResult = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			AppLogger.log(context, TAG + " IOException 1  =  " + Utility.getStackTrace(e));
			strResult = "No Internet Connection";
		} catch (Exception e) {
			AppLogger.log(context, TAG + " Exception 1  =  " + Utility.getStackTrace(e));
			strResult = "Operation failed.Try again.";
		} finally {
			// Any failure while closing is swallowed, so cleanup never changes the result that is
			// returned.
			try {
				if (is != null) is.close();
				if (baos != null) baos.close();
				if (urlConnection != null) urlConnection.disconnect();
			}catch(Exception e){}
		}
		return strResult;
	}
}
