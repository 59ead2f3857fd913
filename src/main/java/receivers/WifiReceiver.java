/*
 * Reacts to wifi connect and disconnect broadcasts by storing per-UID byte totals and mobile
 * counters through two database adapters. On a connect while the tracker service runs, it writes a
 * usage row for each UID's bytes counted since its stored baseline. It does the same for mobile
 * receive and transmit totals, then resets every baseline to the current reading. On a disconnect
 * it zeroes each UID's wifi row and stores current totals as new baselines, then DisconnectUIDData
 * refreshes every stored UID row. The static isWifiConnected flag is shared by both paths and
 * keeps either from running twice in a row.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.util.Log;

import database.ReadingsDBAdapter;
import database.TempDataDBAdapter;

import getters.DataStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import service.MobileTracker;

/**This Wifi broadcast receiver listens for 
 * wireless connections and disconnections.
 * It also records usage statistics from network connections.
 * */
public class WifiReceiver extends BroadcastReceiver {
	
	// Whether wifi is currently connected
	public static boolean isWifiConnected = false; 
	private static final String TAG = "Call SMS Data";
	/**
	 * Reassigned with fresh adapters at the start of each connect or disconnect pass and shared by
	 * that whole pass, including the DisconnectUIDData call.
	 */
	private ReadingsDBAdapter db;
	private TempDataDBAdapter db1;

	// Receives potential messages being broadcast
	@Override
	public void onReceive(Context context, Intent intent) {

		/** This code checks which wireless action was broadcast.
		 *  It will check for connection and disconnection of wireless connections.
		 */
		   if (  intent.getAction().equals( WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION ) )  {   
			   // A true value is ignored here; connects are handled only through
			   // NETWORK_STATE_CHANGED_ACTION below.
			   boolean connected = intent.getBooleanExtra( WifiManager.EXTRA_SUPPLICANT_CONNECTED , false );
			   if( !connected )
			   {
				   WifiDisconnected( context ) ;
			   }
		   }
		   else if (  intent.getAction().equals( WifiManager.NETWORK_STATE_CHANGED_ACTION ) )  {
			   NetworkInfo netInfo = intent.getParcelableExtra( WifiManager.EXTRA_NETWORK_INFO ) ;
               // Any state other than connected counts as a disconnect; WifiDisconnected ignores
               // it unless a connect was recorded.
               if( netInfo.isConnected() )
               {
            	  WifiConnected( context ) ;
               } else {
            	   WifiDisconnected( context ) ;
               }
		   }
		   
	}
	
	/**
	 * This code tracks connection and its statistics.
	 * */
	private void WifiConnected( Context context ) {
		// The flag check skips repeated connect broadcasts so usage is not recorded twice; the
		// flag is still set at the end even when the tracker is not started.
		if( !isWifiConnected && MobileTracker.isStarted )
		{
			long timeNow;
			int minuteNow, hourNow, dayNow, dayWeekNow, monthNow, yearNow;
			
			// One timestamp and its calendar fields are taken up front so every row written in
			// this pass shares the same minute, hour, day, month and year.
			Calendar c = Calendar.getInstance();
			timeNow = c.getTimeInMillis();
			minuteNow = c.get(Calendar.MINUTE);
			hourNow = c.get(Calendar.HOUR_OF_DAY);
			dayWeekNow = c.get(Calendar.DAY_OF_WEEK);
			dayNow = c.get(Calendar.DAY_OF_MONTH);
			monthNow = c.get(Calendar.MONTH);
			yearNow = c.get(Calendar.YEAR);
			
			Log.v(TAG, "start wifi connected");
			  
			// open the database adapters
			db = new ReadingsDBAdapter( context.getApplicationContext() );
			db1 = new TempDataDBAdapter( context.getApplicationContext() );
			
			long temp, temp1, temp2, inData, outData, preInData, preOutData, preUIDData, curUIDData, time;
			
			boolean isNew = false;
			int uid;
			String appName = "";
			List<Integer> uidList = new ArrayList<Integer>();
			
			/** This code collects the UIDs listed
			 * in /proc/uid_stat/
			 * */
			File directory = new File("/proc/uid_stat/");
	        // list() gives null if the directory is missing or unreadable, which leaves the UID
	        // list empty so only the mobile block runs.
	        String [] subfiles = directory.list(); 
	        if( subfiles != null )
	        {
		        for (int i = 0; i < subfiles.length; i++)
		        {
		        	uidList.add( Integer.parseInt(subfiles[i]) );
		        }
	        }
	        /**
	         * This code applies the available UIDs paying attention
	         * to data status values.
	         */
	        for( Integer u : uidList )
	        {
				// Each UID gets its own pair of transactions, so a failure on one UID leaves only
				// that UID's writes uncommitted before the loop moves on.
				synchronized (this) {
					try { 
						db.beginTransaction();
						db1.beginTransaction();
						uid = u.intValue();
						temp = DataStats.getUIDTotalBytes(uid);
						PackageManager pm = context.getPackageManager();
						String packageName;
						String [] packages = pm.getPackagesForUid(uid);
						if( packages != null )
						{
							// A UID shared by several packages is filed under the first package
							// the package manager returns.
							packageName = pm.getPackagesForUid(uid)[0];
						}
						else
						{
							packageName = "";
						}
						/**This code helps monitor and debug 
						 * the UID values*/
						System.out.println("UID: " + uid + "\nPrevious: " + db1.getUIDPreValue(uid) + "  " + db1.getUIDCurValue(uid) + "\nCurrent: " + temp + "\n");
						// UIDs with no traffic skip setTransactionSuccessful, so nothing is
						// committed for them.
						if( temp > 0 )
						{
							if( !db.UIDPackageExists(packageName) )
				        	{
				        		try {
				        			// The system UID and UIDs with no package get fixed names; a
				        			// failed package lookup is caught here so the usage rows below
				        			// are still written.
				        			if (uid == android.os.Process.SYSTEM_UID)
				        			{
				        				packageName = "android";
										appName = "Android OS";
				        			}
									else if (packages != null)
									{
										ApplicationInfo ai = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo;								
										appName = ai.loadLabel(pm).toString();
									}
				        			else
				        			{
				        				packageName = "misc";
										appName = "Miscellaneous";
				        			}						
									if( !db.UIDExists(uid) )
									{
										db.insertUIDPackage(uid, packageName, appName);
									}
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}	
				        	}
				        	else
				        	{
				        		db.updateUIDPackage(uid, packageName);
				        	}
							if(!db1.WifiUIDExists(uid))
							{
								// A UID seen for the first time gets both baselines set to its
								// current total.
								db1.insertWifiUIDData(uid, temp, temp);
							}
							if( !db1.UIDExists(uid) )
							{
								preUIDData = curUIDData = temp;
								db1.insertUIDData(uid, temp, temp);
								// isNew makes the first reading of a UID be recorded whole, since
								// there is no earlier baseline to subtract.
								isNew = true;
							}
							else
							{
								preUIDData = db1.getUIDPreValue(uid);
								curUIDData = db1.getUIDCurValue(uid);
							}
							time = Calendar.getInstance().getTimeInMillis();
							
							if( isNew )
				        	{
								db.insertUIDData( uid, time, temp, 1, minuteNow, hourNow, dayWeekNow, dayNow, monthNow, yearNow );
								isNew = false;
				        	}
				        	else if( curUIDData > preUIDData )
				        	{
				        		// Usage is written only when the stored current value grew past
				        		// the stored previous one. For example, with previous 1000 and
				        		// current 1500, a reading of 1800 writes 800, while a reading of
				        		// 1200, below the stored current, writes 500 from the stored
				        		// values.
				        		if( temp >= curUIDData )
				        		{
				        			db.insertUIDData( uid, time, (temp - preUIDData), 1, minuteNow, hourNow, dayWeekNow, dayNow, monthNow, yearNow );
				        		}
				        		else
				        		{
				        			db.insertUIDData( uid, time, (curUIDData - preUIDData), 1, minuteNow, hourNow, dayWeekNow, dayNow, monthNow, yearNow );
				        		}
				        	}
				        	// Both baselines become the current total so the next pass counts only
				        	// new bytes.
				        	db1.updateUIDData( uid, temp, temp );
				        	db1.updateWifiUIDData( uid, temp, temp );
				        	db.setTransactionSuccessful();
				        	db1.setTransactionSuccessful();
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						db.endTransaction();
						db1.endTransaction();
					}
				}
	        }
	        /**This code records the mobile data usage
	         * counted before wifi connected
	         */
	        try {
	        	db.beginTransaction();
	        	db1.beginTransaction();
	        	// TrafficStats returns a negative value when these counters are unsupported, so
	        	// both directions must be positive before anything is read or reset.
	        	temp1 = TrafficStats.getMobileRxBytes();
	        	temp2 = TrafficStats.getMobileTxBytes();
	        	if( temp1 > 0 && temp2 > 0 )
				{
		        	// Keys 1 and 2 hold the receive and transmit baselines.
		        	preInData = db1.getPreValue(1);
		        	preOutData = db1.getPreValue(2);
		        	inData = db1.getCurValue(1);
		        	outData = db1.getCurValue(2);
		        	// A row is written when either direction grew, before the baselines are reset.
		        	if( inData > preInData || outData > preOutData)
		        	{
		        		// The live counters are used only if both are at least the stored current
		        		// values; otherwise the stored values are used. For example, stored
		        		// previous 100, stored current 300 and live 350 write 250 received.
		        		if( temp1 >= inData && temp2 >= outData )
		        		{
		        			db.insertData( timeNow, (temp1 - preInData), (temp2 - preOutData), 1, minuteNow, hourNow, dayWeekNow, dayNow, monthNow, yearNow );
		        		}
		        		else
		        		{
		        			db.insertData( timeNow, (inData - preInData), (outData - preOutData), 1, minuteNow, hourNow, dayWeekNow, dayNow, monthNow, yearNow );
		        		}
		        	}
		        	// Baselines are reset even when no row was written.
		        	db1.updateData( 1, temp1, temp1 );
					db1.updateData( 2, temp2, temp2 );
					db.setTransactionSuccessful();
					db1.setTransactionSuccessful();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
				db1.endTransaction();
			}
	        
	        // appName is non-empty only if some UID was given a name during this pass.
	        if( !appName.equals("") )
	        	System.gc();
			
			Log.v(TAG, "done wifi connected");
			
		}
		
		isWifiConnected = true;
		
	}
	
	/**
	 * This code tracks disconnection and its statistics.
	 * */
	private void WifiDisconnected( Context context ) {
		long temp;
		int uid;
		/** Nothing to record unless the service is started
		 * and wifi was connected.
		 */
		if( !MobileTracker.isStarted || !isWifiConnected )
		{
			// The flag is cleared even when nothing is recorded, so the next connect is handled.
			isWifiConnected = false;
			return;
		}
		
		Log.v(TAG, "start wifi disconnected");

		// open the database adapters
		db = new ReadingsDBAdapter( context.getApplicationContext() );
		db1 = new TempDataDBAdapter( context.getApplicationContext() );
		
		String appName = "";
		
		List<Integer> uidList = new ArrayList<Integer>();
		/** This code collects the UIDs listed
		 * in /proc/uid_stat/
		 * */
		File directory = new File("/proc/uid_stat/"); 
        String [] subfiles = directory.list(); 
        if( subfiles != null )
        {
	        for (int i = 0; i < subfiles.length; i++)
	        {
	        	uidList.add( Integer.parseInt(subfiles[i]) );
	        }
        }
        /** This code manages those UID's 
         * by paying attention to data status.
         * */
        for( Integer u : uidList )
        {
			synchronized (this) {
				try { 
					db.beginTransaction();
					db1.beginTransaction();
					uid = u.intValue();
					temp = DataStats.getUIDTotalBytes(uid);
					
					PackageManager pm = context.getPackageManager();
					
					String packageName;
					String [] packages = pm.getPackagesForUid(uid);
					if( packages != null )
					{
						packageName = pm.getPackagesForUid(uid)[0];
					}
					else
					{
						packageName = "";
					}
					if( temp > 0 )
					{
						
						if( !db.UIDPackageExists(packageName) )
			        	{
							try {			
								if (uid == android.os.Process.SYSTEM_UID)
			        				{
			        					packageName = "android";
			        					appName = "Android OS";
			        				}
								else if (packages != null)
								{
									ApplicationInfo ai = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo;								
									appName = ai.loadLabel(pm).toString();
								}
								else
								{
									packageName = "misc";
									appName = "Miscellaneous";
								}
								if( !db.UIDExists(uid) )
								{
									db.insertUIDPackage(uid, packageName, appName);
								}
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}	
			        	}
			        	else
			        	{
			        		db.updateUIDPackage(uid, packageName);
			        	}
						System.out.println("UID: " + uid + "\nPrevious: " + db1.getUIDPreValue(uid) + "  " + db1.getUIDCurValue(uid) + "\nCurrent: " + temp + "\n");
						// Zeroing the wifi row ends wifi counting for this UID, and the UID row
						// takes the current total as its new baseline so the next connect counts
						// from here.
						if (!db1.WifiUIDExists(uid))
							db1.insertWifiUIDData(uid, 0, 0);
						else
							db1.updateWifiUIDData(uid, 0, 0);
						if( !db1.UIDExists(uid) )
						{
							db1.insertUIDData(uid, temp, temp);
						}
						else
						{
							db1.updateUIDData(uid, temp, temp);
						}
						db.setTransactionSuccessful();
						db1.setTransactionSuccessful();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
					db1.endTransaction();
				}
			}
        }
		
		// Reuses the adapters opened above and refreshes every stored UID, including ones not
		// listed under /proc/uid_stat on this pass.
		DisconnectUIDData(db, db1);
		
		if( !appName.equals("") )
        	System.gc();
		
		Log.v(TAG, "done wifi disconnected");
		
		isWifiConnected = false;
	
	}
	
	/**
	 * This code refreshes the stored byte totals of all known UIDs
	 * */
	public void DisconnectUIDData( ReadingsDBAdapter db, TempDataDBAdapter db1)
	{
		Cursor cur = null;
		int uid;
		long temp;
		// Returns without touching the database when the tracker is not started.
		if( !MobileTracker.isStarted )
			return;
		Log.v(TAG, "start update");
		try {
			synchronized (this) {
			try {
				db1.beginTransaction();
				// Column 0 of each row is read as the UID; all updates share one transaction, so
				// one failing UID stops the rest and nothing is committed.
				cur = db1.getAllUID();
				cur.moveToFirst();
				while( !cur.isAfterLast() )
				{
					uid = cur.getInt(0);
					temp = DataStats.getUIDTotalBytes( uid );
					db1.updateUIDData( uid, temp, temp );
					cur.moveToNext();
				}			
				db1.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				} finally {
				cur.close();
				db1.endTransaction();
				}
			}
		} catch( Exception e ) {
			Log.e(TAG, e.toString());
		}
		Log.v(TAG, "done update");
	}
}
