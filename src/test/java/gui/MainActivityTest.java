/*
 * Starts MainActivity under Robolectric and checks what its pages show: the overview list, the
 * page that an intent or a tapped row selects, the range chosen from the menu, a saved call limit,
 * and the previous month's charts. Readings is seeded through MobileTracker's insert helpers
 * before the screen starts. Each user action is followed by settle so that the pages reflect it
 * before their text is read.
 */
package gui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvotia.usagemonitor.R;

import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import database.ReadingsDBAdapter;
import service.MobileTracker;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

	@Test
	public void startShowsOverviewAndRowOpensItsPage() throws Exception {
		// Launched as it would be from the home screen.
		MainActivity main = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		View overview = page(0).getView();
		assertTrue(text(overview, R.id.txtrange).startsWith("Billing cycle: "));
		assertTrue(text(overview, R.id.txtremaining).matches("Days remaining: \\d+"));
		ListView rows = (ListView) overview.findViewById(android.R.id.list);
		assertEquals(4, rows.getAdapter().getCount()); // header, calls, data, SMS
		assertEquals("0h 0m 0s", text(rows.getChildAt(1), R.id.overview_total));

		// Tapping overview row 2 (data) moves the pager to page 2; the row index is the page
		// index.
		rows.performItemClick(null, 2, 0);
		assertEquals(2, pager(main).getCurrentItem());
	}

	@Test
	public void widgetIdOpensItsPage() throws Exception {
		// The intent's "ID" extra picks the starting page, and 101 lands on page 2.
		assertEquals(2, pager(start(new Intent().putExtra("ID", 101))).getCurrentItem());
	}

	@Test
	public void rangeFromMenuSetsPagesHeadersAndTotals() throws Exception {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		// 00:00:01 today falls inside both the today range and the picked range.
		today.set(Calendar.SECOND, 1);
		ReadingsDBAdapter db = new ReadingsDBAdapter(app);
		MobileTracker.insertCall(db, today.getTimeInMillis(), null, "5551234", 120, 2);
		// An incoming call three days back lies outside today but inside the picked range, giving
		// 120 + 60 s, or 3m.
		MobileTracker.insertCall(db, today.getTimeInMillis() - 3 * 86400000L, null, "5551234", 60, 1);
		MainActivity main = start(new Intent());

		// Option 2 of the range list is today.
		range(main, 2);
		assertEquals("Minutes Used Today", text(page(1).getView(), R.id.txtheader));
		assertEquals("Total minutes: 0h 2m 0s", text(page(1).getView(), R.id.txttotal));
		assertEquals("SMS Used Today", text(page(3).getView(), R.id.txtheader));

		range(main, 8);
		Calendar first = (Calendar) today.clone();
		first.add(Calendar.DAY_OF_MONTH, -3);
		// The first picker takes the start date, and a second one then opens for the end date.
		pickDate(first);
		pickDate(today);
		assertEquals(8, MainActivity.option);
		assertTrue(text(page(1).getView(), R.id.txtheader).startsWith("Minutes Used For "));
		assertEquals("Total minutes: 0h 3m 0s", text(page(1).getView(), R.id.txttotal));
	}

	@Test
	public void callLimitIsSavedAndShownAfterReload() throws Exception {
		MainActivity main = start(new Intent());
		assertEquals("Limit not set", text(page(1).getView(), R.id.txtlimitusage));
		shadowOf(main).clickMenuItem(0);
		settle();
		// Row 0 of the settings list is Call, and row 0 of its submenu is Set limit.
		clickRow(0); // Call
		clickRow(0); // Set limit
		Dialog limit = ShadowDialog.getLatestDialog();
		((EditText) limit.findViewById(R.id.txtlimit)).setText("100");
		((AlertDialog) limit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertEquals(100, PreferenceManager.getDefaultSharedPreferences(app).getInt("calllimit", -1));
		// Nothing has been used yet, so it reads 0 of the 100.
		assertEquals("0/100", text(page(1).getView(), R.id.txtlimitusage));
		ListView rows = (ListView) page(0).getView().findViewById(android.R.id.list);
		// Once a limit exists, the calls row of the overview shows its progress bar.
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.overview_progress).getVisibility());
	}

	@Test
	public void leavingTheScreenWhileItsPagesLoadDropsTheLoads() throws Exception {
		MobileTracker.insertCall(new ReadingsDBAdapter(app), System.currentTimeMillis() - 60000, null, "5550001", 60, 2);
		MainActivity main = start(new Intent());
		mainController.pause().stop();
		// Reloading while stopped starts new loads that finish after destroy; settling over and
		// over runs them out, and the test fails only if one of them throws.
		main.Reload(); // all four pages load again
		mainController.destroy();
		for (int i = 0; i < 25; i++) settle(); // the loads end after the screen is gone
	}

	@Test
	public void previousMonthChartsOfMinutesAndSmsRunToTheMonthsEnd() throws Exception {
		Calendar last = Calendar.getInstance();
		last.set(Calendar.DAY_OF_MONTH, 1);
		// The last day of the previous month, at noon.
		last.add(Calendar.DAY_OF_MONTH, -1);
		last.set(Calendar.HOUR_OF_DAY, 12);
		ReadingsDBAdapter db = new ReadingsDBAdapter(app);
		MobileTracker.insertCall(db, last.getTimeInMillis(), null, "5551234", 120, 2);
		MobileTracker.insertSMS(db, last.getTimeInMillis(), null, "5551234", 5, 2);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("calllimit", 100).putInt("smslimit", 100).commit();
		// Option 6 of the range list is the previous month.
		range(start(new Intent()), 6);

		// For example, a 30-day month gives 31 points.
		int points = last.get(Calendar.DAY_OF_MONTH) + 1; // the starting 0, then a point a day
		for (int position : new int[] { 1, 3 }) {
			LinearLayout chart = (LinearLayout) page(position).getView().findViewById(R.id.chart);
			TimeSeries series = ((GraphicalView) chart.getChildAt(0)).getDataset().getSeriesAt(0);
			assertEquals(points, series.getItemCount());
			// The single record falls on the last day, so the last point holds the whole total:
			// 120 s shown as 2 minutes, or 1 message.
			assertEquals(position == 1 ? 2.0 : 1.0, series.getY(points - 1), 0); // 2 minutes, 1 SMS
		}
	}

	/**
	 * Menu item 1 opens the range list, and which is the option's index.
	 */
	private static void range(MainActivity main, int which) throws Exception {
		shadowOf(main).clickMenuItem(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		settle();
	}

	private static void pickDate(Calendar c) throws Exception {
		// The date picker is the latest dialog; updateDate followed by OK picks the date as a user
		// would.
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static void clickRow(int row) throws Exception {
		// Reads the list in whichever dialog opened last, so calls must follow the order in which
		// the menus open.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.settingslist);
		list.performItemClick(null, row, 0);
		settle();
	}

	private static ViewPager pager(MainActivity main) {
		return (ViewPager) main.findViewById(R.id.pager);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
