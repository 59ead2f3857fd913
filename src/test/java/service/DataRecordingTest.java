/*
 * Feeds chosen mobile byte counters to TempDataUpdateService and UpdateService over a shadowed
 * mobile connection, then reads back the summed received and sent bytes from the Readings Data
 * table. Successive runs pin down the rules. The first TempDataUpdateService run records the
 * counters, and later increases are held. UpdateService or a Wi-Fi connect records what was held,
 * and a counter that falls below its last value counts as restarted. The last test checks how the
 * Data page and the Overview's Data row render a recorded total, first against a limit and then
 * without one.
 */
package service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvotia.usagemonitor.R;

import org.achartengine.GraphicalView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Method;

import gui.MainActivity;
import database.ReadingsDBAdapter;
import database.TempDataDBAdapter;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mobile data recording: the recorders take the mobile traffic counters into Readings' Data table,
 * and the Data page and the Overview's Data row show what they recorded.
 */
public class DataRecordingTest extends AppTest {

	@Before
	public void mobileNetwork() {
		MobileTracker.isStarted = true;
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Sets the mobile counters and runs the service, waiting for the thread it starts. */
	private void run(Class<? extends IntentService> c, int rx, int tx) throws Exception {
		ShadowTrafficStats.setMobileRxBytes(rx);
		ShadowTrafficStats.setMobileTxBytes(tx);
		IntentService s = Robolectric.buildService(c, new Intent()).create().get();
		// onHandleIntent is reached by reflection, so it runs on the test thread rather than
		// through startService.
		Method m = c.getDeclaredMethod("onHandleIntent", Intent.class);
		m.setAccessible(true);
		m.invoke(s, new Intent());
		// Threads whose class is nested in the service (name prefix "Service$") are the ones it
		// started. Each is joined for up to 5 s, so the assertions read finished writes.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(c.getName() + "$")) t.join(5000);
	}

	/** Received and sent bytes recorded in Readings' Data table. */
	private String recorded() {
		ReadingsDBAdapter db = new ReadingsDBAdapter(app);
		// Formatted as "received/sent", so one string compares both sums.
		return db.getInDataSumByDate(0, Long.MAX_VALUE) + "/" + db.getOutDataSumByDate(0, Long.MAX_VALUE);
	}

	@Test
	public void aRunRecordsTheBytesSinceTheLastRunAndUpdateServiceClosesOutWhatBuiltUp() throws Exception {
		// The first run records the counters as they stand, 1000/500.
		run(TempDataUpdateService.class, 1000, 500);
		assertEquals("1000/500", recorded());
		run(TempDataUpdateService.class, 3000, 800); // held, not yet recorded
		assertEquals("1000/500", recorded());
		// UpdateService records the held 2000/300 increase, bringing the sums to 3000/800, and the
		// hold is cleared.
		run(UpdateService.class, 3000, 800);
		assertEquals("3000/800", recorded());
		assertEquals(0, new TempDataDBAdapter(app).getCurValue(1));
		// After that close-out, the next increase of 1000/200 is recorded at once, giving
		// 4000/1000.
		run(TempDataUpdateService.class, 4000, 1000);
		assertEquals("4000/1000", recorded());
	}

	@Test
	public void aCounterThatFellRecordsWhatWasHeldAndAllSinceTheRestart() throws Exception {
		run(TempDataUpdateService.class, 1000, 500);
		run(TempDataUpdateService.class, 3000, 800);
		// 200/100 is below the last reading of 3000/800 on both counters, so it is taken as a
		// restart.
		run(TempDataUpdateService.class, 200, 100);
		// 2000/300 held before the restart, 200/100 since it
		assertEquals("3200/900", recorded());
		// Later readings grow from the restarted base: 700 - 200 = 500 and 300 - 100 = 200 more
		// give 3700/1100.
		run(TempDataUpdateService.class, 700, 300);
		assertEquals("3700/1100", recorded());
	}

	@Test
	public void oneCounterRestartedBeforeUpdateServiceIsRecordedOnce() throws Exception {
		run(TempDataUpdateService.class, 1000, 500);
		run(TempDataUpdateService.class, 3000, 800);
		run(UpdateService.class, 200, 900); // received restarted, sent went on
		// Only the received counter fell, yet both held amounts, 2000 and 300, are recorded. Sent
		// stays at 800 rather than taking in the 100 it grew.
		assertEquals("3000/800", recorded());
		run(UpdateService.class, 200, 900);
		assertEquals("3000/800", recorded());
		// Received rises 100 past its restart base and sent 150 past the 800 reading, so sent kept
		// its base through the restart: 3100/950.
		run(TempDataUpdateService.class, 300, 950);
		assertEquals("3100/950", recorded());
	}

	@Test
	public void aWifiConnectRecordsThePendingMobileUsage() throws Exception {
		run(TempDataUpdateService.class, 1000, 500);
		run(TempDataUpdateService.class, 3000, 800);
		ShadowTrafficStats.setMobileRxBytes(3500);
		ShadowTrafficStats.setMobileTxBytes(900);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The counters moved to 3500/900 before Wi-Fi connects. Handling the broadcast records the
		// held increase plus that move, 2500/400 over the 1000/500 base.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		settle();
		assertEquals("3500/900", recorded());
	}

	@Test
	public void theDataPageAndTheOverviewShowTheTotalsAndTheShareOfTheLimit() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("datalimit", 5000).commit();
		// 400000000 + 124288000 = 524288000 bytes, which is 500 × 1048576, measured against a 5000
		// MB limit.
		run(TempDataUpdateService.class, 400000000, 124288000); // 500 MB, a tenth of the limit
		MainActivity main = start(new Intent());

		View data = page(2).getView();
		assertTrue(waitFor(() -> ((TextView) data.findViewById(R.id.txtlimitusage)).getText().length() > 0));
		assertEquals(main.getString(R.string.total_data) + ": 500.000 MB", ((TextView) data.findViewById(R.id.txttotal)).getText().toString());
		// 400000000 / 1048576 ≈ 381.470 and 124288000 / 1048576 ≈ 118.530, both shown to three
		// decimals.
		assertEquals(main.getString(R.string.total_incoming_data) + ": 381.470 MB", ((TextView) data.findViewById(R.id.txtincoming)).getText().toString());
		assertEquals(main.getString(R.string.total_outgoing_data) + ": 118.530 MB", ((TextView) data.findViewById(R.id.txtoutgoing)).getText().toString());
		assertEquals("500.000/5000", ((TextView) data.findViewById(R.id.txtlimitusage)).getText().toString());

		View overview = page(0).getView();
		ListView list = (ListView) overview.findViewById(android.R.id.list);
		assertTrue(waitFor(() -> list.getChildCount() > 2));
		View row = list.getChildAt(2); // after the header and the calls row
		assertEquals("381.470 MB", ((TextView) row.findViewById(R.id.overview_incoming)).getText().toString());
		assertEquals("118.530 MB", ((TextView) row.findViewById(R.id.overview_outgoing)).getText().toString());
		assertEquals("500.000 MB", ((TextView) row.findViewById(R.id.overview_total)).getText().toString());
		ProgressBar bar = (ProgressBar) row.findViewById(R.id.overview_progress);
		// 500 of 5000 should leave the bar a tenth full, whatever its max.
		assertEquals(0.10, (double) bar.getProgress() / bar.getMax(), 0.001);

		// Without a limit the Data page shows its pie of incoming and outgoing, titled as the total.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("datalimit", -1).commit();
		main.Reload();
		LinearLayout chart = (LinearLayout) data.findViewById(R.id.chart);
		assertTrue(waitFor(() -> chart.getChildCount() > 0 && ((GraphicalView) chart.getChildAt(0)).getCategorySeries() != null));
		assertTrue(((GraphicalView) chart.getChildAt(0)).getCategorySeries().getTitle().startsWith(main.getString(R.string.total_data) + ":"));
	}
}
