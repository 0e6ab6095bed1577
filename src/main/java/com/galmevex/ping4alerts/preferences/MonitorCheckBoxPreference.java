/*
 * Checkbox preference that subscribes itself to the default shared preferences in each constructor
 * and reacts when the enable_debug_settings key changes. If the host from Globals differs from the
 * static currentServer value, it clears the stored mobile id and restarts server registration;
 * otherwise it only logs. Each instance registers separately, so every live instance reacts to the
 * same change.
 */
package com.galmevex.ping4alerts.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.galmevex.ping4alerts.service.ServerRegistrationService;
import com.galmevex.ping4alerts.utils.GlobalState;
import com.galmevex.ping4alerts.utils.Globals;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorCheckBoxPreference extends CheckBoxPreference implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final Logger log = LoggerFactory.getLogger(MonitorCheckBoxPreference.class);

    /**
     * Static and shared by all instances, compared case-insensitively with the current host.
     */
    public static String currentServer = "not-any-particular-server";

    public MonitorCheckBoxPreference(Context context) {
        super(context);

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    public MonitorCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    public MonitorCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equalsIgnoreCase("enable_debug_settings"))
        {
            // While this keeps its initial value, any host other than that exact string counts as
            // different. The stored mobile id is then cleared before registration is restarted.
            if (!MonitorCheckBoxPreference.currentServer.equalsIgnoreCase(Globals.getHost(GlobalState.getAppContext())))
            {
                Globals.clearMobileId(GlobalState.getAppContext());
                ServerRegistrationService.init(getContext(),true);
            } else
            {
                log.info(String.format("Currently connected to %s no need to connect again.", MonitorCheckBoxPreference.currentServer));
            }
        }
    }
}
