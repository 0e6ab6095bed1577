/*
 * Debug settings screen that loads the debug preference XML. When the debug-info entry is tapped,
 * it shows a dialog listing the current server host, the mobile id and every key/value pair in the
 * default shared preferences. The home action simply finishes the activity.
 */
package com.galmevex.ping4alerts.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;

import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.utils.Globals;

import java.util.Map;

public class ShowDebugPreferencesActivity extends PreferenceActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_debug);

        final ShowDebugPreferencesActivity activity = this;
        Preference myPref = findPreference(getString(R.string.debug_info));
        // The text is rebuilt on each tap, so it reflects values changed since the screen opened.
        // Each line is a tab-separated label and value, for example "Server:\t <host>".
        myPref.setOnPreferenceClickListener(preference -> {

            StringBuilder sb = new StringBuilder();
            sb.append(String.format("Server:\t %s\n", Globals.getHost(activity.getApplicationContext())));
            sb.append(String.format("MRID:\t %s\n\n", Globals.getMobileId(activity.getApplicationContext())));
            Map<String, ?> preferenceVals = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getAll();

            // Entries appear in the returned map's iteration order, which is not sorted by key.
            for (Map.Entry<String, ?> entry : preferenceVals.entrySet()) {
                sb.append(String.format("%s: \t %s\n", entry.getKey(), entry.getValue()));
            }

            // Wrapping the activity in ThemedAlertDialog makes the dialog use that style instead
            // of the activity's own theme.
            new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.ThemedAlertDialog))
                    .setTitle("Debug Info")
                    .setMessage(sb.toString())
                    .setPositiveButton("OK", (dialog, which) ->
                            dialog.dismiss()).create().show();
            // Returning false leaves the click unconsumed, so the preference's default click
            // handling still runs after the dialog is shown.
            return false;
        });
    }
}
