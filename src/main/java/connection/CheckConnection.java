/*
 * Asks a fixed HTTPS endpoint whether the app may proceed and reports the answer as a boolean.
 * checkConnection runs the POST on a new thread and joins it, so the caller blocks until the
 * request finishes or times out. The worker reads the body into a string, parses it as JSON, and
 * setJSONResponses copies status, message and results into static fields shared across calls. The
 * return value depends only on whether results is "proceed"; status and message are only logged.
 */
package connection;

import android.util.Log;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CheckConnection {
	
	private static final String TAG = "Call SMS Data";
	
	/**
	 * This static request and response state is overwritten by each call, so calls from different
	 * threads at the same time share it.
	 */
	private static HttpPost sHttpPost;
	private static String sResult;
	private static String sStatus;
	private static String sMessage;
	
	private static StreamHandler sStreamHandler = new StreamHandler(); 
	
    private static final long CONN_MGR_TIMEOUT = 8000;
    private static final int CONN_TIMEOUT = 8000;
    private static final int SO_TIMEOUT = 4000;
	
	
	public static boolean checkConnection() {
		
		// Cleared so that a "proceed" left over from an earlier call cannot make this call
		// succeed. Status and message are not cleared.
		sResult = null;
		
		boolean proceed = false;
		
		Thread payloadThread = new Thread() {
			
			public void run() {
				
				try { 
					
					sHttpPost = new HttpPost("https://server.example/php_scripts/checkConnection.php");
					 
					// Connect 8 s, read 4 s, pool wait 8 s. If createHttpClient returned null, the call
					// throws into the catch below.
					HttpResponse response = createHttpClient().execute(sHttpPost);
					HttpEntity entity = response.getEntity();
					
					if (entity != null) {
					
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
							
							InputStream instream = entity.getContent();
							String result = sStreamHandler.convertStreamToString(instream);
							instream.close();
							response.getEntity().consumeContent();
							
							JSONObject jsonResponse = new JSONObject(result);
							
							setJSONResponses(jsonResponse);
							
							// If the JSON has no status and no earlier call stored one, this
							// throws and is handled by the catch below.
							if (sStatus.equals("success")) {
								Log.v(TAG, "checkConnection Server Response: " + sMessage); 
							} else {
								Log.v(TAG, "checkConnection Server Response: " + sMessage);  
							}
						}
						else { 
							Log.v(TAG, "Error in checkConnection: Server returned error code " + Integer.toString(response.getStatusLine().getStatusCode())); 
						} 
					}
					else { 
						Log.v(TAG, "Error in checkConnection: Server error."); 
					}
				}
				catch(Exception e) { 
					Log.e(TAG, "Error in checkConnection: " + e.toString()); 
					// The exception text replaces any server message. sResult keeps whatever was
					// set before the failure, or null if parsing never ran.
					sMessage = e.getMessage();
				} 
			} 
		}; 
		
		payloadThread.start();
		
		try {
			// If the waiting thread is interrupted, sResult is read at once, possibly before the
			// worker has written it.
			payloadThread.join(); 
		} catch (InterruptedException e) {
			e.printStackTrace(); 
		} 
		
		// Trimming lets surrounding whitespace in the value pass. Any other text, or a missing
		// results key, gives false.
		if ((sResult != null) && (sResult.trim().equals("proceed"))) {
			proceed = true;
		}
		
		return proceed;
	}
	
	
	/**
	 * Builds a client that knows only the https scheme on port 443, using the timeouts above. If
	 * setup throws, null is returned, and the execute call in checkConnection then fails into its
	 * catch.
	 */
	private static HttpClient createHttpClient() {
		
        DefaultHttpClient ret = null;

        try {
                HttpParams httpParameters = new BasicHttpParams();

                ConnManagerParams.setTimeout(httpParameters, CONN_MGR_TIMEOUT);

                // Set the default socket timeout (SO_TIMEOUT) 
                // in milliseconds which is the timeout for waiting for data.
                HttpConnectionParams.setConnectionTimeout(httpParameters, CONN_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
                HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
                HttpProtocolParams.setUseExpectContinue(httpParameters, true);

                SchemeRegistry schReg = new SchemeRegistry();
                schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schReg);

                ret = new DefaultHttpClient(conMgr, httpParameters);
        } catch(Exception ex) {
                // ignore
        }

        return ret;
	}
	
	/**
	 * Copies only the keys that are present, so an absent key leaves the value from an earlier
	 * call in place. results is turned into text with toString, so a non-string value such as a
	 * number is compared in its JSON text form. A JSONException is logged and stops copying at
	 * that key.
	 */
	private static void setJSONResponses(JSONObject jsonResponse) { 
		
		try { 
			
			if (jsonResponse.has("status")) { 
				
				sStatus = jsonResponse.getString("status");
			} 
			if (jsonResponse.has("message")) {
				
				sMessage = jsonResponse.getString("message");
			} 
			if (jsonResponse.has("results")) {
				
				sResult = jsonResponse.get("results").toString();
			} 
			
		} catch (JSONException e) { 
			
			Log.e(TAG, "Error in checkConnection: " + e.toString()); 
		} 
	} 

}
