/*
 * Checks which services a boot broadcast starts, and which the tracker starts once created, by
 * draining the started-service queue after each.
 */
package receivers;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import service.MobileTracker;
import support.AppTest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartUpReceiverTest extends AppTest {

	private List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		Intent i;
		// Each call consumes the queue, so the second assertion sees only what MobileTracker
		// started. A name comes from the intent's action when one is set, otherwise from its
		// component.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			names.add(i.getAction() != null ? i.getAction() : i.getComponent().getShortClassName());
		return names;
	}

	@Test
	public void bootStartsTheTrackerTheRecordersAndTheWidgetsInUse() {
		// With a 2x3 widget recorded as present, boot also starts that widget's update service.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("haswidgets2x3", true).commit();
		new StartUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Arrays.asList("MobileTracker", "UpdateService", "TempDataUpdateService", "CheckNotificationService",
				"Widget2x3UpdateService"), startedServices());

		// The tracker, once running, starts the recorders and the daily sync.
		Robolectric.buildService(MobileTracker.class).create();
		assertEquals(Arrays.asList("service.UpdateService", "service.TempDataUpdateService", "service.CheckNotificationService",
				"service.DailySyncService"), startedServices());
	}
}
