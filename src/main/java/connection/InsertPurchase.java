/*
 * Records a purchase on the server by posting user ID, payload, order ID, SKU and date as form
 * fields. createPurchase runs the request on a new thread and joins it, so the caller blocks until
 * it completes. The reply is parsed as JSON, and setJSONResponses stores status and message in
 * static fields. Success requires HTTP 200 and a status of "success".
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

public class InsertPurchase 
{
	private static final String TAG = "Call SMS Data";
	
	private static HttpPost sHttpPost;
	private static String sStatus;
	private static String sMessage;
	/**
	 * Static and shared by all calls; every finished request path overwrites it.
	 */
	private static boolean isSuccess = false;
	
	private static StreamHandler sStreamHandler = new StreamHandler(); 
	
	public static boolean createPurchase(final String userID, final String payload, final String orderID, final String sku,
			final long date) {
		
		Thread purchaseThread = new Thread() {
			
			public void run() {
				
				try { 
					
					sHttpPost = new HttpPost("https://server.example/php_scripts/insertPurchase.php");	

					List<NameValuePair> purchaseInfo = new ArrayList<NameValuePair>(5); 
					
					purchaseInfo.add(new BasicNameValuePair("userid", userID)); 
					
					purchaseInfo.add(new BasicNameValuePair("payload", payload));  
					
					purchaseInfo.add(new BasicNameValuePair("orderid", orderID)); 
					
					purchaseInfo.add(new BasicNameValuePair("sku", sku)); 
					
					// The date is sent as the decimal text of the long, so 1234 becomes "1234".
					purchaseInfo.add(new BasicNameValuePair("date", Long.toString(date))); 
					
					sHttpPost.setEntity(new UrlEncodedFormEntity(purchaseInfo)); 

					// Uses the shared client with the longer HttpsClient timeouts. A null client
					// makes this throw, which ends as a failure in the catch.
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
							
							// If the reply has no status and no earlier call stored one, this
							// throws and ends in the catch as a failure.
							if (sStatus.equals("success")) { 
								
								Log.v(TAG, "InsertPurchase Server Response: " + sMessage);
								isSuccess = true;
								
							} else {
								
								Log.v(TAG, "InsertPurchase Server Response: " + sMessage);
								
								isSuccess = false;
								
							}
						}
						else { 
							Log.v(TAG, "Error in InsertPurchase: Server returned error code " + Integer.toString(response.getStatusLine().getStatusCode()));
							isSuccess = false;
						}
					}
					else { 
						Log.v(TAG, "Error in InsertPurchase: Server error.");
						isSuccess = false;
					} 
					
				} catch (Exception e) { 
					Log.e(TAG, "Error in InsertPurchase: " + e.toString());
					isSuccess = false;
				} } }; 
		
		purchaseThread.start(); 
		
		try { 
			// If the wait is interrupted, the method returns without waiting, so isSuccess may
			// still hold the previous call's value.
			purchaseThread.join(); 
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return isSuccess;
	} 
	
	/**
	 * Keys missing from the reply leave the earlier call's status and message in place.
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
			
			Log.e(TAG, "Error in InsertPurchase " + e.toString()); 
		} 
	}
}
