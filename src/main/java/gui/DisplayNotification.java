package gui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selvotia.usagemonitor.R;

public class DisplayNotification extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        Context ctx = getApplicationContext();
        // The extras must be present, otherwise getExtras returns null and this line throws.
        int id = getIntent().getExtras().getInt("ID");
		String title =  getIntent().getExtras().getString("title");
		String info =  getIntent().getExtras().getString("message");

		Intent i = new Intent(this, SplashScreenActivity.class);
		i.putExtra("ID",id);
		// The notification's id is the request code, so each warning keeps its own tap; with
		// FLAG_CANCEL_CURRENT a new warning of the same id carries the latest extras.
		PendingIntent detailsIntent = PendingIntent.getActivity(ctx, id, i, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(ctx);
		    
		builder.setContentIntent(detailsIntent)
		        .setSmallIcon(R.drawable.warning)
		        .setTicker(ctx.getString(R.string.limit_exceeded))
		        .setWhen(System.currentTimeMillis())
		        .setAutoCancel(true)
		        .setContentTitle(title)
		        .setVibrate(new long[] { 100, 250, 100, 500})
		        .setContentText(info);

		Notification notif = builder.getNotification(); //build the new notification
		notif.number++;
		// Reusing the same id replaces an existing notification instead of adding a new one.
		nm.notify(id, notif); //actually show the notification
		// This activity has no UI; it only posts the notification and then closes.
		finish();
	}
}
