/*
 * Covers a fresh install's first start. MainActivity shows an onboarding dialog, and its OK button
 * asks for fine location. Once that is granted the dialog closes, the empty-list view shows and a
 * location sync starts. Registration then leads on to a fetch, and the list fills with the alerts
 * the server from Phone.startServer() returns for the phone's position.
 */
package com.galmevex.ping4alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.service.LocationSyncService;

import alertserver.AlertServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AlertServer server;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        // Started before the activity and stopped in tearDown.
        server = Phone.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstStartShowsOnboardingThenTheAlertsAroundThePhoneOnceLocationIsAllowed() throws Exception {
        Phone.setLocation(40.047, -82.915);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog onboarding = ShadowDialog.getLatestDialog();
        assertTrue(onboarding.isShowing());
        onboarding.findViewById(R.id.ok_button).performClick();

        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Phone.allowRequestedPermissions(activity);

        assertFalse(onboarding.isShowing());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(0, list.getCount());
        // Before the first fetch completes, only the empty-list view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list_view).getVisibility());
        assertEquals(LocationSyncService.class.getName(),
                shadowOf(activity.getApplication()).peekNextStartedService().getComponent().getClassName());

        // the first registration goes on to fetch: the alerts covering the phone, no refresh
        assertTrue(Phone.waitFor(() -> list.getCount() == 2));
        // The services run in this order, location sync, then registration, then the alert fetch,
        // with no pull-to-refresh in between.
        assertEquals(Arrays.asList("LocationSyncService", "ServerRegistrationService", "GetAlertsService"), Phone.started);
        assertEquals(2, MainActivity.getHelper().getAlertInfoDao().countOf());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_list_view).getVisibility());
    }
}
