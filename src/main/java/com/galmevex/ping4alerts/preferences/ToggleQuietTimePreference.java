/*
 * A settings row that turns quiet hours on and off with a switch and opens a quiet-time dialog
 * when tapped. init injects dependencies, reads the stored enabled flag, and installs a
 * QuietTimeDialog as the click handler. onCreateView inflates the switch layout and attaches
 * Listener. On each switch change, Listener writes fixed start and end times and the flag to
 * SharedPreferences, updates the summary, and calls SoundSettingsDialog.sendSettings. mEnabled is
 * the state shared by view creation, row clicks and the listener.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.P4D.uxActivity.R;
import com.galmevex.ping4alerts.Injector;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.dialogs.QuietTimeDialog;
import com.galmevex.ping4alerts.dialogs.SoundSettingsDialog;

import javax.inject.Inject;

import org.jraf.android.backport.switchwidget.TwoStatePreference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToggleQuietTimePreference extends TwoStatePreference {
    private static final Logger log = LoggerFactory.getLogger(ToggleQuietTimePreference.class);
    /**
     * Listener for TwoStatePreference CompoundButton events
     */
    private final Listener mListener = new Listener();
    @Inject
    Context mContext;
    /**
     * Current on/off state; seeded from "quiet_hour_enabled" in init and changed only by Listener
     * after the change listener accepts it.
     */
    boolean mEnabled;
    QuietTimeDialog mDialog;
    /**
     * Written by Listener just before saving: 24:00 to 24:00 when disabled, 23:00 to 06:00 when
     * enabled.
     */
    int quietStartHour;
    int quietStartMin;
    int quietEndHour;
    int quietEndMin;
    @Inject
    SharedPreferences mSharedPreferences;
    private float mDensity = 0;


    /**
     * SwitchCompat toggle widget
     */
    private SwitchCompat toggle;

    /**
     * Listener for handling events
     */
    private ExternalListener mExternalListener;

    public ToggleQuietTimePreference(Context context) {
        super(context);
        init(context, null);
    }

    public ToggleQuietTimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ToggleQuietTimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Must come before the read on mSharedPreferences below, which is null until injection
        // fills it.
        Injector.inject(this);
        TypedArray a = getContext().
                obtainStyledAttributes(attrs, R.styleable.SoundSettingsPreference);
        // Falls back to true when attrs is null or the attribute is absent.
        boolean defaultEnabledValue = a.getBoolean(R.styleable.SoundSettingsPreference_alertEnabled, true);
        a.recycle();
        // A stored value wins over the XML attribute, which only applies the first time nothing
        // has been saved.
        mEnabled = mSharedPreferences.getBoolean("quiet_hour_enabled", defaultEnabledValue);

        mDensity = getContext().getResources().getDisplayMetrics().density;

        // The dialog receives this preference and becomes the handler that onClick forwards to.
        setExternalListener(new QuietTimeDialog(context, this));
    }

    /**
     * Left empty because the initial state comes from SharedPreferences in init rather than from
     * the Preference's own persisted value.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The superclass view is discarded; only the inflated toggle layout is returned.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(com.galmevex.ping4alerts.mass.R.layout.toggle_preference_layout, parent, false);
        toggle = (SwitchCompat) layout.findViewById(com.galmevex.ping4alerts.mass.R.id.toggle_togglebutton);
        // The checked state is set before the listener is attached, so building the view never
        // triggers a save.
        toggle.setChecked(mEnabled);
        toggle.setOnCheckedChangeListener(mListener);
        setSummary("Quiet hours are " + AlertPreference.getQuietHourString());
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Without a dialog the plain super state is returned, and onRestoreInstanceState then
        // takes its non-SavedState branch.
        if (mDialog == null) return superState; // no need to save instance state

        final SavedState myState = new SavedState(superState);
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !(state instanceof SavedState)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
    }

    @Override
    protected void onClick() {
        // Rows with no handler ignore taps; while quiet hours are off, a tap only shows a toast
        // instead of opening the dialog.
        if (mExternalListener == null) return;
        if (mEnabled)
            mExternalListener.onPreferenceClick();
        else
            Toast.makeText(mContext, mContext.getString(com.galmevex.ping4alerts.mass.R.string.quiet_time_is_disabled_message), Toast.LENGTH_SHORT).show();

    }

    public void setExternalListener(ExternalListener eListener) {
        mExternalListener = eListener;
    }


    /**
     * External listener for custom event handling
     */
    public interface ExternalListener {
        public void onPreferenceClick();
    }

    /**
     * Listener for switch events
     */
    private class Listener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean enabled) {
            // If a change listener vetoes the new value, the switch is flipped back; that
            // setChecked call re-enters this method with the old value.
            if (!callChangeListener(enabled)) {
                compoundButton.setChecked(!enabled);
                return;
            }

            mEnabled = enabled;

            String flipper = mEnabled ? "Enabling" : "Disabling";
            Toast.makeText(getContext(), String.format("%s quiet hours...", flipper), Toast.LENGTH_SHORT).show();

            // Disabling stores 24:00 for both ends; enabling resets to 23:00–06:00, discarding any
            // times chosen earlier in the dialog.
            if (!enabled) {
                quietStartHour = 24;
                quietStartMin = 0;
                quietEndHour = 24;
                quietEndMin = 0;
            } else {
                quietStartHour = 23;
                quietStartMin = 0;
                quietEndHour = 6;
                quietEndMin = 0;
            }


            SharedPreferences.Editor sharedPrefsEditor = mSharedPreferences.edit();
            sharedPrefsEditor.putInt("quiet_hour_start_hour", quietStartHour);
            sharedPrefsEditor.putInt("quiet_hour_start_min", quietStartMin);
            sharedPrefsEditor.putInt("quiet_hour_end_hour", quietEndHour);
            sharedPrefsEditor.putInt("quiet_hour_end_min", quietEndMin);
            sharedPrefsEditor.putBoolean("quiet_hour_enabled", mEnabled);
            // apply writes asynchronously, so the values are visible in this SharedPreferences
            // instance at once but may reach disk later.
            sharedPrefsEditor.apply();

            if (mEnabled)
                setSummary("Quiet hours are " + AlertPreference.getQuietHourString());
            else
                setSummary("Quiet hours are disabled");

            // Runs after the new values are saved, so the settings it sends reflect this change.
            SoundSettingsDialog.sendSettings(mContext, null, null);
        }
    }

    /**
     * Carries the superclass state plus a Bundle; the Parcel constructor must read fields in the
     * same order that writeToParcel writes them.
     */
    private static class SavedState extends Preference.BaseSavedState {
        Bundle dialogBundle;

        public SavedState(Parcel source) {
            super(source);
            dialogBundle = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeBundle(dialogBundle);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Required by Parcelable so the framework can rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
