/*
 * Asks the server whether a purchase is valid for a user ID and payload and returns the answer as
 * a boolean. verifyPurchase posts both values as form fields on a worker thread and joins it,
 * which blocks the caller. setJSONResponses stores the JSON reply's status and message in static
 * fields. The result is true only for HTTP 200 with a status of "success".
 */
package connection;

import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPurchase 
{
	private static final String TAG = "Call SMS Data";
	
	private static HttpPost sHttpPost;
	private static String sStatus;
	private static String sMessage;
	/**
	 * Shared across calls and written by every finished request path, including failures.
	 */
	private static boolean isVerified = false;
	
	private static StreamHandler sStreamHandler = new StreamHandler(); 

	public static boolean verifyPurchase(final String userID, final String payload) {
		
		Thread verifyThread = new Thread() {
			
			public void run() {
				
				try { 
					
					sHttpPost = new HttpPost("https://server.example/php_scripts/verifyPurchase.php");	

					List<NameValuePair> userInfo = new ArrayList<NameValuePair>(2); 
					
					userInfo.add(new BasicNameValuePair("userid", userID)); 
					
					userInfo.add(new BasicNameValuePair("payload", payload));  
					
					sHttpPost.setEntity(new UrlEncodedFormEntity(userInfo)); 

					// A null client from HttpsClient makes this throw, and the catch then counts
					// the purchase as not verified.
					HttpResponse response = HttpsClient.createHttpClient().execute(sHttpPost); 
					HttpEntity entity = response.getEntity();
					
					if (entity != null) { 
						
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
							
							InputStream instream = entity.getContent();
							String result = sStreamHandler.convertStreamToString(instream);
							instream.close();
							response.getEntity().consumeContent();

							JSONObject jsonResponse = new JSONObject(result);
							
							setJSONResponses(jsonResponse);
							
							if (sStatus.equals("success")) { 
								
								isVerified = true;
								Log.e(TAG, "VerifyPurchase Server Response: " + sMessage);
								
							} else {
								
								isVerified = false;
								Log.v(TAG, "VerifyPurchase Server Response: " + sMessage);
								
							}
						}
						else { 
							isVerified = false;
							Log.v(TAG, "Error in VerifyPurchase: Server returned error code " + Integer.toString(response.getStatusLine().getStatusCode()));
						}
					}
					else { 
						Log.v(TAG, "Error in VerifyPurchase: Server error.");
						isVerified = false;
					} 

				} catch (Exception e) { 
					
					Log.e(TAG, "Error in VerifyPurchase: " + e.toString());
					
					// The exception text replaces any server message.
					sMessage = e.getMessage();
					isVerified = false;
					
				} } }; 

				verifyThread.start(); 

				try { 
					// If the wait is interrupted, the flag is read at once and may still hold the
					// previous call's answer.
					verifyThread.join(); 
				} catch (InterruptedException e) {
					e.printStackTrace(); 
				} 

				return isVerified;
	} 

	/**
	 * Copies only the keys present in the reply. A missing status keeps the last stored value,
	 * which then decides the outcome at the equals check.
	 */
	private static void setJSONResponses(JSONObject jsonResponse) { 

		try { 

			if (jsonResponse.has("status")) { 
				sStatus = jsonResponse.getString("status");
			} 
			if (jsonResponse.has("message")) {
				sMessage = jsonResponse.getString("message");
			} 

		} catch (JSONException e) { 

			Log.e(TAG, "Error in VerifyPurchase " + e.toString()); 
		} 
	}
}
