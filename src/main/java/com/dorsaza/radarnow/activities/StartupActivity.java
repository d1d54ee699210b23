/*
 * Decides at launch whether to open the radar map directly or first show a screen offering
 * fine-location permission. The find-me-on-startup setting and the current permission state pick
 * the branch. On the permission screen, the switch fires a runtime request and the continue button
 * moves on. Every path ends in navigateToHome, which finishes this activity and starts
 * RadarMapActivity, so the startup screen does not stay behind the map.
 */
package com.dorsaza.radarnow.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fentavik.lib.MightyLog;
import com.safedk.android.utils.Logger;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.radarmap.RadarMapActivity;

public class StartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When find-me-on-startup is off, location is not asked for here and the map opens at
        // once.
        if (!SettingsWrapperRadarNow.isFindmeOnStartup()) {
            navigateToHome();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission screen appears only when find-me is on and fine location has not been
            // granted yet; if it is already granted, the last branch goes straight to the map.
            setContentView(R.layout.activity_startup);

            final Switch fineLocationSwitch = (Switch) findViewById(R.id.fineLocationSwitch);
            fineLocationSwitch.setChecked(false);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                fineLocationSwitch.setChecked(true);
                fineLocationSwitch.setClickable(false);
            }

            // Turning the switch on locks it so it cannot be toggled back, then requests fine
            // location with request code 2. Turning it off does nothing.
            fineLocationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (fineLocationSwitch.isChecked()) {
                        fineLocationSwitch.setClickable(false);
                        ActivityCompat.requestPermissions(StartupActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                    }
                }
            });

            Button permissionsContinue = (Button) findViewById(R.id.permissionsContinue);

            // Continuing does not depend on the permission result; the map opens whether or not
            // the user granted it.
            permissionsContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToHome();
                }
            });
        } else {
            navigateToHome();
        }
    }

    private void navigateToHome() {
        MightyLog.i("StartupActivity: Going to RadarActivity immediately.");
        finish();
        safedkStartActivity(this, new Intent(this, RadarMapActivity.class));
    }

    /**
     * Logs the call, then starts the intent; a null intent returns without starting anything.
     */
    public static void safedkStartActivity(StartupActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/dorsaza/radarnow/activities/StartupActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
