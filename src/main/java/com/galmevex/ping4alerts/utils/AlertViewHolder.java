/*
 * Binds one alert to the views of a list row; the caller assigns the public view fields first,
 * then calls populate for each alert shown. populate writes the sender, body, title and relative
 * receive time, toggles the custom-sound icon, picks the logo source, and calls setSeverity for
 * the badge. Expired styling is applied last in both populate and setSeverity, so it overrides the
 * normal look. The bound alert is kept in alertInfo, and icon visibility, logo, text colors, logo
 * filter and badge are set on every call so nothing from a previously shown alert lingers.
 */
package com.galmevex.ping4alerts.utils;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmevex.ping4alerts.data.AlertInfo;
import com.galmevex.ping4alerts.mass.R;
import com.squareup.picasso.Picasso;

import java.sql.SQLException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertViewHolder {

    private static final Logger log = LoggerFactory.getLogger(AlertViewHolder.class);

    public ImageView Logo;
    public TextView SenderName;
    public TextView DealText;
    public TextView Title, TimeReceived;
    public ImageView Severity;
    public TextView SeverityLabel;
    public ImageView customAudioIcon;
    public LinearLayout Background;
    public CheckBox checkBox;
    public AlertInfo alertInfo;

    public void populate(AlertInfo alert, Cursor cursor) throws SQLException {
        alertInfo = alert;

        SenderName.setText(alert.getAgency().getName());
        DealText.setText(alert.getBody());
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between alerts with and without a custom sound.
        if(alert.hasCustomSound()){
            customAudioIcon.setVisibility(View.VISIBLE);
        } else {
            customAudioIcon.setVisibility(View.INVISIBLE);
        }
        Title.setText(alert.getTitle());

        setSeverity(alert);

        int textColor;
        ColorMatrix matrix = new ColorMatrix();
        // Sample-agency alerts show the bundled default logo; all others load alert.getIcon_url()
        // through Picasso, with blank_logo shown while loading and if the load fails.
        if (alert.getAgency().isSampleAgency()) {
            // a reused row may still be loading the icon of the alert it showed before
            Picasso.with(GlobalState.getAppContext()).cancelRequest(Logo);
            Drawable myIcon = GlobalState.getAppContext().getResources().getDrawable(R.drawable.default_logo);
            Logo.setImageDrawable(myIcon);
        } else {
            Picasso
                    .with(GlobalState.getAppContext())
                    .load(alert.getIcon_url())
                    .placeholder(R.drawable.blank_logo)
                    .error(R.drawable.blank_logo)
                    .into(Logo);
        }

        Calendar cal = Calendar.getInstance();
        // Relative to now with minute resolution, so an alert received 90 seconds ago reads as "1
        // minute ago" in English rather than a seconds count.
        String timeString = DateUtils.getRelativeTimeSpanString(alert.getTimeReceived(), cal.getTimeInMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        TimeReceived.setText(timeString);

        // Saturation 0 turns the logo greyscale for expired alerts; saturation 1 leaves its colors
        // unchanged.
        if (alert.isExpired()) {
            matrix.setSaturation(0);
            textColor = GlobalState.getAppContext().getResources().getColor(R.color.expired_color);
        } else {
            matrix.setSaturation(1);
            Logo.setColorFilter(new ColorMatrixColorFilter(matrix));
            textColor = GlobalState.getAppContext().getResources().getColor(R.color.default_text_color);
        }

        SenderName.setTextColor(textColor);
        DealText.setTextColor(textColor);
        TimeReceived.setTextColor(textColor);

        Logo.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * Severity is matched case-insensitively, so "HIGH" and "High" both give the high badge; any
     * other value, including an empty string, gets the none drawable and the "Expired" label.
     * getSeverity() must not return null because it is dereferenced directly.
     */
    private void setSeverity(AlertInfo alert) {
        Resources res = GlobalState.getAppContext().getResources();
        if (alert.getSeverity().equalsIgnoreCase("high")) {
            Severity.setBackgroundResource(R.drawable.severity_high);
            SeverityLabel.setText("High");
            SeverityLabel.setTextColor(res.getColor(R.color.severe_color));
        } else if (alert.getSeverity().equalsIgnoreCase("medium")) {
            Severity.setBackgroundResource(R.drawable.severity_medium);
            SeverityLabel.setTextColor(res.getColor(R.color.medium_color));
            SeverityLabel.setText("Medium");
        } else if (alert.getSeverity().equalsIgnoreCase("low")) {
            Severity.setBackgroundResource(R.drawable.severity_low);
            SeverityLabel.setTextColor(res.getColor(R.color.low_color));
            SeverityLabel.setText("Low");
        } else {
            Severity.setBackgroundResource(R.drawable.severity_none);
            SeverityLabel.setTextColor(res.getColor(R.color.expired_color));
            SeverityLabel.setText("Expired");
        }

        // Runs after the severity branch, so an expired alert shows the Expired badge whatever its
        // severity.
        if (alert.isExpired()) {
            Severity.setBackgroundResource(R.drawable.severity_none);
            SeverityLabel.setTextColor(res.getColor(R.color.expired_color));
            SeverityLabel.setText("Expired");
        }
    }
}
