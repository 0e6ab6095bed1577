/*
 * Edits one alert type's sound, vibration, repeat and volume settings in a dialog, sends them to
 * the server, and stores them in shared preferences once the server accepts them. The constructor
 * loads any stored JSON for the type's lower-cased key, or falls back to the passed settings. init
 * then wires the views and fills them through populateDialog. Seek bar moves update the repeat,
 * interval and burst values and their description texts, and the test button plays the current
 * choices without saving them. OK builds a new setting, makes it nws_settings and hands it to the
 * static sendSettings, which PUTs it and updates the parent preference.
 */
package com.galmevex.ping4alerts.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galmevex.ping4alerts.adapters.LinkedHashMapAdapter;
import com.galmevex.ping4alerts.data.AlertPreference;
import com.galmevex.ping4alerts.data.NWSAlertSetting;
import com.galmevex.ping4alerts.data.VibrationSetting;
import com.galmevex.ping4alerts.mass.R;
import com.galmevex.ping4alerts.preferences.SoundPickerPreference;
import com.galmevex.ping4alerts.preferences.ToggleSoundPickerPreference;
import com.galmevex.ping4alerts.service.PlayAlertService;
import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;
import com.galmevex.ping4alerts.utils.NotificationUtils;
import com.galmevex.ping4alerts.utils.ResourceUtils;
import com.galmevex.ping4alerts.utils.SoundUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as its own seek bar listener and as the external listener for both picker preference
 * types, so a click on either one repopulates and shows this dialog.
 */
public class SoundSettingsDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, SoundPickerPreference.ExternalListener, ToggleSoundPickerPreference.ExternalListener {
    private static final Logger log = LoggerFactory.getLogger(SoundSettingsDialog.class);

    private TextView repeat_desc;

    private TextView interval_desc;

    private TextView bursts_desc;

    private SeekBar repeat_sb;

    private SeekBar interval_sb;

    private SeekBar bursts_sb;

    private SeekBar volume_sb;

    private RadioButton phone_volume_rb;

    private RadioButton custom_volume_rb;

    /**
     * Repeat, interval and burst values are 1-based and sit one above their seek bar's progress,
     * so progress 0 means 1.
     */
    private int repeat_val;

    private int interval_val;

    private int burst_val;

    private LinkedHashMapAdapter soundAdapter;

    private Spinner sounds;

    private String alert_sound;

    private CheckBox vibration_enabled_cb;

    private CheckBox enabled_cb;

    private Button test_btn;

    private String type;

    private boolean custom_volume;

    /**
     * Read as the volume bar's progress only when nws_settings is null and the custom volume radio
     * button gets checked.
     */
    private int custom_volume_level;

    /**
     * Lower-cased alert type, used both as the shared preferences key read in the constructor and
     * as the type of the setting built on OK.
     */
    private String key;
    private Context mContext;
    SharedPreferences sharedPreferences;
    /**
     * Preference whose summary and enabled state this dialog drives; every use checks it for null
     * first.
     */
    Preference parent;

    /**
     * Current settings shown by the dialog; populateDialog falls back to fixed defaults when it is
     * null.
     */
    NWSAlertSetting nws_settings;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == repeat_sb) {
            // Converts progress to the 1-based value, for example progress 2 gives repeat_val 3.
            repeat_val = progress + 1;

        }
        else if (seekBar == interval_sb) {
            interval_val = progress + 1;

        }
        else if (seekBar == bursts_sb) {
            burst_val = progress + 1;

        }
        else if (seekBar == volume_sb && !phone_volume_rb.isEnabled()) {
            //We are updating the custom volume readings
            custom_volume_level = progress;

            if (nws_settings != null) {
                nws_settings.setCustom_volume_level(progress);
            }

        }

        // Runs for every bar, including the volume bar, so the texts always match the three stored
        // values.
        updateDescriptions();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onPreferenceClick() {
        // Repopulates before showing, so the controls reflect nws_settings as last replaced by
        // updateSettings rather than leftover unsaved edits.
        populateDialog();
        show();
    }

    public SoundSettingsDialog(Context context, NWSAlertSetting settings, Preference _parent) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_sound_settings);
        mContext = context;
        this.parent = _parent;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Stored settings live under the lower-cased type, and the parsed copy gets that same
        // lower-cased type set on it.
        key = settings.getType().toLowerCase();
        String temp_value = sharedPreferences.getString(key, "");

        if (temp_value.length() > 0) {
            nws_settings = new Gson().fromJson(temp_value, NWSAlertSetting.class);
            nws_settings.setType(key);
        }
        else {
            nws_settings = settings;
            custom_volume = false;
            custom_volume_level = 0;
        }

        // Spinner items come from an XML resource; selectSound and getSelectedSound both treat
        // each item as a String.
        soundAdapter = new LinkedHashMapAdapter(ResourceUtils.getHashMapResource(getContext(), R.xml.sounds));
        // init must run after setContentView, because it looks up views in that layout.
        init();
    }

    @Override
    protected void onCreate(Bundle newState) {
        super.onCreate(newState);


    }

    public void init() {

        enabled_cb = findViewById(R.id.enabled_cb);
        phone_volume_rb = findViewById(R.id.use_phone_volume_rb);
        custom_volume_rb = findViewById(R.id.custom_volume_rb);

        repeat_sb = findViewById(R.id.repeat_sb);
        repeat_desc = findViewById(R.id.repeat_desc);


        vibration_enabled_cb = findViewById(R.id.vibration_enabled_cb);
        interval_sb = findViewById(R.id.interval_sb);
        interval_desc = findViewById(R.id.interval_desc);

        bursts_sb = findViewById(R.id.bursts_sb);
        bursts_desc = findViewById(R.id.bursts_desc);


        repeat_sb.setOnSeekBarChangeListener(this);
        interval_sb.setOnSeekBarChangeListener(this);
        bursts_sb.setOnSeekBarChangeListener(this);


        sounds = findViewById(R.id.sounds_spinner);
        sounds.setAdapter(soundAdapter);
        sounds.setMinimumWidth(200);

        volume_sb = findViewById(R.id.sound_volume_sb);
        volume_sb.setOnSeekBarChangeListener(this);

        RadioGroup radioButtons = findViewById(R.id.volumeRadioButtons);
        // Attached before populateDialog runs, so the radio setChecked calls made there also fire
        // this listener and set the volume bar's range.
        radioButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int volume = SoundUtils.getVolume(getContext(), AudioManager.STREAM_NOTIFICATION);


                if (checkedId == R.id.use_phone_volume_rb) {
                    // Phone volume mode shows the current notification stream volume on a disabled
                    // bar, purely for display.
                    volume_sb.setMax(SoundUtils.getMaxVolume(getContext(), AudioManager.STREAM_NOTIFICATION));
                    volume_sb.setProgress(volume);

                    volume_sb.setEnabled(false);

                }
                else if (checkedId == R.id.custom_volume_rb) {
                    AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    volume_sb.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));


                    // Custom mode restores the level saved in nws_settings, or the field when
                    // there are no settings.
                    if (nws_settings != null) {
                        volume_sb.setProgress(nws_settings.getCustom_volume_level());
                    }
                    else {
                        volume_sb.setProgress(custom_volume_level);
                    }

                    volume_sb.setEnabled(true);
                }
            }
        });

        // populateDialog needs the views found above, including the bars, radio buttons and
        // spinner.
        populateDialog();

        test_btn = findViewById(R.id.test_btn);

        test_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sound = getSelectedSound();
                // Builds a throwaway setting from the current controls so the sound can be
                // previewed without changing nws_settings or storage.
                NWSAlertSetting setting = new NWSAlertSetting();
                setting.setSound(sound);


                setting.setRepeat(repeat_val);

                setting.setVibration_options(new VibrationSetting(vibration_enabled_cb.isChecked(), interval_val, burst_val));
                setting.setCustom_volume(custom_volume_rb.isChecked());

                if (custom_volume_rb.isChecked()) {
                    // Without this the preview keeps the default custom volume level of the new
                    // setting object.
                    setting.setCustom_volume_level(volume_sb.getProgress());
                }

                NotificationUtils.vibratePhone(mContext, setting);
                PlayAlertService.init(mContext, setting);
            }
        });

        Button btn = findViewById(R.id.btnCancel);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDialogClosed(false);
            }
        });

        btn = findViewById(R.id.btnOkay);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDialogClosed(true);
            }
        });


    }


    private void populateDialog() {
        if (nws_settings != null) {

            enabled_cb.setChecked(nws_settings.isEnabled());

            repeat_val = nws_settings.getRepeat();
            // Each bar is set one below its stored value, for example a stored repeat of 3 puts
            // repeat_sb at progress 2.
            repeat_sb.setProgress(repeat_val - 1);

            interval_val = nws_settings.getVibration_options().getRepeat_interval();
            interval_sb.setProgress(interval_val - 1);

            vibration_enabled_cb.setChecked(nws_settings.getVibration_options().isEnabled());

            burst_val = nws_settings.getVibration_options().getBursts();
            bursts_sb.setProgress(burst_val - 1);

            selectSound();

            setVolumeSlider();
        }
        else {

            enabled_cb.setChecked(false);

            vibration_enabled_cb.setChecked(true);


            // Only the values are reset here; the bars keep whatever progress they already had.
            repeat_val = 1;

            interval_val = 1;

            burst_val = 1;

            phone_volume_rb.setChecked(true);
            volume_sb.setMax(SoundUtils.getMaxVolume(getContext(), AudioManager.STREAM_NOTIFICATION));
            volume_sb.setEnabled(false);

            custom_volume = false;
        }

        if (nws_settings != null) {

            // A null type or the "public safety" type (any letter case) is always enabled, so its
            // checkbox is forced on and hidden.
            if (nws_settings.getType() == null || nws_settings.getType().equalsIgnoreCase("public safety")) {
                enabled_cb.setChecked(true);
                enabled_cb.setVisibility(View.GONE);

            }

        }

        updateDescriptions();
    }

    private String getSelectedSound() {

        String value = (String) sounds.getSelectedItem();

        log.info(String.format("Selected sound was: %s", value));
        return value;
    }


    private void selectSound() {
        for (int i = 0; i < soundAdapter.getCount(); i++) {
            // Compares names case-insensitively; if no item matches, the spinner keeps its current
            // selection.
            if (((String) soundAdapter.getItem(i)).equalsIgnoreCase(nws_settings.getSound())) {


                sounds.setSelection(i);
                break;
            }
        }
    }

    private void updateDescriptions() {
        // Chooses the singular word only for 1, for example "Repeat sound 1 time." versus "Repeat
        // sound 3 times.".
        repeat_desc.setText(String.format("Repeat sound %d %s", repeat_val, repeat_val > 1 ? "times." : "time."));
        interval_desc.setText(String.format("Delay for %d %s between sounds.", interval_val, interval_val > 1 ? "seconds" : "second"));
        // A burst value of 1 means a single vibration across the whole sound, so it gets its own
        // wording.
        if (burst_val > 1) {
            bursts_desc.setText(String.format("Split vibration into %d %s", burst_val, burst_val > 1 ? "chunks." : "chunk."));
        }
        else {
            bursts_desc.setText("Vibrate for the duration of the sound.");
        }
    }

    private void setVolumeSlider() {
        if (nws_settings.isCustom_volume()) {
            custom_volume = true;
            phone_volume_rb.setChecked(false);
            // Checking the custom button fires the radio listener, which sets the bar's max before
            // the progress is applied again below.
            custom_volume_rb.setChecked(true);

            volume_sb.setEnabled(true);
            volume_sb.setProgress(nws_settings.getCustom_volume_level());

        }
        else {
            phone_volume_rb.setChecked(true);
            custom_volume_rb.setChecked(false);

            volume_sb.setMax(SoundUtils.getMaxVolume(getContext(), AudioManager.STREAM_NOTIFICATION));
            volume_sb.setProgress(SoundUtils.getVolume(getContext(), AudioManager.STREAM_NOTIFICATION));
            volume_sb.setEnabled(false);

            custom_volume = false;
        }
    }


    protected void onDialogClosed(boolean positiveResult) {


        // When the user selects "OK", persist the new value
        if (positiveResult) {
            boolean enabled = enabled_cb.isChecked();
            boolean vib_enabled = vibration_enabled_cb.isChecked();

            String sound = getSelectedSound();
            // The new setting takes its type from key, so the later save to shared preferences
            // lands under the same key the constructor reads.
            NWSAlertSetting setting = new NWSAlertSetting(key, enabled, sound, new VibrationSetting(vib_enabled, interval_val, burst_val), repeat_val);

            // Custom volume is recorded only when the phone volume option is unchecked; otherwise
            // the new setting keeps its defaults.
            if (!phone_volume_rb.isChecked()) {
                setting.setCustom_volume(true);
                setting.setCustom_volume_level(volume_sb.getProgress());
            }

            if (parent != null) {
                parent.setSummary("Applying settings to server...");
            }

            // updateSettings disables the parent preference. sendSettings enables it again once the
            // request succeeds or fails, or when there is no mobile id to send it with.
            updateSettings(setting);
        }

        // The dialog is dismissed whether or not the user confirmed; cancel discards the edits,
        // since onPreferenceClick repopulates next time.
        this.dismiss();
    }

    public NWSAlertSetting getSettings() {
        return this.nws_settings;
    }


    public void updateSettings(NWSAlertSetting alert_settings) {

        if (parent != null)
            parent.setEnabled(false);


        // Replaces the dialog's settings before the server answers, so reopening shows the new
        // values even if the request later fails.
        this.nws_settings = alert_settings;

        populateDialog();
        // Uses the application context, which stays valid for the toasts and callbacks after this
        // dialog is dismissed.
        sendSettings(GlobalState.getAppContext(), this.nws_settings, this.parent);
    }

    public static void sendSettings(Context context, NWSAlertSetting settings, Preference parent) {
        final String mobile_id = Globals.getMobileId(context.getApplicationContext());


        // Without a registered mobile id nothing can be sent, so the else branch starts
        // registration instead.
        if (mobile_id != null && mobile_id.length() > 0) {
            final String url = String.format("https://%s/api/v2/mobile_registrations/%s/alert_preferences", Globals.getHost(context), mobile_id);

            try {

                // Only fields marked with the Expose annotation are serialized; the same Gson also
                // writes the stored copy on success.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                String json_data = gson.toJson(new AlertPreference(Globals.getMobileId(context), settings));

                // Re-parsed into a JSONObject because the Volley request takes its body in that
                // form.
                JSONObject data = new JSONObject(json_data);


                log.info(String.format("Volley applying settings: %s %s", url, data));

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, data, response -> {

                    if (settings != null) {
                        // Settings reach shared preferences only after the server accepts the PUT,
                        // under the setting's own type.
                        PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext()).edit()
                                .putString(settings.getType(), gson.toJson(settings))
                                .apply();
                    }

                    if (parent != null) {
                        parent.setSummary(settings.getSummary());
                        parent.setEnabled(true);
                    }

                    Toast.makeText(context, "Settings have been updated.", Toast.LENGTH_SHORT).show();
                }, error -> {
                    // A null setting is logged as the "quiet hours" settings.
                    log.error("Error updating the " + (settings != null ? settings.getType() : "quiet hours") + " settings." + "[" + error.getMessage() + "]");
                    Toast.makeText(context, "Error updating settings..", Toast.LENGTH_SHORT).show();

                    if (parent != null)
                        showStoredSetting(parent, settings);
                });

                GlobalState.getInstance().addToRequestQueue(jsonObjectRequest);
            }
            catch (Exception e) {
                log.error("Failed to sendData", e);
            }
        }
        else {
            // Starts server registration so a mobile id can exist for a later attempt, then shows
            // the previous stored state.
            ServerRegistrationService.init(context.getApplicationContext());
            Toast.makeText(context.getApplicationContext(), "Settings not applied.  Reconnecting to server...", Toast.LENGTH_SHORT).show();
            if (parent != null)
                showStoredSetting(parent, settings);
        }
    }

    /**
     * When the settings were not applied: nothing new was stored, so the parent preference is
     * enabled again with the summary of the setting stored for its type.
     */
    private static void showStoredSetting(Preference parent, NWSAlertSetting settings) {
        Gson gson = new Gson();
        // Falls back to the JSON of the passed settings, so with nothing stored the summary shows
        // the attempted setting.
        String stored = PreferenceManager.getDefaultSharedPreferences(GlobalState.getAppContext()).getString(settings.getType(), gson.toJson(settings));
        parent.setSummary(gson.fromJson(stored, NWSAlertSetting.class).getSummary());
        parent.setEnabled(true);
    }

    public static StringBuilder getHttpResponse(final HttpResponse response) throws IOException {
        // Reads the response body as UTF-8 text; try-with-resources closes the reader, and read
        // failures surface as IOException.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"))) {
            String line = null;
            final StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a trailing newline, for example a body of
                // "a" and "b" yields "a\nb\n".
                builder.append(line).append("\n");
            }
            return builder;
        }
    }
}
