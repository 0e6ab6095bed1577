/*
 * Main settings fragment. It loads the preference XML, titles the header with the app name and
 * version, and keeps the expired-alerts summary in step with its stored value. It also forwards
 * changes of the test-alert switch as a sound setting. While resumed, it listens for shared
 * preference changes and updates the location-permission entry, which opens the system app details
 * screen when permission is missing. A footer image counts taps against a countdown timer, and the
 * third tap within the window opens the debug settings screen.
 */
package com.galmevex.ping4alerts.preferences;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.dialogs.SoundSettingsDialog;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Ln;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShowPreferencesActivity extends PreferenceFragment  implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Logger log = LoggerFactory.getLogger(ShowPreferencesActivity.class);

    /**
     * Tap window in milliseconds. The timer uses the same value for duration and tick interval,
     * and onTick does nothing, so only onFinish matters.
     */
    protected static final long TAP_MAX_DELAY = 800;
    /**
     * Taps counted in the current window; onFinish sets it back to zero.
     */
    private int _lastTapCount = 0;
    TapCounter _tapCounter = new TapCounter(TAP_MAX_DELAY, TAP_MAX_DELAY);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    NavUtils.navigateUpFromSameTask(getActivity());
                } catch (Exception ex) {
                    getActivity().finish();
                    log.error("Error trying to navigate up from same task", ex);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.blank, container, false);
        ListView list = (ListView) view.findViewById(android.R.id.list);

        ImageView footerView = new ImageView(getActivity());
        // Converts 32 dp to pixels for the footer's maximum height; for example, density 2.0 gives
        // 64 px.
        final float scale = getResources().getDisplayMetrics().density;
        // Set Image
        footerView.setImageResource(R.drawable.powered_by);
        // Set maximum height
        footerView.setMaxHeight((int) (32 * scale));
        // Adjust image as large as possible
        footerView.setAdjustViewBounds(true);
        // Keep image centered in case it's horizontal smaller than its parent
        footerView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        final ShowPreferencesActivity activity = this;
        footerView.setOnClickListener(v -> {

            // Only the first tap of a sequence starts the 800 ms timer, so the window is measured
            // from that first tap.
            if (activity._lastTapCount == 0)
                _tapCounter.resetCounter();

            // The post-increment compares the old count. Taps one and two see 0 and 1; the third
            // sees 2 and opens the debug screen, as does every further tap until the timer resets
            // the count.
            if (activity._lastTapCount++ >= 2)
            {
                Ln.d("Show pin dialog");
                startActivity(new Intent(GlobalState.getAppContext(), ShowDebugPreferencesActivity.class));
            }

        });

        list.addFooterView(footerView);
        list.setFooterDividersEnabled(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        PreferenceCategory root = (PreferenceCategory) findPreference("settings_header");
        String name = getResources().getString(R.string.app_name);

        // Both default to N/A so the title still formats if the package lookup fails.
        String versionName = "N/A"; String versionCode = "N/A";
        try {
            final PackageInfo pinfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pinfo.versionName;
            versionCode = Integer.toString(pinfo.versionCode);
        } catch (PackageManager.NameNotFoundException ex)
        {
            log.error("Error trying to get versionName and versionCode", ex);
        }
        // The title has the form name (versionName.versionCode), for example "<name> (2.1.45)" for
        // versionName 2.1 and code 45.
        root.setTitle(String.format("%s (%s.%s)", name, versionName, versionCode));

        // Sets the expired-alerts summary once at creation; later changes reach it through
        // onSharedPreferenceChanged.
        setSummary(PreferenceManager.getDefaultSharedPreferences(getContext()), getString(R.string.expired_alerts_key));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so summary and test-setting updates happen only
        // while the fragment is resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        final Preference locationDisabledPreference = findPreference(getString(R.string.location_disabled_preference));
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Evaluated on every resume, so coming back from system settings shows a newly granted or
        // revoked permission. When permission is granted, the entry is shown disabled as a status
        // line.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

            locationDisabledPreference.setShouldDisableView(true);
            locationDisabledPreference.setEnabled(false);
            locationDisabledPreference.setSummary("Location Permissions Are Currently Granted");
        } else {
            locationDisabledPreference.setEnabled(true);

            locationDisabledPreference.setShouldDisableView(false);
            locationDisabledPreference.setSummary("Location Permissions Are Currently Disabled");

            final ShowPreferencesActivity activity = this;
            // Opens this app's details page in system settings, addressed by a package: URI built
            // from the activity's package name.
            locationDisabledPreference.setOnPreferenceClickListener(preference -> {
                final Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                final Uri uri = Uri.fromParts("package", activity.getActivity().getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
                return true;
            });
        }
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        if (key.equalsIgnoreCase(getString(R.string.expired_alerts_key))) {
            setSummary(preferences, key);
        } else if (key.equalsIgnoreCase(getString(R.string.receive_test_categories))) {
            // The test switch is sent as a setting of type "test" with the sonar sound. It is
            // enabled according to the new boolean value, or false if the value is missing, and
            // null is passed as the last argument.
            NWSAlertSetting test_settings = new NWSAlertSetting();
            test_settings.setType("test");
            test_settings.setEnabled(preferences.getBoolean(key, false));
            test_settings.setSound("sonar");
            SoundSettingsDialog.sendSettings(GlobalState.getAppContext(), test_settings, null);
        }
    }

    private void setSummary(SharedPreferences sharedPreferences, String key) {

        Preference pref = findPreference(key);
        // The stored value is a day count held as a string. A missing value takes the default
        // resource, and a non-numeric string makes parseInt throw NumberFormatException.
        String selectedSetting = sharedPreferences.getString(key, getString(R.string.expired_alerts_default_value));

        int selectedDays = Integer.parseInt(selectedSetting);
        String prefKey = getString(R.string.expired_alerts_default_key);
        // 1, 14, 21 and 30 pick their own summary strings, while 7 and any other number keep the
        // default key. For example, "14" yields "Delete expired alerts after " followed by the
        // two-weeks string.
        switch(selectedDays)
        {
            case 1:
                prefKey = getString(R.string.expired_alerts_one_day_setting_key);
                break;

            case 7:
                prefKey = getString(R.string.expired_alerts_default_key);
                break;

            case 14:
                prefKey = getString(R.string.expired_alerts_two_weeks_setting_key);
                break;

            case 21:
                prefKey = getString(R.string.expired_alerts_three_weeks_setting_key);
                break;
            case 30:
                prefKey = getString(R.string.expired_alerts_one_month_setting_key);
                break;

        }

        pref.setSummary("Delete expired alerts after " + prefKey);
    }

    /**
     * Inner countdown timer used only for its finish, which resets the outer fragment's tap count
     * to zero.
     */
    class TapCounter extends CountDownTimer
    {
        public TapCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            if (_lastTapCount > 0)
                _lastTapCount = 0;
        }

        /**
         * Called only from the footer click handler, when the tap count is zero.
         */
        public void resetCounter() {
            start();
        }
    }
}
