/*
 * Preference row standing for one alert type's sound and vibration settings, stored as JSON under
 * its lowercased key in the default shared preferences. init loads or creates those settings,
 * shows their summary, and builds a SoundSettingsDialog that becomes the click listener, so a tap
 * on the row goes to the dialog. On first use, defaults come from custom XML attributes and are
 * written back as JSON right away. Saved instance state wraps the superclass state in a SavedState
 * only while the dialog is showing.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.P4D.uxActivity.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.data.VibrationSetting;
import com.galmevex.ping4alerts.dialogs.SoundSettingsDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoundPickerPreference extends Preference {

    private static final Logger log = LoggerFactory.getLogger(SoundPickerPreference.class);
    SharedPreferences sharedPreferences;
    /**
     * Settings shown in the summary and handed to the dialog; replaced whenever getSettings runs.
     */
    NWSAlertSetting nws_settings;
    SoundSettingsDialog mDialog;
    View mView;


    /**
     * Receives row clicks; init sets it to the dialog, and a click does nothing while it is null.
     */
    ExternalListener mExternalListener;
    public interface ExternalListener {
        void onPreferenceClick();
    }

    public SoundPickerPreference(Context context) {
        super(context);
        init(context, null);
    }

    public SoundPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SoundPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Does nothing; the stored value is read in init through getSettings rather than through the
     * framework's persisted-value step.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    }

    protected void init(Context context, AttributeSet attrs) {

        // Preferences are loaded before getSettings runs, and the dialog is created last because
        // it needs the fully loaded settings and this preference.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.nws_settings = getSettings(context, attrs);

        setSummary(nws_settings.getSummary());

        mDialog = new SoundSettingsDialog(context, nws_settings, this);
        setExternalListener(mDialog);
    }

    protected NWSAlertSetting getSettings(Context context, AttributeSet attrs) {

        if (this.sharedPreferences == null) {
            this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the JSON stored under the lowercased key; a missing entry yields "" and takes the
        // default branch. The key must already be set, which the attribute constructors do from
        // the XML key attribute.
        String settingsStr = sharedPreferences.getString(getKey().toLowerCase(), "");
        if (settingsStr.length() > 0) {
            Gson gson = new Gson();
            nws_settings = gson.fromJson(settingsStr, NWSAlertSetting.class);
            // The type is overwritten with the lowercased key, so it matches the storage key
            // whatever the JSON held.
            nws_settings.setType(getKey().toLowerCase());
        } else {
            // Defaults come from the SoundSettingsPreference styleable attributes
            TypedArray customAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.SoundSettingsPreference);
            // Unset boolean attributes default to true and unset int attributes to 1, while unset
            // string attributes give a null type and sound.
            String type = customAttrs.getString(R.styleable.SoundSettingsPreference_alertType);
            boolean enabled = customAttrs.getBoolean(R.styleable.SoundSettingsPreference_alertEnabled, true);
            String ringtone = customAttrs.getString(R.styleable.SoundSettingsPreference_alertSound);
            int ring_times = customAttrs.getInt(R.styleable.SoundSettingsPreference_alertRepeatCount, 1);

            boolean vibrate_enabled = customAttrs.getBoolean(R.styleable.SoundSettingsPreference_alertVibrationEnabled, true);
            int vibrate_length = customAttrs.getInt(R.styleable.SoundSettingsPreference_alertVibrationInterval, 1);
            int vibrate_times = customAttrs.getInt(R.styleable.SoundSettingsPreference_alertVibrationBursts, 1);
            // All values are read before recycle, because the typed array must not be used
            // afterwards.
            customAttrs.recycle();

            // Saving immediately makes the next load take the JSON branch. Writing keeps only
            // fields marked @Expose, while reading uses a plain Gson that accepts every field
            // present in the JSON.
            nws_settings = new NWSAlertSetting(type, enabled, ringtone, new VibrationSetting(vibrate_enabled, vibrate_length, vibrate_times), ring_times);
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(getKey().toLowerCase(), gson.toJson(nws_settings));
            editor.apply();
        }

        return nws_settings;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.mView = view;
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        final Parcelable superState = super.onSaveInstanceState();
        // With no dialog showing, the plain superclass state is returned; otherwise it is wrapped
        // in a SavedState.
        if (mDialog == null || !mDialog.isShowing()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Null, or state this class did not produce, goes straight to the superclass. A SavedState
        // is unwrapped first so the superclass receives its own state.
        if (state == null || !(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
    }


    @Override
    protected void onClick() {

        if (mExternalListener != null)
            mExternalListener.onPreferenceClick();
    }

    public void setExternalListener(ExternalListener listener)
    {
        this.mExternalListener = listener;
    }

    /**
     * Parcelable wrapper that appends a bundle after the superclass state. writeToParcel and the
     * Parcel constructor must write and read in the same order.
     */
    private static class SavedState extends BaseSavedState {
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
         * The Parcelable contract needs this CREATOR to rebuild the state, and arrays of it, from
         * a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
