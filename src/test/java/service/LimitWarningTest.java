/*
 * Sets limits through ShowLimitDialog, seeds Readings, runs CheckNotificationService on the test
 * thread and collects the notifications it posts, sorted by id. A run counts as finished once a
 * "done check notify" log entry appears. Any DisplayNotification activity it starts is built
 * before the notifications are read. The tests cover the 75% threshold per kind, one warning per
 * day until Set limit is saved again, the ID each tap carries and the page it opens, and when the
 * next check is scheduled.
 */
package service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.selvotia.usagemonitor.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import dialogs.ShowLimitDialog;
import gui.DisplayNotification;
import gui.MainActivity;
import gui.SplashScreenActivity;
import database.ReadingsDBAdapter;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CheckNotificationService warns at 75% of a limit set in Set limit, once a day. */
public class LimitWarningTest extends AppTest {

	/** Set limit as the settings open it: types the limit, ticks the warning box, presses OK. */
	private void setLimit(int kind, int limit) throws Exception {
		// A bare FragmentActivity is enough to host the dialog fragment.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ShowLimitDialog.newInstance(app.getString(kind)).show(host.getSupportFragmentManager(), "show_limit");
		settle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtlimit)).setText(Integer.toString(limit));
		((CheckBox) dialog.findViewById(R.id.checkbox1)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** One run of the service; returns the notifications it posts, by id. */
	private List<StatusBarNotification> check() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cleared first, so only this run's notifications are returned.
		nm.cancelAll();
		// The count of finished runs so far; the wait below ends only when a new log entry lifts
		// it past this.
		int runs = done();
		CheckNotificationService service = Robolectric.buildService(CheckNotificationService.class).create().get();
		service.onHandleIntent(new Intent());
		assertTrue(waitFor(() -> done() > runs));
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null)
			if (started.getComponent().getClassName().equals(DisplayNotification.class.getName()))
				Robolectric.buildActivity(DisplayNotification.class, started).setup();
		List<StatusBarNotification> posted = new ArrayList<>(Arrays.asList(nm.getActiveNotifications()));
		// Sorted by id, so callers can index the warnings as 100 for calls, 101 for data and 102
		// for SMS.
		posted.sort((a, b) -> a.getId() - b.getId());
		return posted;
	}

	private static int done() {
		int n = 0;
		// Counts every matching entry logged so far, so it must be compared against a count taken
		// before the run.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Call SMS Data")) if (item.msg.equals("done check notify")) n++;
		return n;
	}

	private static String text(StatusBarNotification n) {
		return n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Taps the notification; returns the activity it opens. */
	private Intent tap(StatusBarNotification n) throws Exception {
		n.getNotification().contentIntent.send();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void callWarningOnceADayRearmedBySetLimitAndItsTapOpensMinutes() throws Exception {
		long now = System.currentTimeMillis() - 1000;
		// 80 minutes against a 100-minute limit is 80%, past the 75% mark.
		MobileTracker.insertCall(new ReadingsDBAdapter(app), now, "Ann", "5551234", 80 * 60, 2);
		setLimit(R.string.call, 100);

		List<StatusBarNotification> posted = check();
		assertEquals(1, posted.size());
		assertEquals(100, posted.get(0).getId());
		// The text is the percentage to two decimals, followed by the kind's string.
		assertEquals("80.00" + app.getString(R.string.minutes_nearly_exceeded), text(posted.get(0)));
		Intent tap = tap(posted.get(0));

		assertEquals(0, check().size()); // same day: held back
		// Saving a limit again, even a different one, lets a check on the same day warn once more.
		setLimit(R.string.call, 90);
		assertEquals(1, check().size());

		assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(100, tap.getIntExtra("ID", 0));
		// The tap intent goes through the normal start, and ID 100 lands the pager on page 1.
		MainActivity main = start(tap);
		assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void threeWarningsEachKeepTheirOwnTap() throws Exception {
		long now = System.currentTimeMillis() - 1000;
		ReadingsDBAdapter db = new ReadingsDBAdapter(app);
		MobileTracker.insertCall(db, now, null, "5551234", 80 * 60, 2);
		recordData(db, now, 80L * 1048576, 0);
		// With 80 minutes of 100, 80 MiB of 100 and 8 SMS of 10, all three kinds reach 80%.
		for (int i = 0; i < 8; i++) MobileTracker.insertSMS(db, now - i, null, "5551234", 20, 2);
		setLimit(R.string.call, 100);
		setLimit(R.string.data, 100);
		setLimit(R.string.sms, 10);

		List<StatusBarNotification> posted = check();
		assertEquals(3, posted.size());
		for (StatusBarNotification n : posted) {
			Intent tap = tap(n);
			assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals(n.getId(), tap.getIntExtra("ID", 0));
		}
	}

	@Test
	@Config(instrumentedPackages = "service") // the service's System.currentTimeMillis then reads the test's clock
	public void checkAtNightIsNextAtSixThatMorningAndLateEveningAtSixTheNextMorning() throws Exception {
		Calendar at = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so the expected times are exact sums of
		// hours.
		at.clear();
		at.set(2030, Calendar.JUNE, 10, 2, 0);
		// 02:00 plus 4 hours is 06:00 the same morning.
		assertEquals(at.getTimeInMillis() + 4 * 3600000L, nextCheck(at.getTimeInMillis()));
		at.set(Calendar.HOUR_OF_DAY, 23);
		// 23:00 plus 7 hours is 06:00 the next morning.
		assertEquals(at.getTimeInMillis() + 7 * 3600000L, nextCheck(at.getTimeInMillis()));
	}

	/** Runs the service at that time; returns the time of the next check it schedules. */
	private long nextCheck(long time) throws Exception {
		// The clock is set before the service is built, and the trigger time of the alarm it
		// schedules is read back as the next check.
		SystemClock.setCurrentTimeMillis(time);
		Robolectric.buildService(CheckNotificationService.class).create().get().onHandleIntent(new Intent());
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs();
	}

	@Test
	public void dataAndSmsOverThreeQuartersWarnCallsUnderDoNot() throws Exception {
		long now = System.currentTimeMillis() - 1000;
		ReadingsDBAdapter db = new ReadingsDBAdapter(app);
		// 70 of 100 minutes stays under 75%, while 60 + 20 = 80 MiB of 100 and 8 of 10 SMS reach
		// 80%. That gives two warnings, data first by id.
		MobileTracker.insertCall(db, now, "Ann", "5551234", 70 * 60, 2);
		recordData(db, now, 60L * 1048576, 20L * 1048576);
		for (int i = 0; i < 8; i++) MobileTracker.insertSMS(db, now - i, null, "5551234", 20, 2);
		setLimit(R.string.call, 100);
		setLimit(R.string.data, 100);
		setLimit(R.string.sms, 10);

		List<StatusBarNotification> posted = check();
		assertEquals(2, posted.size());
		assertEquals(101, posted.get(0).getId());
		assertEquals("80.00" + app.getString(R.string.data_nearly_exceeded), text(posted.get(0)));
		assertEquals(102, posted.get(1).getId());
		assertEquals("80.00" + app.getString(R.string.sms_nearly_exceeded), text(posted.get(1)));

		MainActivity main = start(tap(posted.get(1)));
		// ID 102 opens the SMS page, at position 3.
		assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
	}
}
