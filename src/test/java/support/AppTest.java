package support;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.ListFragment;

import com.selvotia.usagemonitor.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import billing.BillingStandIn;
import gui.MainActivity;
import gui.SplashScreen;
import database.ReadingsDBAdapter;
import database.TempDataDBAdapter;
import receivers.WifiReceiver;
import service.MobileTracker;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: each test starts as a new install. The app keeps its state in
 * static fields, which outlive a test in Robolectric's sandbox, so they are set back here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	/** The controller of the main screen start() opened, to pause and resume it. */
	protected ActivityController<MainActivity> mainController;

	@Before
	public void newInstall() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (Class<?> c : new Class<?>[] { ReadingsDBAdapter.class, TempDataDBAdapter.class }) {
			setStatic(c, "DBHelper", null);
			setStatic(c, "db", null);
		}
		MainActivity.option = 0;
		MainActivity.isPremium = false;
		MainActivity.isShowBillable = false;
		SplashScreen.tabID = 0;
		MobileTracker.isStarted = false;
		WifiReceiver.isWifiConnected = false;
		BillingStandIn.setPaid(false);
		// Robolectric runs no service by itself: MainActivity's bindService gets the tracker's binder.
		MobileTracker tracker = Robolectric.buildService(MobileTracker.class).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MobileTracker.class), tracker.onBind(null));
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper, giving background threads time, until the condition holds (5 s at most). */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Lets queued and background work settle. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
	}

	/** A page of the main screen last started: 0 Overview, 1 Minutes, 2 Data, 3 SMS. */
	protected ListFragment page(int position) {
		return (ListFragment) mainController.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** A data reading as UpdateService records it: the time fields taken from the date. */
	protected static void recordData(ReadingsDBAdapter db, long date, long in, long out) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		db.insertData(date, in, out, 1, c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.DAY_OF_WEEK),
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
	}

	/** Starts the app from its launcher activity and returns the main screen it opens. */
	protected MainActivity start(Intent launch) throws Exception {
		Activity splash = Robolectric.buildActivity(gui.SplashScreenActivity.class, launch).setup().get();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		mainController = Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible();
		MainActivity main = mainController.get();
		settle();
		return main;
	}
}
