/*
 * Hosts four pages in a ViewPager and holds app-wide static view state: the range option with its
 * custom dates, the billable toggle and the premium flag. The menu and dialogs change that state
 * and then call Reload, which asks every page that has a view to run SetData again. PagesAdapter
 * records each page fragment in pages so Reload can find it, including pages restored after the
 * activity is recreated. onCreate also starts MobileTracker, gives the user a persistent random
 * ID, and, when the user is not premium, checks the purchase on a background thread.
 */
package gui;

import adapters.BindToService;
import adapters.LayoutMeasure;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.Toast;

import billing.BillingStandIn;

import com.selvotia.usagemonitor.R;

import connection.CheckConnection;
import connection.InsertPurchase;
import connection.VerifyPurchase;

import dialogs.SettingsDialog;

import java.util.Calendar;
import java.util.UUID;

import persistance.MyPreferences;
import service.MobileTracker;

/**
 * The main screen: Overview, Minutes, Data and SMS pages in a ViewPager, and the options menu.
 */
public class MainActivity extends FragmentActivity {
	// The purchase's payload is the user's ID (MyPreferences' "Name").
	private static final String SKU = "premium";

	// 0 current cycle, 1 last cycle, 2 today, 3 yesterday, 4 one week, 5 two weeks,
	// 6 previous month, 7 current month, 8 custom range (startDate to endDate)
	public static int option;
	/**
	 * Used only when option is 8: startDate is the first millisecond of the first picked day, and
	 * endDate is the last millisecond of the last picked day.
	 */
	public static long startDate, endDate;
	/**
	 * isPremium is set by the verification thread started in onCreate and by UpgradeToPremium;
	 * isShowBillable flips each time the third menu item is chosen.
	 */
	public static boolean isShowBillable, isPremium;

	private ViewPager pager;
	/**
	 * The index is the pager position (0 Overview, 1 Minutes, 2 Data, 3 SMS); a slot stays null
	 * until the adapter instantiates that page.
	 */
	private final Fragment[] pages = new Fragment[4];
	private BindToService bind;
	private MyPreferences myPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The display size stands in until the pager is laid out.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		LayoutMeasure.height = dm.heightPixels;
		LayoutMeasure.width = dm.widthPixels;
		pager = (ViewPager) findViewById(R.id.pager);
		// Runs on every layout pass; the height check skips the passes before the pager is
		// measured, when it still reports 0.
		pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (pager.getHeight() > 0) {
					LayoutMeasure.height = pager.getHeight();
					LayoutMeasure.width = pager.getWidth();
				}
			}
		});
		// With four pages, a limit of three keeps every page alive once it has been created, so
		// Reload can reach all of them.
		pager.setOffscreenPageLimit(3);
		pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
		// The page extra is honoured only on a fresh start; after recreation the pager restores
		// its own position. A missing extra opens Overview.
		if (savedInstanceState == null) pager.setCurrentItem(getIntent().getIntExtra("page", 0));

		startService(new Intent(this, MobileTracker.class));
		bind = new BindToService(this);

		myPrefs = new MyPreferences(getSharedPreferences("BackupPreferences", MODE_PRIVATE));
		// the user's ID and purchase payload is made on the first start and kept from then on
		if (myPrefs.getName().length() == 0) myPrefs.saveName(UUID.randomUUID().toString());
		isPremium = myPrefs.getPremium();
		// The result of a successful check is saved, so later starts skip the network check.
		if (!isPremium) {
			final String userID = myPrefs.getName();
			new Thread() {
				public void run() {
					// The connection and the purchase check must both succeed; otherwise nothing
					// changes and the next start tries again.
					if (CheckConnection.checkConnection() && VerifyPurchase.verifyPurchase(userID, userID)) {
						isPremium = true;
						myPrefs.savePremium(true);
					}
				}
			}.start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Bind and Unbind are paired over the visible lifetime, from onStart to onStop.
		bind.Bind();
	}

	@Override
	protected void onStop() {
		bind.Unbind();
		super.onStop();
	}

	public void ChangePage(int page) {
		pager.setCurrentItem(page);
	}

	/** Reloads every page whose view exists. */
	public void Reload() {
		for (Fragment f : pages) {
			// Pages not yet created, or whose view has been destroyed, are skipped.
			if (f == null || f.getView() == null) continue;
			if (f instanceof OverviewFragment) ((OverviewFragment) f).SetData();
			else if (f instanceof MinutesFragment) ((MinutesFragment) f).SetData();
			else if (f instanceof DataFragment) ((DataFragment) f).SetData();
			else if (f instanceof SMSFragment) ((SMSFragment) f).SetData();
		}
	}

	/** Buys premium through the billing stand-in; only a paid purchase makes the user premium. */
	public void UpgradeToPremium() {
		final String userID = myPrefs.getName();
		final String orderID = BillingStandIn.buy(SKU, userID);
		// A null order ID means the purchase did not complete: the user is told, and nothing is
		// saved.
		if (orderID == null) {
			Toast.makeText(this, getString(R.string.not_premium), Toast.LENGTH_LONG).show();
			return;
		}
		// The flag is set and saved before the server record is sent, and the result of
		// InsertPurchase is not checked, so the upgrade holds even if that background call fails.
		isPremium = true;
		myPrefs.savePremium(true);
		// Taken on the main thread, so the record carries the moment of purchase rather than the
		// moment the thread runs.
		final long date = System.currentTimeMillis();
		new Thread() {
			public void run() {
				InsertPurchase.createPurchase(userID, userID, orderID, SKU, date);
			}
		}.start();
		Reload();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item IDs 0 to 3 are the cases handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 0, 0, R.string.settings);
		menu.add(Menu.NONE, 1, 1, R.string.range);
		menu.add(Menu.NONE, 2, 2, R.string.billable);
		menu.add(Menu.NONE, 3, 3, R.string.save_to_sd);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			SettingsDialog.newInstance().show(getSupportFragmentManager(), "settings");
			return true;
		case 1:
			// Each label's index equals its option value, so which is stored directly into option.
			// Index 8, the custom range, goes through PickDates, which sets option only after both
			// days are picked.
			int[] ids = { R.string.billing_cycle, R.string.previous_cycle, R.string.today, R.string.yesterday,
					R.string.one_week, R.string.two_weeks, R.string.previous_month, R.string.current_month,
					R.string.custom_date };
			String[] labels = new String[ids.length];
			for (int i = 0; i < ids.length; i++) labels[i] = getString(ids[i]);
			new AlertDialog.Builder(this).setTitle(R.string.range).setItems(labels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 8) {
						PickDates();
					} else {
						option = which;
						Reload();
					}
				}
			}).show();
			return true;
		case 2:
			isShowBillable = !isShowBillable;
			Reload();
			return true;
		case 3:
			// which values 0, 1 and 2 become the call, SMS and all flags passed to the save task.
			String[] kinds = { getString(R.string.call), getString(R.string.sms), getString(R.string.all) };
			new AlertDialog.Builder(this).setTitle(R.string.save_to_sd).setItems(kinds, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SplashTaskFragment f = new SplashTaskFragment();
					f.setTask(new SplashScreen.GetData());
					f.setContext(MainActivity.this, SplashScreen.GetData.SAVE_TO_SD, which == 0, which == 1, which == 2);
					f.show(getFragmentManager(), "task");
				}
			}).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Asks the first and the last day of the custom range: start of the first, end of the last.
	private void PickDates() {
		final Calendar now = Calendar.getInstance();
		DatePickerDialog first = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int y, int m, int d) {
				final Calendar start = Calendar.getInstance();
				// clear() resets the time fields, so set(y, m, d) gives midnight at the start of
				// the first day.
				start.clear();
				start.set(y, m, d);
				// The second picker opens on the first day that was picked.
				DatePickerDialog last = new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int y, int m, int d) {
						Calendar end = Calendar.getInstance();
						end.clear();
						end.set(y, m, d);
						// Midnight of the following day, minus one millisecond below, gives the
						// last moment of the last day. For example, picking day 3 and then day 5
						// gives a range from 00:00:00.000 on day 3 to 23:59:59.999 on day 5.
						end.add(Calendar.DAY_OF_MONTH, 1);
						startDate = start.getTimeInMillis();
						endDate = end.getTimeInMillis() - 1;
						// option is set only here, after both days are picked, so cancelling
						// either picker leaves the previous range in place.
						option = 8;
						Reload();
					}
				}, y, m, d);
				last.show();
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		first.setTitle(R.string.custom_date);
		first.show();
	}

	// Keeps each page it hands out, also those the FragmentManager restores.
	private class PagesAdapter extends FragmentPagerAdapter {
		PagesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 1: return new MinutesFragment();
			case 2: return new DataFragment();
			case 3: return new SMSFragment();
			// Position 0, and any other value, gives Overview.
			default: return new OverviewFragment();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super returns the fragment the FragmentManager already holds for this position when
			// there is one, and calls getItem only otherwise. Recording the result here therefore
			// also catches restored pages that getItem never builds.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			pages[position] = f;
			return f;
		}

		@Override
		public int getCount() {
			return pages.length;
		}
	}
}
