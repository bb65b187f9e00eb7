package com.evrobex.best_ring_tones.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrobex.best_ring_tones.R;

/** The screen both paywalls hand over to. Its one control opens the video paywall. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_subscribe).setOnClickListener(
                v -> startActivity(new Intent(this, VideoSubscriptionActivity.class)));
    }
}
