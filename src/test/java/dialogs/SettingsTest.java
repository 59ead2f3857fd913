/*
 * Drives the settings menu of MainActivity under Robolectric as a user would, then checks both the
 * saved preferences and the totals the pages show afterwards. Each test seeds Readings through
 * call and sms, which use MobileTracker's insert helpers so the time fields match the date, and
 * then starts the screen. Actions find dialogs by fragment tag: settings opens the menu and a row,
 * row taps a list entry, input fills a field and ok presses the positive button, with row and ok
 * ending in settle. Reads go through shows, which polls until the page shows the expected text.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.selvotia.usagemonitor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.function.Supplier;

import billing.BillingStandIn;
import getters.GetValues;
import gui.MainActivity;
import gui.NumberExclusion;
import database.ReadingsDBAdapter;
import service.MobileTracker;
import support.AppTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings menu as a user drives it: each row's dialog saves its setting and the pages show
 * the totals it gives; excluded numbers and the incognito password.
 */
public class SettingsTest extends AppTest {
	/**
	 * Offsets into the overview list past its header: calls sit at row 1 and SMS at row 3, with
	 * data (1) between them.
	 */
	private static final int CALL = 0, SMS = 2;
	/**
	 * The screen under test; it is reassigned whenever a test starts or recreates the activity,
	 * since every helper reads dialogs and pages through it.
	 */
	private MainActivity main;

	@Test
	public void limitFreeIncomingAndPremiumMinutePulse() throws Exception {
		// A minute back, so each call is dated just before the screen loads.
		long now = System.currentTimeMillis() - 60000;
		// 570 s outgoing (type 2) and 120 s incoming (type 1) add up to 690 s, the 11m 30s shown
		// before any limit exists.
		call(now, "5550001", 570, 2);
		call(now, "5550002", 120, 1);
		main = start(new Intent());
		shows("0h 11m 30s", () -> overview(CALL));
		// Page 1 is the calls page, and its header holds the limit usage.
		shows("Limit not set", () -> header(1, R.id.txtlimitusage));

		settings(0); row("settings", 0);
		input("show_limit", R.id.txtlimit, "100");
		ok("show_limit"); // incoming calls are free by default: only the outgoing one counts
		// 570 s is 9m 30s, and the limit usage counts whole minutes, so it reads 9 of 100.
		shows("0h 9m 30s", () -> overview(CALL));
		shows("9/100", () -> header(1, R.id.txtlimitusage));

		row("settings", 3);
		// The free_incoming checkbox is found by type in the dialog's window rather than by id.
		find(dialog("free_incoming").getWindow().getDecorView(), CheckBox.class).setChecked(false);
		ok("free_incoming");
		// Both calls count again: 690 s, or 11 whole minutes of 100.
		shows("0h 11m 30s", () -> overview(CALL));
		shows("11/100", () -> header(1, R.id.txtlimitusage));

		row("settings", 1); // minute pulse: a user who does not pay stays without it
		assertEquals(main.getString(R.string.not_premium), ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.isPremium);
		assertNull(main.getSupportFragmentManager().findFragmentByTag("set_pulse"));
		BillingStandIn.setPaid(true);
		row("settings", 1); // buys premium
		assertTrue(MainActivity.isPremium);
		row("settings", 1);
		input("set_pulse", R.id.txtpulse, "60"); // every started minute counts whole
		ok("set_pulse");
		// With a 60 s pulse, 570 s rounds up to 600 and 120 stays 120, giving 720 s, or 12m 0s.
		shows("0h 12m 0s", () -> overview(CALL));
		shows("12/100", () -> header(1, R.id.txtlimitusage));

		settings(1); row("settings", 0); // the data limit, in MB
		input("show_limit", R.id.txtlimit, "500");
		ok("show_limit");
		// Only the suffix is checked, so the used amount of data does not matter here.
		assertTrue(waitFor(() -> header(2, R.id.txtlimitusage).endsWith("/500")));
	}

	@Test
	public void billingCycleNightsWeekendsAndClearUsage() throws Exception {
		Calendar night = Calendar.getInstance();
		night.set(Calendar.HOUR_OF_DAY, 0);
		night.set(Calendar.MINUTE, 0);
		// One second past today's midnight, inside the default night hours; 300 + 60 s give the 6m
		// 0s below.
		call(night.getTimeInMillis() + 1000, "5550001", 300, 2);
		call(System.currentTimeMillis() - 60000, "5550002", 60, 2);
		prefs().edit().putInt("calllimit", 100).commit();
		main = start(new Intent());
		shows("0h 6m 0s", () -> overview(CALL));

		settings(4); row("select_unlimited", 0); // nights, 21:00 to 06:00 unless changed
		((CheckBox) dialog("set_unlimited").findViewById(R.id.chkunlim)).performClick();
		ok("set_unlimited");
		// Only the 60 s call is still billed.
		shows("0h 1m 0s", () -> overview(CALL)); // the call at 00:00 is free now

		row("select_unlimited", 1); // weekends: a start before 17:00 is refused
		AlertDialog weekends = dialog("set_unlimited");
		// The weekends dialog opens with the Friday start hint.
		assertEquals(main.getString(R.string.start_friday), ((TextView) weekends.findViewById(R.id.txtulimstart)).getText().toString());
		((CheckBox) weekends.findViewById(R.id.chkunlim)).performClick();
		((TimePicker) weekends.findViewById(R.id.tpstart)).setCurrentHour(12);
		ok("set_unlimited");
		// A 12:00 start is refused with a toast, and the weekends switch stays off.
		assertEquals(main.getString(R.string.start_time_must_be), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("weekendscheck", false));
		row("select_unlimited", 1);
		((CheckBox) dialog("set_unlimited").findViewById(R.id.chkunlim)).performClick();
		ok("set_unlimited");
		assertTrue(prefs().getBoolean("weekendscheck", false));
		// Left at its default, the start is 21:00, which is accepted and stored as hour 21.
		assertEquals(21, prefs().getInt("weekendsstarthour", -1));

		// Kept to prove that the range text changes with the cycle.
		String monthly = header(0, R.id.txtrange);
		settings(3); // billing cycle: daily
		((Spinner) dialog("set_cycle").findViewById(R.id.cycletypespinner)).setSelection(0);
		// Lets the spinner's new selection reach its listener before OK is pressed.
		settle();
		ok("set_cycle");
		// A daily cycle begins and ends today, written as the month name in US English followed by
		// the day of the month.
		String day = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, java.util.Locale.US) + " " + Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		shows(main.getString(R.string.billing_cycle) + ": " + day + " - " + day, () -> header(0, R.id.txtrange));
		assertNotEquals(monthly, header(0, R.id.txtrange));

		settings(5); row("clear_usage", 0); // clear all, after a yes
		// The clear-all row asks first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(main.getString(R.string.db_cleared), ShadowToast.getTextOfLatestToast());
		shows("0h 0m 0s", () -> overview(CALL)); // the page reloaded without the call left
	}

	@Test
	public void premiumRowsFrequencyAndWidgets() throws Exception {
		main = start(new Intent());
		// A user who is not premium gets a toast from this row and no frequency dialog.
		settings(6); row("premium_features", 1);
		assertEquals(main.getString(R.string.not_premium), ShadowToast.getTextOfLatestToast());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("set_frequency"));
		becomePremium();

		row("premium_features", 1);
		((RadioGroup) dialog("set_frequency").findViewById(R.id.frequencyRadioGroup)).check(R.id.radiofreqex);
		ok("set_frequency");
		// radiofreqex stores 5 in data_update_frequency; 15 is only this read's default.
		assertEquals(5, prefs().getInt("data_update_frequency", 15));
		Intent started;
		// Drains the queue of started services until one with the UpdateService action turns up;
		// null means it was never restarted after the change.
		do started = shadowOf(app).getNextStartedService(); while (started != null && !"UpdateService".equals(started.getAction()));
		assertNotNull("UpdateService not restarted", started);

		prefs().edit().putBoolean("haswidgets2x3", true).commit(); // a widget in use gets its timer restarted
		row("premium_features", 2);
		((RadioGroup) dialog("configure_widget").findViewById(R.id.widgetupdateRadioGroup)).check(R.id.radiowidgetslow);
		ok("configure_widget");
		// 3600000 ms is one hour between widget updates.
		assertEquals(3600000, prefs().getInt("widgetupdate", 0));
		// The same drain, this time for the service of the 2x3 widget that was flagged as in use.
		do started = shadowOf(app).getNextStartedService(); while (started != null && !"Widget2x3UpdateService".equals(started.getAction()));
		assertNotNull("Widget2x3UpdateService not restarted", started);
	}

	@Test
	public void incognitoAsksForAPasswordAndHidesTheBreakdown() throws Exception {
		// One outgoing call and one sent SMS give the calls and SMS pages a number to break down.
		call(System.currentTimeMillis() - 60000, "5550001", 60, 2);
		sms(System.currentTimeMillis() - 60000, "5550001", 2);
		main = start(new Intent());
		settings(6);
		becomePremium();
		// visibility(1) reads the breakdown button on the calls page.
		shows("VISIBLE", () -> visibility(1));

		row("premium_features", 0);
		((ToggleButton) dialog("incognito").findViewById(R.id.incogtoggle)).setChecked(true);
		ok("incognito"); // the first time: create a password
		// OK with both fields empty is refused with field_blank.
		ok("create_password");
		assertEquals(main.getString(R.string.field_blank), ShadowToast.getTextOfLatestToast());
		input("create_password", R.id.txtincog_createpassword, "secret");
		// The confirmation differs only in case, so it is refused and incognito stays off.
		input("create_password", R.id.txtincog_confirmpassword, "secreT");
		ok("create_password");
		assertEquals(main.getString(R.string.password_does_not_match), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("isincog", false));
		input("create_password", R.id.txtincog_confirmpassword, "secret");
		ok("create_password");
		assertTrue(prefs().getBoolean("isincog", false));
		// Because the default is "secret", a missing key would fail this too, so it proves that a
		// value is stored and that it is not the plain text.
		assertNotEquals("secret", prefs().getString("password", "secret"));
		shows("GONE", () -> visibility(1));
		// The breakdown is hidden on both the calls and the SMS pages.
		shows("GONE", () -> visibility(3));

		// Tearing down and starting again checks that incognito is read back from preferences on a
		// new start.
		mainController.pause().stop().destroy();
		main = start(new Intent()); // a start in incognito
		settings(6);
		row("premium_features", 0); // later: enter it
		((ToggleButton) dialog("incognito").findViewById(R.id.incogtoggle)).setChecked(false);
		ok("incognito");
		input("enter_password", R.id.txtincog_enterpassword, "wrong");
		ok("enter_password");
		assertEquals(main.getString(R.string.password_does_not_match), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs().getBoolean("isincog", false));
		input("enter_password", R.id.txtincog_enterpassword, "secret");
		ok("enter_password");
		assertFalse(prefs().getBoolean("isincog", false));
		shows("VISIBLE", () -> visibility(1));
		// Pages 1 to 3 are calls, data and SMS; each breakdown button shows again and switches to
		// its hide label.
		for (int page = 1; page <= 3; page++) {
			((Button) headerView(page, R.id.btn_breakdown)).performClick();
			settle();
			assertEquals(main.getString(R.string.hide_breakdown), header(page, R.id.btn_breakdown));
		}
		assertEquals(2, page(1).getListView().getAdapter().getCount()); // the header and the number's row
		assertEquals(2, page(3).getListView().getAdapter().getCount());
	}

	@Test
	public void passwordDialogRebuiltOnRotationTakesThePassword() throws Exception {
		// Stores a password encoded the way the app stores it, so turning incognito on goes
		// straight to enter_password.
		prefs().edit().putString("password", new security.StringEncryption().Encode("secret")).commit();
		main = start(new Intent());
		settings(6);
		becomePremium();
		row("premium_features", 0);
		((ToggleButton) dialog("incognito").findViewById(R.id.incogtoggle)).setChecked(true);
		ok("incognito");
		// Rebuilds the activity as a rotation does; the dialog comes back under its tag in the new
		// instance, so main must be read again.
		mainController.recreate();
		main = mainController.get();
		settle();
		input("enter_password", R.id.txtincog_enterpassword, "secret");
		ok("enter_password");
		// The correct password closes the restored dialog.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("enter_password"));
	}

	@Test
	public void numbersTooLongForALimitOrPulseAreNotSaved() throws Exception {
		main = start(new Intent());
		settings(0); row("settings", 0);
		// 99999999999 is above the int maximum of 2147483647, so calllimit is left unset (-1).
		input("show_limit", R.id.txtlimit, "99999999999");
		ok("show_limit");
		assertEquals(-1, prefs().getInt("calllimit", -1));
		BillingStandIn.setPaid(true);
		// The first tap buys premium and the second opens the pulse dialog.
		row("settings", 1);
		row("settings", 1);
		input("set_pulse", R.id.txtpulse, "99999999999");
		ok("set_pulse");
		assertEquals(0, prefs().getInt("pulselimit", 0));
	}

	@Test
	public void minutePulseBillsEachStartedPulseInSeconds() throws Exception {
		long now = System.currentTimeMillis() - 60000;
		call(now, "5550001", 990, 2); // 33 whole pulses of 30 s
		call(now, "5550002", 95, 2); // 3 pulses and a started one: 120 s
		// 990 + 120 = 1110 s, with 30 as the pulse.
		assertEquals(1110, new GetValues(app).OutCallExclude(30, 0, Long.MAX_VALUE));
	}

	@Test
	public void unlimitedNightsAndWeekendsAreTheHoursTheUserSet() throws Exception {
		// Nights run from 21:00 to 06:00, and weekends from Friday 18:00 to Monday 08:00.
		prefs().edit().putBoolean("nightscheck", true).putInt("nightsstarthour", 21).putInt("nightsendhour", 6)
				.putBoolean("weekendscheck", true).putInt("weekendsstarthour", 18).putInt("weekendsendhour", 8).commit();
		// billed: Tuesday 20:30 and 06:10, Friday 17:30, Monday 08:30 (1 + 2 + 4 + 8 s)
		// free: Tuesday 21:10, Wednesday 05:30, Friday 18:30, Saturday 12:00, Monday 07:30
		int[][] calls = { { 5, 20, 30, 1 }, { 5, 6, 10, 2 }, { 8, 17, 30, 4 }, { 11, 8, 30, 8 },
				{ 5, 21, 10, 16 }, { 6, 5, 30, 32 }, { 8, 18, 30, 64 }, { 9, 12, 0, 128 }, { 11, 7, 30, 256 } };
		// Durations are powers of two, so a sum tells exactly which calls were billed: 15 is 1 + 2
		// + 4 + 8, and any free call counted would add 16 or more.
		Calendar c = Calendar.getInstance();
		for (int[] at : calls) {
			c.set(2024, Calendar.MARCH, at[0], at[1], at[2]); // 5 March 2024 is a Tuesday
			call(c.getTimeInMillis(), "5550001", at[3], 1);
			// Each slot is recorded as both incoming and outgoing, so both totals are tested
			// against the same hours.
			call(c.getTimeInMillis(), "5550001", at[3], 2);
		}
		GetValues values = new GetValues(app);
		assertEquals(15, values.InCallExclude(0, 0, Long.MAX_VALUE));
		assertEquals(15, values.OutCallExclude(0, 0, Long.MAX_VALUE));
	}

	@Test
	public void excludedNumberDropsItsCallsWhileALimitIsSet() throws Exception {
		long now = System.currentTimeMillis() - 60000;
		call(now, "5550001", 600, 2);
		// 600 + 300 s give 15m; excluding 0800123 leaves 600 s, or 10m.
		call(now, "0800123", 300, 2);
		prefs().edit().putInt("calllimit", 100).commit();
		main = start(new Intent());
		shows("0h 15m 0s", () -> overview(CALL));
		shows("15/100", () -> header(1, R.id.txtlimitusage));

		// Settings row 0 is calls and its third row opens the exclusion list, which receives type
		// 1 for calls.
		exclusions(0, 2, 1, "0800*#"); // "*#" is the wildcard
		shows("0h 10m 0s", () -> overview(CALL));
		shows("10/100", () -> header(1, R.id.txtlimitusage));

		// null removes the one listed entry again, which brings the total back.
		exclusions(0, 2, 1, null);
		shows("0h 15m 0s", () -> overview(CALL));
		shows("15/100", () -> header(1, R.id.txtlimitusage));
	}

	@Test
	public void excludedNumberDropsItsSMSWhileALimitIsSet() throws Exception {
		long now = System.currentTimeMillis() - 60000;
		// Two sent messages to different numbers; excluding the second leaves 1 of 10.
		sms(now, "5550001", 2);
		sms(now, "5550002", 2);
		prefs().edit().putInt("smslimit", 10).commit();
		main = start(new Intent());
		shows("2", () -> overview(SMS));
		shows("2/10", () -> header(3, R.id.txtlimitusage));

		// Settings row 2 is SMS and its second row opens the exclusion list, which receives type
		// 2.
		exclusions(2, 1, 2, "5550002");
		shows("1", () -> overview(SMS));
		shows("1/10", () -> header(3, R.id.txtlimitusage));

		exclusions(2, 1, 2, null);
		shows("2", () -> overview(SMS));
		shows("2/10", () -> header(3, R.id.txtlimitusage));
	}

	// ---- the user's actions ----

	/**
	 * Opens the excluded numbers of a type from its settings row, adds the number or (null)
	 * removes the one listed, and comes back to the main screen.
	 */
	private void exclusions(int settingsRow, int subRow, int type, String number) throws Exception {
		settings(settingsRow); row("settings", subRow);
		// The row starts NumberExclusion as an activity, not as a dialog, so it is read from the
		// queue of started activities.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(NumberExclusion.class.getName(), i.getComponent().getClassName());
		assertEquals(type, i.getIntExtra("type", 0));
		// Pausing and stopping main mirrors the new screen covering it; restart().start().resume()
		// later brings it back so it reloads with the changed list.
		mainController.pause().stop();
		ActivityController<NumberExclusion> screen = Robolectric.buildActivity(NumberExclusion.class, i).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.listexclnumbers);
		if (number != null) {
			((EditText) screen.get().findViewById(R.id.txtexclnumber)).setText(number);
			screen.get().findViewById(R.id.btnaddnumber).performClick();
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(number, list.getAdapter().getItem(0));
		} else {
			assertEquals(1, list.getAdapter().getCount());
			// Tapping the entry asks to confirm the removal, and the positive button deletes it.
			list.performItemClick(null, 0, 0);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
			assertEquals(0, list.getAdapter().getCount());
		}
		screen.pause().stop().destroy();
		mainController.restart().start().resume();
		settle();
	}

	/** Buys premium from a premium row (a user who is not premium gets the purchase there). */
	private void becomePremium() throws Exception {
		BillingStandIn.setPaid(true);
		row("premium_features", 1);
		assertTrue(MainActivity.isPremium);
	}

	private void settings(int row) throws Exception {
		// Menu item 0 opens the settings dialog, whose list row then taps.
		shadowOf(main).clickMenuItem(0);
		row("settings", row);
	}

	private DialogFragment fragment(String tag) throws Exception {
		// waitFor may give up, so the lookup after it can still be null; dialog reports that case
		// with the tag.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private AlertDialog dialog(String tag) throws Exception {
		DialogFragment f = fragment(tag);
		assertNotNull(tag + " not shown", f);
		return (AlertDialog) f.getDialog();
	}

	private void row(String tag, int position) throws Exception {
		ListView ls = (ListView) dialog(tag).findViewById(R.id.settingslist);
		// Passes the adapter's view for the row, with the position as both position and id, as a
		// tap would; settle lets the work the click starts finish.
		ls.performItemClick(ls.getAdapter().getView(position, null, ls), position, position);
		settle();
	}

	private void input(String tag, int id, String text) throws Exception {
		((EditText) dialog(tag).findViewById(id)).setText(text);
	}

	private void ok(String tag) throws Exception {
		dialog(tag).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	// ---- what the user sees ----

	/** The total of the Overview row of a type (0 calls, 2 SMS). */
	private String overview(int type) {
		ListView lv = page(0).getListView();
		// Fewer than four rows means the overview has not loaded yet, and the empty string keeps
		// shows waiting.
		if (lv.getAdapter().getCount() < 4) return "";
		// Row 0 is the header, so type 0 maps to row 1 and type 2 to row 3.
		return ((TextView) lv.getAdapter().getView(1 + type, null, lv).findViewById(R.id.overview_total)).getText().toString();
	}

	private View headerView(int page, int id) {
		ListView lv = page(page).getListView();
		// Adapter position 0 is each page's header.
		return lv.getAdapter().getView(0, null, lv).findViewById(id);
	}

	private String header(int page, int id) {
		return ((TextView) headerView(page, id)).getText().toString();
	}

	private String visibility(int page) {
		int v = headerView(page, R.id.btn_breakdown).getVisibility();
		// Returned as text so that shows can poll it like any other string.
		return v == View.VISIBLE ? "VISIBLE" : v == View.GONE ? "GONE" : "INVISIBLE";
	}

	private android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static <T extends View> T find(View v, Class<T> c) {
		// Searches the view tree depth first; the first match wins, and null means none was found.
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	private static void shows(String expected, Supplier<String> actual) throws Exception {
		// The assert after waitFor reports the actual text if the wait ran out.
		waitFor(() -> expected.equals(actual.get()));
		assertEquals(expected, actual.get());
	}

	private void call(long date, String tel, long seconds, int type) {
		// Each insert uses a new adapter, and the helper derives the minute, hour and day fields
		// from date.
		MobileTracker.insertCall(new ReadingsDBAdapter(app), date, null, tel, seconds, type);
	}

	private void sms(long date, String tel, int type) {
		// Every message is 10 characters long; only the date, number and type vary.
		MobileTracker.insertSMS(new ReadingsDBAdapter(app), date, null, tel, 10, type);
	}
}
