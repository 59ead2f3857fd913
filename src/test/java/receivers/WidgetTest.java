/*
 * Places widgets through the shadow widget manager over fixed readings, runs the update services
 * or the auto-update broadcast, and reads the texts and click intents of each widget's views. The
 * readings are one 125-second call, 4 MiB plus 1 MiB of data and three SMS, so calls read "0h 2m
 * 5s", data "5.00 MB" and SMS "3". The 1x1 and 2x1 go through WidgetConfigure first, where the
 * list item chosen picks the figure shown. Each tap must open the splash screen with an ID for its
 * figure.
 */
package receivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvotia.usagemonitor.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import getters.CheckCycle;
import gui.SplashScreenActivity;
import gui.WidgetConfigure;
import database.ReadingsDBAdapter;
import service.MobileTracker;
import service.Widget1x1UpdateService;
import service.Widget2x3UpdateService;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widgets show this cycle's figures, and the 1x1 and 2x1 ask which. */
public class WidgetTest extends AppTest {
	/**
	 * Holds the widgets each test creates; getViewFor gives the views a widget currently shows.
	 */
	private ShadowAppWidgetManager widgets;
	private ReadingsDBAdapter db;
	private long now;

	@Before
	public void readings() {
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		db = new ReadingsDBAdapter(app);
		// One second in the past. The SMS rows below step back from it by one millisecond each, so
		// their times differ.
		now = System.currentTimeMillis() - 1000;
		MobileTracker.insertCall(db, now, "Ann", "5551234", 125, 2);
		// The two byte counts, 4 MiB and 1 MiB, add up to the "5.00 MB" the widgets are expected
		// to show.
		recordData(db, now, 4L * 1048576, 1048576);
		for (int i = 0; i < 3; i++) MobileTracker.insertSMS(db, now - i, null, "5551234", 20, 2);
	}

	private String text(int widget, int view) {
		return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
	}

	/** Taps a view of the widget; returns the activity it opens. */
	private Intent tap(int widget, int view) {
		widgets.getViewFor(widget).findViewById(view).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	private static void assertOpens(int id, Intent started) {
		assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra("ID", 0));
	}

	/** The configure step as the launcher starts it for a new widget; returns its dialog. */
	private Activity configure(int widget) throws Exception {
		Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetConfigure.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		// setup() takes the configure activity through resume; callers then click the latest
		// dialog to choose the figure.
		return Robolectric.buildActivity(WidgetConfigure.class, i).setup().get();
	}

	@Test
	public void largeWidgetsShowCycleCallsDataAndSmsOnAutoUpdate() throws Exception {
		int w2x3 = widgets.createWidget(WidgetProvider_2x3.class, R.layout.widget_layout_2x3);
		int w3x1 = widgets.createWidget(WidgetProvider_3x1.class, R.layout.widget_layout_3x1);
		Robolectric.buildService(Widget2x3UpdateService.class).create().startCommand(0, 1);
		// Only the 2x3 service runs, yet the 3x1's SMS text is awaited, so that one service fills
		// both large widgets.
		assertTrue(waitFor(() -> text(w3x1, R.id.txt_sms_widget_3x1).length() > 0));

		CheckCycle cycle = new CheckCycle();
		cycle.GetCycle(2, 1, app);
		// The cycle text is CheckCycle's range with everything up to and including the first ": "
		// cut off.
		assertEquals(cycle.range.substring(cycle.range.indexOf(":") + 2), text(w2x3, R.id.txt_cycle_widget_2x3));
		assertEquals("0h 2m 5s", text(w2x3, R.id.txt_call_widget_2x3));
		assertEquals("5.00 MB", text(w2x3, R.id.txt_data_widget_2x3));
		assertEquals("3", text(w2x3, R.id.txt_sms_widget_2x3));
		assertEquals("0h 2m 5s", text(w3x1, R.id.txt_call_widget_3x1));
		assertEquals("5.00 MB", text(w3x1, R.id.txt_data_widget_3x1));
		assertEquals("3", text(w3x1, R.id.txt_sms_widget_3x1));
		assertOpens(101, tap(w2x3, R.id.img_data_widget_2x3));
		assertOpens(102, tap(w3x1, R.id.txt_sms_widget_type_3x1));
	}

	@Test
	public void configuredSmallWidgetsShowTheirFigureAndKeepIt() throws Exception {
		// A 10-minute call limit: the 2x1 call bar below gets a max of 600 seconds, with the
		// 125-second call as its progress.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("calllimit", 10).commit(); // as Set limit stores it
		int w1x1 = widgets.createWidget(WidgetProvider_1x1.class, R.layout.widget_layout_1x1);
		Activity step = configure(w1x1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // Data
		assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
		assertEquals(w1x1, shadowOf(step).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("5.00 MB", text(w1x1, R.id.txt_widget_1x1));
		assertOpens(101, tap(w1x1, R.id.txt_widget_type_1x1));

		int w2x1 = widgets.createWidget(WidgetProvider_2x1.class, R.layout.widget_layout_2x1);
		configure(w2x1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // Call
		assertEquals("0h 2m 5s", text(w2x1, R.id.txt_widget_2x1));
		ProgressBar bar = (ProgressBar) widgets.getViewFor(w2x1).findViewById(R.id.progresswidget_2x1);
		assertEquals(600, bar.getMax());
		assertEquals(125, bar.getProgress());

		// The stored choice is what the 1x1's own refresh draws.
		recordData(db, now, 1048576, 0);
		// After a further 1 MiB the total is 6 MiB, and the 1x1 service, run on its own, must draw
		// it in place of the earlier 5.
		Robolectric.buildService(Widget1x1UpdateService.class).create().startCommand(0, 1);
		assertTrue(waitFor(() -> text(w1x1, R.id.txt_widget_1x1).equals("6.00 MB")));
	}

	@Test
	public void everyTapOfEveryWidgetKeepsItsOwnIdAfterOneAutoUpdate() throws Exception {
		int w2x3 = widgets.createWidget(WidgetProvider_2x3.class, R.layout.widget_layout_2x3);
		int w3x1 = widgets.createWidget(WidgetProvider_3x1.class, R.layout.widget_layout_3x1);
		int w1x1 = widgets.createWidget(WidgetProvider_1x1.class, R.layout.widget_layout_1x1);
		configure(w1x1);
		// Item 2 is SMS, so this 1x1's tap is expected to carry 102 below.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2); // SMS
		int call2x1 = widgets.createWidget(WidgetProvider_2x1.class, R.layout.widget_layout_2x1);
		configure(call2x1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		int data2x1 = widgets.createWidget(WidgetProvider_2x1.class, R.layout.widget_layout_2x1);
		configure(data2x1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		// A single auto-update broadcast; the table below then checks that every view still
		// carries its own ID.
		app.sendBroadcast(new Intent(WidgetProvider_2x3.ACTION_AUTO_UPDATE));
		settle();

		// Each row is a widget, a view, and the ID its tap must carry: 99 for the cycle text, 100
		// for calls, 101 for data, 102 for SMS. The two 2x1 widgets share a view id, yet they must
		// open 100 and 101.
		int[][] taps = { { w2x3, R.id.txt_cycle_widget_2x3, 99 }, { w2x3, R.id.img_call_widget_2x3, 100 },
				{ w2x3, R.id.img_data_widget_2x3, 101 }, { w2x3, R.id.img_sms_widget_2x3, 102 },
				{ w3x1, R.id.txt_call_widget_type_3x1, 100 }, { w3x1, R.id.txt_data_widget_type_3x1, 101 },
				{ w3x1, R.id.txt_sms_widget_type_3x1, 102 }, { w1x1, R.id.txt_widget_type_1x1, 102 },
				{ call2x1, R.id.img_widget_2x1, 100 }, { data2x1, R.id.img_widget_2x1, 101 } };
		for (int[] tap : taps) assertOpens(tap[2], tap(tap[0], tap[1]));
	}

	@Test
	public void backingOutOfConfigureAssignsNothing() throws Exception {
		int w1x1 = widgets.createWidget(WidgetProvider_1x1.class, R.layout.widget_layout_1x1);
		Activity step = configure(w1x1);
		// Cancelling the choice dialog must finish the step with RESULT_CANCELED and store no kind
		// for the widget.
		ShadowAlertDialog.getLatestDialog().cancel();
		settle();
		assertTrue(step.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(step).getResultCode());
		for (String kind : new String[] { "callid", "dataid", "smsid" })
			assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(app).getInt("widget1x1" + kind, -1));
		assertEquals("", text(w1x1, R.id.txt_widget_1x1));
	}
}
