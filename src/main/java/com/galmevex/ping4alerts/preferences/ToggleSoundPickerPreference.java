/*
 * A sound-picker row with a switch that enables or disables the one alert type named by the
 * preference key. onCreateView inflates the switch layout and checks it from the inherited
 * nws_settings. On each toggle it reloads that type's JSON NWSAlertSetting from the default
 * SharedPreferences, sets the enabled flag and type, and hands the result to the inherited
 * mDialog. Tapping the row forwards to the external listener. The fields nws_settings,
 * sharedPreferences, mDialog and mExternalListener come from SoundPickerPreference.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.mass.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sound picker preference with a toggle switch widget
 */
public class ToggleSoundPickerPreference extends SoundPickerPreference {
    private static final Logger log = LoggerFactory.getLogger(ToggleSoundPickerPreference.class);

    /**
     * SwitchCompat toggle widget
     */
    private SwitchCompat toggle;

    public ToggleSoundPickerPreference(Context context) {
        super(context);
        init(context, null);
    }

    public ToggleSoundPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleSoundPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toggle_preference_layout, parent, false);
        toggle = (SwitchCompat) layout.findViewById(R.id.toggle_togglebutton);
        // With no cached settings the switch keeps the layout's default checked state.
        if (nws_settings != null) {
            toggle.setChecked(nws_settings.isEnabled());
        }
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                Toast.makeText(getContext(), "Updating settings...", Toast.LENGTH_SHORT).show();
                String flipper = checked ? "Enabling" : "Disabling";
                // The lowercased key serves as the summary text, the SharedPreferences key and the
                // alert type; for a key "Tornado" turned on, the summary reads "Enabling tornado
                // please wait...".
                setSummary(String.format("%s %s please wait...", flipper, getKey().toLowerCase()));
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The stored JSON is read again on every toggle, so the change is applied to the
                // latest saved setting rather than the cached nws_settings, which is used only while
                // nothing is stored.
                String alertString = sharedPreferences.getString(getKey().toLowerCase(), "");
                // An empty stored string leaves nws_settings as it was, so the cached object is
                // updated instead.
                if (alertString.length() > 0)
                    nws_settings = new Gson().fromJson(alertString, NWSAlertSetting.class);
                nws_settings.setEnabled(checked);
                nws_settings.setType(getKey().toLowerCase());
                // Persisting and sending the changed setting is left to the dialog.
                mDialog.updateSettings(nws_settings);

            }
        });
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        // With no listener set, a tap on the row does nothing.
        if (mExternalListener == null) return;

        mExternalListener.onPreferenceClick();
    }

    /**
     * Accepts only the subinterface, but stores it in the inherited field, so it replaces any
     * listener set through the superclass.
     */
    public void setExternalListener(ToggleSoundPickerPreference.ExternalListener eListener) {
        mExternalListener = eListener;
    }

    /**
     * External listener for custom event handling
     */
    public interface ExternalListener extends SoundPickerPreference.ExternalListener {
        /**
         * Redeclares the inherited method with the same signature, so both interfaces share one
         * callback.
         */
        public void onPreferenceClick();
    }
}
