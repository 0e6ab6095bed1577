/*
 * A dialog for editing the quiet-hours window, stored as four integer preferences: start hour,
 * start minute, end hour and end minute. onCreate fills two TimePickers from the saved values, or
 * from 23:00 and 06:00 when nothing is saved. OK writes the pickers back, sends the settings on
 * through SoundSettingsDialog, and refreshes the summary of the parent preference. The dialog
 * opens when ToggleQuietTimePreference calls onPreferenceClick.
 */
package com.galmevex.ping4alerts.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.Window;
import android.widget.TimePicker;

import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.preferences.ToggleQuietTimePreference;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuietTimeDialog extends Dialog implements ToggleQuietTimePreference.ExternalListener {

    private static final Logger log = LoggerFactory.getLogger(QuietTimeDialog.class);

    /**
     * Hours are kept in the 0 to 23 range that TimePicker reports.
     */
    public final static String QUIET_HOUR_ENABLED = "quiet_hour_enabled";
    public final static String QUIET_HOUR_START_HOUR = "quiet_hour_start_hour";
    public final static String QUIET_HOUR_START_MIN = "quiet_hour_start_min";
    public final static String QUIET_HOUR_END_HOUR = "quiet_hour_end_hour";
    public final static String QUIET_HOUR_END_MIN = "quiet_hour_end_min";

    @Inject Context mContext;
    @Inject SharedPreferences mSharedPreferences;

    private Preference   mParent;

    private TimePicker   startTime;
    private TimePicker   endTime;

    public QuietTimeDialog(Context context, Preference parent) {
        super(context);
        // Injection must happen here, because onCreate reads mSharedPreferences. The title feature
        // must be requested before setContentView adds content.
        Injector.inject(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mParent = parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The default window runs past midnight, so a start time later than the end time is
        // expected.
        int startHour = mSharedPreferences.getInt(QUIET_HOUR_START_HOUR, 23);
        int startMin = mSharedPreferences.getInt(QUIET_HOUR_START_MIN, 0);
        int endHour = mSharedPreferences.getInt(QUIET_HOUR_END_HOUR, 6);
        int endMin = mSharedPreferences.getInt(QUIET_HOUR_END_MIN, 0);

        // The layout must be set before findViewById, or the picker lookups below return null.
        setContentView(R.layout.quiet_time_dialog);

        // restore from preferences
        startTime = (TimePicker) findViewById(R.id.startTime);
        startTime.setCurrentHour(startHour);
        startTime.setCurrentMinute(startMin);

        endTime = (TimePicker) findViewById(R.id.endTime);
        endTime.setCurrentHour(endHour);
        endTime.setCurrentMinute(endMin);

        // bind click events
        findViewById(R.id.quietTimeCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        findViewById(R.id.quietTimeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (startTime != null && endTime != null) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();

                    if (editor != null)
                    {
                        editor.putInt(QUIET_HOUR_START_HOUR, startTime.getCurrentHour());
                        editor.putInt(QUIET_HOUR_START_MIN, startTime.getCurrentMinute());
                        editor.putInt(QUIET_HOUR_END_HOUR, endTime.getCurrentHour());
                        editor.putInt(QUIET_HOUR_END_MIN, endTime.getCurrentMinute());
                        // commit writes synchronously, so the new values are stored before
                        // sendSettings and the summary update run.
                        editor.commit();
                        // send the updated settings
                        SoundSettingsDialog.sendSettings(mContext, null, null);
                        if (mParent != null) {
                            mParent.setSummary(AlertPreference.getQuietHourString());
                        }
                    }
                }

                // close the dialog in any case
                dismiss();
            }
        });
    }


    /**
     * The first show() triggers onCreate, which is where the pickers are loaded from the saved
     * preferences.
     */
    @Override
    public void onPreferenceClick()
    {
        this.show();
    }
}
