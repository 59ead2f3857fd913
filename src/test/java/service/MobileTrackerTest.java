/*
 * Stands in for the phone's call log and SMS store with an in-memory SQLite provider. It then
 * starts the app and reads the Minutes, SMS and Overview pages as text joined by "|", along with
 * direct queries on the Readings database. The seeded history is an incoming 60-second call, an
 * outgoing 30-second call, a missed call, and a received, a sent and a draft message. Tests cover
 * the first-start import, later tracking, merging by number in the breakdowns, Save to SD with
 * restore, and the time columns of a stored call.
 */
package service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvotia.usagemonitor.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.util.Calendar;

import getters.GetValues;
import gui.MainActivity;
import gui.SplashScreen;
import database.ReadingsDBAdapter;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls and messages reach the pages: the first start imports the phone's call log and SMS store,
 * MobileTracker records what comes later, and Save to SD / restore carries the rows over.
 */
public class MobileTrackerTest extends AppTest {
	/**
	 * Written as the pages render them, with one page's fields joined by "|".
	 */
	private static final String MINUTES = "Incoming minutes: 0h 1m 0s|Outgoing minutes: 0h 0m 30s";
	private static final String SMS = "Total SMS: 2|Incoming SMS: 1|Outgoing SMS: 1";
	private Phone phone;
	private long now;

	/** The phone's call log ("call_log") and SMS store ("sms") in one SQLite-backed provider. */
	public static class Phone extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// Passing null creates an in-memory database that lasts only as long as this provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table call_log (_id integer primary key, date integer, number text, duration integer, type integer, name text)");
			db.execSQL("create table sms (_id integer primary key, date integer, address text, body text, type integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The URI's authority doubles as the table name, so "call_log" and "sms" URIs reach
			// their own tables.
			return db.query(uri.getAuthority(), projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(uri.getAuthority(), null, values);
			// Notifying the change lets observers on these URIs, such as a running tracker, see
			// each insert.
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.withAppendedPath(uri, Long.toString(id));
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete(uri.getAuthority(), selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Before
	public void phoneWithHistory() {
		phone = Robolectric.setupContentProvider(Phone.class, "call_log");
		// The same provider instance also answers the "sms" authority.
		ShadowContentResolver.registerProviderInternal("sms", phone);
		now = System.currentTimeMillis();
		call(now - 6000, "5551234", 60, 1);
		// The outgoing call's number is "-1", which the breakdown later shows as the private
		// number.
		call(now - 5000, "-1", 30, 2);
		call(now - 4000, "5559999", 45, 3); // missed
		sms(now - 3000, "hello", 1);
		sms(now - 2000, "hi there", 2);
		// Type 3 here is a draft, which the import leaves out.
		sms(now - 1000, "draft", 3);
	}

	private void call(long date, String number, int duration, int type) {
		ContentValues v = new ContentValues();
		v.put("date", date);
		v.put("number", number);
		v.put("duration", duration);
		v.put("type", type);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
	}

	private void sms(long date, String body, int type) {
		ContentValues v = new ContentValues();
		v.put("date", date);
		v.put("address", "5551234");
		v.put("body", body);
		v.put("type", type);
		app.getContentResolver().insert(MobileTracker.SMS_URI, v);
	}

	/** The texts a page shows, its list's header and rows included, joined by "|". */
	private static String texts(ListFragment page) {
		StringBuilder s = new StringBuilder();
		texts(page.getListView(), s);
		return s.toString();
	}

	private static void texts(View v, StringBuilder s) {
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			// Each adapter row is built with getView rather than read from child views, so rows
			// not laid out on screen are included too.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				texts(list.getAdapter().getView(i, null, list), s);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
		} else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			s.append(((TextView) v).getText()).append('|');
		}
	}

	private void assertShows(int position, String expected) throws Exception {
		// The wait's result is ignored; when the expected part is missing, the assertion after it
		// reports the page's whole text.
		waitFor(() -> texts(page(position)).contains(expected));
		assertTrue(texts(page(position)), texts(page(position)).contains(expected));
	}

	private void assertTotals() throws Exception {
		assertShows(1, MINUTES);
		assertShows(3, SMS);
		// 60 s in, 30 s out, 90 s in total.
		assertShows(0, "0h 1m 0s|0h 0m 30s|0h 1m 30s|"); // calls row: in, out, total
		assertShows(0, "1|1|2|"); // SMS row
	}

	/** The first row of a query on the app's Readings database, its columns joined by " ". */
	private String readings(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(ReadingsDBAdapter.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : " ").append(c.getString(i));
		c.close();
		db.close();
		return s.toString();
	}

	@Test
	public void firstStartImportsCallsAndMessagesButNotMissedOrDrafts() throws Exception {
		start(null);
		assertTotals();
		// Two calls and two messages: the missed call and the draft are not imported.
		assertEquals("2 2", readings("select (select count(*) from Calls), (select count(*) from SMS)"));
		ListView minutes = page(1).getListView();
		minutes.getAdapter().getView(0, null, minutes).findViewById(R.id.btn_breakdown).performClick();
		// The "-1" call appears as the private-number string with its 30 seconds.
		assertShows(1, app.getString(R.string.private_num) + "|0h 0m 30s|");
	}

	@Test
	public void numberCalledBeforeAndAfterItHadACachedNameShowsOnceInTheBreakdown() throws Exception {
		// The seeded 60-second call gets a cached name, while the new 95-second call below has
		// none. Both must merge into one entry of 60 + 95 = 155 s, shown as "0h 2m 35s".
		phone.db.execSQL("update call_log set name = 'Ann' where number = '5551234'");
		call(now - 7000, "5551234", 95, 2);
		start(null);
		ListView minutes = page(1).getListView();
		minutes.getAdapter().getView(0, null, minutes).findViewById(R.id.btn_breakdown).performClick();
		assertShows(1, "555-1234|0h 2m 35s|");
	}

	@Test
	public void numberRestoredWithANameAndCalledSinceCountsOnceInTheBreakdown() throws Exception {
		ReadingsDBAdapter db = new ReadingsDBAdapter(app); // rows as a restored backup holds them
		// The restored 95 s call and the imported 60 s call sum to 155 s. The restored SMS and the
		// two imported ones give 3.
		MobileTracker.insertCall(db, now - 8000, "Ann", "5551234", 95, 2);
		MobileTracker.insertSMS(db, now - 8000, "Ann", "5551234", 5, 2);
		start(null);
		for (int position : new int[] { 1, 3 }) {
			ListView list = page(position).getListView();
			list.getAdapter().getView(0, null, list).findViewById(R.id.btn_breakdown).performClick();
		}
		assertShows(1, "555-1234|0h 2m 35s|");
		assertShows(3, "555-1234|3|");
	}

	@Test
	public void callAndMessageWhileTrackerRunsAppearOnceAfterReload() throws Exception {
		MainActivity main = start(null);
		assertTotals();
		Robolectric.buildService(MobileTracker.class).create().startCommand(0, 1);
		assertTrue(MobileTracker.isStarted);
		call(System.currentTimeMillis(), "5551234", 20, 2);
		sms(System.currentTimeMillis(), "again", 2);
		app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null); // a second change of the same rows
		// Two imported rows plus one tracked row in each table; inserting the second notice's rows
		// again would make 4.
		assertTrue(waitFor(() -> readings("select (select count(*) from Calls), (select count(*) from SMS)").equals("3 3")));
		settle();
		main.Reload();
		// 30 + 20 = 50 s outgoing, and outgoing SMS goes from 1 to 2.
		assertShows(1, "Outgoing minutes: 0h 0m 50s");
		assertShows(3, "Total SMS: 3|Incoming SMS: 1|Outgoing SMS: 2");
	}

	@Test
	public void saveToSdThenNewInstallRestoresTheRows() throws Exception {
		MainActivity main = start(null);
		assertTotals();
		shadowOf(main).clickMenuItem(3);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // all
		// The save is done once the "task" fragment is gone and the backup file has content.
		assertTrue(waitFor(() -> main.getFragmentManager().findFragmentByTag("task") == null && SplashScreen.GetData.backupFile().length() > 0));

		// the app's data is cleared and the phone's history is gone: only the file holds the rows
		new ReadingsDBAdapter(app).close();
		// The adapter is closed before the database file is deleted, and preferences are cleared,
		// so the next start finds no stored rows or settings.
		app.deleteDatabase(ReadingsDBAdapter.DATABASE_NAME);
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		newInstall();
		phone.delete(CallLog.Calls.CONTENT_URI, null, null);
		phone.delete(MobileTracker.SMS_URI, null, null);

		start(null);
		assertEquals("Restore from SD successful", ShadowToast.getTextOfLatestToast());
		assertTotals();
	}

	@Test
	public void damagedFileIsLeftOutWhole() throws Exception {
		try (FileWriter out = new FileWriter(SplashScreen.GetData.backupFile())) {
			// After the header, one row is well formed and the next is cut short. Since the totals
			// must match the plain import, neither row is taken in.
			out.write("UsageMonitorBackup\t1\nC\t" + now + "\t999\t2\t5557777\t\nC\tbroken\n");
		}
		MainActivity main = start(null);
		assertEquals("Restore from SD failed", ShadowToast.getTextOfLatestToast());
		assertTotals();
	}

	@Test
	public void timeFieldsOfACallReachTheReaders() throws Exception {
		Calendar sunday = Calendar.getInstance();
		sunday.clear();
		// Sunday, 10 March 2024, at 14:30.
		sunday.set(2024, Calendar.MARCH, 10, 14, 30);
		phone.delete(CallLog.Calls.CONTENT_URI, null, null);
		call(sunday.getTimeInMillis(), "5550000", 120, 1);
		// Creating the tracker is enough for it to take the call into Readings, as the wait below
		// shows.
		Robolectric.buildService(MobileTracker.class).create();
		ReadingsDBAdapter db = new ReadingsDBAdapter(app);
		assertTrue(waitFor(() -> db.getInCallSumByDate(0, Long.MAX_VALUE) == 120));

		// Calendar fields as stored: Sunday is 1, and March is 2 because Calendar counts months
		// from 0.
		assertEquals("30 14 1 10 2 2024", readings("select minute, hour, day_of_week, day_of_month, month, year from Calls"));
		// GetValues sums the stored call from these date fields and must give the full 120
		// seconds.
		assertEquals(120, new GetValues(app).CallExcludeByDate(0, 10, Calendar.MARCH, 2024));
	}
}
