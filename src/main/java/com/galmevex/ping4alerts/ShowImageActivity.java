package com.galmevex.ping4alerts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.galmevex.ping4alerts.data.AlertInfo;
import com.squareup.picasso.Picasso;

/**
 * Shows the image of the alert passed in the "AlertDetails" extra, fitted to the screen.
 */
public class ShowImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertInfo alertInfo = (AlertInfo) getIntent().getSerializableExtra("AlertDetails");

        ImageView image = new ImageView(this);
        setContentView(image);

        Picasso.with(this).load(alertInfo.getImage_url()).into(image);
    }
}
