package gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.selvotia.usagemonitor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStandIn;
import connection.CheckConnection;
import connection.HttpsClient;
import connection.VerifyPurchase;
import database.ReadingsDBAdapter;
import service.MobileTracker;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppTest {

	@Test
	public void unpaidUserIsAskedToUpgradeAndStaysUnpaid() throws Exception {
		MainActivity main = start(new Intent());
		// The start's purchase check ran off the UI thread; the server can't be reached, so false.
		assertNotNull(HttpsClient.createHttpClient());
		assertFalse(CheckConnection.checkConnection());
		assertFalse(VerifyPurchase.verifyPurchase("", ""));

		// Row 0 of the settings opens a sub-list, and clickRow then acts on that list because it
		// is now the latest dialog.
		settings(main, 0);
		clickRow(1); // minute pulse
		settings(main, 5);
		clickRow(1); // clear calls
		confirm();
		settings(main, 6);
		clickRow(0); // incognito

		// One toast for each of the three rows tried, the last being the not-premium text.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.not_premium), ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.isPremium);
		assertFalse(app.getSharedPreferences("BackupPreferences", Context.MODE_PRIVATE).getBoolean("premium", false));
	}

	@Test
	public void paidUpgradeUnlocksFeaturesAndIsKept() throws Exception {
		ReadingsDBAdapter db = new ReadingsDBAdapter(app);
		// One call and one SMS give the later clear-calls step one row to remove and one it must
		// keep.
		MobileTracker.insertCall(db, System.currentTimeMillis(), null, "5551234", 60, 2);
		MobileTracker.insertSMS(db, System.currentTimeMillis(), null, "5551234", 10, 2);
		MainActivity main = start(new Intent());
		String userID = name();
		assertFalse(userID.isEmpty()); // made on the first start
		BillingStandIn.setPaid(true);

		settings(main, 0);
		// The list is held so that the second click below lands on the same row once premium is
		// on.
		ListView call = list();
		call.performItemClick(null, 1, 0); // upgrades
		settle();
		assertTrue(MainActivity.isPremium);
		assertEquals(userID, BillingStandIn.lastPayload());
		call.performItemClick(null, 1, 0); // now the minute pulse
		settle();
		AlertDialog pulse = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) pulse.findViewById(R.id.txtpulse)).setText("30");
		pulse.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("pulselimit", 0));

		settings(main, 5);
		clickRow(1); // clear calls only
		confirm();
		// The calls are gone while the single SMS remains, so clearing calls leaves the SMS table
		// alone.
		assertEquals(0, db.getOutCallByDate(0, Long.MAX_VALUE).getCount());
		assertEquals(1, db.getOutSMSByDate(0, Long.MAX_VALUE).getCount());

		// a new start reads premium back from BackupPreferences, not from billing
		BillingStandIn.setPaid(false);
		// The flag is static, so it is reset by hand; otherwise the earlier true would carry into
		// the new start.
		MainActivity.isPremium = false;
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(MainActivity.isPremium);
		assertEquals(userID, name());
	}

	private String name() {
		return app.getSharedPreferences("BackupPreferences", Context.MODE_PRIVATE).getString("Name", "");
	}

	private static void settings(MainActivity main, int row) throws Exception {
		shadowOf(main).clickMenuItem(0);
		settle();
		clickRow(row);
	}

	private static ListView list() {
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.settingslist);
	}

	private static void clickRow(int row) throws Exception {
		list().performItemClick(null, row, 0);
		settle();
	}

	private static void confirm() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}
}
