/*
 * Builds the Apache HTTP client used by InsertPurchase and VerifyPurchase, with HTTP/1.1, UTF-8
 * content and Expect: 100-continue enabled. Only the https scheme on port 443 is registered,
 * backed by the default SSL socket factory and a thread-safe connection manager.
 */
package connection;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpsClient {

	/**
	 * All values are in milliseconds: 18 s to get a pooled connection, 16 s to connect and 12 s
	 * waiting for data. Each is longer than the matching value in CheckConnection.
	 */
	private static final long CONN_MGR_TIMEOUT = 18000;
	private static final int CONN_TIMEOUT = 16000;
	private static final int SO_TIMEOUT = 12000;

	 public static HttpClient createHttpClient() {

	        DefaultHttpClient ret = null;

	        try {
	                HttpParams httpParameters = new BasicHttpParams();
	                ConnManagerParams.setTimeout(httpParameters, CONN_MGR_TIMEOUT);

	                // Set the default socket timeout 
	                // for waiting for data.
	                HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
	                HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
	                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
	                HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
	                HttpProtocolParams.setUseExpectContinue(httpParameters, true);

	                SchemeRegistry schReg = new SchemeRegistry();
	                schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	                ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schReg);

	                ret = new DefaultHttpClient(conMgr, httpParameters);
	        } catch(Exception e) {
	                // ignore
	        }

	        // Returns null if any setup step throws. Callers call execute on the result directly,
	        // so a null surfaces as an exception inside their own catch blocks.
	        return ret;
	}
}
